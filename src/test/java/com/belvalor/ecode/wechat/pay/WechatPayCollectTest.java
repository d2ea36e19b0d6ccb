/*
 * Tests for collecting a payment on the WeChat Pay screens: a QR code shown to the customer, the
 * customer's own payment code read by the camera, remarks, the keypad's limits and receipt
 * printing. payment() presses an entry on PayHomeActivity and types an amount. qrCode() confirms
 * that amount to reach ShowCodeActivity. customerCode() goes on through MicroPayActivity to
 * PayWaitingActivity. The inherited wechat object holds the orders and payment accounts the app
 * works with, and its lastOrder() is checked after each flow. Printing is checked through the file
 * returned by attachPrinter().
 */
package com.belvalor.ecode.wechat.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.WechatPayCommands;
import com.belvalor.standin.WechatPayCommands.Order;
import com.belvalor.standin.WechatPayCommands.PayAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;

/** J14–J16: collecting a WeChat payment by QR code and by the customer's payment code; remarks. */
public class WechatPayCollectTest extends WechatPayScreens {
    /**
     * The code registered with wechat and the code shown to the camera must be the same string.
     */
    private static final String CODE = WechatPayCommands.PAYMENT_CODE;

    /** From WeChat Pay to the payment keypad of an entry (收款 or 刷卡), with an amount typed. */
    private PaymentActivity payment(PayHomeActivity home, int entry, String amount) {
        click(home, entry);
        PaymentActivity payment = open(home, PaymentActivity.class);
        keypad(payment, amount);
        return payment;
    }

    private ShowCodeActivity qrCode(PayHomeActivity home, String amount) {
        PaymentActivity payment = payment(home, R.id.btn_pay, amount);
        // OK on the 收款 keypad leads to the QR code screen.
        click(payment, R.id.btn_ok);
        return open(payment, ShowCodeActivity.class);
    }

