/*
 * Takes a payment code typed by the operator, places an order for it through the AlipayManager
 * singleton and sends the outcome to a result page or a timeout page. doRequest stores the code,
 * creates the order, shows a dialog and runs microPay on a new thread. That call, WaitThread and
 * OrderTimeOutTask report only by posting to myHandler, whose handleMessage runs on the main
 * thread, closes the dialog and picks the next step from msg.what. Code 40 switches to waiting,
 * which shows a new dialog and starts WaitThread with a 90-second timeout.
 */
package com.belvalor.ecode.alipay.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.LoadDialog;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AlipayTypeActivity extends BaseActivity {
    private Button btnCancel;
    private Button btnOk;

    /**
     * Holds the single pending 90-second timeout; startWaitThread and onRestart replace it and
     * onStop cancels it. While only microPay is pending, no timeout runs unless onRestart started
     * one.
     */
    private Timer timer;

    private Dialog loadingDlg;

    private EditText edtNumber;

    private WaitThread waitThread;

    /**
     * Result codes put into the ResultActivity extra. They share no meaning with msg.what values,
     * so message 1 is a failure even though PAY_SUCCESS is also 1.
     */
    public static final int PAY_SUCCESS = 1;
    public static final int PAY_FAIL = 2;
    public static final int PAY_TIMEOUT = 3;

    private MyHandler myHandler;

    /**
     * Cleared in onStop and set again in onResume. While it is false, MyHandler drops every
     * message, so a result that arrives after the screen is hidden opens no page; onRestart
     * starts the timeout again for a dialog still up.
     */
    private boolean handlerEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alipay_type_activity);
        setHeadTitle("扫描支付码");
        edtNumber = (EditText) findViewById(R.id.edt_number);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doRequest();

            }
        });
        myHandler = new MyHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handlerEnable = true;
    }

    @Override
    protected void onStop() {
        if (timer != null) {
            timer.cancel();
        }
        // The interrupt only asks the wait thread to stop; any message it still posts is dropped
        // because handlerEnable is set false below.
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
        handlerEnable = false;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // While the dialog is still up, the order or the wait that onStop cut short gets its
        // timeout again (a reply that came meanwhile was dropped), so the dialog closes and the
        // timeout page can look the order up.
        if (loadingDlg != null && loadingDlg.isShowing()) {
            timer = new Timer();
            timer.schedule(new OrderTimeOutTask(), 90 * 1000);
        }
    }

    private void doRequest() {
        // Trimmed first, so input of only spaces counts as empty and gets the toast instead of an
        // order.
        String authCode = edtNumber.getText().toString().trim();
        if (TextUtils.isEmpty(authCode)) {
            ToastMaster.popToast(this, "付款码不能为空");
        } else {
            AlipayManager manager = AlipayManager.getInstance();
            // The code and the new order live on the manager singleton; the background microPay
            // call receives only the handler.
            manager.setAuthCode(authCode);
            manager.createOrder(manager.getOrderAmount(),
                    manager.getOrderSubject());
            loadingDlg = new LoadDialog(this, "正在下单，请稍后。。。");
            // Not cancelable, so it stays up until MyHandler handles a message while enabled,
            // which keeps the buttons from placing a second order meanwhile.
            loadingDlg.setCancelable(false);
            loadingDlg.show();
            new Thread() {
                public void run() {
                    AlipayManager.getInstance().microPay(myHandler);
                }
            }.start();
        }
    }

    /**
     * Leaves this activity on the back stack, and uses ShowCodeActivity's key constants rather
     * than keys of its own.
     */
    private void toNextPage(int type, String reason) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra(ShowCodeActivity.PAY_RESULT, type);
        intent.putExtra(ShowCodeActivity.PAY_FAIL_REASON, reason);
        startActivity(intent);
    }

    private void toTimeOutPage() {
        Intent intent = new Intent(this, TimeoutPageActivity.class);
        startActivity(intent);
    }

    private void startWaitThread() {
        // Expects a non-null buyer logon id on the current order; an empty id gives the plain tip,
        // while an id of "abc" gives "abc" followed by the same tip.
        String id = AlipayManager.getInstance().getCurrentOrder()
                .getBuyerLogonId();
        String tips;
        if (id.equals("")) {
            tips = "正在付款，请稍后...";
        } else {
            tips = id + "正在付款，请稍后...";
        }
        loadingDlg = new LoadDialog(this, tips);
        loadingDlg.setCancelable(false);
        loadingDlg.show();
        waitThread = new WaitThread();
        waitThread.start();
        // A timeout that onRestart started while the order was placed gives way to this one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new OrderTimeOutTask(), 90 * 1000);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * once it is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            AlipayTypeActivity activity = (AlipayTypeActivity) mActivity.get();
            if (activity != null && activity.handlerEnable) {
                if (activity.loadingDlg != null
                        && activity.loadingDlg.isShowing()) {
                    activity.loadingDlg.dismiss();
                }
                switch (msg.what) {
                    // Both failure codes carry the reason string in obj.
                    case 1:
                    case ShowCodeActivity.MSG_PAY_FAIL:
                        activity.toNextPage(PAY_FAIL, (String) msg.obj);
                        break;
                    // Moves from placing the order to waiting for the notification, with a fresh
                    // dialog and timeout.
                    case 40:
                        activity.startWaitThread();
                        break;
                    case ShowCodeActivity.MSG_PAY_OK:
                        activity.toNextPage(PAY_SUCCESS, "");
                        break;
                    case 60:
                    case -1:
                        activity.toTimeOutPage();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs on the timer's own thread, so it reaches the UI only by posting 60 to myHandler; the
     * handler does not read obj for that code.
     */
    private class OrderTimeOutTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = 60;
            msg.obj = "连接超时!";
            myHandler.sendMessage(msg);
        }
    }

    private class WaitThread extends Thread {
        @Override
        public void run() {
            AlipayManager.getInstance().waitForNotify(myHandler);
        }
    }
}
