/*
 * Robolectric tests that drive the payment hub's screens from login through collecting, details,
 * refunds, lists and search, against the inherited server. Each test seeds or changes server state
 * through the AlipayCommands handle taken in resetAlipay. It walks the screens with click, type
 * and next, then checks both what the screens show and the order and buyer records the server
 * keeps. The private steps at the end build the recurring paths: hubController logs in and opens
 * the hub, cashierController keys an amount and opens the cashier, and records, recordDetails and
 * refundScreen open the query chain. The screens' java.util.Timer timeouts cannot be advanced, so
 * timeOut cancels a screen's timer and runs its timeout task directly.
 */
package com.belvalor.ecode.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.alipay.account.FlownoSearchActivity;
import com.belvalor.ecode.alipay.account.QueryHomeActivity;
import com.belvalor.ecode.alipay.account.RefundActivity;
import com.belvalor.ecode.alipay.account.RefundRecordsActivity;
import com.belvalor.ecode.alipay.account.RefundRecordsDetailsActivity;
import com.belvalor.ecode.alipay.account.RefundResultActivity;
import com.belvalor.ecode.alipay.account.TransactionRecordsActivity;
import com.belvalor.ecode.alipay.account.TransactionRecordsDetailsActivity;
import com.belvalor.ecode.alipay.payment.AlipayHomeActivity;
import com.belvalor.ecode.alipay.payment.AlipayScanActivity;
import com.belvalor.ecode.alipay.payment.AlipayTypeActivity;
import com.belvalor.ecode.alipay.payment.CashierActivity;
import com.belvalor.ecode.alipay.payment.PayRemarksActivity;
import com.belvalor.ecode.alipay.payment.PaymentActivity;
import com.belvalor.ecode.alipay.payment.PaymentDetailsActivity;
import com.belvalor.ecode.alipay.payment.ResultActivity;
import com.belvalor.ecode.alipay.payment.TimeoutPageActivity;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.AlipayCommands;
import com.belvalor.standin.StandInServer;
import com.belvalor.util.ButtonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.Timer;
import java.util.TimerTask;

/** J23–J30: the Alipay hub – takings, collecting by QR and by the customer's code, details, refunds, lists, search. */
public class AlipayTest extends AppTestBase {
    /**
     * Indexed by digit value, so keys() maps '7' to DIGITS[7]; the order must stay btn_0 through
     * btn_9.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5,
            R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
    /**
     * TODAY is LocalDate's ISO year-month-day text, and seeded orders append a time of day to it.
     * TODAY.substring(2) drops the first two year digits to match the short dates the screens
     * show.
     */
    private static final String POS = StandInServer.SEED_POS_NO, TODAY = LocalDate.now().toString();
    private AlipayCommands alipay;

    /**
     * Runs before each test. The order manager singleton, the stored last-click time and the hub's
     * statistics flag are static, so a value left by one test would otherwise carry into the next.
     */
    @Before
    public void resetAlipay() {
        alipay = server.alipay();
        ReflectionHelpers.setStaticField(AlipayManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ButtonUtils.class, "lastClickTime", 0L);
        AlipayHomeActivity.isNeedUpdateStatistics = true;
    }

