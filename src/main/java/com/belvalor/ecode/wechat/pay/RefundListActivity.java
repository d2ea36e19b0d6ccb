/*
 * Shows the refund records held by the shared WechatPayManager_S singleton, with a count and
 * total-refund summary, date-range queries and a detail screen for each record. A query runs on
 * GetRefundListThread, which passes the dates and the static MyHandler to the manager. MyHandler
 * then reacts to result codes on the main thread: it reloads the list, shows an error or opens the
 * detail screen. Dates appear in the text views as yy-MM-dd and are sent as yyyy-MM-dd; the code
 * converts between the two by cutting or prepending the century digits "20".
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.adapter.WechatPayRefundOrderListAdapter;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.bean.WechatPayRefundOrderBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 退款记录页面
 */
public class RefundListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/** 日期格式：年月日 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);

	private TextView tvTimeStart;// 查询订单页面开始时间

	private TextView tvTimeEnd;// 查询订单页面结束时间

	private TextView tvCount;

	private TextView tvRefund;

	private RelativeLayout layoutStatistics;

	private XListView lvOrder;

	/**
	 * The start and end dates. They hold a two-digit year after initUI and a four-digit year once
	 * a query or a load-more has run.
	 */
	private String time_s;

	private String time_e;

	private TextView tvTime;

	private int year;

	private int month;

	private int day;

	private static final int pageSize = 10;

	private int page = 1;

	private ArrayList<WechatPayRefundOrderBean> orders;

	private WechatPayRefundOrderListAdapter adapter;

	/**
	 * Static so getHandler can reach it without an instance. Each onCreate replaces it, so
	 * messages go to the most recently created activity.
	 */
	private static MyHandler handler;

	private WechatPayManager_S manager;

	protected Dialog loadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initUI, so the handler exists before any query thread can be started.
		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		orders = manager.getRefundOrders();
		page = 2;
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.wechatpay_refund_list);
		loadingDlg = createLoadingDialog(this, "");

		// 设置初始日期为系统时间
		String time = sdfDate.format(new Date()).substring(2);
		time_s = time;
		time_e = time;
		if (getIntent().getStringExtra("TimeStart") != null) {
			time_s = getIntent().getStringExtra("TimeStart")
					.substring(2);
		}
		if (getIntent().getStringExtra("TimeEnd") != null) {
			time_e = getIntent().getStringExtra("TimeEnd")
					.substring(2);
		}

		// 获取开始时间
		tvTimeStart = (TextView) findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time_s);
		tvTimeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						RefundListActivity.this, tvTimeStart);
			}
		});

		// 获取结束时间
		tvTimeEnd = (TextView) findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time_e);
		tvTimeEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						RefundListActivity.this, tvTimeEnd);
			}
		});

		// 查询按钮
		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties the shown list before the new results arrive. The adapter is notified
				// because it was built on this same list object.
				orders.clear();
				adapter.notifyDataSetChanged();
				layoutStatistics.setVisibility(View.GONE);
				page = 1;
				// 改成2015-03-17的形式
				time_s = "20" + tvTimeStart.getText().toString();
				time_e = "20" + tvTimeEnd.getText().toString();
				// 对比时间
				if (time_s.compareTo(time_e) > 0) {
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}
				// The dialog stays up until MyHandler receives a message, since it dismisses the
				// dialog whatever the message code.
				loadingDlg.show();
				new GetRefundListThread(time_s, time_e).start();
			}
		});

		findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RefundListActivity.this,
								SearchActivity.class);
						startActivity(intent);
					}
				});

		// 统计：笔数/退款金额
		layoutStatistics = (RelativeLayout) findViewById(R.id.layout_statistics);
		tvCount = (TextView) findViewById(R.id.tv_refund_count);
		tvRefund = (TextView) findViewById(R.id.tv_total_refund_c);

		// The summary appears only when records exist; an empty list hides it and shows a toast
		// instead.
		if (orders.size() > 0) {
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(orders.size() + "笔");
			// The total is in hundredths of a yuan. It is divided by 100 and rounded half-up to
			// two places, so 12345 shows as ￥123.45元 (as formatted by
			// Utils.convertDoubleToAmount).
			double refundAmount = new BigDecimal(Double.valueOf(manager
					.getTotalRefundFee()) / 100).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			tvRefund.setText("￥" + Utils.convertDoubleToAmount(refundAmount)
					+ "元");
		} else {
			layoutStatistics.setVisibility(View.GONE);
			ToastMaster.popToast(this, "没有退款记录！");
		}

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RefundListActivity.this.finish();
					}
				});

		lvOrder = (XListView) findViewById(R.id.lv_order);
		// Pull actions start disabled. Only MyHandler turns pull-load back on, for codes -1 and 1.
		lvOrder.setPullLoadEnable(false);
		lvOrder.setPullRefreshEnable(false);
		adapter = new WechatPayRefundOrderListAdapter(this, orders);
		lvOrder.setAdapter(adapter);
		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions run one ahead of the orders indices, so position 1 maps to the
				// first order.
				WechatPayRefundOrderBean bean = orders.get(position
						- 1);
				manager.setCurrentRefundOrder(bean);

				// Builds the name/value rows for the detail screen. Rows marked "1" describe the
				// order, and rows marked "2" describe the store, terminal and phone.
				ArrayList<PrinterInfoBean> arrList = new ArrayList<PrinterInfoBean>();

				PrinterInfoBean flow = new PrinterInfoBean();
				flow.setFieldName("流水单号");
				flow.setFieldValue(bean.getOutTradeNo());
				flow.setPosition("1");
				arrList.add(flow);

				PrinterInfoBean totalFee = new PrinterInfoBean();
				totalFee.setFieldName("交易金额");
				double amount = new BigDecimal(Double.valueOf(bean
						.getTotalFee()) / 100).setScale(2,
						BigDecimal.ROUND_HALF_UP).doubleValue();
				totalFee.setFieldValue(Utils.convertDoubleToAmount(amount)
						+ "元");
				totalFee.setPosition("1");
				arrList.add(totalFee);

				// 退款日期
				PrinterInfoBean time = new PrinterInfoBean();
				time.setFieldName("退款时间");
				time.setFieldValue(bean.getRefundApplyTime());
				time.setPosition("1");
				arrList.add(time);

				// 退款金额
				PrinterInfoBean refundFee = new PrinterInfoBean();
				refundFee.setFieldName("退款金额");
				double rFee = new BigDecimal(Double.valueOf(bean.getRefundFee()) / 100)
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				refundFee.setFieldValue(Utils.convertDoubleToAmount(rFee) + "元");
				refundFee.setPosition("1");
				arrList.add(refundFee);

				PrinterInfoBean state = new PrinterInfoBean();
				state.setFieldName("退款状态");
				state.setFieldValue(bean.getRefundStateDisplay());
				state.setPosition("1");
				arrList.add(state);

				// 门店
				PrinterInfoBean storeName = new PrinterInfoBean();
				storeName.setFieldName("门店名称");
				storeName.setFieldValue(manager.getStoreName());
				storeName.setPosition("2");
				arrList.add(storeName);

				// 终端编号
				PrinterInfoBean terminal = new PrinterInfoBean();
				terminal.setFieldName("终端编号");
				terminal.setFieldValue(BusinessClient.USER_ACCOUNT);
				terminal.setPosition("2");
				arrList.add(terminal);

				// 联系电话
				if (!manager.getTel().equals("")) {
					PrinterInfoBean tel = new PrinterInfoBean();
					tel.setFieldName("联系电话");
					tel.setFieldValue(manager.getTel());
					tel.setPosition("2");
					arrList.add(tel);
				}

				// The detail screen is started with no extras. The selected order and these rows
				// are handed over through the manager instead.
				manager.setPrinterInfos(arrList);

				Intent intent = new Intent(RefundListActivity.this,
						RefundListDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 刷新列表
	 */
	private void refresh() {
		// Takes the manager's current list and binds a fresh adapter to it, so later clears and
		// clicks act on this list.
		orders = manager.getRefundOrders();
		if (orders.size() > 0) {
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(orders.size() + "笔");
			double refundAmount = new BigDecimal(Double.valueOf(manager
					.getTotalRefundFee()) / 100).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			tvRefund.setText("￥" + Utils.convertDoubleToAmount(refundAmount)
					+ "元");
		} else {
			layoutStatistics.setVisibility(View.GONE);
		}

		adapter = new WechatPayRefundOrderListAdapter(this, orders);
		lvOrder.setAdapter(adapter);
	}

	/**
	 * 生成打印消息
	 */
	private ArrayList<String> getMsgToPrint(
			ArrayList<WechatPayRefundOrderBean> list) {
		// Builds six header lines, then one "\n" if any order exists, then six lines per order,
		// the last being "\n". Two orders give 6 + 1 + 12 = 19 lines, and no orders give 6.
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("退款记录清单");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		arr.add("查询时间:" + time);
		arr.add("商家:" + manager.getMerchantName());
		arr.add("门店:" + manager.getStoreName());
		arr.add("终端号:" + BusinessClient.USER_ACCOUNT);
		arr.add("退款笔数:" + list.size() + "笔");

		if (list.size() > 0) {
			arr.add("\n");
		}

		for (int i = 0; i < list.size(); i++) {
			WechatPayRefundOrderBean order = list.get(i);
			arr.add("流水号:" + order.getOutTradeNo());
			arr.add("退款时间:" + order.getRefundApplyTime());

			double totalFee = new BigDecimal(Double.valueOf(order
					.getTotalFee()) / 100).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			arr.add("订单金额:￥" + Utils.convertDoubleToAmount(totalFee) + "元");

			double refundFee = new BigDecimal(Double.valueOf(order
					.getRefundFee()) / 100).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			arr.add("退款金额:￥" + Utils.convertDoubleToAmount(refundFee) + "元");

			arr.add("退款状态:" + order.getRefundStateDisplay());

			arr.add("\n");
		}

		return arr;
	}

	private void toNextPage() {
		// Reached through message code 0 from MyHandler.
		Intent intent = new Intent(this, RefundListDetailActivity.class);
		startActivity(intent);
	}

	private class GetRefundListThread extends Thread {
		private String startTime = "";

		private String endTime = "";

		public GetRefundListThread(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {
			super.run();
			// The handler was created on the main thread in onCreate, so messages sent through it
			// are handled there rather than on this worker thread.
			WechatPayManager_S.getInstance().getRefundList(startTime, endTime,
					handler);
		}
	}

	/**
	 * Returns null if no instance has run onCreate yet.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		lvOrder.setPullLoadEnable(false);
		time_s = "20" + tvTimeStart.getText().toString();
		time_e = "20" + tvTimeEnd.getText().toString();
		// 对比时间
		if (time_s.compareTo(time_e) > 0) {
			String temp = time_s;
			time_s = time_e;
			time_e = temp;
		}
		new GetRefundListThread(time_s, time_e).start();
	}

	/**
	 * 加载中对话框
	 */
	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
		// Builds a loading dialog from an inflated layout. Its frame animation starts as soon as
		// the dialog is built, before the dialog is shown.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载layout
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// 加载动画
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();

		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 对话框
		// With cancel turned off, only MyHandler's dismiss closes the dialog.
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置

		return dialog;
	}

	/**
	 * Keeps the activity only through a weak reference, so pending messages do not hold a finished
	 * activity in memory. A cleared reference makes the handler ignore the message.
	 */
	public static class MyHandler extends Handler {

		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundListActivity activity = (RefundListActivity) mActivity
					.get();
			if (activity != null) {
				// Dismissed before the message code is checked, so every handled message, even a
				// printer warning, ends the loading state.
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				// Code -1 means a network failure. Code 0 opens the detail screen. Code 1 shows a
				// server text carried in msg.obj as a String. Code 20 warns that the printer is
				// out of paper. Code 30 reloads the list from the manager. Any other code only
				// dismisses the dialog.
				switch (msg.what) {
				case -1:
					activity.lvOrder.setPullLoadEnable(true);
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 0:
					activity.toNextPage();
					break;
				case 1:
					activity.lvOrder.setPullLoadEnable(true);
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case 20:
					// 打印机缺纸
					ToastMaster.popToast(activity, "打印机缺纸！");
					break;
				case 30:
					activity.refresh();
					break;
				}
			}
		}
	}

}
