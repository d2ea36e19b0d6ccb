/*
 * Shows the order amount and a QR code of the manager's pay URL, then waits for the payment
 * outcome. A background thread blocks in AlipayManager.waitForNotify, which reports through
 * MyHandler, while a 90 s timer posts message 60 to the same handler. The handler turns a pay-ok,
 * pay-fail or timeout message into the result or timeout screen and finishes this one. onStop
 * cancels the timer and interrupts the wait thread; onRestart schedules only a new timer.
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

public class ShowCodeActivity extends BaseActivity implements View.OnClickListener {
	private AlipayManager manager;
	private TextView tvAmount;
	private ImageButton ibScan;
	private ImageButton ibShua;
	private WaitThread waitThread;
	private MyHandler handler;
	private Timer timer;

	/**
	 * The MSG_* values are what codes handled by MyHandler; the PAY_* values are the result types
	 * passed on, and the two keys name the extras ResultActivity reads.
	 */
	public static final int MSG_QRCODE_OK = 1000;
	public static final int MSG_QRCODE_FAIL = 1001;
	public static final int MSG_PAY_OK = 1002;
	public static final int MSG_PAY_FAIL = 1003;
	public static final int PAY_SUCCESS = 1;
	public static final int PAY_FAIL = 2;
	public static final int PAY_TIMEOUT = 3;
	public static final String PAY_RESULT = "pay_result";
	public static final String PAY_FAIL_REASON = "pay_fail_reason";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = AlipayManager.getInstance();
		handler = new MyHandler(this);
		// Keeps the screen on so the code stays visible while the payer scans it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initUI();
	}

	@Override
	protected void onStop() {
		if(timer!=null)
			timer.cancel();
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on this screen (e.g. from the scan page) the code still waits: its timeout starts
		// again.
		timer = new Timer();
		timer.schedule(new OrderTimeOutTask(),90000);
	}

	private void initUI() {
		setContentView(R.layout.alipay_showcode_activity);
		setHeadTitle("收 银");
		tvAmount = (TextView) this.findViewById(R.id.tv_amount);
		tvAmount.setText("￥"+Utils.convertDoubleToAmount(manager.getOrderAmount())+"元");

		ibScan = (ImageButton) findViewById(R.id.ib_scan);
		ibScan.setOnClickListener(this);

		ibShua = (ImageButton) findViewById(R.id.ib_shua);
		ibShua.setOnClickListener(this);
		try {
			// A 256 by 256 pixel code; on a WriterException no bitmap is set, and waiting still
			// starts.
			Bitmap bitmap = ImageUtils.createQRCode(manager.getPayUrl(), 256, 256);
			ibShua.setImageBitmap(bitmap);
		} catch (WriterException e) {}
		
		
		timer = new Timer();
		// 90000 ms is 90 s, after which the timeout page opens.
		timer.schedule(new OrderTimeOutTask(),90000);
		waitThread = new WaitThread();
		waitThread.start();

	}

	private void toScanPage() {
		Intent intent = new Intent(this, AlipayScanActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// ib_shua also routes here but falls to default, so only the scan button acts.
		switch (v.getId()) {
		case R.id.ib_scan:
			toScanPage();
			break;
		default:
			break;
		}
	}

	/**
	 * A timeout opens the timeout page with no extras; any other type opens ResultActivity with
	 * the type and reason. Finishing leads to onStop, which cancels the timer and interrupts the
	 * wait thread.
	 */
	private void startPayResultActivity(int type,String reason) {
		Intent intent = new Intent();
		if(type == PAY_TIMEOUT){
			intent.setClass(this, TimeoutPageActivity.class);
		}else{
			intent = new Intent(this, ResultActivity.class);
			intent.putExtra(PAY_RESULT, type);
			intent.putExtra(PAY_FAIL_REASON, reason);
		}
		startActivity(intent);
		finish();
	}
	
	private class WaitThread extends Thread {
		@Override
		public void run() {
			manager.waitForNotify(handler);
		}
	}
	
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowCodeActivity activity = (ShowCodeActivity) mActivity.get();
			if(activity!=null){
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing())
					activity.loadingDlg.dismiss();
				switch (msg.what) {
				case ShowCodeActivity.MSG_PAY_FAIL:
					activity.startPayResultActivity(PAY_FAIL,(String)msg.obj);
					break;
				case ShowCodeActivity.MSG_PAY_OK:
					activity.startPayResultActivity(PAY_SUCCESS,"");
					break;
				// Codes 1 and -1 only show their text; waiting continues.
				case 1:
				case -1:
					ToastMaster.popToast(activity,(String)msg.obj);
					break;
				case 60:
					activity.startPayResultActivity(PAY_TIMEOUT,"");
					break;
				default:
					break;
				}
			}
			
		}
	}
	
	private class OrderTimeOutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread; sending through handler moves the page switch to the main
			// thread.
			handler.sendEmptyMessage(60);
		}
	}
}
