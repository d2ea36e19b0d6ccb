/*
 * Searches for an Alipay order by its trade number and shows that order with its refund records.
 * Entering 18 or more characters turns the action button into a search, which runs a background
 * lookup through AlipayManager. Replies arrive as messages on the static MyHandler; code 30 makes
 * refreshUI copy the manager's current order and refund list into the order row and the list.
 * Tapping the order row fetches print info in the background and, on code 0, opens the transaction
 * details page. Tapping a refund record stores it and its printable fields in the manager before
 * the refund details page opens.
 */
package com.belvalor.ecode.alipay.account;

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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.alipay.bean.AlipayRefundOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FlownoSearchActivity extends BaseActivity {
	
	/**
	 * Static so the worker threads and getHandler can reach it; each onCreate replaces it with a
	 * handler bound to the new instance.
	 */
	private static MyHandler handler;

	private EditText edtNumber;
	private Button btnAction;
	private RelativeLayout layoutOrder;

	private XListView lvRefundOrders;

	/** 列表适配器 */
	private RefundRecordsAdapter adapter;

	/** 所有退款订单信息 */
	private ArrayList<AlipayRefundOrderBean> refundorders;

	/** 支付宝订单管理类 */
	private AlipayManager manager;

	/** 当前显示的订单 */
	private AlipayOrderBean order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any click starts a worker thread, since the threads post to this
		// field.
		handler = new MyHandler(this);
		manager = AlipayManager.getInstance();
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.wechatpay_search_layout);
		setHeadTitle("搜索");

		edtNumber = (EditText) findViewById(R.id.edt_number);
		edtNumber.addTextChangedListener(watcher);
		btnAction = (Button) findViewById(R.id.btn_action);
		// Starts as cancel because the field is empty; the watcher switches it to search once the
		// text is long enough.
		btnAction.setText("取消");
		btnAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label doubles as the mode: the watcher writes 搜索 only for 18 or more
				// characters, otherwise a click just closes the page.
				if (btnAction.getText().toString().equals("搜索")) {
					loadingDlg.show();
					new GetListByOutTradeNoThread().start();
				} else {
					finish();
				}
			}
		});
		layoutOrder = (RelativeLayout) findViewById(R.id.layout_order);
		// Kept invisible until refreshUI has set order, so the row can't be tapped while order is
		// still null.
		layoutOrder.setVisibility(View.INVISIBLE);
		layoutOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDlg.show();
				new GetPrintInfoThread().start();
			}
		});
		lvRefundOrders = (XListView) findViewById(R.id.lv_order);
		lvRefundOrders.setPullLoadEnable(false);
		lvRefundOrders.setPullRefreshEnable(false);
		lvRefundOrders.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count the list's header row ahead of the data, so the first
				// record sits at position 1 and maps to index 0.
				AlipayRefundOrderBean bean = refundorders.get(position - 1);

				// 设置当前显示的退款订单信息
				manager.setCurrentRefundOrder(bean);

				// 设置打印的信息
				ArrayList<PrinterInfoBean> arrList = new ArrayList<PrinterInfoBean>();
				// Fields are added in display order; the trade fields carry position 1 and the
				// store and terminal fields carry position 2.
				PrinterInfoBean flow = new PrinterInfoBean();
				flow.setFieldName("流水单号");
				flow.setFieldValue(bean.getOutTradeNo());
				flow.setPosition("1");
				arrList.add(flow);
				PrinterInfoBean totalFee = new PrinterInfoBean();
				totalFee.setFieldName("交易金额");
				totalFee.setFieldValue(Utils.convertDoubleToAmount(bean
						.getTotalFee())
						+ "元");
				totalFee.setPosition("1");
				arrList.add(totalFee);
				PrinterInfoBean time = new PrinterInfoBean();
				time.setFieldName("退款时间");
				time.setFieldValue(bean.getGmtRefundPay());
				time.setPosition("1");
				arrList.add(time);
				PrinterInfoBean refundFee = new PrinterInfoBean();
				refundFee.setFieldName("退款金额");
				refundFee.setFieldValue(Utils.convertDoubleToAmount(bean
						.getRefundFee())
						+ "元");
				refundFee.setPosition("1");
				arrList.add(refundFee);
				PrinterInfoBean state = new PrinterInfoBean();
				state.setFieldName("退款状态");
				state.setFieldValue(bean.getRefundStatusName());
				state.setPosition("1");
				arrList.add(state);
				PrinterInfoBean storeName = new PrinterInfoBean();
				storeName.setFieldName("门店名称");
				storeName.setFieldValue(bean.getStoreName());
				storeName.setPosition("2");
				arrList.add(storeName);
				PrinterInfoBean terminal = new PrinterInfoBean();
				terminal.setFieldName("终端编号");
				terminal.setFieldValue(BusinessClient.USER_ACCOUNT);
				terminal.setPosition("2");
				arrList.add(terminal);
				// The phone line is added only when a store number is configured, so the list
				// holds seven or eight entries.
				if (!PosInfoConstants.storeTel.equals("")) {
					PrinterInfoBean tel = new PrinterInfoBean();
					tel.setFieldName("联系电话");
					tel.setFieldValue(PosInfoConstants.storeTel);
					tel.setPosition("2");
					arrList.add(tel);
				}
				// Both the refund and its fields are set on the manager before the details page is
				// started.
				manager.setPrinterInfos(arrList);

				Intent intent = new Intent(FlownoSearchActivity.this,
						RefundRecordsDetailsActivity.class);
				startActivity(intent);
			}
		});
	}

	private void refreshUI() {
		// Reads whatever order the manager holds when code 30 arrives.
		order = manager.getCurrentOrder();

		// 显示订单列表项
		layoutOrder.setVisibility(View.VISIBLE);
		String number = "";
		// A long number is split at its midpoint onto two lines: 20 characters become 10 and 10,
		// and 21 become 10 and 11, with the extra character on the second line.
		int length = order.getOutTradeNo().length();
		if (length > 9) {
			String temp = order.getOutTradeNo();
			String firString = temp.substring(0, length / 2);
			String secondString = temp.substring(length / 2);
			number = firString + "\n" + secondString;
		}
		TextView tvOrderNo = (TextView) findViewById(R.id.tv_order_number);
		tvOrderNo.setText(number);

		String time = order.getGmtPayment();
		// Payment time is preferred, and creation time is used when payment time is empty.
		if (TextUtils.isEmpty(time)) {
			time = order.getGmtCreate();
		}
		// Splits date from time: the first 10 characters go on line one and everything from index
		// 11 onward on line two, dropping the character at index 10 between them.
		if (time != null && time.length() > 10) {
			time = time.substring(0, 10) + "\n" + time.substring(11);
		}
		TextView tvOrderTime = (TextView) findViewById(R.id.tv_order_date);
		tvOrderTime.setText(time);

		TextView tvOrderAmount = (TextView) findViewById(R.id.tv_order_amount);
		tvOrderAmount.setTextColor(Color.parseColor("#767677"));
		tvOrderAmount.setText("￥ "
				+ Utils.convertDoubleToAmount(order.getTotalFee()) + "元");
		TextView tvOrderState = (TextView) findViewById(R.id.tv_order_state);
		String orderState = order.getTradeStatus();
		// An empty status clears the state label, which may show an earlier search's order.
		if (!TextUtils.isEmpty(orderState)) {
			// endsWith rather than equals, so any status ending in TRADE_CLOSED also gets the
			// waiting/closed colour.
			if (orderState.equals("WAIT_BUYER_PAY")
					|| orderState.endsWith("TRADE_CLOSED")) {
				// 等待或关闭
				tvOrderState.setTextColor(Color.parseColor("#edad9c"));
			} else if (orderState.equals("TRADE_SUCCESS")
					|| orderState.equals("TRADE_FINISHED")) {
				// 成功
				tvOrderState.setTextColor(Color.parseColor("#46b049"));
			} else {
				// Any other non-empty status is shown in black.
				tvOrderState.setTextColor(Color.parseColor("#000000"));
			}
			tvOrderState.setText(order.getTradeStatusName());
		} else {
			tvOrderState.setText("");
		}

		// A new adapter over the manager's current list each time, so a repeated search replaces
		// the shown refunds.
		refundorders = manager.getRefundOrders();
		adapter = new RefundRecordsAdapter(this, refundorders);
		lvRefundOrders.setAdapter(adapter);
	}

	private void toNextPage() {
		Intent intent = new Intent(this, TransactionRecordsDetailsActivity.class);
		startActivity(intent);
	}

	/**
	 * Switches the action button between cancel and search according to the text length.
	 */
	TextWatcher watcher = new TextWatcher() {

		private int editStart;
		private int editEnd;
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps the latest text for afterTextChanged, which is where it is read.
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = edtNumber.getSelectionStart();
			editEnd = edtNumber.getSelectionEnd();
			// Empty text leaves the label unchanged; otherwise 17 characters give cancel and 18 or
			// more give search.
			if (temp.length() > 0) {
				if (temp.length() < 18) {
					btnAction.setText("取消");
				} else {
					btnAction.setText("搜索");
				}
			}
		}
	};

	/**
	 * Runs the trade-number lookup off the main thread; the manager reports back through handler.
	 */
	private class GetListByOutTradeNoThread extends Thread {

		@Override
		public void run() {
			super.run();
			AlipayManager.getInstance().dealListByOutTradeNo(
					edtNumber.getText().toString(), handler);
		}
	}

	/**
	 * Needs order, which refreshUI sets before the row that starts this thread becomes visible.
	 */
	private class GetPrintInfoThread extends Thread {

		@Override
		public void run() {
			super.run();
			AlipayManager.getInstance().getPrintInfo(
					order.getOutTradeNo(), handler);
		}
	}

	private static class MyHandler extends Handler {

		/**
		 * Weak so a pending message does not keep a finished activity alive; messages arriving
		 * after it is collected are dropped.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FlownoSearchActivity activity = (FlownoSearchActivity) mActivity
					.get();
			if (activity != null) {
				// Every reply closes the loading dialog first, whatever its code.
				if (activity.loadingDlg != null
						&& activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				switch (msg.what) {
				// 0 opens transaction details after print info, 1 toasts the text in obj, 30 shows
				// search results, and -1 reports a network failure; other codes only close the
				// dialog.
				case 0:
					activity.toNextPage();
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case 30:
					activity.refreshUI();
					break;
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				}
			}
		}
	}

	/**
	 * Lets other classes post to the latest instance's handler.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

}
