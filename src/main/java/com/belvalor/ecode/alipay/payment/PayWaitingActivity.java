/*
 * Waiting screen for a payment code order: it shows a non-cancelable dialog, runs microPay on a
 * background thread and reacts to the codes posted to the static handler. Code 30 closes the
 * dialog, opens ResultActivity and cancels the timeout; -1 and 1 close the dialog, call
 * failedToNextPage and cancel the timeout; 40 starts WaitThread. 60 is posted by OrderTimeOutTask
 * 90 seconds after each onResume. The serial port callback posts 20 when it receives a single 0
 * byte, which shows an out-of-paper toast, and initUI fills the result layout from the current
 * order and wires the print button to send the getMsgToPrint lines.
 */
package com.belvalor.ecode.alipay.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android_serialport_api.SerialPortActivity;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.LoadDialog;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 等待支付界面
 */
public class PayWaitingActivity extends SerialPortActivity {

    /**
     * Static, so every instance shares it; each onCreate replaces it, and threads read the field
     * when they post, so results go to the newest instance's handler.
     */
    private static MyHandler handler;

    private WaitThread waitThread;

    private Dialog loadingDlg;

    private AlipayOrderBean order;
    /**
     * Set by each onResume; the handler cancels it on a result, so it must already be set when a
     * result arrives.
     */
    private Timer timer;

    private TextView tvTitle;

    private RelativeLayout layoutContent, layoutTips;
    private Button btnPrint;
    private boolean isStop = false;
    private int repeat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new MyHandler(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wechatpay_pay_result_layout);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("等待支付");
        layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
        layoutTips = (RelativeLayout) findViewById(R.id.layout_tips);
        btnPrint = (Button) findViewById(R.id.btn_print);
        loadingDlg = new LoadDialog(PayWaitingActivity.this, "等待付款，请稍后。。。");
        loadingDlg.setCancelable(false);
        loadingDlg.show();

