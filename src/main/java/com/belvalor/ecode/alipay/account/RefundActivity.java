/*
 * Collects a refund amount for the Alipay order held by AlipayManager, checks it and runs the
 * refund on a worker thread. onCreate reads the current order and the audit flag from
 * AlipayManager, then initUI shows the order total and the refundable amount. On OK, onOkClicked
 * validates the amount and, when needed, the account fields, stores the fee in AlipayManager and
 * starts RefundThread. That thread hands handler to refund, and MyHandler opens
 * RefundResultActivity on a reply of 0 or shows a toast otherwise.
 */
package com.belvalor.ecode.alipay.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Takes a refund amount (yuan) for the current order in AlipayManager. Account and password are
 * asked for only when isAudit is false, as on the WeChat RefundDetailActivity.
 */
public class RefundActivity extends BaseActivity {

	/**
	 * Created in onCreate before any RefundThread can start, since the thread passes it to refund.
	 */
	private MyHandler handler;

	private AlipayOrderBean order;
	// 为true时不需要输入账号和密码
	private boolean isAudit = false;

	private EditText edtAmount;
	private EditText edtUser;
	private EditText edtPasswd;

	// 允许的最大退款额度(元)
	private BigDecimal refundable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_refund_activity);

		handler = new MyHandler(this);

		// An order must already be current in AlipayManager when this screen opens, because it is
		// used at once on the next lines.
		order = AlipayManager.getInstance().getCurrentOrder();
		isAudit = AlipayManager.getInstance().isAudit();
		// refund() refunds orderNo, so it is pointed at the order shown here.
		AlipayManager.getInstance().setOrderNo(order.getOutTradeNo());

		initUI();
	}

	private void initUI() {
		setHeadTitle("退款");

		TextView tvTradeNo = (TextView) findViewById(R.id.tv_trade_no);
		tvTradeNo.setText(order.getOutTradeNo());

		TextView tvTotal = (TextView) findViewById(R.id.tv_total_amt);
		tvTotal.setText(Utils.convertDoubleToAmount(order.getTotalFee()) + "元");

		// 可退金额 = 订单金额 - 已退金额
		refundable = new BigDecimal(Double.toString(order.getTotalFee()))
				.subtract(new BigDecimal(Double.toString(order.getRefundFee())))
				.setScale(2, BigDecimal.ROUND_HALF_UP);
		// refundable is built from Double.toString values so binary fractions do not leak in: a
		// total of 100.1 with 30.05 already refunded gives exactly 70.05, rounded half up to two
		// places.
		TextView tvRefundable = (TextView) findViewById(R.id.tv_refundable_amt);
		tvRefundable.setText(Utils.convertDoubleToAmount(refundable.doubleValue()) + "元");

		edtAmount = (EditText) findViewById(R.id.edit_refund_amt);
		edtUser = (EditText) findViewById(R.id.edit_user);
		edtPasswd = (EditText) findViewById(R.id.edit_passwd);

		LinearLayout layoutAccount = (LinearLayout) findViewById(R.id.layout_account);
		// Hiding the account fields matches onOkClicked, which reads them only when isAudit is
		// false.
		layoutAccount.setVisibility(isAudit ? View.GONE : View.VISIBLE);

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOkClicked();
			}
		});
	}

	private void onOkClicked() {
		// Trimmed so that input made only of spaces counts as empty.
		String amount = edtAmount.getText().toString().trim();
		if (amount.equals("")) {
			showToast(getString(R.string.tips_amount_empty));
			return;
		}
		// Digits past two decimals are dropped, so "12.345" refunds 12.34.
		BigDecimal refundFee;
		try {
			// Text that is not a number, such as "abc", becomes zero and fails the 0.01 check
			// below, as does "0.009", which rounds down to 0.00.
			refundFee = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_DOWN);
		} catch (NumberFormatException e) {
			refundFee = BigDecimal.ZERO;
		}
		// The accepted range is 0.01 to the refundable amount, inclusive.
		if (refundFee.compareTo(new BigDecimal("0.01")) < 0) {
			showToast("退款金额最小为0.01元");
			return;
		}
		// An amount equal to refundable passes, e.g. 70.05 when 70.05 is refundable; 70.06 is
		// rejected.
		if (refundFee.compareTo(refundable) > 0) {
			showToast("退款金额不得大于可退金额");
			return;
		}
		// When isAudit is true these stay empty and are sent as they are.
		String user = "";
		String passwd = "";
		if (!isAudit) {
			// The account and password are taken untrimmed, unlike the amount.
			user = edtUser.getText().toString();
			if (user.equals("")) {
				showToast(getString(R.string.tips_account_empty));
				return;
			}
			passwd = edtPasswd.getText().toString();
			if (passwd.equals("")) {
				showToast(getString(R.string.tips_password_empty));
				return;
			}
			// The fields are cleared before the request is sent, so after a failed refund they
			// must be typed again.
			edtUser.setText("");
			edtPasswd.setText("");
		}
		// 设置退款额度
		AlipayManager.getInstance().setRefundFee(refundFee.doubleValue());
		// MyHandler dismisses this dialog on every reply, whatever its code.
		loadingDlg.show();
		new RefundThread(user, passwd).start();
	}

	private void toResultPage() {
		startActivity(new Intent(this, RefundResultActivity.class));
		// Closing here means Back from the result page does not return to the form of a refund
		// already made.
		finish();
	}

	/**
	 * Calls refund off the main thread and gives it handler, through which the outcome reaches the
	 * UI thread.
	 */
	private class RefundThread extends Thread {
		private String userId;
		private String pwd;

		RefundThread(String userId, String pwd) {
			this.userId = userId;
			this.pwd = pwd;
		}

		@Override
		public void run() {
			AlipayManager.getInstance().refund(userId, pwd, handler);
		}
	}

	/**
	 * Static, holding only a weak reference, so a pending message does not keep a closed activity
	 * alive; a reply that arrives after the activity is collected is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundActivity activity = (RefundActivity) mActivity.get();
			if (activity != null) {
				// Every reply dismisses the loading dialog. 0 opens the result page, 1 shows the
				// text in obj, -1 is a network error.
				activity.loadingDlg.dismiss();
				switch (msg.what) {
				case 0:
					activity.toResultPage();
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
}
