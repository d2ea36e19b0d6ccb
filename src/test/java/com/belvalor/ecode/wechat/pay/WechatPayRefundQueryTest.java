/*
 * Tests for refunds, the transaction and refund lists, cancelling a refund, the summary and search
 * on the WeChat Pay screens. Orders and refunds are seeded straight into the inherited wechat
 * object, and the screens are then driven through home() and query(). Assertions check both the
 * views and the seeded Order and Refund objects, whose fields change when the app acts on them.
 * The refund slip is checked byte by byte from the printer file.
 */
package com.belvalor.ecode.wechat.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.StandInServer;
import com.belvalor.standin.WechatPayCommands.Order;
import com.belvalor.standin.WechatPayCommands.Refund;
import com.belvalor.xlist.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** J17–J22: refunds and their slip, the transaction and refund lists, cancelling a refund, the summary, search. */
public class WechatPayRefundQueryTest extends WechatPayScreens {
    private static final String POS = StandInServer.SEED_POS_NO;

    private Order paid(int fee) {
        // Adds a paid order for the seeded POS, with its fee in hundredths of a yuan and the
        // server's current time. That puts it inside the dates the query screens start with,
        // unlike the fixed-date orders added below.
        return wechat.addOrder(POS, fee, "午餐", WechatPayConstants.HASPAY, StandInServer.now());
    }

    /** Opens WeChat Pay from the login and presses one of its entries. */
    private PayHomeActivity home(int entry) {
        PayHomeActivity home = payHome();
        click(home, entry);
        return home;
    }

    /** 退款 → the order number → the refund screen of a refundable order. */
    private RefundDetailActivity refundScreen(Order order) {
        RefundActivity refund = open(home(R.id.btn_refund), RefundActivity.class);
        type(refund, R.id.edt_flownum, order.outTradeNo);
        click(refund, R.id.btn_ok);
        return open(refund, RefundDetailActivity.class);
    }

    /**
     * Fills the refund amount and the operator's account and password, then presses OK. Each field
     * is retyped on every call.
     */
    private static void refund(RefundDetailActivity screen, String amount, String account, String password) {
        type(screen, R.id.edt_amount, amount);
        type(screen, R.id.edt_account, account);
        type(screen, R.id.edt_pwd, password);
        click(screen, R.id.btn_ok);
    }

    @Test
    public void refundByTheOperatorIsRecordedAgainstTheOrder() {
        Order order = paid(2000);
        RefundDetailActivity screen = refundScreen(order);
        // A paid fee of 2000 shows ￥20.00元 as refundable.
        assertEquals("￥20.00元", text(screen, R.id.tv_refund_content));
        // 5 yuan becomes a refundFee of 500.
        refund(screen, "5", POS, StandInServer.SEED_PASSWORD);
        open(screen, RefundResultActivity.class);

        Refund r = order.refunds.get(0);
        assertEquals(500, r.refundFee);
        // REFUNDSTATE is indexed by a refund's state number.
        assertEquals("退款申请中", WechatPayConstants.REFUNDSTATE[r.state]);
        assertEquals(WechatPayConstants.REFUND, order.stateName);
    }

    @Test
    public void refundRefusesWhatCannotBeRefunded() {
        Order unpaid = wechat.addOrder(POS, 800, "", WechatPayConstants.UNPAY, StandInServer.now());
        RefundActivity refund = open(home(R.id.btn_refund), RefundActivity.class);
        // With no trade number, the refund is refused locally before any request is sent.
        click(refund, R.id.btn_ok);
        assertEquals("请输入流水号", toast());
        type(refund, R.id.edt_flownum, unpaid.outTradeNo);
        click(refund, R.id.btn_ok);
        // The unpaid order is refused by the server, so the toast arrives later and is awaited.
        waitForToast("无效的订单或该订单不可退款");

        Order order = paid(1000);
        // 300 of 1000 already refunded leaves ￥7.00元 refundable.
        wechat.addRefund(order, 300);
        type(refund, R.id.edt_flownum, order.outTradeNo);
        click(refund, R.id.btn_ok);
        RefundDetailActivity screen = open(refund, RefundDetailActivity.class);
        assertEquals("￥7.00元", text(screen, R.id.tv_refund_content));
        // Each row holds amount, account, password and the expected toast. The rows show the
        // amount is checked before the account, and the account before the password. A lone "."
        // counts as below the minimum.
        String[][] cases = {{"", POS, "1", "请输入退款金额"}, {"0.001", POS, "1", "退款金额最小为0.01元"},
                {"7.01", POS, "1", "退款金额不得大于可退金额"}, {".", POS, "1", "退款金额最小为0.01元"},
                {"7", "", "1", "请输入账号"}, {"7", POS, "", "请输入密码"}};
        for (String[] c : cases) {
            refund(screen, c[0], c[1], c[2]);
            assertEquals(c[3], toast());
        }
        // A wrong password passes the local checks and is refused by the server, so only the
        // seeded refund remains.
        refund(screen, "7", POS, "000000");
        waitForToast("账号或密码错误");
        assertEquals(1, order.refunds.size());
    }

