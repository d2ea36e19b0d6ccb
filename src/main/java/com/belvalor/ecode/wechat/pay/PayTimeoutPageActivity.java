/*
 * Shows the result screen after a payment wait timed out, with two ways out: go back to the main
 * screen, or fetch print info for the current order. The print button shows the loading dialog and
 * starts a worker thread that asks WechatPayManager_S for print info, passing the static handler.
 * That handler runs on the main thread, dismisses the dialog for any reply, then opens
 * OrderDetailPrinterActivity on code 0 or shows a toast on codes 1 and -1. The back button and the
 * back key both return to Main_Activity.
 */
package com.belvalor.ecode.wechat.pay;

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

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;

public class PayTimeoutPageActivity extends BaseActivity {
	Button btnPrint;
	RelativeLayout layoutContent;
	WechatPayOrderBean order;
	/**
	 * Static so the worker thread can reach it without holding the activity; each onCreate
	 * replaces it with a handler bound to the newest instance.
	 */
	private static MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.wechatpay_pay_timeout_layout);
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("交易结果");
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toBackPage();

			}
		});
		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is shown before the thread starts, and the handler dismisses it
				// whatever the reply code.
				loadingDlg.show();
				new GetOrderDetailThread().start();
			}
		});
	}

	private void toBackPage() {
		Intent intent = new Intent(this, Main_Activity.class);
		// CLEAR_TOP closes every activity stacked above an existing Main_Activity, and finish()
		// also ends this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void toNextPage() {
		Intent intent = new Intent(this, OrderDetailPrinterActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 回退
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 获取打印信息
	private class GetOrderDetailThread extends Thread {
		@Override
		public void run() {
			// Runs off the main thread; the result only comes back as a message with what 0, 1 or
			// -1 on handler.
			WechatPayManager_S.getInstance().getPrintInfo(WechatPayManager_S.getInstance().getOrderNo(), handler);
		}
	}

	private static class MyHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while a request is still pending;
		 * get() then returns null and the message is dropped.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PayTimeoutPageActivity activity = (PayTimeoutPageActivity) mActivity.get();
			if (activity != null) {
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				switch (msg.what) {
				case 0:// 获取订单详情成功
					activity.toNextPage();
					break;
				case 1:// 获取订单详情失败
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case -1:// 获取订单详情网络异常
					ToastMaster.popToast(activity, "网络异常");
					break;
				}
			}
		}
	}

}
