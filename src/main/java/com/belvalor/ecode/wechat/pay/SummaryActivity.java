/*
 * Shows a WeChat Pay settlement summary for a date range, and lets the user run the query again,
 * print the summary or open the search screen. onCreate creates the static handler and gets the
 * shared WechatPayManager_S instance. initButton then sets up the date fields and listeners, and
 * initUI builds the summary rows from the manager's totals. A query shows a loading dialog and
 * runs GetDealSumThread off the main thread, passing the handler to getDealSum; MyHandler closes
 * the dialog on any message and, for code 30, rebuilds the rows from the manager. Printing sends
 * the lines built by getMsgToPrint through SendingThread.
 */
package com.belvalor.ecode.wechat.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * @description 微信支付结算汇总查询
 *
 */

public class SummaryActivity extends BaseActivity {
	private Button btnPrint;
	/**
	 * The pattern has a four-digit year; initButton drops its first two characters to show a
	 * two-digit year, and the query click adds "20" back.
	 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private WechatPayManager_S manager;
	/**
	 * Holds the range in yy-MM-dd form while displayed, and in yyyy-MM-dd form once a query
	 * starts.
	 */
	private String time_s;
	private String time_e;
	
	private TextView tvTimeStart;
	private TextView tvTimeEnd;
	
	/**
	 * Static, so GetDealSumThread and onPaperOut can reach it; each onCreate replaces it with one
	 * bound to the newest activity.
	 */
	private static MyHandler handler;
	private LinearLayout layoutContent;
	
	private ArrayList<PrinterInfoBean> printerInfos;
	
	/**
	 * It cannot be cancelled with the back key and is closed only in MyHandler.handleMessage, when
	 * any message arrives.
	 */
	protected Dialog loadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here on the main thread, so its messages are handled there even when they are
		// sent from worker threads.
		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		
		setContentView(R.layout.wechatpay_summary);
		
