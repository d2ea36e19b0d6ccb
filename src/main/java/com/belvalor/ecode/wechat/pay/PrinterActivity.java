/*
 * Shows a receipt preview built from the printer fields held by the shared pay manager. On the
 * print button it sends the same fields as text lines to the serial printer. Each field has a
 * position code: "100" marks the merchant header, and "1", "2" and "3" place it in one of three
 * sections, so the screen and the printout use the same grouping and list order. Single-byte
 * printer replies are passed through a handler created in onCreate, so the out-of-paper toast runs
 * on the main thread.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import android_serialport_api.SerialPortActivity;

import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PrinterActivity extends SerialPortActivity {
	/**
	 * Set in initUI and read again by getMsgToPrint at print time. It holds the list object the
	 * manager returned; no copy is made here.
	 */
	private ArrayList<PrinterInfoBean> printerInfos;

	private LinearLayout layoutContent;
	private Button btnPrint;

	/**
	 * Carries printer status from onDataReceived to the UI. Must be created before any data can
	 * arrive, which is why onCreate builds it before initUI.
	 */
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new MyHandler(this);

		initUI();
	}

	private void initUI()
	{
		// Must run before the loops below, which all iterate this list.
		printerInfos = WechatPayManager_S.getInstance().getPrinterInfos();

		setContentView(R.layout.wechatpay_printer_layout);

		TextView tvMerchantName = (TextView) findViewById(R.id.tv_merchant_name);
		// If several fields have position "100", each overwrites the text, so the last one in list
		// order is shown. With none, the view keeps whatever text the layout gives it.
		for(int i=0;i<printerInfos.size();i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("100")){
				tvMerchantName.setText(bean.getFieldName() + "(" + bean.getFieldValue() + ")");
			}
		}

		LinearLayout part1 = (LinearLayout) findViewById(R.id.layout_part1);
		// Each section loop adds one 20sp TextView per matching field, in list order, as
		// "name:value" with a 20px left margin. A section with no matching fields stays empty.
		for(int i=0;i<printerInfos.size();i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("1")){
				TextView tv = new TextView(this);
				tv.setText(bean.getFieldName() + ":" + bean.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				part1.addView(tv,lp);
			}
		}
		LinearLayout part2 = (LinearLayout) findViewById(R.id.layout_part2);
		for(int i=0;i<printerInfos.size();i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("2")){
				TextView tv = new TextView(this);
				tv.setText(bean.getFieldName() + ":" + bean.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				part2.addView(tv,lp);
			}
		}
		LinearLayout part3 = (LinearLayout) findViewById(R.id.layout_part3);
		for(int i=0;i<printerInfos.size();i++){
			PrinterInfoBean bean = printerInfos.get(i);
			if(bean.getPosition().equals("3")){
				TextView tv = new TextView(this);
				tv.setText(bean.getFieldName() + ":" + bean.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 20;
				part3.addView(tv,lp);
			}
		}

		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The line list is rebuilt and a new sending thread is started on every press.
				// Nothing here stops a second press while an earlier send is still running.
				sendMessage(getMsgToPrint());
			}
		});

	}

	/**
	 * CLEAR_TOP brings back an existing Main_Activity and closes the activities stacked above it.
	 * finish() also removes this one, so Back from the main screen does not return here.
	 */
	private void toBackPage()
	{
		Intent intent = new Intent(this,Main_Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Back is intercepted so it goes to the main screen instead of the previous activity.
		// Other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Builds Constants.PRINT_COUNT copies of the receipt as one flat list: header lines, a dash
	 * rule, section 1, a rule, section 2, a rule, section 3. For example, with PRINT_COUNT 2 the
	 * list holds copy one, a single "\n\n\n" entry, then copy two, with nothing after the last
	 * copy. With PRINT_COUNT 0 or less the list is empty.
	 */
	private ArrayList<String> getMsgToPrint()
	{
		ArrayList<String> arr = new ArrayList<String>();
		for(int c=0;c<Constants.PRINT_COUNT;c++)
		{
			for(int i=0;i<printerInfos.size();i++){
				PrinterInfoBean bean = printerInfos.get(i);
				// Unlike the preview, which keeps only the last header field, every position "100"
				// field is printed here.
				if(bean.getPosition().equals("100")){
					arr.add(bean.getFieldName() + "(" + bean.getFieldValue() + ")");
				}
			}
			arr.add("---------------------------");
			for(int i=0;i<printerInfos.size();i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("1")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			arr.add("---------------------------");
			for(int i=0;i<printerInfos.size();i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("2")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			arr.add("---------------------------");
			for(int i=0;i<printerInfos.size();i++){
				PrinterInfoBean bean = printerInfos.get(i);
				if(bean.getPosition().equals("3")){
					arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
				}
			}
			if(c<Constants.PRINT_COUNT-1)
				arr.add("\n\n\n");
		}
		return arr;
	}

	private void sendMessage(ArrayList<String> infos)
	{
		new SendingThread(infos,true).start();
	}

	@Override
	protected void onDataReceived(byte[] buffer, int size) {
		// Only one-byte replies are inspected; longer reads are ignored. A byte of 0x01 is the
		// normal reply and does nothing, and any other byte except 0x00 is dropped without notice.
		if(size==1)
		{
			if (buffer[0] != 0x01) {
				// 打印机返回0表示缺纸
				if (buffer[0] == 0x00) {
					// 20 is the what code MyHandler maps to the out-of-paper toast, so the two
					// values must match.
					handler.sendEmptyMessage(20);
				}
				return;
			}
		}
	}

	
	private static class MyHandler extends Handler
	{
		/**
		 * A weak reference lets a finished activity be collected while messages are still queued.
		 * If it has been collected, the message is ignored.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrinterActivity activity = (PrinterActivity) mActivity.get();
			if (activity != null) 
			{
				switch(msg.what)
				{
				case 20:
					activity.showToast("打印机缺纸！");
					break;
				}
			}
		}
	}
}