    /** More → 设置 → 打印联数: the count of copies chosen. */
    private static void printCount(Main_Activity main, int count) {
        // Tab 5 is the More list, and its row 3 opens settings. The dialog lists counts from one,
        // so position count - 1 picks count copies: 3 picks position 2.
        main.setCurrentTabByID(5);
        ((ListView) main.getCurrentActivity().findViewById(R.id.lv_settings)).performItemClick(null, 3, 3);
        click(main.getCurrentActivity(), R.id.layout_printer_count);
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, count - 1, count - 1);
    }

    @Test
    public void qrCodePaidByCustomerShowsAmountCollectedAndPrintsTheCopiesSet() throws Exception {
        File printer = attachPrinter();
        Main_Activity main = login();
        // Set before paying so the automatic receipt uses three copies.
        printCount(main, 3);
        ShowCodeActivity show = qrCode(payHome(main), "12.5");
        Order order = wechat.lastOrder();
        // totalFee is in hundredths of a yuan: 12.5 becomes 1250.
        assertEquals(1250, order.totalFee);
        assertEquals("微信扫码支付", order.body);
        assertEquals(order.payUrl, decodeQr((ImageView) show.findViewById(R.id.ib_qrcode)));
        assertEquals("￥12.50", text(show, R.id.tv_amount_c));

        // Fetching the pay URL marks the order paid, and the QR screen then replaces itself with
        // the result screen.
        new URL(order.payUrl).openStream().close();  // the customer scans it
        NewPrinterActivity result = replace(show, NewPrinterActivity.class);
        assertEquals("成功收款", text(result, R.id.tv_1));
        assertEquals("12.50", text(result, R.id.tv_amount));
        String copy = "\n流水号:" + order.outTradeNo + "\n交易时间:" + order.timeStart + "\n交易金额:12.50元\n交易状态:已支付\n";
        // The expected count is a running total: 3 copies are printed automatically and the print
        // button adds 3 more, making 6.
        waitForPrinted(printer, copy, 3);
        click(result, R.id.btn_print);
        waitForPrinted(printer, copy, 6);
        paperOut(printer);
    }

    @Test
    public void checkingBeforeTheCustomerPaysShowsUnpaidResultAndPrintsNothing() throws Exception {
        File printer = attachPrinter();
        ShowCodeActivity show = qrCode(payHome(), "3");
        // Checking the order status before the customer pays leads to the unpaid result, with the
        // print button hidden.
        click(show, R.id.btn_search);
        NewPrinterActivity result = open(show, NewPrinterActivity.class);
        assertEquals("收款", text(result, R.id.tv_1));
        assertEquals("元失败", text(result, R.id.tv_2));
        assertEquals(View.INVISIBLE, result.findViewById(R.id.btn_print).getVisibility());
        long end = System.currentTimeMillis() + 1500;  // a paid order's receipt starts within 0.5 s
        waitUntil("1.5 s", () -> System.currentTimeMillis() > end);
        // An empty printer file after the wait shows no receipt was sent.
        assertEquals(0, printer.length());
    }

    @Test
    public void noPaymentBeforeTheWaitEndsOffersTheReceipt() throws Exception {
        ShowCodeActivity show = qrCode(payHome(), "8.88");
        waitEnds(show);
        PayTimeoutPageActivity timeout = open(show, PayTimeoutPageActivity.class);
        click(timeout, R.id.btn_print);
        OrderDetailPrinterActivity receipt = open(timeout, OrderDetailPrinterActivity.class);
        assertEquals("百味轩餐饮有限公司", text(receipt, R.id.tv_merchant_name));
        // The timeout receipt lists the trade number with an unpaid status, and the terminal
        // number in part 3.
        assertTrue(rows(receipt, R.id.layout_part1).contains("流水号:" + wechat.lastOrder().outTradeNo));
        assertTrue(rows(receipt, R.id.layout_part1).contains("交易状态:未支付"));
        assertTrue(rows(receipt, R.id.layout_part3).contains("终端编号:10001"));
    }

    @Test
    public void remarkBecomesTheOrderBody() {
        PaymentActivity payment = payment(payHome(), R.id.btn_pay, "5");
        click(payment, R.id.btn_remark);
        PayRemarksActivity remarks = open(payment, PayRemarksActivity.class);
        // The surrounding spaces are expected to be trimmed from the body while the inner space is
        // kept.
        type(remarks, R.id.editText1, "  午餐 两份 ");
        click(remarks, R.id.btn_ok);
        assertTrue(remarks.isFinishing());
        click(payment, R.id.btn_ok);
        open(payment, ShowCodeActivity.class);
        assertEquals("午餐 两份", wechat.lastOrder().body);
    }

    @Test
    public void customerCodeIsPaidFromTheCustomersAccount() throws Exception {
        // A balance of 5000 with no phone confirmation needed, so the charge completes straight
        // away.
        PayAccount account = wechat.addPaymentCode(CODE, 5000, false);
        showToCamera(CODE);
        PaymentActivity payment = payment(payHome(), R.id.btn_shua, "20");
        click(payment, R.id.btn_ok);
        MicroPayActivity scan = open(payment, MicroPayActivity.class);
        NewPrinterActivity result = open(open(scan, PayWaitingActivity.class), NewPrinterActivity.class);
        assertEquals("成功收款", text(result, R.id.tv_1));
        assertEquals("20.00", text(result, R.id.tv_amount));
        // 5000 minus the 2000 charged for 20 yuan leaves 3000.
        assertEquals(3000, account.balance);
        // A payment-code charge gets a different default body from the QR path.
        assertEquals("微信刷卡支付", wechat.lastOrder().body);
    }

    private PayWaitingActivity customerCode(String amount) throws Exception {
        // The code is placed before the scan screen opens, so the camera reads it as soon as that
        // screen starts.
        showToCamera(CODE);
        PaymentActivity payment = payment(payHome(), R.id.btn_shua, amount);
        click(payment, R.id.btn_ok);
        return open(open(payment, MicroPayActivity.class), PayWaitingActivity.class);
    }

    @Test
    public void customerConfirmingOnThePhoneEndsTheWait() throws Exception {
        // With confirmation required, the order appears in the background, so the test waits for
        // it before paying on the customer's behalf.
        wechat.addPaymentCode(CODE, 5000, true);
        PayWaitingActivity waiting = customerCode("1");
        waitUntil("the order", () -> wechat.lastOrder() != null);
        wechat.customerPays(wechat.lastOrder().outTradeNo);
        assertEquals("成功收款", text(open(waiting, NewPrinterActivity.class), R.id.tv_1));
    }

    @Test
    public void customerCodeThatCannotPayShowsTheReason() throws Exception {
        // A balance of 99 is below the 100 that 1 yuan costs, so the charge is refused with 余额不足.
        wechat.addPaymentCode(CODE, 99, false);
        PayWaitingActivity waiting = customerCode("1");
        WechatPayFailedActivity failed = open(waiting, WechatPayFailedActivity.class);
        assertEquals("余额不足", text(failed, R.id.tv_reason_detail));
        assertEquals("1.00", text(failed, R.id.tv_amount));
    }

    @Test
    public void customerNotConfirmingBeforeTheWaitEndsShowsTimeout() throws Exception {
        wechat.addPaymentCode(CODE, 5000, true);
        PayWaitingActivity waiting = customerCode("1");
        waitUntil("the order", () -> wechat.lastOrder() != null);
        // The customer never confirms, so the wait runs out and the timeout page opens.
        waitEnds(waiting);
        open(waiting, PayTimeoutPageActivity.class);
    }

    @Test
    public void keypadRefusesZeroAndCapsTheAmount() {
        // With an empty amount, OK is refused with a toast.
        PaymentActivity payment = payment(payHome(), R.id.btn_pay, "");
        click(payment, R.id.btn_ok);
        assertEquals("金额必须大于0", toast());
        // An amount that parses to zero is refused just like an empty one.
        keypad(payment, "0.00");
        click(payment, R.id.btn_ok);
        assertEquals("金额必须大于0", toast());

        // Four backs erase the four characters of "0.00".
        click(payment, R.id.btn_back);
        click(payment, R.id.btn_back);
        click(payment, R.id.btn_back);
        click(payment, R.id.btn_back);
        // The third decimal digit is ignored, so "1.234" shows "1.23".
        keypad(payment, "1.234");
        assertEquals("1.23", text(payment, R.id.tv_amount));
        // Three backs leave "1". Typing 0000 then gives "10000", and the final 1 would make
        // 100001, which is refused with the limit toast.
        click(payment, R.id.btn_back);
        click(payment, R.id.btn_back);
        click(payment, R.id.btn_back);
        keypad(payment, "00001");
        assertEquals("10000", text(payment, R.id.tv_amount));
        assertEquals("金额不能超过100000元", toast());
        // No order was created by any refused entry.
        assertNull(wechat.lastOrder());
    }
}
