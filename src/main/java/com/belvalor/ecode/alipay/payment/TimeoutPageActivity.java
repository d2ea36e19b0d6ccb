/*
 * Shown when no payment result came in time, and lets the cashier look up the order. The print
 * button shows the loading dialog and starts a thread that asks AlipayManager for the current
 * order's detail, with handler as the reply target. The handler dismisses the dialog, then opens
 * PaymentDetailsActivity on 0 or shows a toast on -1 or 1. The back button and the back key both
 * return to AlipayHomeActivity.
 */
package com.belvalor.ecode.alipay.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;

public class TimeoutPageActivity extends BaseActivity{
	AlipayOrderBean order;
	RelativeLayout layoutContent;
	Button btnPrint;
	/**
	 * Static and replaced on each onCreate, so a request thread posts to whichever handler is
	 * stored when it runs.
	 */
	private static MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		order = AlipayManager.getInstance().getCurrentOrder();
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.alipay_pay_timeout_layout);
		
		setHeadTitle("交易结果");
		btnPrint = (Button)findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts a new request thread, so repeated clicks send repeated
				// requests.
				loadingDlg.show();
				new GetOrderDetailThread().start();
			}
		});
		
		TextView title = (TextView)findViewById(R.id.textView_title);
		title.setText("交易结果");
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toBackPage();
			}
		});
		
	}

	private class GetOrderDetailThread extends Thread {
		@Override
		public void run() {
			AlipayManager.getInstance().getOrderDetail(order.getOutTradeNo(), handler);
		}
	}
	
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TimeoutPageActivity activity = (TimeoutPageActivity) mActivity.get();
			if(activity!=null){
				if (activity.loadingDlg != null)
					if (activity.loadingDlg.isShowing())
						activity.loadingDlg.dismiss();
				switch (msg.what) {
				case 0:
					activity.toNextPage();
					break;
				case -1:
					// -1 shows a fixed network-error text, while 1 shows the text carried in
					// msg.obj.
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	}

	private void toBackPage(){
		// CLEAR_TOP clears the activities above an existing AlipayHomeActivity, and this page
		// finishes as well.
		Intent intent = new Intent(this, AlipayHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * This page is not finished, so going back from the details screen returns here.
	 */
	private void toNextPage(){
		Intent intent = new Intent(this, PaymentDetailsActivity.class);
		startActivity(intent);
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
}
