/*
 * Shows the result screen after a refund request for the manager's current order and prints a
 * receipt for it. The receipt goes over the serial port through SendingThread. Pressing the button
 * builds the receipt lines at that moment and starts a new sending thread. onDataReceived watches
 * the printer's replies; a paper-out byte becomes message 20, which MyHandler turns into a toast
 * and a visible print button. isStop is set from the activity lifecycle.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android_serialport_api.SerialPortActivity;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RefundResultActivity extends SerialPortActivity {
	private LinearLayout layoutContent;
	private Button btnPrint;
	private WechatPayOrderBean order;
	/**
	 * Set false in onResume and true in onStop.
	 */
	private boolean isStop = false;
	private MyHandler handler;
	private Dialog loadingDlg;
	private WechatPayManager_S manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		initUI();
	}
	
	@Override
	protected void onResume() {
		isStop = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		isStop = true;
		super.onStop();
	}

	private void initUI() {
		// Read once here; getMsgToPrint uses this reference each time the button is pressed.
		order = WechatPayManager_S.getInstance().getCurrentOrder();
		setContentView(R.layout.wechatpay_refund_result);
		btnPrint = (Button) findViewById(R.id.btn_ok);
		btnPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The lines are rebuilt on every press, so the refund time printed is the press
				// time.
				sendMessage(getMsgToPrint());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Fees are divided by 100 to print yuan, and the status line depends on isAudit at print time.
	 */
	private ArrayList<String> getMsgToPrint() {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("<hyxt>wechatpayLogo<hyxt>");
		arr.add(manager.getMerchantName());
		arr.add("---------------------------");
		arr.add("流水号:" + order.getOutTradeNo());
		arr.add("交易时间:" + order.getTime());
		// The fee is divided as a double and then rounded half-up to two places to trim float
		// noise; for example 1999 gives 19.99 and 5 gives 0.05.
		BigDecimal b = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100);
		double amount = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		arr.add("交易金额:" + Utils.convertDoubleToAmount(amount) + "元");
		String refundTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		arr.add("退款时间:" + refundTime);
		// Same conversion for the refund fee taken from the manager.
		BigDecimal b1 = new BigDecimal(Double.valueOf(manager.getRefundFee()) / 100);
		amount = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		arr.add("退款金额:" +  Utils.convertDoubleToAmount(amount) + "元");
		if (WechatPayManager_S.getInstance().isAudit()) {
			arr.add("状态:待审核");
		}else{
			arr.add("状态:退款申请中");
		}
		arr.add("---------------------------");
		arr.add("门店名称:" + manager.getStoreName());
		// Terminal number is the static account value in BusinessClient.
		arr.add("终端编号:" + BusinessClient.USER_ACCOUNT);
		arr.add("联系电话:" + manager.getTel());
		return arr;
	}

	/**
	 * Each call starts its own thread, so repeated presses can queue several prints.
	 */
	private void sendMessage(ArrayList<String> infos) {
		new SendingThread(infos).start();
	}

	@Override
	protected void onDataReceived(byte[] buffer, int size) {
		// a single 0 byte from the printer signals that it is out of paper
		if (size == 1 && buffer[0] != 1 && buffer[0] == 0) {
			// Replies of any other size or value are ignored; the handler carries the report to
			// its own thread for the toast.
			handler.sendEmptyMessage(20);
		}
	}

	private Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.layout_loading);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Cancelable, unlike the loading dialog on the detail screen.
		dialog.setCancelable(true);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		return dialog;
	}

	/**
	 * Weak reference so pending messages do not hold the activity; messages arriving after it is
	 * gone are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundResultActivity activity = ((RefundResultActivity) mActivity
					.get());
			if (activity != null) {
				// Dismisses only when showing, so it does nothing when no dialog exists or none is
				// up.
				if(activity.loadingDlg != null && activity.loadingDlg.isShowing()){
					activity.loadingDlg.dismiss();
				}
				switch (msg.what) {
				case 20:
					activity.showToast("打印机缺纸！");
					// Makes sure the print button is visible so the user can print again after
					// loading paper.
					activity.btnPrint.setVisibility(View.VISIBLE);
					break;
				case 1:
				// Both codes show the String passed in obj through ToastMaster.
				case -1:
					ToastMaster.popToast(activity, (String)msg.obj);
					break;
				}
			}
		}
	}
}
