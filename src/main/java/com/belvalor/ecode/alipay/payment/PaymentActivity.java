/*
 * Collects an order amount from an on-screen keypad and starts checkout with it. Every digit, dot
 * and back press goes to onClick, which rebuilds the string shown in tvAmount, so that text view
 * is the only state the input keeps. The confirm button parses that text into totalFee and, when
 * it is above zero, toPayPage stores it in the AlipayManager singleton and opens CashierActivity.
 */
package com.belvalor.ecode.alipay.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.math.BigDecimal;

/**
 * 类名称：PaymentActivity
 * 类描述：支付页面
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvAmount;
	/**
	 * Set only by the confirm handler, just before toPayPage reads it.
	 */
	private double totalFee;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_payment_layout);
		setHeadTitle("支付宝收银");
		
	}
	@Override
	protected void onResume() {
		// Runs on every resume; setOnClickListener replaces a view's previous listener, so
		// repeating initUI does not stack listeners.
		initUI();
		super.onResume();
	}
	private void initUI(){
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		ImageButton btn0 = (ImageButton) findViewById(R.id.btn_0);
		ImageButton btn1 = (ImageButton) findViewById(R.id.btn_1);
		ImageButton btn2 = (ImageButton) findViewById(R.id.btn_2);
		ImageButton btn3 = (ImageButton) findViewById(R.id.btn_3);
		ImageButton btn4 = (ImageButton) findViewById(R.id.btn_4);
		ImageButton btn5 = (ImageButton) findViewById(R.id.btn_5);
		ImageButton btn6 = (ImageButton) findViewById(R.id.btn_6);
		ImageButton btn7 = (ImageButton) findViewById(R.id.btn_7);
		ImageButton btn8 = (ImageButton) findViewById(R.id.btn_8);
		ImageButton btn9 = (ImageButton) findViewById(R.id.btn_9);
		ImageButton btnDot = (ImageButton) findViewById(R.id.btn_dot);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		btnDot.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field and a zero value such as "0.00" both end in the same toast; only
				// a positive amount reaches toPayPage.
				String amount = tvAmount.getText().toString();
				if (amount.equals("")) {
					ToastMaster.popToast(PaymentActivity.this, "金额必须大于0");
				}else{
					totalFee = new BigDecimal(amount).doubleValue();
					if (totalFee > 0) {
						toPayPage();
					}else{
						ToastMaster.popToast(PaymentActivity.this, "金额必须大于0");
					}
				}
			}
		});
		Button btnRemark = (Button) findViewById(R.id.btn_remark);
		btnRemark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaymentActivity.this, PayRemarksActivity.class);
				startActivity(intent);
			}
		});
	}
	private void toPayPage(){
		// The amount goes to the next screen through the singleton, not through the Intent.
		AlipayHomeActivity.isNeedUpdateStatistics = true;
		AlipayManager.getInstance().setOrderAmount(totalFee);
		Intent intent = new Intent(this, CashierActivity.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		String content = tvAmount.getText().toString();
		// Taken before the rewrites below; they only change "" or "0", which contain no dot, so
		// the index stays valid.
		int dotIndex = content.indexOf(".");
		// A dot on an empty field yields "0." instead of a bare ".".
		if (content.equals("") && v.getId() == R.id.btn_dot) {
			content = "0";
		}
		// A lone "0" is dropped when a digit follows, so "0" then 5 gives "5" rather than "05";
		// dot and back keep it.
		if (content.equals("0") && v.getId() != R.id.btn_dot && v.getId() != R.id.btn_back) {
			content = "";
		}
		switch (v.getId()) {
		case R.id.btn_1:
			// Allows at most two decimals: for "1.2", dotIndex 1 gives 1+3 > 3, so the digit is
			// added; for "1.23", 4 > 4 fails and the press is ignored.
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "1";
			}
			break;

		case R.id.btn_2:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "2";
			}
			break;
		case R.id.btn_3:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "3";
			}
			break;
		case R.id.btn_4:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "4";
			}
			break;
		case R.id.btn_5:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "5";
			}
			break;
		case R.id.btn_6:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "6";
			}
			break;
		case R.id.btn_7:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "7";
			}
			break;
		case R.id.btn_8:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "8";
			}
			break;
		case R.id.btn_9:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "9";
			}
			break;

		case R.id.btn_0:
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "0";
			}
			break;
			
		case R.id.btn_dot:
			// A second dot press leaves the text unchanged.
			if (dotIndex == -1) {
				content += ".";
			}
			break;

		case R.id.btn_back:
			// Back on an empty field does nothing; otherwise it removes the last character, so
			// "0." becomes "0".
			if (content.length() > 0) {
				content = content.substring(0, content.length() - 1);
			}
			break;

		default:
			break;
		}
		//判断是否超过100000
		try {
			// parseDouble throws on an empty field, which the catch leaves as it is. Exactly 100000
			// passes, while "100001" is cut back to "10000" and "100000.5" to "100000." with a
			// toast.
			double amount = Double.parseDouble(content);
			if (amount > 100000) {
				content = content.substring(0, content.length() - 1);
				showToast(getString(R.string.tips_amount_max_limit));
			}
		} catch (Exception e) {
		}
		tvAmount.setText(content);
	}

}