		// initButton must run first because it assigns tvTimeStart and tvTimeEnd, which initUI
		// reads for the query-time row.
		initButton();
		initUI();
	}
	
	@SuppressLint("InflateParams") 
	private void initButton()
	{
		loadingDlg = createLoadingDialog(SummaryActivity.this, "");
		// 初始化时间
		String time = sdfDate.format(new Date()).substring(2);
		time_s = time;
		time_e = time;
		if (this.getIntent().getStringExtra("TimeStart") != null) {
			// The extras are expected in full yyyy-MM-dd form; substring(2) cuts them down to the
			// two-digit-year form that is displayed.
			time_s = this.getIntent().getStringExtra("TimeStart").substring(2);
		}
		if (this.getIntent().getStringExtra("TimeEnd") != null) {
			time_e = this.getIntent().getStringExtra("TimeEnd").substring(2);
		}
		
		tvTimeStart = (TextView) findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time_s);
		tvTimeStart.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				DatePickerDialog.showDateDialogForWechatPay(SummaryActivity.this, tvTimeStart);
			}
		});
		
		tvTimeEnd = (TextView) findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time_e);
		tvTimeEnd.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				DatePickerDialog.showDateDialogForWechatPay(SummaryActivity.this, tvTimeEnd);
			}
		});

		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Puts the century back on the two-digit-year text shown in the fields.
				time_s = "20"+tvTimeStart.getText().toString();
				time_e = "20"+tvTimeEnd.getText().toString();
				// A plain string comparison orders fixed-width yyyy-MM-dd values by date, so a
				// reversed range is swapped rather than rejected.
				if (time_s.compareTo(time_e) > 0)
				{
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}
				loadingDlg.show();
				new GetDealSumThread(time_s, time_e).start();
			}
		});
		
		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The printed text is built from the manager's current totals and the dates shown
				// in the fields at the moment of the click.
				new SendingThread(getMsgToPrint()).start();
			}
		});
		
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SummaryActivity.this, SearchActivity.class);
				SummaryActivity.this.startActivity(intent);
			}
		});
	}
	
	@SuppressLint({ "RtlHardcoded", "InflateParams" }) 
	private void initUI()
	{
		TextView tvMerchantName = (TextView) findViewById(R.id.tv_merchant_name);
		tvMerchantName.setText(manager.getMerchantName());
		
		/* 结算汇总信息 */
		LinearLayout part1 = (LinearLayout) findViewById(R.id.layout_part1);
		// Clearing first keeps a repeated call from stacking duplicate rows.
		part1.removeAllViews();
		
		TextView tv = new TextView(this);
		tv.setText("查询时间：" + tvTimeStart.getText().toString() + "~" + tvTimeEnd.getText().toString());
		tv.setTextSize(20);
		// One params object, with a 20-pixel left margin, is reused for every row.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 20;
		part1.addView(tv, lp);
		
		tv = new TextView(this);
		tv.setText("门店名称：" + manager.getStoreName());
		tv.setTextSize(20);
		part1.addView(tv, lp);
		
		tv = new TextView(this);
		tv.setText("终端号：" + BusinessClient.USER_ACCOUNT);
		tv.setTextSize(20);
		part1.addView(tv, lp);
		
		tv = new TextView(this);
		// The manager's fee is divided by 100 and rounded half-up to two decimals for display in
		// 元; for example, 12345 gives 123.45 and 5 gives 0.05.
		BigDecimal bg = new BigDecimal(Double.valueOf(manager.getTotalFee()) / 100);
		double dAmount = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		tv.setText("交易量：" + Utils.convertDoubleToAmount(dAmount) + "元　" + manager.getTotalCount() + "笔");
		tv.setTextSize(20);
		part1.addView(tv, lp);
		
		tv = new TextView(this);
		bg = new BigDecimal(Double.valueOf(manager.getTotalRefundFee()) / 100);
		dAmount = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		tv.setText("退款量：" + Utils.convertDoubleToAmount(dAmount) + "元　" + manager.getTotalRefundCount() + "笔");
		tv.setTextSize(20);
		part1.addView(tv, lp);
		
		// Because this runs on every rebuild, it just replaces the back button's listener each
		// time.
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * The hardware back key always finishes this screen and consumes the event; other keys get the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bResult = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		
		return bResult;
	}
	
	/**
	 * Runs the summary query off the main thread with the range captured at click time, so later
	 * changes to time_s and time_e do not affect it.
	 */
	private class GetDealSumThread extends Thread
	{
		private String startTime = "";
		private String endTime = "";
		public GetDealSumThread(String startTime, String endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		public void run()
		{
			super.run();		
			// Results return through the static handler, which reaches whichever activity instance
			// created it last.
			WechatPayManager_S.getInstance().getDealSum(startTime, endTime, handler);
		}
	}
	
	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a finished activity alive; the null
		 * check below drops such messages.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SummaryActivity theActivity = (SummaryActivity) mActivity.get();
			
			if (theActivity != null) {
				// Every message for a live activity closes the loading dialog first, whatever its
				// code.
				if (theActivity.loadingDlg != null && theActivity.loadingDlg.isShowing()) {
					theActivity.loadingDlg.dismiss();
				}

				switch (msg.what) {
				// Code 1 carries its toast text as a String in msg.obj; an obj of any other type
				// would fail the cast.
				case 1:
					ToastMaster.popToast(theActivity, (String) msg.obj);
					break;
				case -1:
					ToastMaster.popToast(theActivity, "网络异常");
					break;
				case 20:
					ToastMaster.popToast(theActivity, "打印机缺纸！");
					break;
				// Code 30 redraws the rows from the manager's stored totals; the message itself
				// carries no data that is read here.
				case 30:
					theActivity.initUI();
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Mirrors the rows of initUI, adding a tagged first line and a final entry of three newlines;
	 * change both together if the summary format changes.
	 */
	private ArrayList<String> getMsgToPrint()
	{
		ArrayList<String> arr = new ArrayList<String>();
		
		arr.add("<hyxt>wechatpayLogo<hyxt>");
		arr.add(manager.getMerchantName());
		arr.add("查询时间：" + tvTimeStart.getText().toString() + "~" + tvTimeEnd.getText().toString());
		arr.add("门店名称：" + manager.getStoreName());
		arr.add("终端号：" + BusinessClient.USER_ACCOUNT);
		BigDecimal bg = new BigDecimal(Double.valueOf(manager.getTotalFee()) / 100);
		double dAmount = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		arr.add("交易量：" + Utils.convertDoubleToAmount(dAmount) + "元　" + manager.getTotalCount() + "笔");
		bg = new BigDecimal(Double.valueOf(manager.getTotalRefundFee()) / 100);
		dAmount = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		arr.add("退款量：" + Utils.convertDoubleToAmount(dAmount) + "元　" + manager.getTotalRefundCount() + "笔");
		arr.add("\n\n\n");
		
		return arr;
	}

	@Override
	protected void onPaperOut() {
		// Posting code 20 shows the paper-out toast through the main-thread handler, which also
		// closes the loading dialog.
		handler.sendEmptyMessage(20);
	}
	
	/**
	 * Inflates the loading layout, starts its frame animation and wraps the inner layout_loading
	 * view in a styled dialog that cannot be cancelled; msg becomes the tip text and is empty in
	 * this class.
	 */
	public Dialog createLoadingDialog(Context context, String msg) {  
        LayoutInflater inflater = LayoutInflater.from(context);  
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view  
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局  
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);  
        // 加载动画   
        spaceshipImage.setBackgroundResource(R.anim.load_animation);  
        // 使用ImageView显示动画    
        AnimationDrawable ani = (AnimationDrawable)spaceshipImage.getBackground();  
        // Started when the dialog is created, so the animation is already running whenever the
        // dialog is shown.
        ani.start();
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字  
        tipTextView.setText(msg);// 设置加载信息  
      
        Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog  
      
        dialog.setCancelable(false);// 不可以用“返回键”取消  
        // Only the inner layout_loading view becomes the content, not the inflated root v.
        dialog.setContentView(layout, new LinearLayout.LayoutParams(  
                LinearLayout.LayoutParams.WRAP_CONTENT,  
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局  
        return dialog;  
  
    } 
}
