/*
 * Drives the app's fans tab end to end under Robolectric against the test server's seeded fans,
 * checking both what the screens show and what the server records afterwards. Each test logs in
 * and reaches its screen through the helpers at the end (fansHome, open, myFans, fanService,
 * fanDetail, expense), which chain one another so every screen is entered by the taps a user
 * makes. Server-side fan state is read through server.fans(), and some tests hold its monitor to
 * delay the server's answers about fans until the screen has been changed under them. Money on the
 * server is kept in cents, so 500.0元 on screen is 50000 there.
 */
package com.belvalor.ecode.fans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.operate.FansOperateActivity;
import com.belvalor.ecode.fans.operate.PaiShowCodeActivity;
import com.belvalor.ecode.fans.operate.RaffleShowCodeActivity;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.ui.More_Activity;
import com.belvalor.ecode.ui.Set_Activity;
import com.belvalor.ecode.ui.wechatfans.MyfansActivity;
import com.belvalor.ecode.ui.wechatfans.WeixinFansActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.RemoteImageView;
import com.belvalor.standin.FansCommands;
import com.belvalor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** J31–J40: the fans tab against the stand-in's fans. */
public class FansTest extends AppTestBase {
    /**
     * Ids of two seeded fans: GOLD shows a balance of 500.0元, 1200 points and payment password
     * 123456; NO_MOBILE has no mobile bound, which makes the top-up entry refuse it.
     */
    private static final String GOLD = "60000001", NO_MOBILE = "60000002";

    @Before
    public void freshFansState() {
        // Raises the terminal manager's wechat refresh flag before every test, so each test starts
        // with it set whatever an earlier test left behind.
        TerminalManager.getInstance().setWechatRefreshFlag(true);
    }

    @Test
    public void followQrShowsServerCodeKeptThenRefetched() {
        FansHomeActivity home = fansHome(login());
        WeixinFansActivity follow = open(home, 0, WeixinFansActivity.class);
        // The count comes from the server asynchronously, so the test waits for the button's label
        // rather than reading it at once; the seeded store has 12 fans.
        waitUntil("fan count", () -> "我的粉丝（12）".equals(text(follow, R.id.myfansBtn)));
        assertEquals("扫码添加粉丝哦！\n我的粉丝（12）", text(follow, R.id.myfansTv));
        // The screen fetches one code from the server and renders it as a QR image; decoding the
        // image and matching it with the only code the server issued proves the picture is the
        // server's.
        waitUntil("the code", () -> server.fans().codes().size() == 1
                && server.fans().codes().get(0).equals(decodeQr((ImageView) follow.findViewById(R.id.erweimaIv))));
        List<String> codes = server.fans().codes();

        // Opening the screen a second time must reuse the kept code: the image decodes to the same
        // value and the server still counts one issued code.
        WeixinFansActivity again = open(home, 0, WeixinFansActivity.class);
        assertEquals("kept for 20 minutes", codes.get(0), decodeQr((ImageView) again.findViewById(R.id.erweimaIv)));
        assertEquals(1, server.fans().codes().size());

        // Setting the saved "hour" preference to -1 makes the kept code count as stale, so the
        // next opening asks the server again and shows the second code it issues.
        MyApplication.getInstance().getSpres().edit().putInt("hour", -1).commit();
        WeixinFansActivity later = open(home, 0, WeixinFansActivity.class);
        waitUntil("a new code", () -> server.fans().codes().size() == 2);
        waitUntil("it shown", () -> server.fans().codes().get(1).equals(decodeQr((ImageView) later.findViewById(R.id.erweimaIv))));
    }

