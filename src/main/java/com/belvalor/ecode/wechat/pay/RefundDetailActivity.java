/*
 * Second refund screen: shows the current order's time, number, total and refundable amount,
 * validates the amount the user types, and starts the refund on a worker thread. Amounts are held
 * as int cents and shown in yuan; the refundable limit is the total fee minus the fee already
 * refunded. Unless the manager reports audit mode, an account and password are also required and
 * passed to the refund call. In audit mode both are sent as empty strings. The reply goes to the
 * static handler, which opens the result page on success.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class RefundDetailActivity extends BaseActivity {

	private static MyHandler handler;

	/**
	 * Read once in onCreate from the manager and must be non-null before initUI dereferences it.
	 */
	private WechatPayOrderBean order = null;
	// 为true时不需要输入账号和密码
	private boolean isAudit = false;

	private EditText edtAmount;
	private EditText edtAccount;
	private EditText edtPwd;

	// 允许的最大退款额度
	private int refundAmount = 0;

	/**
	 * A what code asking the handler to dismiss the AlertDialog carried in msg.obj. Senders must
	 * put an AlertDialog there or the cast fails.
	 */
	private static final int DISMISS_DIALOG = 53;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wechatpay_refund_action_layout);

		handler = new MyHandler(this);

		order = WechatPayManager_S.getInstance().getCurrentOrder();
		isAudit = WechatPayManager_S.getInstance().isAudit();

		initUI();
	}

	private void initUI() {
		setHeadTitle("退款");

		TextView tvTime = (TextView) findViewById(R.id.tv_time_content);
		tvTime.setText(order.getTime());

		TextView tvNumber = (TextView) findViewById(R.id.tv_num_content);
		tvNumber.setText(order.getOutTradeNo());

		// Converts cents to yuan for display. For example, a total fee of 1050 becomes 10.5 before
		// Utils.convertDoubleToAmount formats it.
		double amount = new BigDecimal(Double.valueOf(order
				.getTotalFee()) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		TextView tvAmount = (TextView) findViewById(R.id.tv_amount_content);
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(amount) + "元");

		// For example, a total of 1050 with 300 already refunded gives 750 cents, shown as 7.5. At
		// 0, every input of at least 1 cent fails the greater-than check below.
		refundAmount = order.getTotalFee() - order.getRefundFee();
		amount = new BigDecimal(Double.valueOf(refundAmount) / 100)
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		TextView tvRefund = (TextView) findViewById(R.id.tv_refund_content);
		tvRefund.setText("￥" + Utils.convertDoubleToAmount(amount) + "元");

		edtAmount = (EditText) findViewById(R.id.edt_amount);

		// In audit mode edtAccount and edtPwd stay null. Every later use of them is guarded by
		// !isAudit.
		if (isAudit) {
			((LinearLayout) findViewById(R.id.layout_account))
					.setVisibility(View.GONE);
		} else {
			((LinearLayout) findViewById(R.id.layout_account))
					.setVisibility(View.VISIBLE);

			edtAccount = (EditText) findViewById(R.id.edt_account);
			edtPwd = (EditText) findViewById(R.id.edt_pwd);
		}

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String amount = edtAmount.getText().toString();
				if (amount.equals("")) {
					showToast(getString(R.string.tips_amount_empty));
				} else {
					// Converts yuan input to cents. intValue drops digits past two decimals, so
					// "12.345" becomes 1234. Text that is no number, such as ".", counts as 0.
					int refundFee;
					try {
						refundFee = new BigDecimal(amount).multiply(
								new BigDecimal(100)).intValue();
					} catch (NumberFormatException e) {
						refundFee = 0;
					}
					// With a limit of 750, input "7.5" gives 750 and passes, while "7.51" gives
					// 751 and is rejected.
					if (refundFee < 1) {
						showToast("退款金额最小为0.01元");
					} else if (refundFee > refundAmount) {
						showToast("退款金额不得大于可退金额");
					} else {
						// 设置退款额度
						WechatPayManager_S.getInstance().setRefundFee(
								refundFee);
						// The fee is stored in the manager before the credential checks, so an
						// early return below still leaves the new fee set.
						String account = "";
						String password = "";
						if (!isAudit) {
							account = edtAccount.getText().toString();
							if (account.equals("")) {
								showToast(getString(R.string.tips_account_empty));
								return;
							}
							password = edtPwd.getText().toString();
							if (password.equals("")) {
								showToast(getString(R.string.tips_password_empty));
								return;
							}
							// The fields are cleared once read, so after a failed refund the user
							// must type both again.
							edtAccount.setText("");
							edtPwd.setText("");
						}
						// The dialog stays up until the handler receives the refund reply.
						loadingDlg.show();
						new RefundThread(account, password).start();
					}
				}
			}
		});
	}

	/**
	 * finish() means Back from the result page does not return to this form.
	 */
	private void toResultPage() {
		Intent intent = new Intent(this, RefundResultActivity.class);
		startActivity(intent);
		finish();
	}

	public static MyHandler getHandler() {
		return handler;
	}

	private class RefundThread extends Thread {
		private String userId = "";
		private String pwd = "";

		public RefundThread(String userId, String pwd) {
			this.userId = userId;
			this.pwd = pwd;
		}

		@Override
		public void run() {

			super.run();
			WechatPayManager_S.getInstance().refund(userId, pwd, handler);

		}
	}

	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundDetailActivity activity = (RefundDetailActivity) mActivity
					.get();
			if (activity != null) {
				activity.loadingDlg.dismiss();
				// The loading dialog is dismissed for every code. 0 opens the result page, -1 and
				// 1 show errors, and DISMISS_DIALOG closes the dialog passed in msg.obj.
				switch (msg.what) {
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case 0:
					activity.toResultPage();
					break;
				case DISMISS_DIALOG:
					((AlertDialog) msg.obj).dismiss();
					break;
				}
			}
		}
	}

}
