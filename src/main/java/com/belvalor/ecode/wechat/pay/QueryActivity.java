/*
 * Lets the user pick a date range and one of three record types. It then asks the shared pay
 * manager to fetch that data on a worker thread, and opens the matching list or summary screen
 * when the manager reports success. The spinner position stored in type chooses both the fetch
 * thread and the activity toNextPage opens, so TYPE_STR order, the fetch switch and the navigation
 * switch must stay aligned. Results come back as messages to a static handler, which dismisses the
 * loading dialog before acting on the message code.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.ecode.widget.QueryTypeSpinner;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QueryActivity extends BaseActivity {
	/**
	 * Index order is significant: 0, 1 and 2 map to the order-list, refund-list and summary
	 * fetches and screens.
	 */
	private final static String[] TYPE_STR = { "交易记录", "退款记录", "交易汇总" };

	/**
	 * Static so other classes can reach it through getHandler. Each onCreate replaces it, so it
	 * points at the most recently created QueryActivity.
	 */
	private static MyHandler handler;

	/**
	 * Both fields start with text in this format. The OK button's string comparison orders dates
	 * correctly only while both fields keep this fixed-width, zero-padded form.
	 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);

	private TextView tvTimeStart;
	private TextView tvTimeEnd;
	private QueryTypeSpinner typeSpinner;

	private String time_s;
	private String time_e;

	/**
	 * Spinner index into TYPE_STR. It starts at 0 to match the initial setSelection(0).
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new MyHandler(this);

		initUI();

	}

	private void initUI() {
		setContentView(R.layout.wechatpay_query_layout);

		// Both fields start with today's date, so a query without changes covers one day.
		String time = sdfDate.format(new Date());

		tvTimeStart = (TextView) findViewById(R.id.tv_time_start);
		tvTimeStart.setText(time);
		tvTimeStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialog(QueryActivity.this,
						tvTimeStart);
			}
		});

		tvTimeEnd = (TextView) findViewById(R.id.tv_time_end);
		tvTimeEnd.setText(time);
		tvTimeEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialog(QueryActivity.this, tvTimeEnd);
			}
		});

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is shown before the thread starts. Every message the handler receives
				// dismisses it, whatever the code.
				loadingDlg.show();
				time_s = tvTimeStart.getText().toString();
				time_e = tvTimeEnd.getText().toString();

				// Swaps the dates so the fetch always gets start <= end, whichever order the user
				// picked them in.
				if (time_s.compareTo(time_e) > 0) {
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}

				switch (type) {
				case 0:
					new GetOrderListThread(time_s, time_e).start();
					break;
				case 1:
					new GetRefundListThread(time_s, time_e).start();
					break;
				case 2:
					new GetDealSumThread(time_s, time_e).start();
					break;
				}
			}
		});

		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QueryActivity.this,
						SearchActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		typeSpinner = (QueryTypeSpinner) findViewById(R.id.spinner_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_2, TYPE_STR);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setSelection(0, true);
		// type changes only through this listener, and only to a spinner position of 0, 1 or 2, so
		// one of the OK button's cases runs on each press.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				type = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void toNextPage() {
		Intent intent = new Intent();
		// Reads the texts shown in the two fields at the moment the success message arrives.
		intent.putExtra("TimeStart", tvTimeStart.getText().toString());
		intent.putExtra("TimeEnd", tvTimeEnd.getText().toString());
		switch (type) {
		case 0:
			intent.setClass(this, OrderListActivity.class);
			break;
		case 1:
			intent.setClass(this, RefundListActivity.class);
			break;
		case 2:
			intent.setClass(this, SummaryActivity.class);
			break;

		}
		startActivity(intent);
	}

	public static MyHandler getHandler() {
		return handler;
	}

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
			// Runs off the main thread and reads the static handler when run executes, so the
			// reply goes to whatever handler is current at that point.
			WechatPayManager_S.getInstance().getOrderList(startTime, endTime,
					10, 1, handler);

		}
	}

	private class GetRefundListThread extends Thread {
		private String endTime = "";
		private String startTime = "";

		public GetRefundListThread(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {
			super.run();
			WechatPayManager_S.getInstance().getRefundList(startTime, endTime,
					handler);
		}
	}

	private class GetDealSumThread extends Thread {
		private String endTime = "";
		private String startTime = "";

		public GetDealSumThread(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {

			super.run();
			WechatPayManager_S.getInstance().getDealSum(startTime, endTime,
					handler);
		}
	}

	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			QueryActivity activity = (QueryActivity) mActivity.get();
			if (activity != null) {
				activity.loadingDlg.dismiss();
				// -1 shows a network error, 1 shows the String carried in msg.obj, and 30 opens
				// the result screen. Any other code only dismisses the dialog.
				switch (msg.what) {
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 30:
					activity.toNextPage();
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				}
			}
		}
	}
}
