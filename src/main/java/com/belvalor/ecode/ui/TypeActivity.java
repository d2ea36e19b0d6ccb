/*
 * Lets the user choose between voucher verification and voucher query, type a voucher number or
 * switch to scanning, and then routes to a result tab of Main_Activity. The chosen mode lives in
 * the static Constants.operation (2 verify, 1 query), set on create, by the two mode buttons, and
 * read again in onResume to set the title. Submit stores the number in Constants.cert_number with
 * Constants.mode set to 1, then picks a tab from the number's prefix, the mode and the login
 * state. The soft keyboard is forced open on resume and hidden on pause.
 */
package com.belvalor.ecode.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanActivity;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.LogManager;
import com.belvalor.util.ToastMaster;

public class TypeActivity extends Activity {

	private EditText edtNumber;

	private Button btnBack;

	private Button btnSubmit;
	
	private Button btnScan;

	private ImageButton ibVerify;

	private ImageButton ibQuery;

	private TextView tvTitle, tvTips, tvBtnVerify, tvBtnQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_layout);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ibVerify = (ImageButton) findViewById(R.id.ib_verify);
		ibQuery = (ImageButton) findViewById(R.id.ib_query);
		edtNumber = (EditText) findViewById(R.id.edt_number);
		btnBack = (Button) findViewById(R.id.btn_back);
		tvBtnVerify = (TextView) findViewById(R.id.tv_verify);
		tvBtnQuery = (TextView) findViewById(R.id.tv_query);

		// Each creation starts in verify mode, overwriting any mode left from an earlier visit.
		Constants.operation = 2;
		tvTitle.setText("核销");
		tvTips.setText("凭证核销");
		ibVerify.setBackgroundResource(R.drawable.btn_voucher_verify_h);
		ibQuery.setBackgroundResource(R.drawable.btn_voucher_query_n);

		ibVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verify mode: highlighted verify image, white verify label, dimmed query label.
				Constants.operation = 2;
				ibVerify.setBackgroundResource(R.drawable.btn_voucher_verify_h);
				ibQuery.setBackgroundResource(R.drawable.btn_voucher_query_n);
				tvTitle.setText("核销");
				tvTips.setText("凭证核销");
				tvBtnQuery.setTextColor(getResources().getColor(
						R.color.text_pressed_color));
				tvBtnVerify.setTextColor(Color.WHITE);
			}
		});

		ibQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Query mode mirrors the verify button, swapping images and label colors.
				Constants.operation = 1;
				ibVerify.setBackgroundResource(R.drawable.btn_voucher_verify_n);
				ibQuery.setBackgroundResource(R.drawable.btn_voucher_query_h);
				tvTitle.setText("查询");
				tvTips.setText("凭证查询");
				tvBtnVerify.setTextColor(getResources().getColor(
						R.color.text_pressed_color));
				tvBtnQuery.setTextColor(Color.WHITE);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the main activity no longer exists it is started again with CLEAR_TOP; either
				// way this screen finishes.
				if(Main_Activity.getInstance() != null)
					Main_Activity.getInstance().setHomeTab();
				else{
					Intent intent = new Intent(TypeActivity.this, Main_Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		});

		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pzNumber = edtNumber.getText().toString().trim();

				// The number is trimmed first, so input of only spaces also gets the prompt.
				if (pzNumber.equals("")) {
					Toast.makeText(TypeActivity.this, "请输入凭证号", Toast.LENGTH_SHORT)
							.show();
				} else {

					Constants.cert_number = pzNumber;
					Constants.mode = 1;
					// Numbers starting with "HY" go to the new result tabs without any login
					// check, and that result activity's IS_OnResume flag is cleared before
					// switching.
					if (pzNumber.startsWith("HY")) {
						if (Constants.operation == 1) {
							Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_NEW_QUERY_RESULT);
							QueryNewResult_Activity.IS_OnResume = false;
							finish();
						} else {
							Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_NEW_VERIFY_RESULT);
							VerifyNewResult_Activity.IS_OnResume = false;
							finish();
						}
					} else {
						// Other numbers need Constants.IS_Login; when logged out the toast depends
						// on whether a terminal number is set, but both cases return to the Home
						// tab.
						if (!Constants.IS_Login) {
							if (Constants.POS_Number != null
									&& !Constants.POS_Number.equals("")) {
								ToastMaster.popToast(TypeActivity.this,
										"请检查映射的应用商店终端号或重新登录");
								Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
								finish();
							} else {
								ToastMaster.popToast(TypeActivity.this,
										"无效凭证");
								Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
								finish();
							}
						} else {
							if (Constants.operation == 1) {
								Main_Activity.getInstance()
										.setCurrentTabByID(Main_Activity.TAB_QUERY_RESULT);
								finish();
							} else {
								Main_Activity.getInstance()
										.setCurrentTabByID(Main_Activity.TAB_VERIFY_RESULT);
								finish();
							}
						}
					}
				}
			}
		});
		
		btnScan = (Button) findViewById(R.id.btn_switch);
		btnScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the scanner with CLEAR_TOP and closes this screen, so returning does not
				// land here again.
				startActivity(new Intent(TypeActivity.this, ScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu both return to the Home tab and finish this screen, consuming the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			finish();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);//弹出软件盘
		// Forces the keyboard open for number entry; onPause hides it again using the input
		// field's window token.
		im.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);
		edtNumber.setText("");
		LogManager.print("operation:" + Constants.operation);
		// Runs after onCreate, so on first showing the title becomes the spaced "验 证" rather than
		// the "核销" set in onCreate.
		if (Constants.operation == 1) {
			tvTitle.setText("查 询");
		} else {
			tvTitle.setText("验 证");
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(edtNumber.getWindowToken(), 0);//隐藏软键盘
		super.onPause();
	}

}
