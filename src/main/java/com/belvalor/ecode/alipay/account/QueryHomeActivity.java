/*
 * Lets the user pick a date range and a record type, then loads Alipay transaction or refund
 * records and opens the matching list page. Clicking OK orders the two dates and starts a
 * background thread that calls AlipayManager with the static handler. On code 30 the handler calls
 * toNextPage, which passes the dates on and picks the page from the spinner's type. A separate
 * button opens the trade-number search page.
 */
package com.belvalor.ecode.alipay.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.ecode.widget.QuerySpinner;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QueryHomeActivity extends BaseActivity {

	/**
	 * Static for getHandler and the worker threads; replaced by each onCreate.
	 */
	private static MyHandler handler;

	private TextView tvTimeStart;
	private TextView tvTimeEnd;

	private QuerySpinner typeSpinner;

	/** 设置日期格式 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);

	/**
	 * The spinner position: 0 for transaction records and 1 for refund records, matching TYPE_STR.
	 */
	private int type = 0;

	/**
	 * Set on OK and read again by toNextPage when the reply arrives.
	 */
	private String time_s;
 
	private String time_e;

	private static final String[] TYPE_STR = { "交易记录", "退款记录" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.alipay_query_activity);
		// Both ends default to today, so an untouched form queries a single day.
		String time = sdfDate.format(new Date());
		tvTimeStart = (TextView) findViewById(R.id.tv_time_start);
		tvTimeStart.setText(time);
		tvTimeStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog
						.showDateDialog(QueryHomeActivity.this, tvTimeStart);
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvTimeEnd = (TextView) findViewById(R.id.tv_time_end);
		tvTimeEnd.setText(time);
		tvTimeEnd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialog(QueryHomeActivity.this, tvTimeEnd);
			}
		});
		
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingDlg.show();
				time_s = tvTimeStart.getText().toString();
				time_e = tvTimeEnd.getText().toString();
				// The yyyy-MM-dd strings are fixed width and zero padded, so text order equals
				// calendar order; a start after the end is swapped rather than rejected.
				if(time_s.compareTo(time_e) > 0){
					// 交换时间
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}
				// Must match toNextPage's switch, which picks the list page from the same type.
				switch (type) {
				case 0:
					new GetOrderListThread(time_s, time_e).start();
					break;
				case 1:
					new GetRefundListThread(time_s, time_e).start();
					break;

				default:
					break;
				}
			}
		});
		
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QueryHomeActivity.this, FlownoSearchActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		typeSpinner = (QuerySpinner) findViewById(R.id.spinner_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_2, TYPE_STR);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		// Selects the first item at start, matching type's initial 0.
		typeSpinner.setSelection(0, true);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes TYPE_STR, so type follows the label shown.
				type = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void toNextPage() {
		Intent intent = new Intent();
		// The dates queried, in order, which the list page shows and pages through.
		intent.putExtra("TimeStart", time_s);
		intent.putExtra("TimeEnd", time_e);
		// type is read when the reply arrives, not when OK was pressed.
		switch (type) {
		case 0:
			intent.setClass(this, TransactionRecordsActivity.class);
			break;
		case 1:
			intent.setClass(this, RefundRecordsActivity.class);
			break;

		default:
			break;
		}
		startActivity(intent);
	}

	/**
	 * Loads transactions in the background; the reply goes to handler.
	 */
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
			AlipayManager.getInstance().getOrderList(startTime, endTime, 10, 1,
					handler);
		}
	}

	/**
	 * The refund list call passes only the two dates, unlike the order list call.
	 */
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
			AlipayManager.getInstance().getRefundList(startTime, endTime,
					handler);
		}
	}

	public static class MyHandler extends Handler {

		/**
		 * Weak so a pending reply does not hold a finished activity alive.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			QueryHomeActivity activity = (QueryHomeActivity) mActivity.get();
			if (activity != null) {
				// The dialog is closed for every reply before the code is handled.
				activity.loadingDlg.dismiss();
				switch (msg.what) {
				// 30 opens the list page, 1 toasts the text in obj, and -1 reports a network
				// failure.
				case 30:
					activity.toNextPage();
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				}
			}
		}
	}

	/**
	 * Exposes the handler of the most recently created instance.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

}