    @Test
    public void refundSlipIsPrintedWithLogoAndPaperOutIsShown() throws Exception {
        // With refund audit on, the account fields are hidden and the new refund waits in 待审核.
        wechat.setRefundAudit(true);
        File printer = attachPrinter();
        Order order = paid(2000);
        RefundDetailActivity screen = refundScreen(order);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_account).getVisibility());
        type(screen, R.id.edt_amount, "5");
        click(screen, R.id.btn_ok);
        RefundResultActivity result = replace(screen, RefundResultActivity.class);
        assertEquals("待审核", WechatPayConstants.REFUNDSTATE[order.refunds.get(0).state]);

        click(result, R.id.btn_ok);
        // The slip is complete once it ends with eight newline bytes, which are cut off before the
        // text is decoded.
        byte[] feeds = {10, 10, 10, 10, 10, 10, 10, 10};
        waitUntil("the slip", () -> endsWith(read(printer), feeds));
        byte[] out = read(printer);
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x1B, 0x70}, Arrays.copyOf(out, 5));
        Bitmap logo = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.print_wechatpay_logo);
        // at starts after the five fixed bytes checked above.
        int w = logo.getWidth(), at = 5;
        // The logo is sent in bands of 8 rows, rounded up: a height of 60 gives 8 bands. Each band
        // has a 4-byte header holding the width as low then high byte (384 gives 128, 1) and is
        // followed by w bytes, so at advances by 4 + w.
        for (int band = 0; band < (logo.getHeight() + 7) / 8; band++, at += 4 + w)
            assertArrayEquals(new byte[] {0x1B, 0x4B, (byte) (w % 256), (byte) (w / 256)}, Arrays.copyOfRange(out, at, at + 4));
        // The text after the logo and before the final eight newlines is decoded as GBK and split
        // into lines.
        List<String> lines = Arrays.asList(new String(out, at, out.length - at - 8, Charset.forName("GBK")).split("\n"));
        assertEquals(Arrays.asList("百味轩餐饮有限公司", "---------------------------", "流水号:" + order.outTradeNo,
                "交易时间:" + order.timeStart, "交易金额:20.00元"), lines.subList(0, 5));
        // The refund time is taken when the refund is made, so only its label is checked.
        assertTrue(lines.get(5).startsWith("退款时间:"));
        assertEquals(Arrays.asList("退款金额:5.00元", "状态:待审核", "---------------------------",
                "门店名称:百味轩人民路店", "终端编号:10001", "联系电话:0571-88886666"), lines.subList(6, 12));

        paperOut(printer);
    }

    /**
     * Turns IOException into AssertionError so the read can be used inside a waitUntil lambda.
     */
    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean endsWith(byte[] b, byte[] end) {
        // The length guard keeps the start of the range from going negative on a shorter file.
        return b.length >= end.length && Arrays.equals(Arrays.copyOfRange(b, b.length - end.length, b.length), end);
    }

    @Test
    public void summaryIsPrinted() throws Exception {
        wechat.addRefund(paid(1500), 200);
        // One paid order of 1500 with one refund of 200 gives one trade and one refund in the
        // printed summary.
        assertTrue(printFrom(query(2), SummaryActivity.class).contains("\n交易量：15.00元　1笔\n退款量：2.00元　1笔\n"));
    }

    /** 查询 → the query screen with a type chosen → OK. */
    private QueryActivity query(int type) {
        QueryActivity query = open(home(R.id.btn_query), QueryActivity.class);
        ((Spinner) query.findViewById(R.id.spinner_type)).setSelection(type);
        // Idling lets the spinner's selection listener run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(query, R.id.btn_ok);
        return query;
    }

    @Test
    public void transactionsAreListedByPagesAndOpenTheirReceipt() {
        // Together with the 12 paid orders and the unpaid one, this gives 14 orders in the date
        // range. The fixed-date order falls outside it.
        wechat.addOrder(POS, 100, "", "", StandInServer.now());  // the oldest, with no state name
        for (int i = 1; i <= 12; i++)
            paid(100 * i);
        Order unpaid = wechat.addOrder(POS, 999, "", WechatPayConstants.UNPAY, StandInServer.now());
        wechat.addOrder(POS, 5000, "", WechatPayConstants.HASPAY, "2025-01-05 09:00:00");
        OrderListActivity list = open(query(0), OrderListActivity.class);
        assertEquals("14笔", text(list, R.id.tv_total_count_c));
        // Only the 12 paid orders add to the amount: 100 + 200 + … + 1200 = 7800, shown as
        // ￥78.00元. The count of 14 still includes the unpaid order and the one with no state name.
        assertEquals("￥78.00元", text(list, R.id.tv_total_amount_c));
        XListView first = list.findViewById(R.id.lv_order);
        // The adapter count holds two rows beyond the orders, and the first page shows 10 orders.
        assertEquals(10, first.getAdapter().getCount() - 2);
        // Position 1 is the first order row, and it is the unpaid order added last, so the list
        // shows the newest first.
        first.performItemClick(null, 1, 0);
        OrderDetailPrinterActivity receipt = open(list, OrderDetailPrinterActivity.class);
        assertTrue(rows(receipt, R.id.layout_part1).contains("流水号:" + unpaid.outTradeNo));
        assertTrue(rows(receipt, R.id.layout_part1).contains("交易状态:未支付"));

        // the list made again, as when the terminal is turned, still holds its page
        OrderListActivity again = Robolectric.buildActivity(OrderListActivity.class, list.getIntent()).setup().get();
        XListView lv = again.findViewById(R.id.lv_order);
        assertEquals(10, lv.getAdapter().getCount() - 2);
        // a date picked without 查询 leaves the next page in the list's own dates
        ((TextView) again.findViewById(R.id.tv_date_start)).setText("25-01-05");
        ((TextView) again.findViewById(R.id.tv_date_end)).setText("25-01-05");
        loadMore(lv);
        // The second page brings the four remaining orders, making 14.
        waitUntil("page 2", () -> lv.getAdapter().getCount() - 2 == 14);
        lv.setSelection(14);  // the last row, in a row reused from above, shows no state
        layout(lv);
        // Children are indexed from the first visible row, so the adapter position is offset by
        // getFirstVisiblePosition.
        TextView state = lv.getChildAt(14 - lv.getFirstVisiblePosition()).findViewById(R.id.tv_state);
        assertEquals("", state.getText().toString());
    }

    @Test
    public void queryWhileAPageLoadsListsTheNewDatesAlone() throws Exception {
        for (int i = 1; i <= 12; i++)
            paid(100 * i);
        wechat.addOrder(POS, 5000, "", WechatPayConstants.HASPAY, "2025-01-05 09:00:00");
        OrderListActivity list = open(query(0), OrderListActivity.class);
        XListView lv = list.findViewById(R.id.lv_order);
        loadMore(lv);
        for (Thread t : Thread.getAllStackTraces().keySet())  // the page answers, unseen by the screen
            if (t.getClass().getName().endsWith("$GetOrderListThread"))
                t.join(15000);
        ((TextView) list.findViewById(R.id.tv_date_start)).setText("25-01-05");
        ((TextView) list.findViewById(R.id.tv_date_end)).setText("25-01-05");
        // The query with the new dates must replace the list, not append the page that loaded
        // earlier.
        click(list, R.id.btn_query);
        waitUntil("the new dates", () -> "1笔".equals(text(list, R.id.tv_total_count_c)));
        // Only the single fixed-date order remains.
        assertEquals(1, lv.getAdapter().getCount() - 2);
    }

    /** Scrolls the list to its end and lets it rest there, which asks for the next page. */
    private static void loadMore(XListView lv) {
        // Selecting the row before the two extra rows scrolls the list to its end.
        lv.setSelection(lv.getCount() - 2);
        layout(lv);
        lv.onScrollStateChanged(lv, XListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void layout(XListView lv) {
        // A fixed 320 by 470 size makes the list lay out its rows, so child views exist to read.
        lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 320, 470);
    }

    @Test
    public void refundsAreListedAndOneAwaitingAuditIsCancelled() {
        QueryActivity query = query(1);
        RefundListActivity list = open(query, RefundListActivity.class);
        // With no refunds seeded, opening the list shows the empty toast.
        assertEquals("没有退款记录！", toast());

        wechat.setRefundAudit(true);
        Order order = paid(3000);
        Refund refund = wechat.addRefund(order, 500);
        wechat.addRefund(order, 300).state = 7;  // cancelled: in neither the count nor the total
        click(list, R.id.btn_query);
        // After the re-query, only the refund of 500 is counted and totalled.
        waitUntil("the refund", () -> "1笔".equals(text(list, R.id.tv_refund_count)));
        assertEquals("￥5.00元", text(list, R.id.tv_total_refund_c));
        ((ListView) list.findViewById(R.id.lv_order)).performItemClick(null, 1, 0);
        RefundListDetailActivity detail = open(list, RefundListDetailActivity.class);
        assertEquals("待审核", text(detail, R.id.merchant_statu));

        // A wrong password must be refused before the correct one cancels the refund.
        cancel(detail, POS, "000000");
        waitForToast("账号或密码错误");
        cancel(detail, POS, StandInServer.SEED_PASSWORD);
        waitForToast("撤销成功!");
        assertEquals("取消退款", text(detail, R.id.merchant_statu));
        assertEquals(detail.getColor(R.color.refund_fail_color),
                ((TextView) detail.findViewById(R.id.merchant_statu)).getCurrentTextColor());
        assertEquals("取消退款", WechatPayConstants.REFUNDSTATE[refund.state]);
        // Cancelling the only active refund returns the order to the paid state.
        assertEquals(WechatPayConstants.HASPAY, order.stateName);
    }

    private static void cancel(RefundListDetailActivity detail, String account, String password) {
        // On this screen btn_print opens the dialog that asks for account and password to cancel.
        click(detail, R.id.btn_print);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.edt_pwd)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void summaryAddsUpTradesAndRefundsOfTheDates() {
        // A paid order of 1000 with 400 refunded, a paid order of 2500, an unpaid order and a
        // fixed-date order.
        wechat.addRefund(paid(1000), 400);
        paid(2500);
        wechat.addOrder(POS, 999, "", WechatPayConstants.UNPAY, StandInServer.now());
        wechat.addOrder(POS, 5000, "", WechatPayConstants.HASPAY, "2025-01-05 09:00:00");
        SummaryActivity summary = open(query(2), SummaryActivity.class);
        List<String> rows = rows(summary, R.id.layout_part1);
        // The summary counts only paid orders in the range: 1000 + 2500 gives 35.00 from 2 orders.
        // This differs from the order list, which also counts the unpaid one.
        assertEquals("交易量：35.00元　2笔", rows.get(3));
        assertEquals("退款量：4.00元　1笔", rows.get(4));

        ((TextView) summary.findViewById(R.id.tv_date_start)).setText("25-01-05");
        ((TextView) summary.findViewById(R.id.tv_date_end)).setText("25-01-05");
        click(summary, R.id.btn_query);
        // Re-querying the fixed date finds just its 5000 order and no refunds.
        waitUntil("the re-query", () -> rows(summary, R.id.layout_part1).get(3).equals("交易量：50.00元　1笔"));
        assertEquals("退款量：0.00元　0笔", rows(summary, R.id.layout_part1).get(4));
    }

    @Test
    public void searchFindsTheOrderAndItsRefundsAndPrintsThem() throws Exception {
        Order order = paid(1500);
        wechat.addRefund(order, 200);
        QueryActivity query = open(home(R.id.btn_query), QueryActivity.class);
        click(query, R.id.btn_search);
        SearchActivity search = open(query, SearchActivity.class);
        type(search, R.id.edt_number, order.outTradeNo);
        // With a full trade number typed, the action button reads 搜索.
        assertEquals("搜索", text(search, R.id.btn_action));
        click(search, R.id.btn_action);
        waitUntil("the order", () -> search.findViewById(R.id.layout_order).getVisibility() == View.VISIBLE);
        // An order with a refund shows 转入退款 as its state.
        assertEquals("转入退款", text(search, R.id.tv_order_state));

        click(search, R.id.layout_order);
        String receipt = printFrom(search, OrderDetailPrinterActivity.class);
        assertTrue(receipt, receipt.contains("\n流水号:" + order.outTradeNo + "\n交易时间:" + order.timeStart
                + "\n交易金额:15.00元\n") && receipt.contains("退款金额:2.00元"));
        ((ListView) search.findViewById(R.id.lv_order)).performItemClick(null, 1, 0);
        String slip = printFrom(search, RefundListDetailActivity.class);
        assertTrue(slip, slip.contains("\n退款金额:2.00元\n退款状态:退款申请中\n"));

        type(search, R.id.edt_number, "");
        // An empty field or a 5-character prefix turns the button into 取消, and pressing it closes
        // the screen.
        assertEquals("取消", text(search, R.id.btn_action));
        type(search, R.id.edt_number, order.outTradeNo.substring(0, 5));
        assertEquals("取消", text(search, R.id.btn_action));
        click(search, R.id.btn_action);
        assertTrue(search.isFinishing());
    }
}
