/*
 * Lets staff charge a fan's stored balance. The screen shows the fan held by FansApi and turns
 * each typed amount into a discounted payable total. On submit it checks that total against the
 * balance, then asks for a payment password. ConsumeThread sends the charge off the UI thread and
 * posts the outcome through the static MyHandler, which either builds the receipt list for
 * ResultFansActivity or shows an error dialog. The fields total and dDiscount are shared: onResume
 * may set the discount, setEdtActual writes total, and onClick and ConsumeThread read it.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.api.FansConsume;
import com.belvalor.ecode.fans.api.FansInfo;
import com.belvalor.ecode.global.MemberManager;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.PasswordInputDialog;
import com.belvalor.ecode.widget.RemoteImageView;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 消费界面
 */
public class FansExpenseActivity extends Activity implements View.OnClickListener {

	private RemoteImageView imgMember;
	private TextView tvMember;

	private TextView tvLevel;

	private EditText editValue, editState;

	private Button btnSubmit, btnBack;
	// actualNumTv 实际消费额
	private TextView actualNumTv;
	// 合计消费
	private double total = 0.00;

	// 粉丝折扣
	private double dDiscount = 1.00;

	/**
	 * Kept as a field so the listener callbacks created with it can dismiss the dialog that owns
	 * them.
	 */
	private PasswordInputDialog passworddialog;
	/**
	 * Shown from the moment a password is accepted until MyHandler receives the outcome of the
	 * charge.
	 */
	private Dialog loadingDlg;

	/**
	 * Fan snapshot read once from FansApi in onCreate; initView dereferences it at once, so
	 * FansApi must already hold a fan when this screen starts.
	 */
	private FansInfo fansInfo;

	/**
	 * Static so ConsumeThread and getHandler reach it without a screen reference; each onCreate
	 * replaces it, so results go to the newest screen, which it holds only weakly.
	 */
	private static MyHandler handler;

