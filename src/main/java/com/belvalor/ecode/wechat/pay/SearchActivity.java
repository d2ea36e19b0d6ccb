/*
 * Lets the user type a trade number, look it up on a worker thread, and see the matching order
 * with its refund list. The text watcher switches the single button between a search label and a
 * cancel label, and a click acts on whichever label is showing. Every worker thread hands the
 * static handler to the WechatPayManager_S singleton, and its replies come back through MyHandler
 * on the main thread. A code 30 reply fills the screen from the manager's current order and refund
 * orders, and a code 0 reply opens the print-detail page. Tapping a refund row builds printer
 * fields, stores them on the manager, and opens the refund detail page.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.adapter.WechatPayRefundOrderListAdapter;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.bean.WechatPayRefundOrderBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;

public class SearchActivity extends BaseActivity {

	/**
	 * Static so getHandler can expose it to other code; each onCreate replaces it, so it points at
	 * the most recently created instance.
	 */
	private static MyHandler handler;
	private EditText edtNumber;
	private Button btnAction;
	private RelativeLayout layoutOrder;
	private WechatPayOrderBean order; // 微信订单
	private XListView lvRefundOrders;
	private ArrayList<WechatPayRefundOrderBean> refundorders;
	private WechatPayRefundOrderListAdapter adapter;
	private WechatPayManager_S manager;
	TextWatcher watcher = new TextWatcher() {
		private CharSequence temp = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps the latest text so afterTextChanged can read its length.
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			selectionStart = edtNumber.getSelectionStart();
			selectionEnd = edtNumber.getSelectionEnd();
			// Search is offered only from 18 characters up: 17 characters or an empty field show
			// 取消, and 18 or more show 搜索.
			if (temp.length() > 0) {
				if (temp.length() < 18) {
					btnAction.setText("取消");
				} else {
					btnAction.setText("搜索");
				}
			} else {
				btnAction.setText("取消");
			}
		}

		private int selectionStart = 0;
		private int selectionEnd = 0;

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.wechatpay_search_layout);
		setHeadTitle("搜索");
		edtNumber = ((EditText) findViewById(R.id.edt_number));
		edtNumber.addTextChangedListener(watcher);
		btnAction = (Button) findViewById(R.id.btn_action);
		btnAction.setText("取消");
		btnAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action is chosen by comparing the label text, so these strings must match
				// exactly the ones the watcher sets.
				if (btnAction.getText().toString().equals("搜索")) {
					// The dialog stays up until MyHandler receives any reply and dismisses it.
					loadingDlg.show();
					new GetListByOutTradeNoThread().start();
				} else {
					finish();
				}
			}
		});

		layoutOrder = (RelativeLayout) findViewById(R.id.layout_order);
		// Hidden until a code 30 reply makes refreshUI show it; INVISIBLE keeps its layout space.
		layoutOrder.setVisibility(View.INVISIBLE);
		layoutOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDlg.show();
				// The thread uses whatever text the field holds when it runs, not the order
				// already on screen.
				new GetOrderDetailThread().start();
			}
		});

		lvRefundOrders = (XListView) findViewById(R.id.lv_order);
		// Both pull gestures are off, so the list shows only what refreshUI gives it.
		lvRefundOrders.setPullLoadEnable(false);
		lvRefundOrders.setPullRefreshEnable(false);
		lvRefundOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts the list position down by one, so position 1 reads refundorders index 0.
				WechatPayRefundOrderBean bean = refundorders.get(position - 1);
				manager.setCurrentRefundOrder(bean);
				ArrayList<PrinterInfoBean> arrList = new ArrayList<PrinterInfoBean>();
				PrinterInfoBean flow = new PrinterInfoBean();
				flow.setFieldName("流水单号");
				flow.setFieldValue(bean.getOutTradeNo());
				flow.setPosition("1");
				arrList.add(flow);

				PrinterInfoBean totalFee = new PrinterInfoBean();
				totalFee.setFieldName("交易金额");
				// The fee string is read as hundredths and rounded half-up to two places, so
				// "1234" becomes 12.34 and then the formatted amount plus 元.
				BigDecimal b = new BigDecimal(
						Double.valueOf(bean.getTotalFee()) / 100);
				totalFee.setFieldValue(Utils.convertDoubleToAmount(b
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue())
						+ "元");
				totalFee.setPosition("1");
				arrList.add(totalFee);

				PrinterInfoBean time = new PrinterInfoBean();
				time.setFieldName("退款时间");
				time.setFieldValue(bean.getRefundApplyTime());
				time.setPosition("1");
				arrList.add(time);

				PrinterInfoBean refundFee = new PrinterInfoBean();
				refundFee.setFieldName("退款金额");
				BigDecimal b1 = new BigDecimal(
						Double.valueOf(bean.getRefundFee()) / 100);
				refundFee.setFieldValue(Utils.convertDoubleToAmount(b1
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue())
						+ "元");
				refundFee.setPosition("1");
				arrList.add(refundFee);

				PrinterInfoBean state = new PrinterInfoBean();
				state.setFieldName("退款状态");
				state.setFieldValue(bean.getRefundStateDisplay());
				state.setPosition("1");
				arrList.add(state);

				PrinterInfoBean storeName = new PrinterInfoBean();
				storeName.setFieldName("门店名称");
				storeName.setFieldValue(manager.getStoreName());
				// Store, terminal and phone rows are tagged position "2", while the five
				// transaction rows above use "1".
				storeName.setPosition("2");
				arrList.add(storeName);

				PrinterInfoBean terminal = new PrinterInfoBean();
				terminal.setFieldName("终端编号");
				terminal.setFieldValue(BusinessClient.USER_ACCOUNT);
				terminal.setPosition("2");
				arrList.add(terminal);

				// The phone row is added only when the manager's phone is non-empty.
				if (!manager.getTel().equals("")) {
					PrinterInfoBean tel = new PrinterInfoBean();
					tel.setFieldName("联系电话");
					tel.setFieldValue(manager.getTel());
					tel.setPosition("2");
					arrList.add(tel);
				}
				// The list is stored before the activity starts, so the detail page can read it
				// from the manager.
				manager.setPrinterInfos(arrList);
				Intent intent = new Intent(SearchActivity.this,RefundListDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	private class GetListByOutTradeNoThread extends Thread {
		public void run() {
			super.run();
			// Reads the field on this worker thread; the outcome arrives as a handler message.
			WechatPayManager_S.getInstance().dealListByOutTradeNo(
					edtNumber.getText().toString(), handler);
		}
	}

	/**
	 * 刷新UI(显示交易单或者后退刷新UI)
	 */
	private void refreshUI() {

		// Runs on the main thread for a code 30 reply and takes all of its data from the manager.
		order = this.manager.getCurrentOrder();
		layoutOrder.setVisibility(View.VISIBLE);
		String tradeNo = "";
		// Splits numbers longer than 9 characters into two lines at the midpoint: 20 characters
		// become 10+10, and 21 become 10+11. Shorter numbers leave tradeNo empty.
		if (order.getOutTradeNo().length() > 9) {
			String temp = order.getOutTradeNo();
			int length = order.getOutTradeNo().length();
			String firString = temp.substring(0, length / 2);
			String secondString = temp.substring(length / 2);
			tradeNo = firString + "\n" + secondString;
		}
		TextView tvOrderNo = (TextView) findViewById(R.id.tv_order_number);
		tvOrderNo.setText(tradeNo);

		// Needs at least 19 characters: characters 0–9 form the first line and 11–18 the second,
		// and character 10 is dropped.
		String time = order.getTime().substring(0, 10) + "\n"
				+ order.getTime().substring(11, 19);
		TextView tvOrderTime = (TextView) findViewById(R.id.tv_order_date);
		tvOrderTime.setText(time);

		BigDecimal b = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100);
		double moneyNum = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		TextView tvOrderAmount = (TextView) findViewById(R.id.tv_order_amount);
		tvOrderAmount.setTextColor(Color.parseColor("#767677"));
		tvOrderAmount.setText("￥ " + Utils.convertDoubleToAmount(moneyNum)
				+ "元");
		// 查询状态并修改颜色
		TextView tvOrderState = (TextView) findViewById(R.id.tv_order_state);
		String orderState = order.getStateName();
		// Unpaid states or states ending in 支付失败 get the first colour, paid or 转入退款 get green, and
		// all others black. An empty state leaves the view unchanged.
		if (!TextUtils.isEmpty(orderState)) {
			if (orderState.equals("未支付") || orderState.endsWith("支付失败")) {
				tvOrderState.setTextColor(Color.parseColor("#edad9c"));
			} else if (orderState.equals("已支付") || orderState.equals("转入退款")) {
				tvOrderState.setTextColor(Color.parseColor("#46b049"));
			} else {
				tvOrderState.setTextColor(Color.parseColor("#000000"));
			}
			tvOrderState.setText(order.getStateName());
		}
		refundorders = manager.getRefundOrders();
		// A new adapter is built on each refresh from the manager's current list.
		adapter = new WechatPayRefundOrderListAdapter(this, refundorders);
		lvRefundOrders.setAdapter(adapter);
	}

	/**
	 * 获取打印信息的子线程
	 */
	private class GetOrderDetailThread extends Thread {
		public void run() {
			super.run();
			WechatPayManager_S.getInstance().getPrintInfo(
					edtNumber.getText().toString(), handler);
		}
	}

	private void toNextPage() {
		Intent intent = new Intent(SearchActivity.this,
				OrderDetailPrinterActivity.class);
		startActivity(intent);
	}

	/**
	 * Lets other classes post results to this screen.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

	/**
	 * Holds the activity weakly so queued messages don't keep it alive; once it is collected,
	 * messages are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchActivity theActivity = (SearchActivity) mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The dialog is closed for every code, including ones the switch ignores.
			if (theActivity.loadingDlg != null
					&& theActivity.loadingDlg.isShowing()) {
				theActivity.loadingDlg.dismiss();
			}
			switch (msg.what) {
			case -1:
				// 网络异常
				ToastMaster.popToast(theActivity, "网络异常");
				break;
			case 0:
				// 获取打印信息成功
				theActivity.toNextPage();
				break;
			case 1:
				// 失败，提示返回的信息
				ToastMaster.popToast(theActivity, (String) msg.obj);
				break;
			case 30:
				// 显示流水
				theActivity.refreshUI();
				break;
			}
		}
	}

}
