/*
 * Shows the detail of the refund order currently held by the WechatPayManager_S singleton, and
 * lets the user either cancel that refund or print a slip of it. initUI builds a status header
 * from the order's state display, then fills two sections from the printer field list: entries at
 * position "1" and entries at position "2". A cancel asks for an account and password and shows
 * the loading dialog. It then runs CancelRefundThread, which passes the handler to
 * cancelRefundById. MyHandler dismisses the loading dialog on any message; on what 0 it calls
 * changeState, which rewrites the state in the order and field list and rebuilds the screen
 * through initUI.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.bean.WechatPayRefundOrderBean;
import com.belvalor.ecode.net.EncodeUtils;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RefundListDetailActivity extends BaseActivity {
	/**
	 * Field list from the manager, read by initUI and getMsgToPrint; changeState edits its entries
	 * in place before rebuilding.
	 */
	private ArrayList<PrinterInfoBean> printerInfos;
	private LinearLayout layoutContent;
	private Button btnPrint;
	private WechatPayRefundOrderBean order;
	/**
	 * Passed to cancelRefundById so the result comes back on this handler; onPaperOut also posts
	 * to it.
	 */
	private MyHandler handler;
	/**
	 * Created once in onCreate and reused for every cancel request; MyHandler dismisses it
	 * whenever any message arrives.
	 */
	protected Dialog loadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		// Must be set before initUI, which reads its state display at once.
		order = WechatPayManager_S.getInstance().getCurrentRefundOrder();
		loadingDlg = createLoadingDialog(this, "");
		initUI();
	}

	/**
	 * Calls setContentView each time, so the dynamic rows go into freshly inflated sections and a
	 * second call from changeState does not duplicate them.
	 */
	private void initUI() {
		printerInfos = WechatPayManager_S.getInstance().getPrinterInfos();
		setContentView(R.layout.wechatpay_refund_detail_layout);
		setHeadTitle("退款订单详情");
		// Captured by the click listener below, so it is fixed at build time; changeState calls
		// initUI again to rebind the button to the new state.
		final String stateName = order.getRefundStateDisplay();
		TextView tvMerchantStatu = ((TextView) findViewById(R.id.merchant_statu));
		tvMerchantStatu.setText(stateName);
		ImageView ivMerchantIcon = (ImageView) findViewById(R.id.merchant_status_icon);
		// Entries 0, 2, 3 and 5 of the state table get the success colour and icon; any other
		// string, including one not in the table, gets the fail styling.
		if (stateName.equals(WechatPayConstants.REFUNDSTATE[0])
				|| stateName.equals(WechatPayConstants.REFUNDSTATE[2])
				|| stateName.equals(WechatPayConstants.REFUNDSTATE[3])
				|| stateName.equals(WechatPayConstants.REFUNDSTATE[5])) {
			tvMerchantStatu.setTextColor(getResources().getColor(R.color.refund_success_color));
			ivMerchantIcon.setImageResource(R.drawable.icon_refund_success);
		} else {
			ivMerchantIcon.setImageResource(R.drawable.icon_refund_fail);
			tvMerchantStatu.setTextColor(getResources().getColor(R.color.refund_fail_color));
		}
		TextView tvMerchantName = ((TextView) findViewById(R.id.tv_merchant_name));
		tvMerchantName.setText(WechatPayManager_S.getInstance()
				.getMerchantName());
		LinearLayout part1 = (LinearLayout) findViewById(R.id.layout_part1);
		// Keeps list order; entries whose position is not "1" are skipped here.
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("1")) {
				// the refund state is already shown in the header
				if(bean.getFieldName().equals("退款状态")){
					continue;
				}
				TextView tv = new TextView(this);
				tv.setText(bean.getFieldName() + ":" + bean.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				part1.addView(tv, lp);
			}

		}
		// Unlike the first section, no field is filtered out here.
		LinearLayout part2 = (LinearLayout) findViewById(R.id.layout_part2);
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("2")) {
				TextView tv = new TextView(this);
				tv.setText(bean.getFieldName() + ":" + bean.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				part2.addView(tv, lp);
			}

		}
		btnPrint = (Button) findViewById(R.id.btn_print);
		// Only state 0 gets the cancel-refund label and cancels; in any other state the button prints
		// the slip.
		if (stateName.equals(WechatPayConstants.REFUNDSTATE[0])) {
			btnPrint.setText("撤销退款");
		}else {
			btnPrint.setText("打印凭条");
		}
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares the state captured when the listener was created, not the order's
				// current state.
				if (stateName.equals(WechatPayConstants.REFUNDSTATE[0])) {
					showCancelRefundDialog();
				} else {
					// Starts a new SendingThread on each click; a paper-out report arrives later
					// through onPaperOut.
					new SendingThread(getMsgToPrint()).start();
				}
			}
		});
	}

	private void showCancelRefundDialog() {
		// The custom layout is set on the window after show(), so it replaces the AlertDialog's
		// default content; clearing FLAG_ALT_FOCUSABLE_IM lets the two EditTexts bring up the soft
		// keyboard.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(R.layout.custom_dialog_layout);
		final EditText account = (EditText) window
				.findViewById(R.id.edt_account);
		final EditText pwd = (EditText) window.findViewById(R.id.edt_pwd);
		
		Button ok = (Button) window.findViewById(R.id.btn_ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				loadingDlg.show();
				// Both inputs are trimmed, and only the MD5 of the password goes to the thread;
				// the loading dialog is shown first and stays up until the handler receives a
				// message.
				new CancelRefundThread(account.getText().toString().trim(), EncodeUtils.encodeMD5(pwd.getText().toString().trim())).start();
			}
		});

		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog without sending any request.
				dlg.cancel();
			}
		});
	}

	private void toBackPage() {
		this.finish();
	}

	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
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
		dialog.setCancelable(false);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Uses the same position split as initUI, but also keeps the refund state field. The result is
	 * the logo marker line, the merchant name, a separator, the position "1" lines, a separator,
	 * the position "2" lines, and a trailing "\n".
	 */
	private ArrayList<String> getMsgToPrint() {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("<hyxt>wechatpayLogo<hyxt>");
		arr.add(WechatPayManager_S.getInstance().getMerchantName());
		arr.add("---------------------------");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("1")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("2")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("\n");
		return arr;
	}

	@Override
	protected void onPaperOut() {
		// Posts message 20 rather than showing the toast here, so the toast is shown from the
		// handler.
		handler.sendEmptyMessage(20);
	}
	
	/**
	 * Run from MyHandler on what 0. Sets the order and every field named 退款状态 to 取消退款, then
	 * rebuilds the screen so the header, colour and button reflect the new state.
	 */
	public void changeState(){
		showToast("撤销成功!");
		order.setRefundStateDisplay("取消退款");
		for(int i=0; i< printerInfos.size(); i++){
			if(printerInfos.get(i).getFieldName().equals("退款状态")){
				printerInfos.get(i).setFieldValue("取消退款");
			}
		}
		initUI();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the activity alive;
	 * a message that arrives after it is collected is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundListDetailActivity activity = ((RefundListDetailActivity) mActivity
					.get());
			if (activity != null) {
				// Dismisses for every message, including paper-out.
				if(activity.loadingDlg != null){
					activity.loadingDlg.dismiss();
				}
				switch (msg.what) {
				case 0:
					activity.changeState();
					break;
				case 1:
					// what 1 carries the text to show as a String in obj.
					activity.showToast((String)msg.obj);
					break;
				case 20:
					activity.showToast("打印机缺纸！");
					break;
				}
			}
		}
	}
	
	/**
	 * Runs cancelRefundById off the UI thread; its outcome is reported only through the outer
	 * handler.
	 */
	private class CancelRefundThread extends Thread {
		private String account = "";
		private String pwd = "";
		
		public CancelRefundThread(String account, String pwd) {
			this.account = account;
			this.pwd = pwd;
		}
		
		@Override
		public void run() {
			super.run();
			WechatPayManager_S.getInstance().cancelRefundById(handler,
					account, pwd);
		}
		
	}
}