    @Test
    public void myFansPagesAllAndFiltersByPeriod() {
        MyfansActivity fans = myFans();
        ListView all = fans.findViewById(R.id.allLv);
        // The list shows ten fans per page; tapping the footer loads the remaining two of the 12.
        waitUntil("first page", () -> rows(all) == 10);
        assertEquals("粉丝数（12）个", text(fans, R.id.counterTv));
        all.findViewById(R.id.xlistview_footer_content).performClick();
        waitUntil("second page", () -> rows(all) == 12);

        // Each period button has its own list; today's holds 2 fans and the counter follows the
        // period shown.
        click(fans, R.id.todayBtn);
        ListView today = fans.findViewById(R.id.todayLv);
        waitUntil("today's fans", () -> rows(today) == 2);
        assertEquals("粉丝数（2）个", text(fans, R.id.counterTv));
        FansCommands.Fan gold = server.fans().fan(GOLD);
        // Builds the first row through the adapter wrapped by the list's header and footer
        // adapter; the row's first child is the photo and its second a group holding nickname and
        // follow time.
        ViewGroup row = (ViewGroup) ((HeaderViewListAdapter) today.getAdapter()).getWrappedAdapter().getView(0, null, today);
        ViewGroup texts = (ViewGroup) row.getChildAt(1);
        assertEquals(gold.nickname, ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(gold.followTime, ((TextView) texts.getChildAt(1)).getText().toString());
        RemoteImageView photo = (RemoteImageView) row.getChildAt(0);
        // The photo downloads in the background, so the test waits until a bitmap is set before
        // checking the URL ends with the fan's photo path.
        waitUntil("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getImageUrl().endsWith(gold.photoPath));

        // 前天 is picked, its loading put away and 近一个月 picked before the fans of either come (the
        // stand-in answers once the test lets go of its fans)
        synchronized (server.fans()) {
            click(fans, R.id.qiantianBtn);
            ShadowDialog.getLatestDialog().cancel();
            click(fans, R.id.onemonthBtn);
        }
        // Both answers reach their own lists even though the first loading dialog was cancelled, 1
        // fan for 前天 and 6 for 近一个月, and the counter ends on the period picked last.
        waitUntil("each range's fans", () -> rows(fans.findViewById(R.id.beforeyesterdayLv)) == 1
                && rows(fans.findViewById(R.id.monthLv)) == 6);
        assertEquals("粉丝数（6）个", text(fans, R.id.counterTv));
    }

    @Test
    public void myFansLoadMoreCanBeAskedAgainAfterItFails() {
        MyfansActivity fans = myFans();
        ListView all = fans.findViewById(R.id.allLv);
        waitUntil("first page", () -> rows(all) == 10);
        View more = all.findViewById(R.id.xlistview_footer_content);
        // Keeps the live network info so it can be restored after the active network is taken
        // away.
        ShadowConnectivityManager network = shadowOf(fans.getSystemService(ConnectivityManager.class));
        NetworkInfo up = fans.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);  // the network is down
        more.performClick();
        // With no active network the footer refuses at once, before any request, so the toast is
        // there without waiting.
        assertEquals("网络异常，请查看您的网络", toast());

        network.setActiveNetworkInfo(up);
        server.invalidateWorkKeys(StandInServer.SEED_POS_NO);  // the server refuses the terminal
        more.performClick();
        waitForToast("工作密钥无效，请重新登录");
        // Clearing toasts before the next tap makes the following wait see a new toast, which
        // proves the footer can be tapped again after a failure; the list keeps its first 10 rows
        // throughout.
        ShadowToast.reset();
        more.performClick();
        waitForToast("工作密钥无效，请重新登录");
        assertEquals(10, rows(all));
    }

    @Test
    public void onSiteCouponShowsItsCode() {
        FansOperateActivity operate = open(fansHome(login()), 1, FansOperateActivity.class);
        // Entry 1 of the fans home is the operate screen; its coupon tile opens a screen whose QR
        // code is the first code the server issues, pointing at the coupon page of store ST0001.
        click(operate, R.id.layout_fans_operate_pai);
        PaiShowCodeActivity coupon = next(operate, PaiShowCodeActivity.class);
        assertEquals("现场领券", text(coupon, R.id.textView_title));
        assertEquals("关注领券：满50减10", text(coupon, R.id.tv_action_title));
        assertEquals("扫码关注公众号即可领取满50减10元代金券，每人限领一张", text(coupon, R.id.tv_action_desc));
        assertEquals(server.fans().codes().get(0), decodeQr((ImageView) coupon.findViewById(R.id.iv_qrcode)));
        assertTrue(server.fans().codes().get(0).contains("/fans/coupon?store=ST0001"));
    }

    @Test
    public void onSiteRaffleShowsItsCode() {
        FansOperateActivity operate = open(fansHome(login()), 1, FansOperateActivity.class);
        // Same path as the coupon test through the raffle tile; the code the server issues points
        // at the raffle page of store ST0001.
        click(operate, R.id.layout_fans_operate_raffle);
        RaffleShowCodeActivity raffle = next(operate, RaffleShowCodeActivity.class);
        assertEquals("现场抽奖", text(raffle, R.id.textView_title));
        assertEquals("关注抽奖：幸运大转盘", text(raffle, R.id.tv_action_title));
        assertEquals("扫码关注公众号参与幸运大转盘，百分百中奖", text(raffle, R.id.tv_action_desc));
        assertEquals(server.fans().codes().get(0), decodeQr((ImageView) raffle.findViewById(R.id.iv_qrcode)));
        assertTrue(server.fans().codes().get(0).contains("/fans/raffle?store=ST0001"));
    }

    @Test
    public void scannedFanCodeShowsTheFan() throws Exception {
        FansServiceActivity service = fanService();
        // Queues GOLD's code for the camera before the scan screen opens, so the scanner reads it
        // as soon as it starts and then finishes itself.
        showToCamera(GOLD);
        click(service, R.id.btn_scan);
        FansServiceActivity.ScanFansCodeActivity scan = next(service, FansServiceActivity.ScanFansCodeActivity.class);
        waitUntil("the scan", scan::isFinishing);
        // Robolectric does not hand a finished activity's result back to its caller, so the scan's
        // result code and intent are passed to the service screen by hand.
        shadowOf(service).receiveResult(new Intent(service, FansServiceActivity.ScanFansCodeActivity.class),
                shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(GOLD, text(service, R.id.edt_number));

        // Receiving the code fills the number field and opens that fan's detail screen directly,
        // with no search tap.
        FansDetailActivity detail = next(service, FansDetailActivity.class);
        assertEquals("林小雨", text(detail, R.id.tv_name));
        assertEquals("金卡会员", text(detail, R.id.tv_level_content));
        assertEquals("500.0元", text(detail, R.id.tv_balance_content));
        assertEquals("1200分", text(detail, R.id.tv_points_content));
        RemoteImageView photo = detail.findViewById(R.id.btn_shua);
        waitUntil("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getImageUrl().endsWith(server.fans().fan(GOLD).photoPath));
    }

    @Test
    public void fanPhotoAnsweredWithAnErrorPageIsFetchedAgain() {
        MyApplication.getImageCache().clear();  // the photos earlier tests fetched
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as a device, decode no picture from a page
        // Keeps the photo's real bytes, then serves an HTML page at the same path so the first
        // download gets something that is not a picture.
        String path = server.fans().fan(GOLD).photoPath;
        byte[] png = server.file(path);
        server.putFile(path, "<html>服务器繁忙</html>".getBytes(StandardCharsets.UTF_8));
        PausedExecutorService downloads = new PausedExecutorService();
        // Background tasks, the downloads among them, go to a paused executor and run only when
        // runAll is called, so the test chooses when each download happens.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        RemoteImageView photo = fanDetail(GOLD).findViewById(R.id.btn_shua);
        // runAll returns how many tasks it ran; waiting for more than zero means the download of
        // the error page has happened.
        waitUntil("the error page", () -> downloads.runAll() > 0);
        server.putFile(path, png);
        // After the real picture is back, each poll runs any queued task (the >= 0 part always
        // holds) until the image view gets a bitmap, which only a further download can bring.
        waitUntil("the photo", () -> downloads.runAll() >= 0 && photo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void fanServiceRefusesEmptyOrUnknownCode() {
        FansServiceActivity service = fanService();
        // An empty field is refused at once with no request; an unknown code is sent to the server
        // and refused by its answer, hence the wait.
        click(service, R.id.btn_search);
        assertEquals("请输入粉丝码", toast());
        type(service, R.id.edt_number, "69999999");
        click(service, R.id.btn_search);
        waitForToast("未查询到该粉丝信息");
    }

    @Test
    public void exchangePointsSpendsThemAndReturnsToService() {
        FansDetailActivity detail = fanDetail(GOLD);
        click(detail, R.id.layout_exchange);
        FansExchangeActivity exchange = next(detail, FansExchangeActivity.class);
        // Spending 200 of GOLD's 1200 points leaves 1000, shown on the result screen and stored on
        // the server, whose first flow carries the number and remark shown.
        type(exchange, R.id.expense_money, "200");
        type(exchange, R.id.expense_state, "兑换毛巾");
        click(exchange, R.id.button_submit);
        // A progress dialog is showing while the exchange request is out.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ResultFansActivity result = next(exchange, ResultFansActivity.class);
        assertEquals("兑换结果", text(result, R.id.tv_topbar_title));
        assertEquals("1000", row(result, "剩余积分"));
        assertEquals(1000, server.fans().fan(GOLD).points);
        FansCommands.Flow flow = server.fans().flows().get(0);
        assertEquals(flow.flowNo, row(result, "交易流水"));
        assertEquals("兑换毛巾", flow.remark);

        // Back on the result screen starts the fans service screen instead of returning through
        // the exchange screen.
        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForStart(result, FansServiceActivity.class);
    }

    @Test
    public void exchangeRefusesBadPoints() {
        FansDetailActivity detail = fanDetail(GOLD);
        click(detail, R.id.layout_exchange);
        FansExchangeActivity exchange = next(detail, FansExchangeActivity.class);
        // Each case types one value and expects its toast; the last, 1201, is one more than GOLD's
        // 1200 points. The typed value is the assertion message, so a failing case names itself.
        String[][] cases = {{"", "未输入积分数量"}, {"1234567", "单笔积分兑换不\b能超过6位数，请重新输入！ "},
                {"1.5", "积分必须为整数"}, {"0", "兑换积分不能为0"}, {"1201", "积分不足"}};
        for (String[] c : cases) {
            type(exchange, R.id.expense_money, c[0]);
            click(exchange, R.id.button_submit);
            assertEquals(c[0], c[1], toast());
        }
        // None of the refused cases reached the server: GOLD keeps all 1200 points.
        assertEquals(1200, server.fans().fan(GOLD).points);
    }

    @Test
    public void topUpRaisesBalance() {
        FansDetailActivity detail = fanDetail(GOLD);
        click(detail, R.id.layout_store);
        FansStoreActivity store = next(detail, FansStoreActivity.class);
        type(store, R.id.expense_money, "9.99");
        // "9.99" becomes "19.99", so the balance of 500.0 rises to 519.99, which the server holds
        // as 51999 cents.
        retypeLeadingDigit(store, "19");
        click(store, R.id.button_submit);
        ResultFansActivity result = next(store, ResultFansActivity.class);
        assertEquals("储值结果", text(result, R.id.tv_topbar_title));
        assertEquals("519.99元", row(result, "当前余额"));
        assertEquals("百味轩人民路店", row(result, "当前门店"));
        assertEquals(51999, server.fans().fan(GOLD).stored);
    }

    @Test
    public void topUpNeedsMobileAndAnAmount() {
        FansDetailActivity noMobile = fanDetail(NO_MOBILE);
        click(noMobile, R.id.layout_store);
        // For a fan with no mobile, the top-up entry opens a notice dialog naming the fan instead
        // of the top-up screen, and the server is asked to send the fan a notice.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("陈大山暂未绑定手机号码，为了账户安全，请进入微信公众号个人中心绑定！",
                ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        waitUntil("the notice to the fan", () -> server.fans().notBoundNotices().contains(NO_MOBILE));

        FansDetailActivity detail = fanDetail(GOLD);
        click(detail, R.id.layout_store);
        FansStoreActivity store = next(detail, FansStoreActivity.class);
        // Submitting with no amount and then with 0 are both refused locally before any request.
        click(store, R.id.button_submit);
        assertEquals("请输入储值金额", toast());
        type(store, R.id.expense_money, "0");
        click(store, R.id.button_submit);
        assertEquals("金额不能为零", toast());

        // the app was restarted under the fan's screen: no fan is held, so 储值 only closes it
        FansApi.getInstance().clear();
        FansDetailActivity restored = Robolectric.buildActivity(FansDetailActivity.class).setup().get();
        click(restored, R.id.layout_store);
        assertTrue(restored.isFinishing());
        assertNull(shadowOf(restored).getNextStartedActivity());
    }

    /** The terminal is turned (the screen created anew) while an exchange, top-up or payment runs, and on the result. */
    @Test
    public void turnedScreensStillShowTheirResults() {
        FansDetailActivity detail = fanDetail(GOLD);
        click(detail, R.id.layout_exchange);
        ActivityController<FansExchangeActivity> exchange = start(detail, FansExchangeActivity.class);
        type(exchange.get(), R.id.expense_money, "200");
        // The exchange's answer arrives only after the screen is recreated, so the new instance
        // must still open the result screen.
        turnWhileAnswering(exchange, () -> click(exchange.get(), R.id.button_submit));
        ActivityController<ResultFansActivity> exchanged = start(exchange.get(), ResultFansActivity.class);
        // Recreating the result screen must keep its title, state and the remaining 1000 points.
        exchanged.recreate();
        assertEquals("兑换结果", text(exchanged.get(), R.id.tv_topbar_title));
        assertEquals("兑换成功", text(exchanged.get(), R.id.tvState));
        assertEquals("1000", row(exchanged.get(), "剩余积分"));

        detail = fanDetail(GOLD);
        click(detail, R.id.layout_store);
        ActivityController<FansStoreActivity> store = start(detail, FansStoreActivity.class);
        type(store.get(), R.id.expense_money, "10");
        turnWhileAnswering(store, () -> click(store.get(), R.id.button_submit));
        // Topping up 10 on 500.0 gives 510.0, though the top-up screen was recreated before the
        // answer came.
        assertEquals("510.0元", row(next(store.get(), ResultFansActivity.class), "当前余额"));

        detail = fanDetail(GOLD);
        click(detail, R.id.layout_expense);
        ActivityController<FansExpenseActivity> expense = start(detail, FansExpenseActivity.class);
        type(expense.get(), R.id.expense_money, "20.50");
        // The amount typed before recreation survives it, and the payable sum is again 17.43 for
        // 20.50.
        expense.recreate();
        assertEquals("17.43", text(expense.get(), R.id.fans_sum));
        click(expense.get(), R.id.button_submit);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEt)).setText("123456");
        turnWhileAnswering(expense, () -> password.findViewById(R.id.OKBtn).performClick());
        ResultFansActivity paid = next(expense.get(), ResultFansActivity.class);
        assertEquals("17.43元", row(paid, "实收金额"));
        // The payment of 17.43 comes out of the 510.0 left by the top-up: 510.0 - 17.43 = 492.57.
        assertEquals("492.57元", row(paid, "当前余额"));
    }

    @Test
    public void payWithStoredValueAfterPassword() {
        FansExpenseActivity expense = expense(GOLD);
        type(expense, R.id.expense_money, "1.50");
        // "1.50" becomes "20.50", for which the screen shows 17.43 payable; after password 123456
        // the balance falls from 500.0 to 482.57, 1743 cents less on the server.
        retypeLeadingDigit(expense, "20");
        assertEquals("17.43", text(expense, R.id.fans_sum));
        click(expense, R.id.button_submit);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEt)).setText("123456");
        password.findViewById(R.id.OKBtn).performClick();
        ResultFansActivity result = next(expense, ResultFansActivity.class);
        assertEquals("消费结果", text(result, R.id.tv_topbar_title));
        assertEquals("482.57元", row(result, "当前余额"));
        assertEquals(50000 - 1743, server.fans().fan(GOLD).stored);
    }

    @Test
    public void payOfExactlyTheBalanceShownIsAccepted() {
        // Sets GOLD's balance to 944 cents; 11.11 typed gives 9.44 payable, exactly that balance,
        // and the password dialog appearing shows it is not refused as too much.
        server.fans().fan(GOLD).stored = 944;
        FansExpenseActivity expense = expense(GOLD);
        type(expense, R.id.expense_money, "11.11");
        assertEquals("9.44", text(expense, R.id.fans_sum));
        click(expense, R.id.button_submit);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.passwordEt));
    }

    @Test
    public void payRefusesBadAmountOrPassword() {
        FansExpenseActivity expense = expense(GOLD);
        click(expense, R.id.button_submit);
        assertEquals("应付金额不能为空", toast());
        type(expense, R.id.expense_money, "0");
        click(expense, R.id.button_submit);
        assertEquals("应付金额不能为零", toast());
        type(expense, R.id.expense_money, "600");
        click(expense, R.id.button_submit);
        // 600 exceeds GOLD's 500.0, so the toast names that balance as the most that can be paid.
        assertEquals("付款金额不足，当前合计支付金额为:500.0元", toast());

        type(expense, R.id.expense_money, "10");
        click(expense, R.id.button_submit);
        Dialog password = ShadowDialog.getLatestDialog();
        // OK with an empty password is refused locally; a wrong one is sent and refused by the
        // server's answer in a new dialog, and the balance stays 50000 cents.
        password.findViewById(R.id.OKBtn).performClick();
        assertEquals("请填写支付密码...", toast());
        ((EditText) password.findViewById(R.id.passwordEt)).setText("000000");
        password.findViewById(R.id.OKBtn).performClick();
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != password
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
        assertEquals("支付密码错误", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        assertEquals(50000, server.fans().fan(GOLD).stored);
    }

    @Test
    public void forgottenPasswordIsResetForTheFanBeingServed() {
        FansExpenseActivity expense = expense(GOLD);
        type(expense, R.id.expense_money, "10");
        click(expense, R.id.button_submit);
        // The forgotten-password link on the password dialog opens the reset screen for the same
        // fan.
        ShadowDialog.getLatestDialog().findViewById(R.id.forgetPasswordTv).performClick();
        ForgetPasswordActivity forget = next(expense, ForgetPasswordActivity.class);
        // Empty new, empty confirm and mismatched entries are each refused locally, and the
        // server's password stays 123456.
        click(forget, R.id.OKBtn);
        assertEquals("请输入新密码", toast());
        type(forget, R.id.passwordEdt, "888888");
        click(forget, R.id.OKBtn);
        assertEquals("请输入确认密码", toast());
        type(forget, R.id.confirmPasswordEdt, "888889");
        click(forget, R.id.OKBtn);
        assertEquals("两次输入的密码不一致", toast());
        assertEquals("123456", server.fans().fan(GOLD).password);

        type(forget, R.id.passwordEdt, "888888");
        type(forget, R.id.confirmPasswordEdt, "888888");
        click(forget, R.id.OKBtn);
        // Matching entries are sent, and the server then holds 888888 for GOLD.
        waitForToast("修改密码成功！");
        assertEquals("888888", server.fans().fan(GOLD).password);
    }

    @Test
    public void fourthEntryFollowsSettingsSwitchAndOpensExternalApp() {
        Main_Activity main = login();
        GridView grid = fansHome(main).findViewById(R.id.member_list);
        // With the settings switch off, the fans home grid has three entries.
        assertEquals(3, grid.getAdapter().getCount());

        // Tab 5 is More; its item 3 opens settings, whose switch adds a fourth entry to the fans
        // home grid.
        main.setCurrentTabByID(5);
        More_Activity more = (More_Activity) main.getCurrentActivity();
        ((ListView) more.findViewById(R.id.lv_settings)).performItemClick(null, 3, 3);
        Set_Activity settings = (Set_Activity) main.getCurrentActivity();
        click(settings, R.id.layout_switch);

        FansHomeActivity home = fansHome(main);
        grid = home.findViewById(R.id.member_list);
        assertEquals(4, grid.getAdapter().getCount());
        tapEntry(home, 3);
        // Without the external package the fourth entry only shows a toast; once the package
        // manager knows that activity, the same tap starts it.
        assertEquals("本商户没有安装微生活卡券核销功能", toast());

        ComponentName external = new ComponentName("com.makefuture.androidpos", "com.makefuture.androidpos.ui.AdminLoginActivity");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(external);
        tapEntry(home, 3);
        assertEquals(external, waitForStart(home).getComponent());
    }

    // ---------------------------------------------------------------- helpers

    private static FansHomeActivity fansHome(Main_Activity main) {
        // Tab 2 of the main screen hosts the fans home; the cast holds only while that tab shows
        // FansHomeActivity.
        main.setCurrentTabByID(2);
        return (FansHomeActivity) main.getCurrentActivity();
    }

    private static void tapEntry(FansHomeActivity home, int position) {
        GridView grid = home.findViewById(R.id.member_list);
        // Builds the cell for the position through the adapter and clicks its image, whose
        // listener starts the entry's screen; positions are 0 follow, 1 operate, 2 service and,
        // when switched on, 3 the external app.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.gridview_img).performClick();
    }

    private static <T extends Activity> T open(FansHomeActivity home, int position, Class<T> type) {
        tapEntry(home, position);
        return next(home, type);
    }

    private MyfansActivity myFans() {
        // Every caller logs in anew, so each chain of screens starts from a fresh main screen.
        WeixinFansActivity follow = open(fansHome(login()), 0, WeixinFansActivity.class);
        click(follow, R.id.myfansBtn);
        return next(follow, MyfansActivity.class);
    }

    private FansServiceActivity fanService() {
        return open(fansHome(login()), 2, FansServiceActivity.class);
    }

    private FansDetailActivity fanDetail(String id) {
        FansServiceActivity service = fanService();
        // Types the code and searches; the detail screen opens only for a code the server knows.
        type(service, R.id.edt_number, id);
        click(service, R.id.btn_search);
        return next(service, FansDetailActivity.class);
    }

    private FansExpenseActivity expense(String id) {
        FansDetailActivity detail = fanDetail(id);
        click(detail, R.id.layout_expense);
        return next(detail, FansExpenseActivity.class);
    }

    /** Takes `step` and turns the screen while the stand-in holds its answer about the fans, which then comes. */
    private void turnWhileAnswering(ActivityController<?> screen, Runnable step) {
        // Holding the monitor of server.fans() keeps the server's answer back, so recreate runs
        // first and the answer reaches the recreated screen once the block ends.
        synchronized (server.fans()) {
            step.run();
            screen.recreate();
        }
    }

    /** Takes back the amount's leading digit (DEL with the cursor after it) and types `digits` in its place. */
    private static void retypeLeadingDigit(Activity screen, String digits) {
        EditText amount = screen.findViewById(R.id.expense_money);
        // With "9.99" the cursor goes after the 9; deleting index 0 moves it to 0, and inserting
        // "19" there gives "19.99".
        amount.setSelection(1);
        amount.getText().delete(0, 1);
        amount.getText().insert(amount.getSelectionStart(), digits);
    }

    private static String text(Dialog dialog, int id) {
        // Dialog counterpart of the activity text helper; the view with that id must be a
        // TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Fan rows shown by an XListView (its header and footer left out). */
    private static int rows(ListView list) {
        // A list with no adapter yet counts as 0 rows, so waits can poll it before any data
        // arrives.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The content of the result row with this title. */
    private static String row(ResultFansActivity result, String title) {
        ListView list = result.findViewById(R.id.lvResults);
        // Starts after the header views and builds each row through the adapter to match its
        // title; a missing title throws an AssertionError naming it, so the test fails instead of
        // reading a wrong row.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString()))
                return ((TextView) v.findViewById(R.id.tv_content)).getText().toString();
        }
        throw new AssertionError("no row " + title);
    }
}
