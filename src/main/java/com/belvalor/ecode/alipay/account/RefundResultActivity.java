/*
 * Shows the outcome of a refund on the manager's current order and prints a refund receipt on
 * demand. onCreate creates the handler and caches the manager before initUI loads the order and
 * the layout, and the print button sends getMsgToPrint's lines through a new SendingThread.
 * Paper-out reports go through MyHandler, which also dismisses any loading dialog that is showing.
 * Back returns to AlipayHomeActivity rather than to the previous screen.
 */
package com.belvalor.ecode.alipay.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.alipay.payment.AlipayHomeActivity;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class RefundResultActivity extends BaseActivity{

	private AlipayOrderBean order;
	private AlipayManager manager;
	private MyHandler handler;
	private Button btnPrint;
	/**
	 * Checked and dismissed by MyHandler before it handles each message.
	 */
	private Dialog loadingDlg;
	
	/**
	 * 消息传送变量
	 */
	private static final int FAILED = -1;
	private static final int PRINTFAIL = 0x14;
	private static final int TOAST = 0x01;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		handler = new MyHandler(this);
		// Cached because getMsgToPrint reads the refund amount from the manager rather than from
		// the order.
		manager = AlipayManager.getInstance();
		
		initUI();
	}
	
	/**
	 * 初始化界面
	 */
	private void initUI(){
		// Reads the current payment order, not a refund order; the receipt uses its trade number,
		// payment time, total and status name.
		this.order = AlipayManager.getInstance().getCurrentOrder();
		
		setContentView(R.layout.alipay_refund_result_activity);
		setHeadTitle("退款结果");
		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SendingThread(getMsgToPrint()).start();
			}
		});
	}
	
	private ArrayList<String> getMsgToPrint(){
		ArrayList<String> arr = new ArrayList<String>();
		
		arr.add("<hyxt>alipayLogo<hyxt>");
		arr.add(PosInfoConstants.shopName);
		arr.add("---------------------------");
		
		arr.add("流水号:" + order.getOutTradeNo());
		arr.add("交易时间:" + order.getGmtPayment());
		
		String temp = Utils.convertDoubleToAmount(order.getTotalFee());
		arr.add("交易金额:" + temp + "元");
		
		// The printed refund time is the moment the receipt is built, not a time stored on the
		// order, so a reprint shows a later time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = sdf.format(new Date());
		arr.add("退款时间:" + str);
		
		// Taken from the manager, so it reflects whatever refund fee the manager holds at print
		// time.
		temp = Utils.convertDoubleToAmount(manager.getRefundFee());
		arr.add("退款金额:" + temp + "元"); // 退款金额 
		arr.add("退款状态:" + order.getRefundStatusName());
		
		arr.add("---------------------------");
				
		arr.add("门店名称:" + PosInfoConstants.storeName);
		arr.add("终端编号:" + BusinessClient.USER_ACCOUNT);
		arr.add("联系电话:" + PosInfoConstants.storeTel);
		
		return arr;
	}

	@Override
	protected void onPaperOut() {
		handler.sendEmptyMessage(PRINTFAIL);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(RefundResultActivity.this, AlipayHomeActivity.class);
			// CLEAR_TOP finishes any activities above an existing home instance in the task, and
			// finish() closes this screen either way.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			bRet = true;
		}
		else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}
	
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundResultActivity activity = (RefundResultActivity) mActivity
					.get();
			if (activity != null) {
				// The dialog is dismissed first, so every message, including a print failure, ends
				// any loading state.
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				
				switch (msg.what) {
				case TOAST:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				// TOAST and FAILED both show msg.obj, which must be a String for the cast to
				// succeed.
				case FAILED:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case PRINTFAIL:
					activity.showToast("打印机缺纸！");
					// Sets the print button visible again after a paper-out report.
					activity.btnPrint.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}
}
