/*
 * Shows the order amount and lets the operator either open the scan screen or create an order and
 * display a QR code for it. Tapping ib_shua creates the order on the manager and starts
 * GetPayUrlThread, which calls getPaymentLink with the handler; message 0 swaps in the QR layout,
 * draws the pay URL and starts WaitThread with a 90-second OrderTimeOutTask. Background results
 * arrive through MyHandler, which calls startPayResultActivity on success, failure or timeout.
 * onResume builds a new handler and the cashier layout each time, and onStop cancels the timer,
 * interrupts the wait, mutes the handler and drops it.
 */
package com.belvalor.ecode.alipay.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ImageUtils;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class CashierActivity extends BaseActivity implements View.OnClickListener {

	public static final String PAY_RESULT = "pay_result";
	public static final String PAY_FAIL_REASON = "pay_fail_reason";
	public static final int PAY_SUCCESS = 1;
	public static final int PAY_FAIL = 2;
	public static final int PAY_TIMEOUT = 3;

	public static final int MSG_QRCODE_OK = 1000;
	
	public static final int MSG_QRCODE_FAIL = 1001;
	
	public static final int MSG_PAY_OK = 1002;
	
	public static final int MSG_PAY_FAIL = 1003;

	private ImageButton ibScan;
	private ImageButton ibShua;

	private Timer timer;

	private WaitThread waitThread;

	private TextView tvAmount;

	private AlipayManager manager;

	/**
	 * Replaced in each onResume and cleared in onStop; the threads and the timer task read this
	 * field at the moment they post.
	 */
	private MyHandler handler;
	
	private boolean handlerEnable = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = AlipayManager.getInstance();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler = new MyHandler(this);
		handlerEnable = true;
		// Rebuilding the layout here means each return to the screen shows the cashier buttons
		// again, not the QR layout.
		initUI();
	}
	

	@Override
	protected void onStop() {
		if (timer != null) {
			timer.cancel();
		}
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		
		handlerEnable = false;
		// handlerEnable false already makes the old handler ignore late messages; clearing the
		// field drops the activity's own reference to it.
		handler = null;
		super.onStop();
	}


	private void initUI() {

		setContentView(R.layout.alipay_cashier_activity);
		setHeadTitle("收 银");
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(manager.getOrderAmount()) + "元");
		ibShua = (ImageButton) findViewById(R.id.ib_shua);
		ibShua.setOnClickListener(this);
		
		ibScan = (ImageButton) findViewById(R.id.ib_scan);
		ibScan.setOnClickListener(this);

		// Restores the button's drawable and enables it, undoing the disabled QR state that
		// showCode leaves.
		ibShua.setImageResource(R.drawable.alipay_btn_shua);
		ibShua.setEnabled(true);

	}
	
	private void initShowCodeUI(){
		setContentView(R.layout.alipay_showcode_activity);
		setHeadTitle("收 银");
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(manager.getOrderAmount()) + "元");

		ibScan = (ImageButton) findViewById(R.id.ib_scan); 
		ibScan.setOnClickListener(this);
		
		ibShua = (ImageButton) findViewById(R.id.ib_shua);
		ibShua.setOnClickListener(this);
		try {
			// The code is 256 by 256 pixels; if encoding fails, the button keeps its layout image
			// and the timeout and wait below still start.
			Bitmap bitmap = ImageUtils.createQRCode(manager.getPayUrl(), 256, 256);
			ibShua.setImageBitmap(bitmap);
		} catch (WriterException e) {		}
		// A QR code shown again is a new order: the previous order's timeout and wait end here.
		if (timer != null) {
			timer.cancel();
		}
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		timer = new Timer();
		timer.schedule(new OrderTimeOutTask(), 90 * 1000);
		waitThread = new WaitThread();
		waitThread.start();
	}

	private void toShowPage() {

        Intent intent = new Intent(this, ShowCodeActivity.class);

        startActivity(intent);

        finish();

    }
	
	private void toScanPage() {
		Intent intent = new Intent(this, AlipayScanActivity.class);
		// CLEAR_TOP finishes any activities above an AlipayScanActivity already in the task before
		// it is shown.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Draws a 128-pixel code into the current layout and disables the button so it cannot start
	 * another order, then starts the timeout and the wait.
	 */
	private void showCode() {

		try {
			Bitmap bitmap =  ImageUtils.createQRCode(manager.getPayUrl(), 128, 128);
			ibShua.setImageBitmap(bitmap);
			ibShua.setEnabled(false);
		} catch (WriterException e) {
		}

		timer = new Timer();
		timer.schedule(new OrderTimeOutTask(), 90 * 1000);
		waitThread = new WaitThread();
		waitThread.start();
	}

	private void getPayUrl() {
		AlipayManager.getInstance().createOrder(manager.getOrderAmount(), manager.getOrderSubject());
		// The dialog is shown only when it exists and is not already up; MyHandler closes it when
		// the link result arrives.
		if (loadingDlg != null && !loadingDlg.isShowing()) {
			loadingDlg.show();
		}
		new GetPayUrlThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_shua:
			getPayUrl();
			break;
		case R.id.ib_scan:
			toScanPage();
			break;
		default:
			break;
		}
	}

	private class GetPayUrlThread extends Thread {
		@Override
		public void run() {
			AlipayManager.getInstance().getPaymentLink(handler);
		}
	}

	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<>(activity);
		}

		public void handleMessage(Message msg) {
			CashierActivity activity = (CashierActivity) mActivity.get();
			if (activity != null && activity.handlerEnable) {
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				switch (msg.what) {
				// 0 leads to the QR layout; -1 and 1 only toast obj and leave the cashier layout,
				// so the operator can tap again.
				case 0:
					activity.initShowCodeUI();
					break;
				case -1:
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case MSG_PAY_OK:
					activity.startPayResultActivity(PAY_SUCCESS, "");
					break;
				case MSG_PAY_FAIL:
					activity.startPayResultActivity(PAY_FAIL, (String) msg.obj);
					break;
				case 60:
					activity.startPayResultActivity(PAY_TIMEOUT, "");
					break;
				default:
					break;
				}
			}
		}
	}

	private class OrderTimeOutTask extends TimerTask {
		public void run() {

			handler.sendEmptyMessage(60);

		}
	}

	private class WaitThread extends Thread {
		@Override
		public void run() {
			manager.waitForNotify(handler);
		}
	}
	
	/**
	 * A timeout opens TimeoutPageActivity with no extras; other results open ResultActivity with
	 * the result and reason. Either way this activity finishes, so Back does not return to the
	 * cashier screen.
	 */
	private void startPayResultActivity(int result, String reason){
		Intent intent = new Intent();
		if(result == PAY_TIMEOUT){
			intent.setClass(this, TimeoutPageActivity.class);
		}else {
			intent = new Intent(this, ResultActivity.class);
			intent.putExtra(PAY_RESULT, result);
			intent.putExtra(PAY_FAIL_REASON, reason);
		}
		startActivity(intent);
		finish();
	}
}
