/*
 * Screen that lets the user choose scanning or manual entry for a voucher operation, whose kind is
 * read from the shared Constants.operation. Each time the screen resumes, it restyles the title
 * and both buttons for that operation. A click records the chosen entry mode in Constants.mode,
 * then either opens the capture screen or switches Main_Activity to its input tab. The back and
 * menu keys send the user to the home tab.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechatpay.R;

/**
 * 券码 操作 界面——（扫描 输入 两种方式）
 */
public class VcOperationActivity extends Activity {
	/** 
	 *   UI控件
	 */	
	private Button btnScan ;
	private Button btnInput ;
	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vc_operation_layout);
		// Registers this screen in the application's shared activity list.
		MyApplication.getInstance().addActivity(this);
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnInput = (Button) findViewById(R.id.btn_input);
		tvTitle = (TextView) this.findViewById(R.id.tv_title_operation);
		// A single listener class serves both buttons and tells them apart by view id.
		btnScan.setOnClickListener(new MyButtonOnClickListener());
		btnInput.setOnClickListener(new MyButtonOnClickListener());
		
	}
	
	/**
	 * An operation value other than 2 or 1 leaves the title and backgrounds as the layout or the
	 * previous call left them.
	 */
	private void initUI() {
		
		// 2：校验，1：查询
		if( Constants.operation == 2 ) {
			tvTitle.setText(R.string.title_verify);
			btnScan.setBackgroundResource(R.drawable.operate_scan_verify);
			btnInput.setBackgroundResource(R.drawable.operate_input_verify);
			
		} else if( Constants.operation == 1 ) {
			tvTitle.setText(R.string.title_query);
			btnScan.setBackgroundResource(R.drawable.operate_scan_query);
			btnInput.setBackgroundResource(R.drawable.operate_input_query);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and menu keep flag true, so the key counts as consumed; any other key goes to
		// Activity's default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);	

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);	
			
		} else {
			flag = super.onKeyDown(keyCode, event);
			
		}
		return flag;
	}
	
	class MyButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
	
				case R.id.btn_scan:
					// 扫描模式
					Constants.mode = 2;
					Intent myIntent = new Intent();
					myIntent.setClass(VcOperationActivity.this, CaptureActivity.class);
					startActivity(myIntent);					

					break;
					
				case R.id.btn_input:
					// 输入模式
					Constants.mode = 1;
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_INPUT);	
					
					break;
					
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onResume() {

		// Restyling happens on each resume rather than once in onCreate, so a change to
		// Constants.operation made while this screen was hidden shows up when it returns.
		initUI();
		super.onResume();
	}
		
}
