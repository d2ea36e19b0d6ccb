/*
 * Home screen with four buttons that open the payment, refund, query and swipe screens. A click
 * disables all four buttons against double taps, clears the order number, refund fee and remark in
 * WechatPayManager_S, then starts the chosen screen. onResume turns the buttons back on when the
 * user returns to this screen. The static handler, replaced in each onCreate, handles replies by
 * closing the inherited loading dialog, re-enabling the buttons and showing a toast.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;

public class PayHomeActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton ibPay;//支付
	private ImageButton ibRefund;//退款
	private ImageButton ibQuery;//查询
	private ImageButton ibShua;//空刷
	private PayHomeActivity mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Static so that getHandler can hand it to other classes. Because each onCreate replaces it,
	 * messages reach only the newest instance.
	 */
	private static MyHandler handler;

	private AlertDialog dialog;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wechatpay_home2_layout);
		mContext = this;
		handler = new MyHandler(this);
		
		initUI();
		initPay();
	}
	
	@Override
	protected void onResume()
	{
		// The buttons already exist here, because onCreate builds them before the first onResume.
		setButtonEnable(true);
		super.onResume();
	}

	// 启动获取信息线程
	private void initPay()
	{
		new GetInfoThread().start();
	}
	
	// 初始化界面
	@SuppressWarnings("deprecation")
	private void initUI() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		setHeadTitle("微信支付");
		
		// 支付
		ibPay = (ImageButton) findViewById(R.id.btn_pay);
		ibPay.setOnClickListener(this);
		
		// 退款
		ibRefund = (ImageButton) findViewById(R.id.btn_refund);
		ibRefund.setOnClickListener(this);

		// 查询
		ibQuery = (ImageButton) findViewById(R.id.btn_query);
		ibQuery.setOnClickListener(this);
		
		// 空刷
		ibShua = (ImageButton) findViewById(R.id.btn_shua);
		ibShua.setOnClickListener(this);
		
	}

	private void getInfo() {
		new GetInfoThread().start();
	}
	
	public static MyHandler getHandler() {
		return handler;
	}

	private void setButtonEnable(boolean isEnabled)
	{
		ibPay.setEnabled(isEnabled);
		ibQuery.setEnabled(isEnabled);
		ibRefund.setEnabled(isEnabled);
		ibShua.setEnabled(isEnabled);
	}
	
	@Override
	public void onClick(View v) {
		// The manager's order fields are cleared before every screen, so a new screen never starts
		// with a previous order's number, refund fee or remark.
		setButtonEnable(false);
		// 初始化
		WechatPayManager_S.getInstance().setOrderNo("");
		WechatPayManager_S.getInstance().setRefundFee(0);
		WechatPayManager_S.getInstance().setOrderBody("");

		switch (v.getId()) {
		// 支付
		case R.id.btn_pay:
			Intent payIntent = new Intent(this,PaymentActivity.class);
			// PaymentActivity opens for both pay and swipe, and the type extra tells them apart: 1
			// for pay, 2 for swipe.
			payIntent.putExtra("type", 1);
			startActivity(payIntent);
			break;
		// 退款
		case R.id.btn_refund:
			
			Intent intent = new Intent(this,RefundActivity.class);
			startActivity(intent);
			break;
		// 查询
		case R.id.btn_query:
			Intent queryIntent = new Intent(this,QueryActivity.class);
			startActivity(queryIntent);
			break;
		// 空刷
		case R.id.btn_shua:
			Intent swipeIntent = new Intent(this,PaymentActivity.class);
			swipeIntent.putExtra("type", 2);
			startActivity(swipeIntent);
			break;

		}
	}
	
	private class GetInfoThread extends Thread
	{

		@Override
		public void run() {
		}
		
	}
	
	// handler
	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PayHomeActivity theActivity = (PayHomeActivity) mActivity.get();
			if (theActivity != null) {
				if (theActivity.loadingDlg != null
						&& theActivity.loadingDlg.isShowing()) {
					theActivity.loadingDlg.dismiss();
				}
				theActivity.setButtonEnable(true);
				switch (msg.what) {
				// Code 0 starts the info thread again and reports a successful server connection;
				// code 1 shows the text carried in obj.
				case 0:
					theActivity.getInfo();
					theActivity.showToast("成功连接服务器");
					break;
				case 1:
					theActivity.showToast((String) msg.obj);
					break;
				}
			}
		}
	}
	
}