    @Test
    public void hubShowsTodaysAndThisMonthsTakingsOrDashes() {
        LocalDate today = LocalDate.now();
        // Seeds 12.50 today, 7.25 on the first of this month and 100.00 last month. The month
        // total is therefore 12.50 + 7.25 = 19.75, and today's total is 12.50, or 19.75 when today
        // is the first.
        alipay.addPaidOrder(POS, "12.50", "", TODAY + " 08:00:00");
        alipay.addPaidOrder(POS, "7.25", "", today.withDayOfMonth(1) + " 00:00:01");
        alipay.addPaidOrder(POS, "100.00", "", today.minusMonths(1) + " 12:00:00");
        // the server answers late: the query screen opens before the totals came; they load on return
        server.proto().hold("alipayCommand");
        ActivityController<AlipayHomeActivity> hub = hubController();
        click(hub.get(), R.id.btn_account);
        waitForStart(hub.get(), QueryHomeActivity.class);
        // The hub is paused and stopped as the query screen covers it. The held replies are
        // released only after that, so the totals cannot reach the hub before it restarts.
        hub.pause().stop();
        server.proto().release();
        hub.restart().start().resume();
        // Polls until both labels have left the "---" placeholder.
        waitUntil("the takings", () -> !text(hub.get(), R.id.tv_amt_today).equals("---")
                && !text(hub.get(), R.id.tv_amt_month).equals("---"));
        // On the first of the month both seeded orders fall on today, hence the two expected
        // values.
        assertEquals(today.getDayOfMonth() == 1 ? "19.75" : "12.50", text(hub.get(), R.id.tv_amt_today));
        assertEquals("19.75", text(hub.get(), R.id.tv_amt_month));

        // the server no longer answers this terminal; a payment page asks for new totals on return
        server.invalidateWorkKeys(POS);
        click(hub.get(), R.id.btn_cashier);
        PaymentActivity pay = next(hub.get(), PaymentActivity.class);
        keys(pay, "1");
        click(pay, R.id.btn_ok);
        // Keying 1 and confirming leaves the payment page; pausing and resuming the hub then
        // stands for coming back to it.
        hub.pause().resume();
        // Waits on the hub's two load tasks rather than on the labels, because the expected labels
        // are the same "---" the hub may already show. Both tasks must be FINISHED before the
        // checks run.
        waitUntil("both loads", () -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(hub.get(), "monthTask"))
                .getStatus() == AsyncTask.Status.FINISHED && ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(
                hub.get(), "todayTask")).getStatus() == AsyncTask.Status.FINISHED);
        // With the terminal's work keys invalidated, both totals are expected as dashes instead of
        // the earlier 12.50 and 19.75.
        assertEquals("---", text(hub.get(), R.id.tv_amt_today));
        assertEquals("---", text(hub.get(), R.id.tv_amt_month));
    }

    @Test
    public void collectsByQrCodeWithRemarkAsSubjectAndPrintsTheReceipt() throws Exception {
        // The File from attachPrinter is what the print checks read.
        File printer = attachPrinter();
        AlipayHomeActivity hub = hub();
        click(hub, R.id.btn_cashier);
        PaymentActivity pay = next(hub, PaymentActivity.class);
        click(pay, R.id.btn_remark);
        PayRemarksActivity remarks = next(pay, PayRemarksActivity.class);
        // The remark is typed with surrounding spaces; the order's subject is later expected
        // trimmed.
        type(remarks, R.id.editText1, " 午餐两份 ");
        click(remarks, R.id.btn_ok);
        keys(pay, "12.5");
        click(pay, R.id.btn_ok);
        // The cashier is built from the started intent with its own controller, so the test holds
        // its lifecycle and can pass it to replace().
        ActivityController<CashierActivity> shown = Robolectric.buildActivity(CashierActivity.class, waitForStart(pay)).setup();
        CashierActivity cashier = shown.get();
        // The keyed "12.5" is shown with two decimals.
        assertEquals("￥12.50元", text(cashier, R.id.tv_amount));

        new URL(showQr(cashier)).openStream().close();  // the customer scans it
        ResultActivity result = replace(shown, ResultActivity.class).get();
        assertEquals("成功收款", text(result, R.id.tv_1));
        assertEquals("12.50", text(result, R.id.tv_amount));
        receiptFetched();
        // getOrderNo is read from the singleton after the payment, so it names the order this
        // cashier created.
        AlipayCommands.Order order = alipay.order(AlipayManager.getInstance().getOrderNo());
        assertEquals("午餐两份", order.subject);
        assertEquals(AlipayConstants.TRADE_SUCCESS, order.tradeStatus);
        assertEquals("4987.50", alipay.buyer(AlipayCommands.BUYER_CODE).balance.toPlainString());

        // The expected receipt text is built from the server's own order number and payment time,
        // so it matches only what the server recorded.
        String copy = "\n流水号:" + order.outTradeNo + "\n交易时间:" + order.gmtPayment + "\n交易金额:12.50元\n交易状态:交易成功\n";
        // A successful payment is expected to print Constants.PRINT_COUNT copies on its own, and
        // the print button to add as many again.
        waitForPrinted(printer, copy, Constants.PRINT_COUNT);
        click(result, R.id.btn_print);
        waitForPrinted(printer, copy, 2 * Constants.PRINT_COUNT);
        paperOut(printer);
    }

    @Test
    public void keypadRefusesEmptyOrZeroAmountAndCapsWholeAmounts() {
        AlipayHomeActivity hub = hub();
        click(hub, R.id.btn_cashier);
        PaymentActivity pay = next(hub, PaymentActivity.class);
        // Confirming with nothing keyed is refused with a toast.
        click(pay, R.id.btn_ok);
        assertEquals("金额必须大于0", toast());
        // "00.00" is shown as "0.00" because the leading zero does not repeat, and the zero amount
        // is still refused.
        keys(pay, "00.00");
        assertEquals("0.00", text(pay, R.id.tv_amount));
        // Clears the recorded toasts so the next check sees only the toast from this click.
        ShadowToast.reset();
        click(pay, R.id.btn_ok);
        assertEquals("金额必须大于0", toast());
        // No screen is started for a zero amount.
        assertNull(shadowOf(pay).getNextStartedActivity());
        // Four backspaces clear the four characters of "0.00".
        for (int i = 0; i < 4; i++)
            click(pay, R.id.btn_back);
        // The seventh digit of "1000001" is refused, which leaves 100000 and shows the limit
        // toast.
        keys(pay, "1000001");
        assertEquals("100000", text(pay, R.id.tv_amount));
        assertEquals(pay.getString(R.string.tips_amount_max_limit), toast());
        ShadowToast.reset();
        // At the limit the dot is still taken but the 5 after it is refused, giving "100000." and
        // the toast again.
        keys(pay, ".5");
        assertEquals("100000.", text(pay, R.id.tv_amount));
        assertEquals(pay.getString(R.string.tips_amount_max_limit), toast());
    }

    @Test
    public void qrPaymentRefusedOrServerUnreachable() {
        AlipayHomeActivity hub = hub();
        ActivityController<CashierActivity> shown = cashierController(hub, "2");
        // The payment by POOR_BUYER is expected to close the trade, after which the cashier opens
        // the failure result.
        assertEquals(AlipayConstants.TRADE_CLOSED, alipay.payQr(showQr(shown.get()), AlipayCommands.POOR_BUYER));
        ResultActivity result = next(shown.get(), ResultActivity.class);
        // The cashier is paused and stopped as it would be while the result screen covers it.
        shown.pause().stop();
        assertEquals("元失败", text(result, R.id.tv_2));
        assertEquals("失败原因：支付失败！", text(result, R.id.tv_reason));
        assertEquals(AlipayConstants.TRADE_CLOSED, alipay.order(AlipayManager.getInstance().getOrderNo()).tradeStatus);

        // 收款码 again on the QR code: a new order, and the first one's timeout ends
        CashierActivity again = cashier(hub, "2");
        String first = showQr(again);
        // The first QR order's timer is taken before the refresh, so the test can check afterwards
        // that it was cancelled.
        Timer firstTimeout = ReflectionHelpers.getField(again, "timer");
        click(again, R.id.ib_shua);
        // Polls until the image decodes to a URL other than the first one, which marks the new
        // order.
        waitUntil("the new QR code", () -> {
            String url = decodeQr((ImageView) again.findViewById(R.id.ib_shua));
            return url != null && !url.equals(first);
        });
        // running() tells by a trial schedule whether the timer was cancelled.
        assertFalse(running(firstTimeout));

        // Pointing the client at another loopback address is expected to make the next request
        // fail, and the refresh to report it as a toast.
        BusinessClient.HOST_IP = "127.0.0.2";
        click(again, R.id.ib_shua);
        waitForToast("网络异常");
    }

    @Test
    public void collectsByScanningTheCustomersCode() throws Exception {
        CashierActivity cashier = cashier(hub(), "30");
        click(cashier, R.id.ib_scan);
        AlipayScanActivity scan = next(cashier, AlipayScanActivity.class);
        // The scan screen shows the amount handed on from the cashier.
        assertEquals("￥30.00", text(scan, R.id.tv_amount_c));
        // cameraSees puts the buyer's code before the camera and brings up the preview, which
        // leads on to the payment.
        cameraSees(scan, AlipayCommands.BUYER_CODE);

        ResultActivity result = next(scan, ResultActivity.class);
        assertEquals("成功收款", text(result, R.id.tv_1));
        assertEquals("30.00", text(result, R.id.tv_amount));
        receiptFetched();
        AlipayCommands.Order order = alipay.order(AlipayManager.getInstance().getOrderNo());
        assertEquals(AlipayConstants.TRADE_SUCCESS, order.tradeStatus);
        // The paying buyer recorded on the order is the one whose code was scanned.
        assertEquals(AlipayCommands.BUYER, order.buyer.logonId);
    }

    @Test
    public void typedCustomerCodeRulesAndRefusals() {
        CashierActivity cashier = cashier(hub(), "5");
        click(cashier, R.id.ib_scan);
        AlipayScanActivity scan = next(cashier, AlipayScanActivity.class);
        click(scan, R.id.btn_ok);
        AlipayTypeActivity typed = next(scan, AlipayTypeActivity.class);
        // A number made only of spaces counts as empty.
        type(typed, R.id.edt_number, "   ");
        click(typed, R.id.btn_ok);
        assertEquals("付款码不能为空", toast());

        // A code the server does not know opens the result screen with the invalid-code reason.
        type(typed, R.id.edt_number, "280000000000000000");
        click(typed, R.id.btn_ok);
        assertEquals("失败原因：付款码无效，请让顾客刷新后重试", text(next(typed, ResultActivity.class), R.id.tv_reason));

        type(typed, R.id.edt_number, AlipayCommands.POOR_BUYER_CODE);
        click(typed, R.id.btn_ok);
        assertEquals("失败原因：支付失败！", text(next(typed, ResultActivity.class), R.id.tv_reason));
        // The failed payment leaves POOR_BUYER's balance at 1.00.
        assertEquals("1.00", alipay.buyer(AlipayCommands.POOR_BUYER_CODE).balance.toPlainString());

        // With the server unreachable, the typed code ends on the timeout page, not on a failure
        // result.
        BusinessClient.HOST_IP = "127.0.0.2";
        type(typed, R.id.edt_number, AlipayCommands.BUYER_CODE);
        click(typed, R.id.btn_ok);
        next(typed, TimeoutPageActivity.class);
    }

    /**
     * The screen waiting for the buyer to confirm a code payment is hidden (the display turns off),
     * the buyer confirms meanwhile, and the screen comes back: its timeout still runs, and the
     * timeout page finds the payment.
     */
    @Test
    public void hiddenCodePaymentWaitStillTimesOutOnReturn() throws Exception {
        CashierActivity cashier = cashier(hub(), "2000");
        click(cashier, R.id.ib_scan);
        // start() hands back a controller so the scan screen can be hidden and shown again.
        ActivityController<AlipayScanActivity> scan = start(cashier, AlipayScanActivity.class);
        cameraSees(scan.get(), AlipayCommands.BUYER_CODE);
        hideWhileBuyerConfirms(scan);
        next(scan.get(), TimeoutPageActivity.class);

        // The second half repeats the same wait with a typed code instead of a scanned one.
        click(scan.get(), R.id.btn_ok);
        ActivityController<AlipayTypeActivity> typed = start(scan.get(), AlipayTypeActivity.class);
        type(typed.get(), R.id.edt_number, AlipayCommands.BUYER_CODE);
        click(typed.get(), R.id.btn_ok);
        hideWhileBuyerConfirms(typed);
        TimeoutPageActivity timeout = next(typed.get(), TimeoutPageActivity.class);
        click(timeout, R.id.btn_print);
        // A visible refund action means the timeout page found the order paid.
        assertEquals(View.VISIBLE, next(timeout, PaymentDetailsActivity.class).findViewById(R.id.tv_refund).getVisibility());
    }

    @Test
    public void timedOutPaymentShowsItsDetailsAndRefundOnceFound() throws Exception {
        ActivityController<CashierActivity> waiting = cashierController(hub(), "8.8");
        CashierActivity cashier = waiting.get();
        String url = showQr(cashier);
        // timeOut runs the cashier's timeout task at once, while the QR order is still unpaid.
        timeOut(cashier);
        TimeoutPageActivity timeout = next(cashier, TimeoutPageActivity.class);
        // The cashier is stopped under the timeout page, as on a device.
        waiting.pause().stop();
        click(timeout, R.id.btn_print);
        PaymentDetailsActivity details = next(timeout, PaymentDetailsActivity.class);
        // While unpaid, the details show the unpaid icon, no refund action, the creation-time
        // label and the order amount.
        assertEquals(R.drawable.ic_trade_unpay, shadowOf(((ImageView) details.findViewById(R.id.imageView_state))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.tv_refund).getVisibility());
        assertEquals("创建时间", text(details, R.id.textView6));
        assertEquals("8.80元", text(details, R.id.tv_order_amt));

        // the customer pays after the terminal gave up waiting
        assertEquals(AlipayConstants.TRADE_SUCCESS, alipay.payQr(url, AlipayCommands.BUYER));
        File printer = attachPrinter();
        // Asking from the timeout page again re-reads the order, which now shows as paid, with its
        // buyer and a refund action.
        click(timeout, R.id.btn_print);
        details = next(timeout, PaymentDetailsActivity.class);
        assertEquals(View.VISIBLE, details.findViewById(R.id.tv_refund).getVisibility());
        assertEquals("交易时间", text(details, R.id.textView6));
        assertEquals("8.80元", text(details, R.id.tv_paid_amt));
        assertEquals("buyer1@example.com", text(details, R.id.tv_buyerId));
        click(details, R.id.tv_refund);
        assertEquals("8.80元", text(next(details, RefundActivity.class), R.id.tv_refundable_amt));
        for (int copies = 1; copies <= 2; copies++) {  // printed, and printed again
            // The stored last-click time is cleared before each print click, as resetAlipay does
            // for each test.
            ReflectionHelpers.setStaticField(ButtonUtils.class, "lastClickTime", 0L);
            click(details, R.id.btn_print);
            waitForPrinted(printer, "\n交易金额:8.80元\n交易状态:交易成功\n", copies);
        }
    }

    @Test
    public void refundsAPaymentFromItsRecord() {
        String no = alipay.addPaidOrder(POS, "50.00", "", TODAY + " 09:00:00").outTradeNo;
        RefundActivity refund = refundScreen(recordDetails(records(hub())));
        assertEquals(no, text(refund, R.id.tv_trade_no));
        assertEquals("50.00元", text(refund, R.id.tv_refundable_amt));
        type(refund, R.id.edit_refund_amt, "20");
        type(refund, R.id.edit_user, AlipayCommands.REFUND_USER);
        type(refund, R.id.edit_passwd, AlipayCommands.REFUND_PASSWORD);
        click(refund, R.id.btn_ok);
        next(refund, RefundResultActivity.class);
        // The 50.00 paid minus the 20.00 refunded leaves 30.00 on the order.
        assertEquals("30.00", alipay.order(no).totalFee.subtract(alipay.order(no).refundFee).toPlainString());
        assertEquals("退款成功", AlipayManager.getInstance().getCurrentOrder().getRefundStatusName());
        // The buyer's balance includes the 20.00 returned; the audit test, where the refund only
        // waits for review, expects 4950.00 instead.
        assertEquals("4970.00", alipay.buyer(AlipayCommands.BUYER_CODE).balance.toPlainString());
    }

    @Test
    public void refundScreenRulesPasswordAndAudit() {
        String no = alipay.addPaidOrder(POS, "50.00", "", TODAY + " 09:00:00").outTradeNo;
        TransactionRecordsActivity list = records(hub());
        TransactionRecordsDetailsActivity details = recordDetails(list);
        RefundActivity refund = refundScreen(details);
        // Each row holds an amount, an account, a password and the expected toast. Each row passes
        // the checks the rows before it fail, in this order: empty amount, under 0.01, over the
        // 50.00 refundable, empty account, empty password.
        String[][] tries = {{"", "", "", refund.getString(R.string.tips_amount_empty)},
                {"0.009", "", "", "退款金额最小为0.01元"}, {"50.01", "", "", "退款金额不得大于可退金额"},
                {"50", "", "", refund.getString(R.string.tips_account_empty)},
                {"50", "admin", "", refund.getString(R.string.tips_password_empty)}};
        // All three fields are retyped each round because the same screen stays open between
        // tries.
        for (String[] t : tries) {
            type(refund, R.id.edit_refund_amt, t[0]);
            type(refund, R.id.edit_user, t[1]);
            type(refund, R.id.edit_passwd, t[2]);
            click(refund, R.id.btn_ok);
            assertEquals(t[3], toast());
        }
        // A wrong password is refused with a toast, and no refund is recorded for the order.
        type(refund, R.id.edit_user, AlipayCommands.REFUND_USER);
        type(refund, R.id.edit_passwd, "000000");
        click(refund, R.id.btn_ok);
        waitForToast("退款账号或密码错误");
        assertTrue(alipay.refundsOf(no).isEmpty());

        // with audit, no account is asked and the refund waits for review
        alipay.setAudit(true);
        // The refund screen is opened again from the same details after audit is switched on.
        refund = refundScreen(details);
        assertEquals(View.GONE, refund.findViewById(R.id.layout_account).getVisibility());
        type(refund, R.id.edit_refund_amt, "20");
        click(refund, R.id.btn_ok);
        next(refund, RefundResultActivity.class);
        assertEquals("待审核", AlipayManager.getInstance().getCurrentOrder().getRefundStatusName());
        // While the refund waits for review, the trade stays successful and the buyer's balance
        // stays at 4950.00.
        assertEquals(AlipayConstants.TRADE_SUCCESS, alipay.order(no).tradeStatus);
        assertEquals("4950.00", alipay.buyer(AlipayCommands.BUYER_CODE).balance.toPlainString());
        // Queries the list again; a count above two means at least one row beyond the two extra
        // items the adapter counts.
        click(list, R.id.btn_query);
        waitUntil("the list again", () -> ((ListView) list.findViewById(R.id.lv_order)).getAdapter().getCount() > 2);
        // The pending 20.00 already counts against the refundable amount: 50.00 − 20.00 = 30.00.
        assertEquals("30.00元", text(refundScreen(recordDetails(list)), R.id.tv_refundable_amt));
    }

    @Test
    public void refundAndDetailScreensPrintWhatTheyShow() throws Exception {
        String no = alipay.addPaidOrder(POS, "50.00", "", TODAY + " 09:00:00").outTradeNo;
        AlipayHomeActivity hub = hub();
        RefundActivity refund = refundScreen(recordDetails(records(hub)));
        type(refund, R.id.edit_refund_amt, "20");
        type(refund, R.id.edit_user, AlipayCommands.REFUND_USER);
        type(refund, R.id.edit_passwd, AlipayCommands.REFUND_PASSWORD);
        click(refund, R.id.btn_ok);
        // printFrom is expected to give what the refund result screen prints, which carries the
        // 20.00 refunded.
        assertTrue(printFrom(refund, RefundResultActivity.class).contains("\n退款金额:20.00元\n退款状态:退款成功\n"));

        QueryHomeActivity query = query(hub);
        query.findViewById(R.id.spinner_type).performClick();
        // Item 1 of the type dialog switches the query to refunds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(query, R.id.btn_ok);
        RefundRecordsActivity list = next(query, RefundRecordsActivity.class);
        waitUntil("the refund", () -> "1笔".equals(text(list, R.id.tv_refund_count)));
        ((ListView) list.findViewById(R.id.lv_order)).performItemClick(null, 1, 1);
        assertTrue(printFrom(list, RefundRecordsDetailsActivity.class).contains("\n流水单号:" + no + "\n交易金额:50.00元\n"));

        ActivityController<CashierActivity> waiting = cashierController(hub, "8.8");
        showQr(waiting.get());
        timeOut(waiting.get());
        TimeoutPageActivity timeout = next(waiting.get(), TimeoutPageActivity.class);
        waiting.pause().stop();
        click(timeout, R.id.btn_print);
        // The details of a timed-out, unpaid order print it with the unpaid status.
        assertTrue(printFrom(timeout, PaymentDetailsActivity.class).contains("\n交易金额:8.80元\n交易状态:未支付\n"));
    }

    @Test
    public void listsTodaysTransactionsInPagesAndPrintsThem() throws Exception {
        String newest = null;
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Three orders from yesterday must stay out of today's list and totals.
        for (int i = 1; i <= 3; i++)
            alipay.addPaidOrder(POS, "1.00", "", yesterday + " 10:00:0" + i);
        // Twelve orders today, for 1.00 to 12.00, total 1 + … + 12 = 78.00. Even-numbered ones
        // carry a remark, so the newest, 12, has one; seconds 01 to 12 keep them in order.
        for (int i = 1; i <= 12; i++)
            newest = alipay.addPaidOrder(POS, i + ".00", i % 2 == 0 ? "桌" + i : "", TODAY + String.format(" 10:00:%02d", i))
                    .outTradeNo;
        File printer = attachPrinter();
        QueryHomeActivity query = query(hub());
        click(query, R.id.btn_ok);
        // Built with its own controller so the test can destroy it at the end.
        ActivityController<TransactionRecordsActivity> shown = Robolectric.buildActivity(TransactionRecordsActivity.class,
                waitForStart(query)).setup();
        TransactionRecordsActivity list = shown.get();
        assertEquals("12笔", text(list, R.id.tv_total_count_c));
        assertEquals("￥78.00元", text(list, R.id.tv_total_amount_c));
        ListView rows = list.findViewById(R.id.lv_order);
        // The first page shows 10 rows; the adapter's count includes two more items.
        assertEquals(10, rows.getAdapter().getCount() - 2);
        // a start date picked but not queried: the next page is still today's
        ((TextView) list.findViewById(R.id.tv_date_start)).setText(yesterday.substring(2));
        // Clicking the footer loads the next page, and the 2 remaining orders make 12 rows.
        click(list, R.id.xlistview_footer_content);
        waitUntil("the second page", () -> rows.getAdapter().getCount() - 2 == 12);
        ((TextView) list.findViewById(R.id.tv_date_start)).setText(TODAY.substring(2));

        click(list, R.id.btn_print);
        // The test waits until the printout ends with FEEDS before reading it.
        waitUntil("the printout", () -> printer.length() > 0 && printout(printer).endsWith(FEEDS));
        String out = printout(printer);
        assertTrue(out, out.contains("交易记录清单\n"));
        assertTrue(out, out.contains("交易笔数:12笔\n交易总额:￥78.00元\n"));
        assertTrue(out, out.contains("流水号:" + newest + "\n收款金额:￥12.00元\n备注:桌12\n交易状态:交易成功\n"));

        // recordDetails opens the first row, which is the newest order.
        TransactionRecordsDetailsActivity details = recordDetails(list);
        assertEquals(newest, text(details, R.id.tv_trade_num));
        assertEquals("12.00元", text(details, R.id.tv_order_amt));
        shown.pause().stop().destroy();  // closes the printer
    }

    @Test
    public void listsRefundsAndShowsOne() {
        // One paid order of 40.00 that has no refund yet.
        String no = alipay.addPaidOrder(POS, "40.00", "", TODAY + " 09:00:00").outTradeNo;
        QueryHomeActivity query = query(hub());
        ((TextView) query.findViewById(R.id.tv_time_start)).setText(LocalDate.now().plusDays(1).toString());
        // Item 1 of the type dialog switches the query to refunds.
        query.findViewById(R.id.spinner_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(query, R.id.btn_ok);
        RefundRecordsActivity list = next(query, RefundRecordsActivity.class);
        // With no refund yet, the list opens with only the toast checked here.
        assertEquals("没有退款记录！", toast());
        assertEquals("the dates queried, in order", TODAY.substring(2), text(list, R.id.tv_date_start));

        // The refund is added on the server after the list opened, so the list must query again to
        // show it.
        alipay.addRefund(no, "15.50");
        click(list, R.id.btn_query);
        waitUntil("the refund", () -> "1笔".equals(text(list, R.id.tv_refund_count)));
        assertEquals("￥15.50元", text(list, R.id.tv_total_refund_c));
        ((ListView) list.findViewById(R.id.lv_order)).performItemClick(null, 1, 1);
        RefundRecordsDetailsActivity details = next(list, RefundRecordsDetailsActivity.class);
        assertEquals("15.50元", text(details, R.id.tv_refund_amt));
        assertEquals("15.50元", text(details, R.id.tv_real_amt));
        assertEquals("40.00元", text(details, R.id.tv_paid_amt));
        assertEquals(R.drawable.ic_refund_success, shadowOf(((ImageView) details.findViewById(R.id.imageView_state))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchesATradeNumberForTheOrderAndItsRefunds() {
        String no = alipay.addPaidOrder(POS, "60.00", "", TODAY + " 09:00:00").outTradeNo;
        alipay.addRefund(no, "10.00");
        QueryHomeActivity query = query(hub());
        click(query, R.id.btn_search);
        FlownoSearchActivity search = next(query, FlownoSearchActivity.class);
        // Typing only part of the number is expected to leave the action button showing the label
        // checked here.
        type(search, R.id.edt_number, no.substring(1));
        assertEquals("取消", text(search, R.id.btn_action));
        // The number's first 17 characters followed by X are expected to match no trade.
        type(search, R.id.edt_number, no.substring(0, 17) + "X");
        click(search, R.id.btn_action);
        waitForToast("未找到该流水号的交易");

        type(search, R.id.edt_number, no);
        click(search, R.id.btn_action);
        waitUntil("the order", () -> search.findViewById(R.id.layout_order).getVisibility() == View.VISIBLE);
        assertEquals("￥ 60.00元", text(search, R.id.tv_order_amount));
        ListView refunds = search.findViewById(R.id.lv_order);
        // One refund row, after subtracting the two extra adapter items.
        assertEquals(1, refunds.getAdapter().getCount() - 2);
        refunds.performItemClick(null, 1, 1);
        assertEquals("10.00元", text(next(search, RefundRecordsDetailsActivity.class), R.id.tv_refund_amt));
        type(search, R.id.edt_number, no.substring(0, 17) + "X");  // edited after the search: the order shown opens
        click(search, R.id.layout_order);
        TransactionRecordsDetailsActivity details = next(search, TransactionRecordsDetailsActivity.class);
        assertEquals(no, text(details, R.id.tv_trade_num));
    }

    // ---------------------------------------------------------------- steps

    /** The customer's code is before the camera, and the scan screen's preview comes up. */
    private static void cameraSees(AlipayScanActivity scan, String code) throws Exception {
        // showToCamera sets what the camera sees. The SurfaceView's fake holder then reports
        // surfaceCreated to each registered callback, as a real surface would when shown.
        showToCamera(code);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** Whether the timer still runs its tasks (a cancelled one refuses new ones). */
    private static boolean running(Timer timer) {
        // Schedules a no-op task with no delay. Timer.schedule throws IllegalStateException once
        // the timer is cancelled, so the call doubles as a check; on a live timer the no-op runs.
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return true;
        } catch (IllegalStateException cancelled) {
            return false;
        }
    }

    /**
     * Logs in, selects tab 0, taps its hub button and builds the hub, fully set up, from the
     * intent that tap started.
     */
    private ActivityController<AlipayHomeActivity> hubController() {
        Main_Activity main = login();
        main.setCurrentTabByID(0);
        Activity home = main.getCurrentActivity();
        click(home, R.id.btn_alipay);
        return Robolectric.buildActivity(AlipayHomeActivity.class, waitForStart(home)).setup();
    }

    private AlipayHomeActivity hub() {
        return hubController().get();
    }

    private static CashierActivity cashier(AlipayHomeActivity hub, String amount) {
        return cashierController(hub, amount).get();
    }

    /**
     * Keys the amount on the payment page and builds the cashier from its started intent. It
     * returns the controller so callers can pause or stop the cashier.
     */
    private static ActivityController<CashierActivity> cashierController(AlipayHomeActivity hub, String amount) {
        click(hub, R.id.btn_cashier);
        PaymentActivity pay = next(hub, PaymentActivity.class);
        keys(pay, amount);
        click(pay, R.id.btn_ok);
        return Robolectric.buildActivity(CashierActivity.class, waitForStart(pay)).setup();
    }

    /** A paid result fetches the receipt's fields; it is done before the test ends. */
    private static void receiptFetched() {
        // getPrinterInfos stays null until the fields arrive.
        waitUntil("the receipt's fields", () -> AlipayManager.getInstance().getPrinterInfos() != null);
    }

    /** 收款码: the cashier shows the order's QR code; returns what it encodes. */
    private static String showQr(CashierActivity cashier) {
        click(cashier, R.id.ib_shua);
        // A one-element array lets the lambda keep the decoded URL, since a lambda cannot assign a
        // local variable.
        String[] url = new String[1];
        waitUntil("the QR code", () -> (url[0] = decodeQr((ImageView) cashier.findViewById(R.id.ib_shua))) != null);
        return url[0];
    }

    private static QueryHomeActivity query(AlipayHomeActivity hub) {
        click(hub, R.id.btn_account);
        return next(hub, QueryHomeActivity.class);
    }

    /** Today's transactions (the query screen's default dates). */
    private static TransactionRecordsActivity records(AlipayHomeActivity hub) {
        QueryHomeActivity query = query(hub);
        click(query, R.id.btn_ok);
        return next(query, TransactionRecordsActivity.class);
    }

    /** The first (newest) transaction's details. */
    private static TransactionRecordsDetailsActivity recordDetails(TransactionRecordsActivity list) {
        ((ListView) list.findViewById(R.id.lv_order)).performItemClick(null, 1, 1);
        return next(list, TransactionRecordsDetailsActivity.class);
    }

    private static RefundActivity refundScreen(Activity details) {
        click(details, R.id.tv_refund);
        return next(details, RefundActivity.class);
    }

    private static void keys(Activity pay, String amount) {
        // Only digits and '.' are expected; any other character indexes outside DIGITS and throws.
        for (char c : amount.toCharArray())
            click(pay, c == '.' ? R.id.btn_dot : DIGITS[c - '0']);
    }

    /** Once the screen waits for the buyer, it stops; the buyer confirms; it restarts and its wait times out. */
    private void hideWhileBuyerConfirms(ActivityController<? extends Activity> waiting) throws Exception {
        // The screen's waitThread field is set once it waits for the buyer. It is read only after
        // that, so the stop happens during the wait.
        waitUntil("the wait for the buyer", () -> ReflectionHelpers.getField(waiting.get(), "waitThread") != null);
        Thread wait = ReflectionHelpers.getField(waiting.get(), "waitThread");
        waiting.pause().stop();
        // The buyer confirms the order while the screen is stopped.
        alipay.confirm(AlipayManager.getInstance().getOrderNo());
        // Waits for the screen's wait thread to end before idling the main looper.
        waitUntil("the notice", () -> !wait.isAlive());
        shadowOf(Looper.getMainLooper()).idle();  // the notice reaches the hidden screen
        setPref("camera_image", "");  // the buyer's phone has left the camera
        // Back on screen, the wait is made to time out so the screen moves on to the timeout page.
        waiting.restart().start().resume();
        timeOut(waiting.get());
    }

    /** The 90 s payment wait runs out: the screen's own timeout task runs now (a java.util.Timer cannot be advanced). */
    private static void timeOut(Activity waiting) throws Exception {
        // The screen must still be waiting. Its timer is checked live, then cancelled, so the real
        // task cannot also fire later.
        Timer timer = ReflectionHelpers.getField(waiting, "timer");
        assertTrue("the screen's timeout is running", running(timer));
        timer.cancel();
        // OrderTimeOutTask is looked up as a nested class of the screen's own class.
        // callConstructor passes the screen as the enclosing instance, and run() executes on the
        // test thread.
        Class<?> task = Class.forName(waiting.getClass().getName() + "$OrderTimeOutTask");
        ((TimerTask) ReflectionHelpers.callConstructor(task, ClassParameter.from(waiting.getClass(), waiting))).run();
    }
}
