/*
 * Lists transaction records for a chosen date range and record type, page by page, fetching each
 * page on a worker thread and handing the result to the UI thread through the static MyHandler.
 * The query button and the type spinner reset paging and call requestRecord with FIRST. The worker
 * reads page, pageSize, time_s, time_e and mType at the moment it runs, and posts a message whose
 * what code picks the branch in handleMessage. On success the handler appends the page to records
 * and refreshListView updates the statistics row, the load-more footer and the page counter.
 * requestAllRecord with refreshAndQuery forms a loop that keeps fetching the next page while pages
 * come back full.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.belvalor.ecode.adapter.Page;
import com.belvalor.ecode.adapter.RecordListAdapter;
import com.belvalor.ecode.bean.TransactionBean;
import com.belvalor.ecode.bean.TransactionRecordsBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.net.WechatPayTradeRecordQuery;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.ecode.widget.RecordTypeSpinner;
import com.belvalor.util.ToastMaster;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TranscationRecordActivity extends Activity implements
		XListView.IXListViewListener {

	private Page mPage;

	private Button btnBack;
	private Button btnPrint;
	private RecordTypeSpinner typeSpinner;
	private XListView lvRecords;
	private RecordListAdapter adapter;
	private RelativeLayout layoutStatistics;
	private TextView tvTimeStart, tvTimeEnd;
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	/**
	 * Static, so it is replaced by each onCreate; workers post through whichever instance is
	 * current, and getHandler hands it out.
	 */
	private static MyHandler handler;
	private String time_s;
	private String time_e;
	private ArrayList<TransactionBean> records;
	private TextView tvQueryTime, tvTotalCount;
	private View line;

	/**
	 * Indexed by spinner position, so it must stay in the same order as TYPE_STR: position 0 sends
	 * the empty string for 全部, position 1 sends "1" for 验证.
	 */
	private static final String[] TYPE_INT = { "", "1", "0" };

	private static final String[] TYPE_STR = { "全部", "验证","发券" };

	
	/**
	 * Starts on 全部, the spinner's default selection.
	 */
	private String mType = TYPE_INT[0];

	/**
	 * Records per page; the list and statistics checks below compare with it too.
	 */
	private static final int pageSize = 10;

	/**
	 * Zero-based page index sent with each query; reset to 0 by a new query and advanced only in
	 * refreshListView after a page has been shown.
	 */
	private int page = 0;

	protected Dialog loadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before any worker runs, since the workers call handler.obtainMessage without
		// a null check.
		handler = new MyHandler(this);

		records = new ArrayList<TransactionBean>();

		mPage = new Page();

		initUI();
	}

	private void initUI() {

		setContentView(R.layout.transaction_record_3);

		// Created before any request, because requestRecord and requestAllRecord show it without a
		// check.
		loadingDlg = createLoadingDialog(this, "");

		// Both bounds start as today in yyyy-MM-dd form; the date views show it without its first
		// two characters (yy-MM-dd), and the click handlers put "20" back in front to rebuild the
		// four-digit year.
		String time = sdfDate.format(new Date());
		time_s = time_e = time;
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_MORE);
			}
		});

		tvTimeStart = (TextView) findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time.substring(2));
		tvTimeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						TranscationRecordActivity.this, tvTimeStart);
			}
		});
		tvTimeEnd = (TextView) findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time.substring(2));
		tvTimeEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(
						TranscationRecordActivity.this, tvTimeEnd);
			}
		});

		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh query drops loaded pages and restarts at page 0 with the dates now
				// shown.
				mPage = new Page();
				records.clear();
				page = 0;
				time_s = "20" + tvTimeStart.getText().toString();
				time_e = "20" + tvTimeEnd.getText().toString();
				requestRecord(Page.RefreshType.FIRST);
			}
		});

		typeSpinner = (RecordTypeSpinner) findViewById(R.id.spinner_type);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_2, TYPE_STR);
		typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setSelection(0, true);
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						mPage = new Page();
						// The spinner position maps straight onto TYPE_INT; changing the type
						// restarts paging like the query button.
						mType = TYPE_INT[position];
						records.clear();
						page = 0;
						time_s = "20" + tvTimeStart.getText().toString();
						time_e = "20" + tvTimeEnd.getText().toString();

						requestRecord(Page.RefreshType.FIRST);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		layoutStatistics = (RelativeLayout) findViewById(R.id.layout_statistics);
		// The statistics row appears only after a single-day query succeeds.
		layoutStatistics.setVisibility(View.GONE);
		line = findViewById(R.id.line);
		line.setVisibility(View.GONE);

		tvQueryTime = (TextView) findViewById(R.id.tv_query_time_c);
		tvTotalCount = (TextView) findViewById(R.id.tv_total_count_c);

		lvRecords = (XListView) findViewById(R.id.lv_records);
		// records was created empty in onCreate, so this takes the first branch and load-more
		// starts disabled until a result arrives.
		if (records.size() < pageSize)
			lvRecords.setPullLoadEnable(false);
		else
			lvRecords.setPullLoadEnable(true);
		// Pull-to-refresh stays off, matching the empty onRefresh.
		lvRecords.setPullRefreshEnable(false);
		lvRecords.setXListViewListener(this);

		adapter = new RecordListAdapter(TranscationRecordActivity.this, records);
		lvRecords.setAdapter(adapter);

		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The chosen bean is handed over through a static field before the detail tab is
				// shown.
				RecordDetail_Activity.record = (TransactionBean) parent
						.getItemAtPosition(position);
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_RECORD_DETAIL);
			}
		});

	}

	/**
	 * 当打印状态为正在打印时不可再点击
	 * 
	 * @param isEnable
	 */
	private void setPrintBtnEnable(boolean isEnable) {
		// 打印按钮在本界面未初始化
		if (btnPrint != null)
			btnPrint.setEnabled(isEnable);
	}

	/**
	 * 请求交易记录
	 * 
	 * @param type
	 *            刷新数据的方式 {@link Page.RefreshType}
	 */
	public void requestRecord(final Page.RefreshType type) {
		// Dismissed by MyHandler when the worker's message arrives, whatever its code.
		loadingDlg.show();
		// Emptied here on the UI thread, and the list view is told at once.
		if (type == Page.RefreshType.FIRST) {
			records.clear();
			adapter.notifyDataSetChanged();
		}
		Thread thread = new Thread() {
			public void run() {
				// Serializes the workers' queries.
				synchronized (records) {
					Message msg = handler.obtainMessage();
					WechatPayTradeRecordQuery query = new WechatPayTradeRecordQuery();
					TransactionRecordsBean tradeBean = null;
					try {
						tradeBean = query.getTradeRecords(page, pageSize,
								time_s, time_e, mType);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A thrown exception leaves tradeBean null, so it ends up here with the same
					// network message as a reply without a state code.
					if (tradeBean == null || tradeBean.getStateCode() == null) {
						msg.what = -1;
						msg.obj = "网络异常，请重试";
					} else {
						Log.d("交易查询", "查询结果:" + tradeBean.toString());
						// Only state code "00" counts as success (what 0, bean attached); any
						// other code gives what 1 with the server's message, or a fixed text if
						// that is empty.
						if (tradeBean.getStateCode().equals("00")) { // 查询成功
							msg.what = 0;
							msg.obj = tradeBean;
						} else { // 查询失败或者查询错误
							msg.what = 1;
							if (TextUtils.isEmpty(tradeBean.getStateMessage()))
								msg.obj = "请求数据失败!";
							else
								msg.obj = tradeBean.getStateMessage();
						}
					}
					msg.sendToTarget();
				}
			}
		};
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to the More tab and Menu to the Home tab; both are consumed so the activity
		// itself is not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_MORE);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static MyHandler getHandler() {
		return handler;
	}

	/**
	 * Holds the activity weakly, so a message that arrives after the activity is gone is dropped
	 * instead of touching its views.
	 */
	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TranscationRecordActivity theActivity = (TranscationRecordActivity) mActivity
					.get();
			if (theActivity != null) {

				if (theActivity.loadingDlg != null
						&& theActivity.loadingDlg.isShowing()) {
					theActivity.loadingDlg.dismiss();
				}

				// Codes 0, 1 and -1 come from requestRecord; 1, -1, 30 and 50 from
				// requestAllRecord; 10 only re-enables the print button. A code with no case here,
				// such as 50, only dismisses the dialog.
				switch (msg.what) {
				case 0: // 查询交易成功
					// Added on the UI thread, right before refreshListView tells the list view.
					theActivity.records.addAll(((TransactionRecordsBean) msg.obj).getResultList());
					theActivity.refreshListView((TransactionRecordsBean) msg.obj);
					break;
				case 1: // 请求成功，但是没有数据或查询出错
					// btnPrint is never looked up on this screen, so setPrintBtnEnable does
					// nothing here.
					theActivity.setPrintBtnEnable(true);
					// A failed next page (page > 0) can be asked for again.
					if (theActivity.page > 0)
						theActivity.lvRecords.setPullLoadEnable(true);
					ToastMaster.popToast(theActivity, (String) msg.obj);
					break;
				case -1: // 网络异常
					theActivity.setPrintBtnEnable(true);
					// A failed next page (page > 0) can be asked for again.
					if (theActivity.page > 0)
						theActivity.lvRecords.setPullLoadEnable(true);
					ToastMaster.popToast(theActivity, (String) msg.obj);
					break;
				case 10:
					theActivity.setPrintBtnEnable(true);
					break;
				case 30: // 查询全部数据成功
					theActivity
							.refreshAndQuery((TransactionRecordsBean) msg.obj);
					break;
				}
			}
		}
	}

	/**
	 * 列表设置完成之后，分页查询所有交易
	 */
	public void refreshAndQuery(TransactionRecordsBean tradeBean) {
		// refreshListView advances page first, so the next request asks for the following page.
		// With 25 records and pageSize 10: pages 0 and 1 return 10 each (what 30, loop continues),
		// page 2 returns 5 (what 50) and the loop stops.
		refreshListView(tradeBean);
		requestAllRecord(Page.RefreshType.PULL_UP);

	}

	/**
	 * 把记录摘录，用于打印
	 * 
	 * @param list
	 *            交易记录列表
	 * @return 完整的交易摘要，格式为排版后的字符串，每条目占一行
	 */
	private ArrayList<String> getMsgToPrint(ArrayList<TransactionBean> list) {
		// Builds printable lines: four header lines, one blank separator when the list is
		// non-empty, then for each record its time, type and count, plus code, flow number and
		// result only when those are non-empty, each record closed by a blank line.
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("交易日结清单");
		arr.add("终端号：" + BusinessClient.USER_ACCOUNT);
		arr.add("查询时间:" + time_s);
		arr.add("记录数量:" + list.size());
		if (list.size() > 0)
			arr.add("\n");
		for (int i = 0; i < list.size(); i++) {
			TransactionBean record = list.get(i);
			arr.add("交易时间:" + record.getVerifyTime());
			arr.add("交易类型:" + record.getDealtype());
			if (!record.getCode().equals(""))
				arr.add("凭证号码:" + record.getCode());
			arr.add("交易数量:" + record.getTotalNum());
			if (!record.getFlowNum().equals(""))
				arr.add("流水编号:" + record.getFlowNum());
			if (!record.getVerifyResult().equals(""))
				arr.add("交易结果:" + record.getVerifyResult());
			arr.add("\n");
		}

		return arr;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Blocks repeated load-more until refreshListView decides again, or a failure offers it again.
		lvRecords.setPullLoadEnable(false);
		// Keeps the dates of the query shown: a date changed since then waits for 查询.
		requestRecord(Page.RefreshType.PULL_UP);
	}

	/**
	 * 得到自定义的progressDialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		// Inflates the loading layout, starts its frame animation right away and wraps the inner
		// layout_loading view, not the inflated root, in a styled dialog.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();
		// 提示文字
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return dialog;

	}

	/**
	 * 刷新列表数据
	 * 
	 * @param tradeBean
	 */
	public void refreshListView(TransactionRecordsBean tradeBean) {
		// A null bean changes nothing, including page.
		if (tradeBean != null) {
			Log.d("查询到的交易数量", "查询到的交易数量:" + tradeBean.getTotal());
			// Statistics are shown only when start and end dates are the same day.
			if (time_e.equals(time_s)) {
				layoutStatistics.setVisibility(View.VISIBLE);
				line.setVisibility(View.VISIBLE);
				tvQueryTime.setText(time_s);
				// Shows the loaded count, with "+" when more may follow: total 25, after the first
				// page of 10, total ≥ 10 and the page is full, so "10+"; after the last page of 5
				// it shows "25".
				if (tradeBean.getTotal() < pageSize) {
					tvTotalCount.setText("" + records.size());
				} else {
					if(tradeBean.getResultList().size() >= pageSize){
						tvTotalCount.setText("" + records.size() + "+");
					}else{
						tvTotalCount.setText("" + records.size());
					}
				}
			} else {
				layoutStatistics.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
			}
			// Load-more stays on while the server holds records not listed yet.
			if (records.size() >= tradeBean.getTotal())
				lvRecords.setPullLoadEnable(false);
			else
				lvRecords.setPullLoadEnable(true);
			// adapter is set in initUI, so normally only the else branch runs, which also closes
			// the load-more footer.
			if (adapter == null) {
				adapter = new RecordListAdapter(TranscationRecordActivity.this,
						records);
				lvRecords.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
				lvRecords.stopLoadMore();
			}
			// Advanced only after a successful page, so a failed page is requested again with the
			// same index.
			page++;
			mPage.notifyUpdate();
		}
	}

	/**
	 * 请求交易记录
	 * 
	 * @param type
	 *            刷新类型，对应不同的刷新方式
	 */
	public void requestAllRecord(final Page.RefreshType type) {
		// Unlike requestRecord, this worker appends the page to records itself before posting, and
		// posts 30 for a full page (fetch more) or 50 for a shorter one (last page).
		loadingDlg.show();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				WechatPayTradeRecordQuery query = new WechatPayTradeRecordQuery();

				TransactionRecordsBean tradeBean = null;
				try {
					// Any exception leaves tradeBean null, so the message falls back to what -1.
					tradeBean = query.getTradeRecords(page, pageSize, time_s,
							time_e, mType); // 分页交易数目
				} catch (JSONException e1) {
					e1.printStackTrace();
				}catch (Exception e1) {
				}
				Message msg = handler.obtainMessage();
				if (tradeBean == null || tradeBean.getStateCode() == null) {
					msg.what = -1;
					msg.obj = "请求失败，请稍后重试!";
				} else {
					Log.d("查询所有", "返回数据条数:" + tradeBean.getTotal());
					if (tradeBean.getStateCode().equals("00")) {
						if (tradeBean.getResultList().size() >= pageSize) {
							msg.what = 30;
						} else {
							msg.what = 50;
						}
						msg.obj = tradeBean;
						records.addAll(tradeBean.getResultList());
					} else {
						msg.what = 1;
						if (TextUtils.isEmpty(tradeBean.getStateMessage())) {
							msg.obj = "请求数据失败";
						} else {
							msg.obj = tradeBean.getStateMessage();
						}
					}
				}
				msg.sendToTarget();
			}
		});
		thread.start();
	}
}
