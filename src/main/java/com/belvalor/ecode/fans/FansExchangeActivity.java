/*
 * Lets the operator exchange a fan's points: it shows the fan held in the FansApi singleton,
 * checks the amount entered, then shows a loading dialog and calls commitIntegralConvert on
 * ExchangeThread. The thread posts a message to the static MyHandler, which acts on the UI thread.
 * Code 0 carries a FansIntegral to toResultPage, which stores the result rows in FansApi and opens
 * ResultFansActivity. Code 1 carries a text that is shown in a dialog with a single back button.
 * onCreate must create the handler before any submit, because the thread reads the static field.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.api.FansInfo;
import com.belvalor.ecode.fans.api.FansIntegral;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.RemoteImageView;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 粉丝积分兑换
 */
public class FansExchangeActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced on every onCreate, so results go to the most recently created exchange screen;
	 * getHandler hands it out.
	 */
	private static MyHandler handler; // 处理请求结果

	private Dialog loadingDlg; //正在加载对话框
	private RemoteImageView imgMember; // 会员 微信头像
	private TextView tvMember; // 会员 微信昵称
	private TextView tvLevel; // 会员等级
	private EditText editValue; // 兑换积分数量
	private EditText editState; // 兑换说明
	private Button btnSubmit;
	private Button btnBack;
	
	/**
	 * Read in onCreate and dereferenced by initView without a check, so a fan must already be set
	 * in FansApi before this screen opens.
	 */
	private FansInfo fansInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fans_detail_activity);
		
		handler = new MyHandler(this);
		
		fansInfo = FansApi.getInstance().getFansInfo();
		
		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// -----------------------粉丝相关信息-------------------------//
		imgMember = (RemoteImageView) findViewById(R.id.btn_shua);
		tvMember = (TextView) findViewById(R.id.tv_name);
		tvLevel = (TextView) findViewById(R.id.tv_level_content);

		TextView tvBalance = (TextView) findViewById(R.id.tv_balance_content);
		TextView tvPoints = (TextView) findViewById(R.id.tv_points_content);

		// ----------------------头部-------------------------//
		TextView title = (TextView) findViewById(R.id.tv_title);

		// ----------------------兑换积分以及兑换说明输入框-------------------------//
		editValue = (EditText) findViewById(R.id.expense_money);

		editState = (EditText) findViewById(R.id.expense_state);

		// ----------------------提交 以及返回-------------------------//
		btnSubmit = (Button) findViewById(R.id.button_submit);
		btnSubmit.setOnClickListener(this);

		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		// Numeric keyboard only; the entry is still checked in onClick before it is parsed.
		editValue.setInputType(InputType.TYPE_CLASS_NUMBER);

		title.setText("我要兑换");
		editValue.setHint("请输入积分数量");
		editState.setHint("请输入兑换说明");

		btnSubmit.setText("开始兑换");

		// 会员昵称
		String temp = fansInfo.getWxNickName();

		if (!TextUtils.isEmpty(temp)) {
			tvMember.setText(temp);
		} else {
			tvMember.setText("--");
		}

		temp = fansInfo.getFansLevelName();
		// 会员等级
		if (!TextUtils.isEmpty(temp)) {
			tvLevel.setText(temp);
		}

		long storeAmt = fansInfo.getStored();

		// Shown in yuan by dividing by 100.00, so 500 is displayed as "5.0元".
		tvBalance.setText(storeAmt / 100.00 + "元");
		tvPoints.setText(fansInfo.getIntegral() + "分");

		temp = fansInfo.getWxPhoto();

		if (!TextUtils.isEmpty(temp)) {
			imgMember.setImageUrl(temp);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_submit) {

			// Checks run in this order: empty, longer than 6 characters, contains a decimal point,
			// zero, more than the fan's points; the first check that fails shows its toast and
			// stops. For example, entering 1500 with 1200 points available stops at the last
			// check.
			String strPoints = editValue.getText().toString().trim();

			if (strPoints.equals("")) {
				ToastMaster.popToast(getApplicationContext(), "未输入积分数量");
				return;
			}
			// At most six digits keeps the value at or below 999999, well inside the int range
			// used by parseInt.
			if (strPoints.length() > 6) {
				ToastMaster.popToast(getApplicationContext(),
						"单笔积分兑换不\b能超过6位数，请重新输入！ ");
				return;
			}

			// Rejects entries such as "12.5" before parseInt would see them.
			if (strPoints.indexOf(".") != -1) {
				ToastMaster.popToast(getApplicationContext(), "积分必须为整数");
				return;
			}

			// Leading zeros are accepted: "007" becomes 7.
			int points = Integer.parseInt(strPoints);

			if (points == 0) {
				ToastMaster.popToast(getApplicationContext(), "兑换积分不能为0");
				return;
			}
			int availablePoints = fansInfo.getIntegral();

			if (points > availablePoints) {
				ToastMaster.popToast(getApplicationContext(), "积分不足");
				return;
			}
			

			// The dialog is shown before the thread starts, so the handler finds it to dismiss
			// whichever way the exchange ends.
			loadingDlg = createLoadingDialog(this, "");
			loadingDlg.show();
			new ExchangeThread().start();


		} else if (v.getId() == R.id.button_back) {
			finish();
		}
	}
	
	/**
	 * Reads the amount and remark from the fields again when it runs, calls the API, and maps the
	 * reply to a message: state "00", in any letter case, gives code 0 with the bean; any other
	 * state gives code 1 with the server's message; a null reply or a null state gives code 1 with
	 * the network-error text.
	 */
	private class ExchangeThread extends Thread{
		public void run() {
			int pointsnum = Integer.parseInt(editValue.getText().toString().trim());
			String remark = editState.getText().toString()
					.trim();
			// 获取积分兑换信息
			FansIntegral integral = FansApi.getInstance().commitIntegralConvert(fansInfo.getHyUserId(),
					pointsnum,remark);
			// obtainMessage binds the message to the handler, so sendToTarget delivers it on the
			// thread that created the handler in onCreate, which is the UI thread.
			Message msg = handler.obtainMessage();
			if (integral != null && integral.getStateCode() != null) {
				if (integral.getStateCode().equalsIgnoreCase("00")) {

					msg.what = 0;
					msg.obj = integral;

				} else {
					msg.what = 1;
					msg.obj = integral.getStateMsg();
				}
			} else {
				msg.what = 1;
				msg.obj = "网络服务异常!";
			}
			msg.sendToTarget();
		};
	}

	/**
	 * Builds a cancellable loading dialog around the inflated layout_loading view and starts its
	 * frame animation; msg becomes the tip text, and an empty string leaves it blank. The cancel
	 * listener does nothing, so backing out of the dialog does not stop the thread, and its result
	 * still arrives.
	 */
	private Dialog createLoadingDialog(Context context, String msg) {

		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog,
				null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage
				.getBackground();
		ani.start();// 开始动画

		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字   
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		dialog.setCancelable(true);// 可以用"返回键"取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		return dialog;
	}
	
	/**
	 * Returns the handler of the last exchange screen created, or null if none has been created
	 * yet.
	 */
	public static MyHandler getHandler() {
		return handler;
	}
	
	/**
	 * 单个返回键弹出对话框
	 */
	private void showSingleBackDialog(String title, String content){
		// Same pattern as the loading dialog's peers: the dialog is shown first, then its window's
		// content is swapped for the single-button layout.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.single_back_dialog);
		
		TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		
		TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
		tvContent.setText(content);
		
		Button btnBack = (Button) window.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * 跳转到结果页面
	 * @param bean 
	 */
	private void toResultPage(FansIntegral bean){
		// Builds seven title/content rows in a fixed order and stores them in the FansApi
		// singleton for ResultFansActivity to read; the remark comes from the input field, not
		// from the reply. The screen finishes afterwards, so going back does not return to the
		// filled form.
		ArrayList<ResultContentBean> results = new ArrayList<ResultContentBean>();

		ResultContentBean result0 = new ResultContentBean();
		result0.setTitle("兑换结果");
		result0.setContent("兑换成功");

		ResultContentBean result1 = new ResultContentBean();
		result1.setTitle("兑换时间");
		result1.setContent(bean.getConvertTime());
		
		ResultContentBean result2 = new ResultContentBean();
		result2.setTitle("交易流水");
		result2.setContent(bean.getFlowNo());

		ResultContentBean result3 = new ResultContentBean();
		result3.setTitle("兑换积分");
		result3.setContent(bean.getIntegral());

		ResultContentBean result4 = new ResultContentBean();
		result4.setTitle("剩余积分");
		result4.setContent(bean.getBalance());

		ResultContentBean result5 = new ResultContentBean();
		result5.setTitle("兑换说明");
		result5.setContent(editState.getText().toString());
		
		ResultContentBean result6 = new ResultContentBean();
		result6.setTitle("当前门店");
		result6.setContent(bean.getStoreName());

		results.add(result0);
		results.add(result1);
		results.add(result2);
		results.add(result3);
		results.add(result4);
		results.add(result5);
		results.add(result6);

		FansApi.getInstance().setResults(results);

		Intent intent = new Intent(this, ResultFansActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 渲染界面 
	 */
	public static class MyHandler extends Handler {
		/**
		 * Held weakly so that a late reply neither keeps a closed screen alive nor acts on it.
		 */
		WeakReference<FansExchangeActivity> mActivity;
		MyHandler(FansExchangeActivity activity) {
			mActivity = new WeakReference<FansExchangeActivity>(activity);
		}
		/**
		 * Both result cases dismiss the loading dialog before anything else; a screen created anew
		 * while the exchange ran (e.g. turned) has none and still shows the result. Exceptions, such
		 * as a wrong msg.obj type, are swallowed.
		 */
		public void handleMessage(Message msg) {
			FansExchangeActivity activity = mActivity.get();
			if (activity != null) {
				try {
					switch (msg.what) {
					case 0:  //兑换成功
						if (activity.loadingDlg != null)
							activity.loadingDlg.dismiss();
						// For code 0 the thread always puts a FansIntegral here; for code 1 it
						// puts a String.
						FansIntegral bean = (FansIntegral) msg.obj;
						
						activity.toResultPage(bean);
						break;
					case 1:  //兑换失败
						if (activity.loadingDlg != null)
							activity.loadingDlg.dismiss();
						activity.showSingleBackDialog("请求失败", (String) msg.obj);
						break;
					default:
						break;
					}
				} catch (Exception e) {

				}
			}
		}
	}
}