	// 折扣行
	private LinearLayout layoutDiscount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_detail_activity);

		this.layoutDiscount = (LinearLayout) findViewById(R.id.layout_discount);

		this.layoutDiscount.setVisibility(View.VISIBLE);

		handler = new MyHandler(this);

		fansInfo = FansApi.getInstance().getFansInfo();

		initView();
	}

	private void initView() {

		imgMember = (RemoteImageView) findViewById(R.id.btn_shua);
		tvMember = (TextView) findViewById(R.id.tv_name);
		tvLevel = (TextView) findViewById(R.id.tv_level_content);
		TextView tvBalance = (TextView) findViewById(R.id.tv_balance_content);
		TextView tvPoints = (TextView) findViewById(R.id.tv_points_content);

		TextView title = (TextView) findViewById(R.id.tv_title);

		editValue = (EditText) findViewById(R.id.expense_money);
		editState = (EditText) findViewById(R.id.expense_state);
		btnSubmit = (Button) findViewById(R.id.button_submit);
		btnBack = (Button) findViewById(R.id.button_back);

		actualNumTv = (TextView) findViewById(R.id.fans_sum);

		editValue.addTextChangedListener(watcher);

		btnSubmit.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		title.setText("我要消费");
		editValue.setHint("请输入消费金额");
		editState.setHint("请输入消费说明");

		btnSubmit.setText("结  算");

		// A missing nickname shows "--", whereas a missing level name leaves the layout's own text
		// in place.
		String temp = fansInfo.getWxNickName();

		if (!TextUtils.isEmpty(temp)) {
			tvMember.setText(temp);
		} else {
			tvMember.setText("--");
		}

		temp = fansInfo.getFansLevelName();
		if (!TextUtils.isEmpty(temp)) {
			tvLevel.setText(temp);
		}

		long storeAmt = fansInfo.getStored();
		// The balance is stored in hundredths and shown in yuan, e.g. 12345 becomes "123.45元".
		tvBalance.setText(storeAmt / 100.00 + "元");
		tvPoints.setText(fansInfo.getIntegral() + "分");

		temp = fansInfo.getWxPhoto();

		if (!TextUtils.isEmpty(temp))
			imgMember.setImageUrl(temp);
	}

	@Override
	protected void onResume() {
		super.onResume();

		editValue.addTextChangedListener(watcher);

		TextView tvDiscount = (TextView) findViewById(R.id.fans_discount);

		// rate is a percentage: 85 gives dDiscount 0.85. A rate of 0 means no discount and leaves
		// dDiscount at its current value, 1.00 on a new screen.
		int rate = fansInfo.getMemberLevelRate();

		if (rate == 0) {
			tvDiscount.setText("粉丝折扣：无");
		} else {
			this.dDiscount = rate / 100.00;

			tvDiscount.setText("粉丝折扣：" + rate + "%");
		}
		// An amount restored into a screen created anew (e.g. turned) was worked out before this
		// discount was known.
		if (editValue.length() > 0)
			setEdtActual();

	}

	/********************* 编辑框数据验证通用方法 ********************************/
	TextWatcher watcher = new TextWatcher() {

		private int selectionStart = 0;
		private int selectionEnd = 0;
		private CharSequence temp = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The full new text is saved here because afterTextChanged reads this copy rather than
			// its own argument.
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// temp is the full text captured in onTextChanged. Input that breaks the amount format or
		// exceeds 99999.00 has the character before the cursor removed; a deletion that leaves the
		// cursor at 0 ("1.5" to ".5") has none and is kept for the next key. Every change
		// recomputes the payable total.
		@Override
		public void afterTextChanged(Editable s) {

			selectionStart = editValue.getSelectionStart();
			selectionEnd = editValue.getSelectionEnd();

			if (temp.length() > 0) {
				double dTemp = 0.00;
				try {
					// Text such as "1.2." does not parse and keeps dTemp at 0, leaving the format
					// check to reject it.
					dTemp = Double.parseDouble(temp.toString());
				} catch (Exception ex) {

				}
				// For example, typing 6 after "99999" gives 999996, which exceeds 99999.00, so the
				// 6 just before the cursor is removed.
				if ((!checkStringValiable(temp) || dTemp > 99999.00) && selectionStart > 0) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					editValue.setText(s);
					editValue.setSelection(tempSelection);
				}
				setEdtActual();
			} else {
				setEdtActual();
			}

		}
	};

	/**
	 * 验证字符串是否精度合法
	 */
	private boolean checkStringValiable(CharSequence temp) {
		// Rules: no leading dot, no leading zero unless a dot follows it, at most one dot, and at
		// most two digits after the dot. So ".5", "05" and "1.2.3" fail, while "0.5" and "12.34"
		// pass.
		boolean state = true;

		char firstString = temp.charAt(0);
		if (firstString == '.') {
			state = false;
		} else {
			if (temp.length() > 1) {
				char secondString = temp.charAt(1);
				// A lone "0" passes, since this check needs a second character.
				if (firstString == '0' && secondString != '.') {
					return false;
				}
			}

			String content = temp.toString();
			int firstDot = content.indexOf(".");
			int lastDot = content.lastIndexOf(".");

			if (firstDot != lastDot) {
				state = false;
			} else {
				int len = content.length();

				// lastDot < len - 3 means three or more digits follow the dot: in "1.234" the dot
				// sits at 1, below 5 - 3 = 2, so the text is rejected.
				if (lastDot != -1 && len > 3) {
					if (lastDot < (len - 3)) {
						state = false;
					}
				}
			}
		}

		return state;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_submit) {

			String strAmount = editValue.getText().toString().trim();

			if (strAmount.equals("")) {
				ToastMaster.popToast(this, "应付金额不能为空");
				return;
			}

			double dAmount = 0.00;

			try {
				dAmount = Double.parseDouble(strAmount);
			} catch (Exception ex) {
			}
			// Text that fails to parse also lands here as zero, so it is reported as a zero amount
			// rather than as malformed.
			if (dAmount == 0.00) {
				ToastMaster.popToast(this, "应付金额不能为零");
				return;
			}

			// Compares the balance in yuan with the amount charged: the discounted total as shown.
			double sum = fansInfo.getStored() / 100.00;

			// total goes through convertDoubleToAmount and back, so the balance is compared with
			// the same figure the screen shows and ConsumeThread sends.
			if (sum < Double.parseDouble(Utils.convertDoubleToAmount(total))) {

				ToastMaster.popToast(this, "付款金额不足，当前合计支付金额为:"
						+ sum + "元");
				return;
			}

			// The charge starts only once a non-empty password is entered in this dialog.
			showPasswordDialog(this);

		} else if (v.getId() == R.id.button_back) {
			this.finish();
		}

	}

	/************************* 根据折扣计算实际金额 *************************************************************/
	private void setEdtActual() {
		// Empty or unparseable text gives an amount of 0, so the total falls to 0 as the field is
		// cleared.
		double dAmount = 0.00;
		String strAmount = editValue.getText().toString().trim();
		if (!strAmount.equals("")) {
			try {
				dAmount = Double.parseDouble(strAmount);
			} catch (Exception ex) {

			}
		}

		Log.d("实际消费", "折扣：" + dDiscount);

		// With a rate of 85, an entry of 200 gives a total of 170; the result is then formatted
		// into the payable line.
		total = Utils.mul(dAmount, dDiscount);

		Log.d("实际消费", "实际消费额：" + total);

		actualNumTv.setText(Utils.convertDoubleToAmount(total));

	}

	/************************************** 密码输入框操作 ***********************************************************/
	/**
	 * 密码输入框
	 */
	private void showPasswordDialog(final Context context) {

		passworddialog = new PasswordInputDialog(context, R.style.customDialog,
				new PasswordInputDialog.PriorityListener() {

					@Override
					public void cancelUI() {
						passworddialog.dismiss();
					}

					@Override
					public void comment(String password) {
						// An empty password keeps the dialog open and only shows a prompt.
						if (TextUtils.isEmpty(password)) {
							ToastMaster.popToast(context, "请填写支付密码...");
						} else {

							passworddialog.dismiss();

							// The loading dialog is created and shown before the thread starts, so
							// it is already set when the handler dismisses it.
							loadingDlg = createLoadingDialog(
									FansExpenseActivity.this, "");

							loadingDlg.show();
							// Runs the network call off the UI thread; the outcome comes back
							// through handler.
							new ConsumeThread(password).start();

						}
					}

					@Override
					public void forgetpassword() {
						// Stores the fan's id in MemberManager before opening
						// ForgetPasswordActivity; the password dialog stays open behind it.
						MemberManager.getInstance().setCardNo(fansInfo.getHyUserId());
						Intent intent = new Intent(context,
								ForgetPasswordActivity.class);
						context.startActivity(intent);
					}

				});

		Window win = passworddialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();

		params.y = 0;

		params.dimAmount = 0.0f;

		passworddialog.setCanceledOnTouchOutside(true);

		passworddialog.show();

	}

	/******************************* 加载中进度条对框 *****************************************************************/
	private Dialog createLoadingDialog(Context context, String msg) {

		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog,
				null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.layout_loading);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// The frame animation has to be set as the background before getBackground can be cast to
		// AnimationDrawable.
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		// 把image视图换成Animation视图
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Back cancels the dialog, and the empty cancel listener means cancelling only hides it:
		// ConsumeThread keeps running and the handler still reports the result.
		dialog.setCancelable(true);

		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		return dialog;
	}

	/****************************** 消费 **********************************************************************/
	/**
	 * 线程，执行粉丝消费
	 */
	private class ConsumeThread extends Thread {

		String password;

		public ConsumeThread(String password) {
			this.password = password;
		}

		@Override
		public void run() {

			// The amount is sent in hundredths, as shown (rounded to the cent), e.g. 12.345 becomes
			// 1235.
			String remark = editState.getText().toString().trim();

			// convertDoubleToAmount gives the two-decimal string the screen shows; multiplying by
			// 100 and rounding yields whole hundredths.
			long amount = Math.round(Double.parseDouble(Utils.convertDoubleToAmount(total)) * 100.00);

			Log.d("消费", "实际消费额：" + total);

			// This blocking call runs on the worker thread; every reply, including null, is turned
			// into exactly one message.
			FansConsume consume = FansApi.getInstance().commitFansConsume(
					fansInfo.getHyUserId(), password, amount, remark);

			Message msg = handler.obtainMessage();
			// 设置出错需要的信息
			if (consume != null && consume.getStateCode() != null) {

				if (consume.getStateCode().equalsIgnoreCase("00")) {
					msg.what = 0;
					msg.obj = consume;

				} else {
					msg.what = 1;
					msg.obj = consume.getStateMsg();
				}

			} else {
				msg.what = 1;
				msg.obj = "网络服务异常！";
			}

			msg.sendToTarget();
		}
	}

	/**
	 * Handler对象 处理消费结果
	 */
	public static class MyHandler extends Handler {

		/**
		 * Weak, so a finished screen can be collected while a charge is running; when get()
		 * returns null, the message is dropped.
		 */
		WeakReference<FansExpenseActivity> mActivity;

		MyHandler(FansExpenseActivity activity) {
			mActivity = new WeakReference<FansExpenseActivity>(activity);
		}

		public void handleMessage(Message msg) {

			FansExpenseActivity activity = mActivity.get();

			if (activity != null) {
				// A screen created anew while the payment ran (e.g. turned) has no loading dialog and
				// still shows the result. Exceptions here are swallowed, so a failure while showing
				// the result leaves no trace.
				try {

					switch (msg.what) {

					case 0:

						if (activity.loadingDlg != null)
							activity.loadingDlg.dismiss();

						// 成功跳出
						FansConsume bean = (FansConsume) msg.obj;

						activity.toResultPage(bean);

						break;

					case 1:

						if (activity.loadingDlg != null)
							activity.loadingDlg.dismiss();
						// 提醒弹窗
						activity.showSingleBackDialog("请求失败",
								(String) msg.obj);

						break;
					default:
						break;
					}

				} catch (Exception ex) {

				}

			}
		}
	}

	/**
	 * Gives other code the handler of the most recently created screen; it is null until the first
	 * onCreate.
	 */
	public static MyHandler getHandler() {
		return handler;
	}

	/******************************************** 单个确定按钮提醒窗口通用方法 *********************************************/
	/**
	 * 显示提醒窗口
	 */
	private void showSingleBackDialog(String title, String content) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The custom layout is set on the window after show(), so it replaces the AlertDialog's
		// default content.
		dlg.show();

		Window window = dlg.getWindow();

		window.setContentView(R.layout.single_back_dialog);

		TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);

		tvTitle.setText(title);

		TextView tvContent = (TextView) window.findViewById(R.id.tv_content);

		tvContent.setText(content);

		Button btnBack = (Button) window.findViewById(R.id.btn_back);

		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.dismiss();
			}

		});

	}

	/**
	 * 跳转到消费结果页面
	 */
	private void toResultPage(FansConsume bean) {
		// result0 heads the result list as its title, followed by store, cashback and balance,
		// result1 to result5 and the remark.
		ArrayList<ResultContentBean> results = new ArrayList<ResultContentBean>();

		ResultContentBean result0 = new ResultContentBean();
		// 交易结果
		result0.setTitle("消费结果");
		result0.setContent("交易成功");

		ResultContentBean result1 = new ResultContentBean();
		// 消费时间
		result1.setTitle("消费时间");
		result1.setContent(bean.getConsumeTime());

		ResultContentBean result2 = new ResultContentBean();
		// 消费流水
		result2.setTitle("消费流水号");
		result2.setContent(bean.getFlowNo());

		ResultContentBean result3 = new ResultContentBean();
		// 应收金额
		result3.setTitle("应收金额");
		result3.setContent(editValue.getText().toString().trim() + "元");

		ResultContentBean result4 = new ResultContentBean();
		// 实收金额
		result4.setTitle("实收金额");
		// The paid line and the stored-card line both use the discounted total as shown, while the
		// receivable line uses the typed amount.
		String strEdit = actualNumTv.getText().toString().trim();
		result4.setContent(strEdit + "元");

		ResultContentBean result5 = new ResultContentBean();
		// 储值卡消费金额
		result5.setTitle("储值卡消费金额");
		result5.setContent(actualNumTv.getText().toString().trim() + "元");

		ResultContentBean result6 = new ResultContentBean();
		// 当前门店
		result6.setTitle("当前门店");
		result6.setContent(bean.getStoreName());

		results.add(result0);
		results.add(result6);

		ResultContentBean result7 = new ResultContentBean();
		// 返现金额
		result7.setTitle("返现金额");
		// Cashback and balance arrive in hundredths: 1500 shows as "15.0元".
		result7.setContent(bean.getBackAmount() / 100.00 + "元");

		results.add(result7);

		ResultContentBean result8 = new ResultContentBean();
		// 当前余额
		result8.setTitle("当前余额");
		result8.setContent(bean.getBalance() / 100.00 + "元");

		results.add(result8);

		ResultContentBean result10 = new ResultContentBean();
		result10.setTitle("消费说明");
		result10.setContent(editState.getText().toString());

		results.add(result1);
		results.add(result2);
		results.add(result3);
		results.add(result4);

		results.add(result5);

		results.add(result10);

		// The list is handed over through FansApi rather than the Intent; finishing takes this
		// screen off the back stack once the charge has succeeded.
		FansApi.getInstance().setResults(results);

		Intent intent = new Intent(this, ResultFansActivity.class);
		startActivity(intent);
		this.finish();

	}

}
