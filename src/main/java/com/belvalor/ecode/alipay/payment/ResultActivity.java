/*
 * Shows the outcome of an Alipay payment and, for a successful one, fetches and prints the
 * receipt. onCreate reads the result code and failure reason from the intent extras, and initUI
 * fills the screen from them and from the manager's current order. On success a timer asks
 * AlipayManager for print info 200 ms later. MyHandler gets the reply on the main thread: it
 * prints when the info arrives, and after a failure it repeats the request 5 s later, at most
 * twice. Leaving by the back button, the back key or cancelling the loading dialog returns to
 * Main_Activity.
 */
package com.belvalor.ecode.alipay.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ResultActivity extends BaseActivity {
	private AlipayOrderBean order;
	private MyHandler handler;
	private Dialog loadingDlg;
	private TextView tv1,tv2;
	private TextView tvAmount;
	private ImageView ivFlag;
	private Button btnPrint;
	/**
	 * Set in onStop and cleared in onResume; while true, a failed print-info request is counted
	 * but not retried.
	 */
	private boolean isStop = false;
	/**
	 * Retries made so far after failed print-info requests; MyHandler stops retrying once this
	 * reaches 2.
	 */
	private int repeat = 0;
	/**
	 * Becomes true only on message 0; until then the print button does nothing.
	 */
	private boolean hasInfo = false;
	private boolean isFirst = true; 
	/**
	 * Copies added to print lists: one per getMsgToPrint call plus one per copy built in
	 * getMulMsgToPrint.
	 */
	private int printCount = 0;
	private ArrayList<PrinterInfoBean> printerInfos;
	/**
	 * Stays PAY_FAIL when the intent has no extras or no result, so the failure layout is shown.
	 */
	private int payResult = ShowCodeActivity.PAY_FAIL;
	private String payReason = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		order = AlipayManager.getInstance().getCurrentOrder();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			payResult = bundle.getInt(ShowCodeActivity.PAY_RESULT,ShowCodeActivity.PAY_FAIL);
			payReason  = bundle.getString(ShowCodeActivity.PAY_FAIL_REASON);
		}
		// Only a success fetches print info; the request runs on the timer thread and replies
		// through handler, which is why handler is created first.
		if(payResult == ShowCodeActivity.PAY_SUCCESS){
			Timer timer = new Timer();
			timer.schedule(new RepeatTask(),200);
		}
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
		setContentView(R.layout.alipay_pay_result_layout);
		tv1 = (TextView)findViewById(R.id.tv_1);
		tv2 = (TextView)findViewById(R.id.tv_2);
		TextView title = (TextView)findViewById(R.id.textView_title);
		title.setText("交易结果");
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toBackPage();
			}
		});
		
		ivFlag = (ImageView)findViewById(R.id.iv_flag);
		btnPrint = (Button) findViewById(R.id.btn_print);
		// Prints the receipt again, once its print info has arrived.
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasInfo) {
					print();
				}
			}
		});
		TextView tvReason = (TextView)findViewById(R.id.tv_reason);
		View viewFail = findViewById(R.id.divider_line);
		// Success hides the reason line and divider; failure keeps them and hides the print button
		// with INVISIBLE, so it still holds its place in the layout.
		if(payResult == ShowCodeActivity.PAY_SUCCESS){
			ivFlag.setBackgroundResource(R.drawable.icon_refund_success);
			tv1.setText("成功收款");
			tv2.setText("元");
			
			tvReason.setVisibility(View.GONE);
			viewFail.setVisibility(View.GONE);
		}else{
			ivFlag.setBackgroundResource(R.drawable.icon_refund_fail);
			tv1.setText("收款");
			tv2.setText("元失败");
			tvReason.setText("失败原因：" + payReason);
			if (btnPrint != null) {
				btnPrint.setVisibility(View.INVISIBLE);
			}
		}
		tvAmount = (TextView)findViewById(R.id.tv_amount);
		// The amount comes from the manager's current order, not from the intent.
		tvAmount.setText(Utils.convertDoubleToAmount(order.getTotalFee()));
		// Created here but shown only by getPrintInfo; cancelling it leaves the screen (see
		// createLoadingDialog).
		loadingDlg =createLoadingDialog(this, "");
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing Main_Activity, and finish
	 * removes this screen as well.
	 */
	private void toBackPage(){
		Intent intent = new Intent(this, Main_Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			toBackPage();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Retry path: shows the loading dialog and repeats the request 5 s later; MyHandler dismisses
	 * the dialog when any reply arrives.
	 */
	private void getPrintInfo(){
		loadingDlg.show();
		Timer timer = new Timer();
		timer.schedule(new RepeatTask(),5000);
	}
	
	/**
	 * Builds one receipt: a logo tag, then the value of each field at position "100", then the
	 * fields at positions "1", "2" and "3" as name:value, with a dashed line after each group.
	 * Fields keep the manager's list order, and other positions are not printed. E.g. A(1),
	 * B(100), C(2) give: logo, B's value, dashes, A, dashes, C, dashes.
	 */
	private ArrayList<String> getMsgToPrint(){
		printerInfos = AlipayManager.getInstance().getPrinterInfos();
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("<hyxt>alipayLogo<hyxt>");
		for(int i=0; i<printerInfos.size(); i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("100")){
				arr.add(bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for(int i=0; i<printerInfos.size(); i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("1")){
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for(int i=0; i<printerInfos.size(); i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("2")){
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for(int i=0; i<printerInfos.size(); i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("3")){
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		printCount++;
		return arr;
	}
	
	/**
	 * Builds Constants.PRINT_COUNT - 1 extra copies, laid out like getMsgToPrint except that
	 * header fields read "  name(value)". With PRINT_COUNT 3 the loop runs for c = 0 and 1, and
	 * only copy 0 gets the gap; with PRINT_COUNT 1 the list is empty.
	 */
	private ArrayList<String> getMulMsgToPrint(){
		printerInfos = AlipayManager.getInstance().getPrinterInfos();
		ArrayList<String> arr = new ArrayList<String>();
		for(int c=0; c<Constants.PRINT_COUNT - 1; c++){
			arr.add("<hyxt>alipayLogo<hyxt>");
			for(int i=0; i<printerInfos.size(); i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("100")){
					arr.add("  "+bean.getFieldName() + "(" + bean.getFieldValue() + ")");
				}
			}
			arr.add("---------------------------");
			for(int i=0; i<printerInfos.size(); i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("1")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			arr.add("---------------------------");
			for(int i=0; i<printerInfos.size(); i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("2")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			arr.add("---------------------------");
			for(int i=0; i<printerInfos.size(); i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("3")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			// blank gap between copies, none after the last one
			if(c < Constants.PRINT_COUNT - 2){
				arr.add("\n\n\n");
			}
			printCount++;
		}
		return arr;
	}
	
	/** The receipt, then the other copies that PRINT_COUNT asks for. */
	private void print(){
		// Both builders reread the manager's printer info at call time, so a reprint uses the
		// latest fetched values.
		printCopies(getMsgToPrint(), getMulMsgToPrint());
	}
	
	@Override
	protected void onPaperOut() {
		// Posting through handler runs the toast and button change on the main thread, whatever
		// thread calls this.
		handler.sendEmptyMessage(20);
	}
	
	private class GoBackTask extends TimerTask {
		@Override
		public void run() {
			toBackPage();
		}
	}
	
	private class RepeatTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread; the handler treats reply 0 as the info having arrived
			// and 1 or -1 as a failure.
			AlipayManager.getInstance().getPrintInfo(order.getOutTradeNo(), handler);
		}
	}
	
	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage
				.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		tipTextView.setText(msg);

		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Cancelable, so pressing back while it shows cancels it, and the listener below then
		// leaves the screen instead of waiting.
		dialog.setCancelable(true);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				toBackPage();
			}
		});
		
		return dialog;
	}
	
	private class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ResultActivity activity = (ResultActivity) mActivity.get();
			if(activity!=null){
				// Any reply ends the wait, so the loading dialog is closed before the message is
				// dispatched.
				if (activity.loadingDlg != null)
					if (activity.loadingDlg.isShowing())
						activity.loadingDlg.dismiss();
				switch (msg.what) {
				// 0: the print info has arrived, and the receipt is printed.
				case 0:
					activity.hasInfo = true;
					activity.print();
					break;
				// Sent by onPaperOut; the print button is shown again so the receipt can be
				// reprinted once paper is loaded.
				case 20:
					activity.showToast("打印机缺纸！");
					if (activity.btnPrint != null) {
						activity.btnPrint.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
				case -1:
					if (activity.loadingDlg != null)
						if (activity.loadingDlg.isShowing())
							activity.loadingDlg.dismiss();
					// retry fetching the print info a limited number of times
					if (activity.repeat < 2) {
						// With repeat at 0 and then 1, two retries run, each 5 s after a failed
						// reply; the third failure shows the text in msg.obj instead. The count
						// rises even while stopped, so a skipped retry still uses up one of the
						// two.
						activity.repeat++;
						if(!activity.isStop){
							activity.getPrintInfo();
						}
					} else {
						ToastMaster.popToast(activity, (String) msg.obj);
					}
					break;
				default:
					break;
				}
			}
		}
	}

}
