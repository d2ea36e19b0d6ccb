/*
 * First refund step: reads an order flow number, stores it in the shared pay manager and runs a
 * two-stage check on worker threads before opening the refund detail screen. checkRefundType
 * replies through the static handler; code 30 starts an order-detail fetch, and code 0 runs the
 * state check that decides whether to navigate. The dialog is dismissed on every message and shown
 * again by getOrderDetail, so it stays up across both stages.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;

public class RefundActivity extends BaseActivity {

	private static MyHandler handler;

	private String flowNo;

	private WechatPayManager_S manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wechatpay_refund_layout);

		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		initUI();
	}

	private void initUI() {
		setHeadTitle("退款");

		final EditText edtFlowNo = (EditText) findViewById(R.id.edt_flownum);

		Button btnNext = (Button) findViewById(R.id.btn_ok);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flowNo = edtFlowNo.getText().toString();
				// Only an exactly empty string is rejected; input made of spaces goes on to the
				// manager.
				if (flowNo.equals(""))
					showToast(getString(R.string.tips_invalid_flow_num));
				else {
					// The manager must hold the order number before the thread starts, because
					// checkRefundType receives only the handler.
					manager.setOrderNo(flowNo);

					loadingDlg.show();
					new GetRefundTypeThread().start();
				}
			}
		});
	}

	private void getOrderDetail() {
		loadingDlg.show();
		new GetOrderDetailThread(flowNo).start();
	}

	private void toNextPage() {
		// Only orders whose state name is "已支付" or "转入退款" continue. Any other state shows a toast
		// and keeps this screen open. finish() means Back from the detail screen skips this form.
		if (manager.getCurrentOrder().getStateName().equals("已支付")
				|| manager.getCurrentOrder().getStateName().equals("转入退款")) {
			Intent intent = new Intent(RefundActivity.this,
					RefundDetailActivity.class);
			startActivity(intent);
			finish();
		} else {
			ToastMaster.popToast(this, "无效的订单或该订单不可退款");
		}
	}

	public static MyHandler getHandler() {
		return handler;
	}

	private class GetRefundTypeThread extends Thread {

		@Override
		public void run() {

			super.run();
			WechatPayManager_S.getInstance().checkRefundType(handler);

		}
	}

	private class GetOrderDetailThread extends Thread {
		private String orderNo = "0";

		public GetOrderDetailThread(String orderNo) {
			this.orderNo = orderNo;
		}

		@Override
		public void run() {

			super.run();
			WechatPayManager_S.getInstance().getOrderDetail(orderNo, handler);

		}
	}

	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundActivity activity = (RefundActivity) mActivity.get();
			if (activity != null) {
				activity.loadingDlg.dismiss();
				// 0 runs the state check in toNextPage, and 30 starts the detail fetch. -1 and 1
				// show errors and end the chain.
				switch (msg.what) {
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case 0:
					activity.toNextPage();
					break;
				case 30:
					activity.getOrderDetail();
					break;
				}
			}
		}
	}

}
