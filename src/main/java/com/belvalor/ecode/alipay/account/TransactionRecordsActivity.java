/*
 * Shows a paged list of Alipay transaction records for a date range, with a count-and-total
 * summary, a detail view per order and printing of the list. Work is split between the main thread
 * and short worker threads. The worker threads call AlipayManager with the static MyHandler, and
 * MyHandler turns the reply codes into UI updates. The order list is one shared object:
 * AlipayManager owns it, this screen clears and extends it, and TransactionRecordsAdapter draws
 * from it. The page counter ties each query to the pages that follow it. Printing goes to the
 * serial port through SendingThread. A one-byte reply from the printer can raise a paper-out
 * message.
 */
package com.belvalor.ecode.alipay.account;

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

import android_serialport_api.SerialPortActivity;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 交易记录列表页面
 */
public class TransactionRecordsActivity extends SerialPortActivity implements
		XListView.IXListViewListener {

	/**
	 * 显示订单信息ListView
	 */
	private XListView lvOrder;

	/**
	 * Singleton that runs the server calls and keeps the totals, the current order and the order
	 * list this screen shows.
	 */
	private AlipayManager manager;
	/**
	 * Static so that worker threads and the serial callback can reach it through getHandler; each
	 * onCreate replaces it with one bound to the newest instance.
	 */
	private static MyHandler handler;
	protected Dialog loadingDlg;
	private TransactionRecordsAdapter adapter;

	/** 筛选时间的开始时间 (of the rows listed, "yyyy-MM-dd") */
	private String time_s;
	/** 筛选时间的结束时间 (of the rows listed, "yyyy-MM-dd") */
	private String time_e;
	/** 开始时间 */
	private TextView tvTimeStart;
	/** 结束时间 */
	private TextView tvTimeEnd;

	private TextView tvCount;

	private TextView tvTotal;

	/** 交易总额布局 */
	private RelativeLayout layoutStatistics;

	/** 日期格式 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	
	/**
	 * Same list object as manager.getOrders() and as the adapter's list, so a clear or append here
	 * changes what all three see.
	 */
	private ArrayList<AlipayOrderBean> orders;
	
	/**
	 * Used both as the request size and as the end-of-data test: a reply shorter than 10 rows
	 * turns pull-up loading off.
	 */
	private static final int pageSize = 10;
	/** 分页标控制 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_transaction_records_activity);
		
		handler = new MyHandler(this);
		manager = AlipayManager.getInstance();
		orders = manager.getOrders();	

		// 第一页已由上一页面加载
		page = 2;
		
		initUI();
	}

	/** 初始化UI */
	private void initUI() {
		loadingDlg = createLoadingDialog(this, "");

		// "yyyy-MM-dd" loses its first two characters and is shown as yy-MM-dd; the query button
		// prepends "20" again before querying. Intent extras are trimmed the same way, so they must
		// use the four-digit-year form.
		String time = sdfDate.format(new Date()).substring(2);
		// Both ends default to today when the caller passes no dates.
		time_s = time;
		time_e = time;
		if (this.getIntent().getStringExtra("TimeStart") != null) {
			time_s = this.getIntent().getStringExtra("TimeStart").substring(2);
		}

		if (this.getIntent().getStringExtra("TimeEnd") != null) {
			time_e = this.getIntent().getStringExtra("TimeEnd").substring(2);
		}
		tvTimeStart = (TextView) findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time_s);
		tvTimeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						TransactionRecordsActivity.this, tvTimeStart);
			}
		});

		tvTimeEnd = (TextView) findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time_e);
		// The fields get the century back after the labels are set, so that they hold full
		// yyyy-MM-dd values for onLoadMore.
		time_s = "20" + time_s;
		time_e = "20" + time_e;
		tvTimeEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						TransactionRecordsActivity.this, tvTimeEnd);
			}
		});

		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptied before the request so that the new query's rows replace the old ones
				// instead of being appended by refresh.
				orders.clear();
				adapter.notifyDataSetChanged();
				
				layoutStatistics.setVisibility(View.GONE);

				// A new query starts over at the first page; refresh then advances page after each
				// reply.
				page = 1;
				time_s = "20" + tvTimeStart.getText().toString();
				time_e = "20" + tvTimeEnd.getText().toString();

				// A plain string compare orders these dates correctly because yyyy-MM-dd is
				// zero-padded; swapping keeps start no later than end.
				if (time_s.compareTo(time_e) > 0) {
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}

				loadingDlg.show();
				// The reply comes back to MyHandler as code 30 with the rows, or as -1 or 1 on
				// failure.
				new GetOrderListThread(time_s, time_e).start();
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到流水号搜索页面
				Intent intent = new Intent(TransactionRecordsActivity.this,
						FlownoSearchActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layoutStatistics = (RelativeLayout) findViewById(R.id.layout_statistics);
		tvCount = (TextView) findViewById(R.id.tv_total_count_c);
		tvTotal = (TextView) findViewById(R.id.tv_total_amount_c);
		// The summary uses the totals kept by the manager, not sums over the listed rows.
		if (orders.size() > 0) {
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(manager.getTotalCount() + "笔");
			String amount = Utils.convertDoubleToAmount(manager.getTotalFee());
			tvTotal.setText("￥" + amount + "元");
		} else {
			layoutStatistics.setVisibility(View.GONE);
		}

		Button btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When both labels show the same day, up to 120 orders for that day are fetched
				// and printed when code 50 arrives. Otherwise only the header and totals are
				// printed, with no order lines.
				String start = "20" + tvTimeStart.getText().toString();
				String end = "20" + tvTimeEnd.getText().toString();
				if(start.equals(end)){
					if (start.compareTo(end) > 0) {
						String temp = start;
						start = end;
						end = temp;
					}
					loadingDlg.show();
					new GetPrintListThread(start,end).start();
				}else{
					ArrayList<AlipayOrderBean> list = new ArrayList<AlipayOrderBean>();
					sendMessage(getMsgToPrint(list));
				}
			}
		});

		lvOrder = (XListView) findViewById(R.id.lv_order);
		// Pull-up loading is offered only when the list handed over already holds a full page,
		// since a shorter one means no more data.
		if(orders.size() < pageSize){
			lvOrder.setPullLoadEnable(false);
		}else{
			lvOrder.setPullLoadEnable(true);
		}
		// Pull-down refresh is off, which is why onRefresh does nothing.
		lvOrder.setPullRefreshEnable(false);
		lvOrder.setXListViewListener(this);

		adapter = new TransactionRecordsAdapter(
				TransactionRecordsActivity.this, orders);
		lvOrder.setAdapter(adapter);
		// Row positions include one header row before the first order, hence position - 1.
		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 跳转到订单详情页面并取得订单详情
				manager.setCurrentOrder(orders.get(position - 1));
				manager.setOrderNo(orders.get(position - 1).getOutTradeNo());
				loadingDlg.show();
				new GetPrintInfoThread().start();
			}
		});
	}

	/** 根据查询数据，初始化列表以及交易统计 */
	private void refresh(ArrayList<AlipayOrderBean> list) {
		// The summary stays visible if either the new page or the rows already listed are
		// non-empty, so an empty last page does not hide it.
		if (list.size() > 0 || orders.size() > 0) {
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(manager.getTotalCount() + "笔");
			String amount = Utils.convertDoubleToAmount(manager.getTotalFee());
			tvTotal.setText("￥" + amount + "元");
		} else {
			layoutStatistics.setVisibility(View.GONE);
		}

		// Example: a reply of 4 rows is below the page size of 10, so further pull-up loading is
		// turned off.
		if(list.size() < pageSize){
			lvOrder.setPullLoadEnable(false);
		}else{
			lvOrder.setPullLoadEnable(true);
		}
		if (adapter == null) {
			orders.addAll(list);
			adapter = new TransactionRecordsAdapter(
					TransactionRecordsActivity.this, orders);
			lvOrder.setAdapter(adapter);
		} else {
			// addlist appends to the shared orders list, because the adapter holds that list
			// itself.
			adapter.addlist(list);
			adapter.notifyDataSetChanged();
			lvOrder.stopLoadMore();
		}
		// Advanced after every reply; for example, after page 2 comes back, the next load asks for
		// page 3.
		page++;
		
		adapter.notifyDataSetChanged();
	}
	
	private void sendMessage(ArrayList<String> infos) {
		new SendingThread(infos).start();
	}

	/** 获取要打印的信息 */
	private ArrayList<String> getMsgToPrint(ArrayList<AlipayOrderBean> list) {
		// The count and total lines come from the manager's totals, while the per-order lines come
		// only from list.
		int n = list.size();// 交易笔数
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("交易记录清单");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		arr.add("查询时间:" + time);

		arr.add("商家:" + PosInfoConstants.shopName);
		arr.add("门店:" + PosInfoConstants.storeName);
		arr.add("终端号:" + BusinessClient.USER_ACCOUNT);
		arr.add("交易笔数:" + manager.getTotalCount() + "笔");
		String amount = Utils.convertDoubleToAmount(manager.getTotalFee());
		arr.add("交易总额:￥" + amount + "元");

		// The blank separator is added only when order lines follow.
		if (n > 0) {
			arr.add("\n");
		}
		for (int i = 0; i < n; ++i) {
			AlipayOrderBean order = list.get(i);
			arr.add("交易时间:" + order.getGmtPayment());
			arr.add("流水号:" + order.getOutTradeNo());
			String amt = Utils.convertDoubleToAmount(order.getTotalFee());
			arr.add("收款金额:￥" + amt + "元");
			// The remark line is left out when the subject is empty.
			if (!order.getSubject().equals("")) {
				arr.add("备注:" + order.getSubject());
			}
			arr.add("交易状态:" + order.getTradeStatusName());
			arr.add("\n");
		}
		return arr;
	}
	
	private void toNextPage() {
		Intent intent = new Intent(TransactionRecordsActivity.this,
				TransactionRecordsDetailsActivity.class);
		startActivity(intent);
	}

	/**
	 * Fetches the detail of the order whose number the item click stored in the manager; the reply
	 * goes to the shared handler.
	 */
	private class GetPrintInfoThread extends Thread {
		@Override
		public void run() {
			AlipayManager.getInstance().getPrintInfo(
					AlipayManager.getInstance().getOrderNo(), handler);
		}
	}

	/** 访问支付宝服务器线程，获得订单信息 */
	private class GetOrderListThread extends Thread {
		private String startTime = "";
		private String endTime = "";

		public GetOrderListThread(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {
			super.run();
			// page is read when the thread runs, not when it is created, so it uses the page
			// number current at that moment.
			AlipayManager.getInstance().getOrderList(startTime, endTime,
					pageSize, page, handler);
		}
	}

	private class GetPrintListThread extends Thread {
		private String startTime = "";
		private String endTime = "";

		public GetPrintListThread(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {
			super.run();
			// One request of up to 120 rows from the first page feeds a single printout.
			AlipayManager.getInstance().getPrintList(startTime, endTime,
					120, 1, handler);
		}
	}

	/** 主线程的handler,用来接收子线程信息，刷新主线程 */
	public static class MyHandler extends Handler {
		/**
		 * Weak so that messages arriving after the screen closes do not keep it alive; those
		 * messages are then dropped.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TransactionRecordsActivity activity = (TransactionRecordsActivity) mActivity
					.get();
			if (activity != null) {
				// 关闭dialog
				if (activity.loadingDlg != null
						&& activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}

				@SuppressWarnings("unchecked")
				ArrayList<AlipayOrderBean> list;
				switch (msg.what) {
				case -1:
					// Codes -1 and 1 turn pull-up loading back on, because onLoadMore turned it
					// off before sending the request.
					activity.lvOrder.setPullLoadEnable(true);
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 0:// 跳转到订单详情
					activity.toNextPage();
					break;
				case 1:// 显示错误信息
					activity.lvOrder.setPullLoadEnable(true);
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case 20:// 打印机缺纸
					ToastMaster.popToast(activity, "打印机缺纸！");
					break;
				case 30:// 刷新UI
					list = (ArrayList<AlipayOrderBean>) msg.obj;
					// Code 30 carries the rows of one page for refresh.
					activity.refresh(list);
					break;
				case 50:// 打印
					ArrayList<AlipayOrderBean> printlist = (ArrayList<AlipayOrderBean>) msg.obj;
					// Code 50 carries the rows fetched by GetPrintListThread, which become print
					// lines.
					activity.sendMessage(activity.getMsgToPrint(printlist));
					break;
				}
			}
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Turned off while the request runs so that a second pull cannot start another one;
		// refresh or an error code turns it back on.
		lvOrder.setPullLoadEnable(false);

		// Uses the dates of the last query, whose rows are listed, not dates picked since, together
		// with the current page number.
		new GetOrderListThread(time_s, time_e).start();
	}
	
	public static MyHandler getHandler() {
		// Returns the handler of the last created screen, or null before any onCreate.
		return handler;
	}

	/**
	 * 得到自定义的progressDialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		// Builds a dialog with an animated image and a message that the back key cannot close; the
		// animation starts here, before the dialog is shown.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// 加载动画
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return dialog;
	}

	@Override
	protected void onDataReceived(final byte[] buffer, final int size) {
		// Only one-byte frames are read: 0 posts paper-out code 20, and 1 or any other byte or
		// frame length is ignored.
		if (size == 1) {
			switch (buffer[0]) {
			case 0:
				handler.sendEmptyMessage(20);
				break;
			case 1:
				break;
			}
		}
	}
}
