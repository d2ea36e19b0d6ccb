/*
 * Shows a transaction receipt built from the printer field list in WechatPayManager_S and prints
 * it on demand. Each PrinterInfoBean carries a position code: "100" fills the merchant name, and
 * "1", "2" and "3" become name:value rows in three stacked sections, in list order. The print
 * button rebuilds the same layout as text lines, repeated Constants.PRINT_COUNT times, and hands
 * them to a new SendingThread. onPaperOut posts message 20 so the handler shows the out-of-paper
 * toast.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 订单详情
 *
 */
public class OrderDetailPrinterActivity extends BaseActivity {

	private LinearLayout layoutContent;
	private Button btnPrint;
	/**
	 * The screen and getMsgToPrint both read this one list.
	 */
	private ArrayList<PrinterInfoBean> printerInfos;

	/**
	 * Created in onCreate before initUI, so it is bound to the main thread.
	 */
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler=new MyHandler(this);
		
		initUI();				
	}

	private void initUI() {
		int i=0;

		printerInfos= WechatPayManager_S.getInstance().getPrinterInfos();

		setContentView(R.layout.wechatpay_printer_layout);
		setHeadTitle("交易详情");

		TextView tvMerchantName = (TextView) findViewById(R.id.tv_merchant_name);
		// Each match overwrites the text, so when several entries use position 100 the last one
		// wins; with none, the layout default remains.
		for (i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean pb = printerInfos.get(i);
			if (pb.getPosition().equals("100")) {
				tvMerchantName.setText(pb.getFieldValue());
			}
		}

		LinearLayout part1 = (LinearLayout) findViewById(R.id.layout_part1);
		// Each position-1 entry becomes a 20sp TextView with a 20px left margin, appended in list
		// order.
		for (i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean pb = printerInfos.get(i);
			if (pb.getPosition().equals("1")) {
				TextView tv = new TextView(this);
				tv.setText(pb.getFieldName() + ":" + pb.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 20;
				part1.addView(tv, params);
			}
		}

		LinearLayout part2 = (LinearLayout) findViewById(R.id.layout_part2);
		// Builds section 2 the same way as section 1, for position "2".
		for (i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean pb = printerInfos.get(i);
			if (pb.getPosition().equals("2")) {
				TextView tv = new TextView(this);
				tv.setText(pb.getFieldName() + ":" + pb.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 20;
				part2.addView(tv, params);
			}
		}

		LinearLayout part3 = (LinearLayout) findViewById(R.id.layout_part3);
		// Builds section 3 the same way, for position "3".
		for (i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean pb = printerInfos.get(i);
			if (pb.getPosition().equals("3")) {
				TextView tv = new TextView(this);
				tv.setText(pb.getFieldName() + ":" + pb.getFieldValue());
				tv.setTextSize(20);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 20;
				part3.addView(tv, params);
			}
		}

		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lines are built on the UI thread at click time; each click then starts a
				// separate thread with its own list.
				new SendingThread(getMsgToPrint()).start();
			}
		});
	}
	
	private void toBackPage(){
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			ret=true;
		} else {
			ret=super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Builds PRINT_COUNT copies, each made of: the logo marker, the merchant name, a dashed line,
	 * section 1, a dashed line, section 2, a dashed line, section 3. If PRINT_COUNT were 2, there
	 * would be two copies and one blank-line entry between them.
	 */
	private ArrayList<String> getMsgToPrint(){

		ArrayList<String> arr=new ArrayList<String>();
		String logo="<hyxt>wechatpayLogo<hyxt>";

		for(int c=0;c<Constants.PRINT_COUNT;c++) {
			// The marker string is the first line of every copy.
			arr.add(logo);
			for (int i = 0; i < printerInfos.size(); i++) {
				PrinterInfoBean pb = printerInfos.get(i);
				if (pb.getPosition().equals("100")) {
					arr.add(pb.getFieldValue());
				}
			}

			arr.add("---------------------------");
			for (int i = 0; i < printerInfos.size(); i++) {
				PrinterInfoBean pb = printerInfos.get(i);
				if (pb.getPosition().equals("1")) {
					arr.add(pb.getFieldName() + ":" + pb.getFieldValue());
				}
			}

			arr.add("---------------------------");
			for (int i = 0; i < printerInfos.size(); i++) {
				PrinterInfoBean pb = printerInfos.get(i);
				if (pb.getPosition().equals("2")) {
					arr.add(pb.getFieldName() + ":" + pb.getFieldValue());
				}
			}

			arr.add("---------------------------");
			for (int i = 0; i < printerInfos.size(); i++) {
				PrinterInfoBean pb = printerInfos.get(i);
				if (pb.getPosition().equals("3")) {
					arr.add(pb.getFieldName() + ":" + pb.getFieldValue());
				}
			}

			// The gap is added only between copies, so the output never ends with blank lines.
			if (c < Constants.PRINT_COUNT - 1) {
				arr.add("\n\n\n");
			}
		}

		return arr;
	}

	/**
	 * Posting to the handler runs the toast on the main thread, whatever thread calls this.
	 */
	@Override
	protected void onPaperOut() {
		handler.sendEmptyMessage(20);
	}

	/**
	 * Static with a weak reference, so pending messages do not keep the finished activity alive.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OrderDetailPrinterActivity theActivity = (OrderDetailPrinterActivity) mActivity.get();
			// Messages are ignored when the activity is gone or when the code is not 20.
			if (theActivity != null) {
				switch (msg.what) {
					// printer out of paper
					case 20:
						theActivity.showToast("打印机缺纸！");
						break;
					default:
						break;
				}
			}
		}

	}
}
