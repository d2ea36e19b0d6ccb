/*
 * Amount keypad that starts a WeChat payment. Digit, dot and delete keys edit the amount text in
 * onClick, which allows at most two decimals and caps whole-number values. OK converts yuan to
 * fen, creates the order through WechatPayManager_S, then calls toPayPage. That method fills in a
 * default body according to type, then either fetches a payment link on a thread for type 1, whose
 * handler reply opens ShowCodeActivity, or opens MicroPayActivity. getHandler exposes the static
 * handler.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvAmount;
	private AlertDialog inputDlg;
	/**
	 * Read again from the intent extra on each resume; the default is 1.
	 */
	private int type = 1;// 1.扫码支付 2.刷卡支付
	/**
	 * For example, an entry of "12.34" gives 1234.
	 */
	private int totalFee;// 以分为单位
	private static MyHandler handler;
	/**
	 * Reloaded from the saved preference on each resume.
	 */
	private boolean descriptionEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wechatpay_payment_layout);
		setHeadTitle("微信支付");
		handler = new MyHandler(this);
	}

	@Override
	protected void onResume() {
		descriptionEnabled = MyApplication.getInstance().getSpres().getBoolean("descripiton", false);
		type = getIntent().getIntExtra("type", 1);
		// Runs on every resume, so all listeners are bound again and the amount view is looked up
		// afresh.
		initUI();
		super.onResume();
	}

	private void initUI() {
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
				String amount = tvAmount.getText().toString();
				if (amount.equals("")) {
					ToastMaster.popToast(PaymentActivity.this, "金额必须大于0");
					return;
				}
				// BigDecimal keeps the multiplication exact, and the keypad limits input to two
				// decimals, so intValue drops nothing. "12.5" gives 1250, and "0." gives 0, which
				// leads to the toast below.
				totalFee = new BigDecimal(amount).multiply(new BigDecimal(100)).intValue();
				if (totalFee > 0) {
					// The order must exist before toPayPage runs, because that method reads
					// getCurrentOrder.
					WechatPayManager_S.getInstance().createOrder(totalFee);
					toPayPage();
				} else {
					ToastMaster.popToast(PaymentActivity.this, "金额必须大于0");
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

	private void toPayPage() {
		WechatPayOrderBean order = WechatPayManager_S.getInstance().getCurrentOrder();
		// The default body is set only when no remark was entered; the text depends on type.
		if (order.getBody().equals("")) {
			if (type == 1) {
				order.setBody("微信扫码支付");
			} else {
				order.setBody("微信刷卡支付");
			}
		}
		if (type == 1) {// 扫码支付
			if (loadingDlg != null || !loadingDlg.isShowing()) {
				loadingDlg.show();
			}
			new GetPayUrlThread().start();
		} else { // 刷卡支付
			Intent intent = new Intent(this, MicroPayActivity.class);
			startActivity(intent);
		}
	}

	private void showInputDlg() {
		// show() runs before setContentView so that the custom layout replaces the dialog's own
		// content. Clearing ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText.
		inputDlg = new AlertDialog.Builder(this).create();
		inputDlg.show();
		inputDlg.setCancelable(false);
		inputDlg.setContentView(R.layout.wechatpay_description_dialog);
		inputDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText edtDescription = (EditText) inputDlg.findViewById(R.id.edt_description);
		Button btnOk = (Button) inputDlg.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String remark = edtDescription.getText().toString();// 获取备注
				// OK stores the remark as the order body. Cancel keeps the existing body, and both
				// buttons continue to toPayPage.
				WechatPayManager_S.getInstance().getCurrentOrder().setBody(remark);
				inputDlg.dismiss();
				// 跳到支付界面
				toPayPage();
			}
		});
		Button btnCancel = (Button) inputDlg.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputDlg.dismiss();
				// 跳到支付界面
				toPayPage();
			}
		});
	}

	private void toNextPage() {
		Intent intent = new Intent(this, ShowCodeActivity.class);
		startActivity(intent);
		// The keypad is finished, so going back from the code page does not return here.
		finish();
	}

	// 获取收款链接
	private class GetPayUrlThread extends Thread {
		@Override
		public void run() {
			WechatPayManager_S.getInstance().getPaymentLink(handler);
		}
	}

	/**
	 * Returns the handler bound to the most recently created instance, or null before the first
	 * onCreate.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PaymentActivity activity = (PaymentActivity) mActivity.get();
			if (activity != null) {
				if (activity.loadingDlg != null || activity.loadingDlg.isShowing()) {
					activity.loadingDlg.dismiss();
				}
				// Codes 0, 1 and -1 are the replies to getPaymentLink; any other code only
				// dismisses the dialog.
				switch (msg.what) {
				case 0:// 获取收款链接成功
					activity.toNextPage();
					break;
				case 1:// 获取收款链接失败
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case -1:// 获取收款链接网络异常
					ToastMaster.popToast(activity, "网络异常");
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		String content = tvAmount.getText().toString();
		// The dot position is taken before the text is normalised. "" and "0" have no dot, so it
		// is -1 in both cases.
		int dotIndex = content.indexOf(".");
		// A dot pressed on empty text yields "0.". A digit pressed on "0" replaces it, so "0"
		// followed by 5 gives "5" with no leading zero.
		if (content.equals("") && v.getId() == R.id.btn_dot) {
			content = "0";
		}
		if (content.equals("0")) {
			if (v.getId() != R.id.btn_dot && v.getId() != R.id.btn_back) {
				content = "";
			}
		}
		switch (v.getId()) {
		case R.id.btn_0:
			// A digit is appended only when there is no dot or fewer than two decimals. For
			// "12.3", dotIndex is 2 and 2+3 > 4, so it becomes "12.34"; then 5 > 5 is false, so
			// the next digit is blocked.
			if (dotIndex == -1 || dotIndex + 3 > content.length()) {
				content += "0";
			}
			break;
		case R.id.btn_1:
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
		case R.id.btn_back:
			// Delete removes the last character; on empty text it does nothing.
			if (content.length() > 0) {
				content = content.substring(0, content.length() - 1);
			}
			break;
		case R.id.btn_dot:
			// A second dot is ignored, so the text holds at most one.
			if (dotIndex == -1) {
				content += ".";
			}
			break;
		}

		try {
			// A whole-number value above 100000 loses its last digit; for example, "1000001" goes
			// back to "100000". Empty or dotted text makes parseInt throw, and the empty catch
			// leaves it unchanged.
			if (Integer.parseInt(content) > 100000) {
				content = content.substring(0, content.length() - 1);
				ToastMaster.popToast(this, getString(R.string.tips_amount_max_limit));
			}
		} catch (Exception e) {
		}
		tvAmount.setText(content);
	}
}