        // microPay runs off the main thread; its outcome comes back only as a message on handler.
        new Thread() {
            public void run() {
                AlipayManager.getInstance().microPay(handler);
            }
        }.start();
    }

    @Override
    protected void onResume() {
        isStop = false;
        // Each resume starts a new 90-second timeout and replaces the field, so the handler
        // cancels only the latest one.
        timer = new Timer();
        timer.schedule(new OrderTimeOutTask(), 90 * 1000);
        super.onResume();
    }

    @Override
    protected void onStop() {
        isStop = true;

        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
        super.onStop();
    }

    private void initUI() {
        // Keeps the order in the field because getMsgToPrint reads it when the print button is
        // pressed.
        order = AlipayManager.getInstance().getCurrentOrder();
        tvTitle.setText("支付结果");
        layoutTips.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
        ImageView ivTips = (ImageView) findViewById(R.id.iv_tips);
        ivTips.setVisibility(View.VISIBLE);
        // Any status other than "TRADE_SUCCESS" shows the fail picture.
        if (order.getTradeStatus().equals("TRADE_SUCCESS")) {
            ivTips.setBackgroundResource(R.drawable.tips_pay_success);
        } else {
            ivTips.setBackgroundResource(R.drawable.tips_pay_fail);
        }
        TextView tvTime = (TextView) findViewById(R.id.tv_time_c);
        tvTime.setText(order.getGmtPayment());
        TextView tvOrder = (TextView) findViewById(R.id.tv_order_c);
        tvOrder.setText(order.getOutTradeNo());
        TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
        tvAmount.setText("￥" + Utils.convertDoubleToAmount(order.getTotalFee()) + "元");
        TextView tvDescTitle = (TextView) findViewById(R.id.tv_description_t);
        TextView tvDescription = (TextView) findViewById(R.id.tv_description_c);
        // The remark title and text are made visible only when the subject is non-empty; otherwise
        // they keep the layout's visibility.
        if (!order.getSubject().equals("")) {
            tvDescTitle.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(order.getSubject());
        }
        btnPrint.setVisibility(View.VISIBLE);
        btnPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage(getMsgToPrint());

            }
        });
    }

    /**
     * Hides the result details and the print button and shows only the reason text.
     */
    private void showErrTips(String tips) {
        tvTitle.setText("支付结果");
        btnPrint.setVisibility(View.GONE);
        layoutContent.setVisibility(View.GONE);
        layoutTips.setVisibility(View.VISIBLE);
        TextView tvReason = (TextView) findViewById(R.id.tv_reason);
        tvReason.setText(tips);

    }

    private void startWaitThread() {

        waitThread = new WaitThread();
        waitThread.start();
    }

    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * No enable flag is checked here: every message is handled while the activity is still
         * reachable.
         */
        public void handleMessage(Message msg) {
            PayWaitingActivity activity = (PayWaitingActivity) mActivity.get();
            if (activity != null) {
                switch (msg.what) {

                    // The dialog closes before ResultActivity opens, and the timeout is cancelled
                    // after.
                    case 30:
                        if (activity.loadingDlg != null
                                && activity.loadingDlg.isShowing()) {
                            activity.loadingDlg.dismiss();
                        }
                        activity.successToNextPage();
                        activity.timer.cancel();
                        break;
                    case -1:
                    case 1:

                        if (activity.loadingDlg != null
                                && activity.loadingDlg.isShowing()) {
                            activity.loadingDlg.dismiss();
                        }
                        activity.failedToNextPage((String) msg.obj);
                        activity.timer.cancel();
                        break;
                    // Comes from onDataReceived; only a toast, and the dialog stays up.
                    case 20:
                        activity.showToast("打印机缺纸！");
                        break;
                    case 40:
                        activity.startWaitThread();
                        break;
                    case 60:
                        activity.toTimeOutPage();
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Shows the dialog and, on a new thread, asks the manager for the details of the current
     * order's trade number; the reply goes to handler.
     */
    private void getOrderDetail() {
        loadingDlg.show();
        new GetOrderDetailThread().start();
    }

    /**
     * Shows the dialog; 5 seconds later RepeatTask requests print info for the manager's order
     * number.
     */
    private void getPrintInfo() {
        loadingDlg.show();
        new Timer().schedule(new RepeatTask(), 5 * 1000);
    }

    private class OrderTimeOutTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = 60;
            msg.obj = "连接超时!";
            handler.sendMessage(msg);
        }
    }

    private class WaitThread extends Thread {
        @Override
        public void run() {
            AlipayManager.getInstance().waitForNotify(handler);
        }
    }

    private class GetOrderDetailThread extends Thread {
        @Override
        public void run() {
            super.run();
            AlipayManager
                    .getInstance()
                    .getOrderDetail(
                            AlipayManager.getInstance().getCurrentOrder()
                                    .getOutTradeNo(), handler);
        }
    }

    private class RepeatTask extends TimerTask {

        @Override
        public void run() {
            AlipayManager
                    .getInstance()
                    .getPrintInfo(
                            AlipayManager.getInstance().getOrderNo(), handler);

        }
    }

    /**
     * Opens ResultActivity without extras and leaves this activity on the back stack.
     */
    private void successToNextPage(){

        Intent intent = new Intent(this, ResultActivity.class);

        startActivity(intent);

    }

    private void failedToNextPage(String info){

    }

    private void toTimeOutPage(){

    }

    private void toBackPage(){
        Intent intent = new Intent(this, Main_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isDown = true;

        // Back returns to Main_Activity, clearing the activities above it, and is always reported
        // as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            toBackPage();

        } else {
            isDown = super.onKeyDown(keyCode, event);
        }

        return isDown;
    }

    /**
     * Builds the receipt lines from the order that initUI set: time, trade number, the amount
     * formatted by convertDoubleToAmount between "￥" and "元", the remark only when the subject is
     * non-empty, and the status name.
     */
    private ArrayList<String> getMsgToPrint(){
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("交易时间:" + order.getGmtPayment());
        arr.add("流水号:" + order.getOutTradeNo());
        arr.add("收款金额:￥" + Utils.convertDoubleToAmount(order.getTotalFee()) + "元");
        if (!order.getSubject().equals("")) {
            arr.add("备注:" + order.getSubject());
        }
        arr.add("交易状态:" + order.getTradeStatusName());
        return arr;
    }

    /**
     * Each print request runs on its own SendingThread with the given lines.
     */
    private void sendMessage(ArrayList<String> infos){
        new SendingThread(infos).start();
    }

    protected void onDataReceived(final byte[] buffer, final int size) {
        // Only one-byte data is examined: 0 posts 20 so the paper toast shows on the main thread,
        // 1 does nothing, and longer data is not acted on.
        if (size == 1) {
            if (buffer[0] == 1) {
            } else if (buffer[0] == 0) {
                handler.sendEmptyMessage(20);
            }
        }

    }
}
