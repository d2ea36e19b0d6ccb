/*
 * Shows one fan's nickname, level, stored balance, points and photo, all read from the shared
 * FansApi singleton, and sends taps on to the exchange, store-value or expense screens. onCreate
 * wires the click listeners and then fills the views through initInfo. onClick checks that a fan
 * is held, opens the chosen screen, and then closes this one. MyHandler can refresh the nickname,
 * level and photo through setFansInfo when it receives message 2, and it holds the activity only
 * weakly.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.api.FansInfo;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.RemoteImageView;

import java.lang.ref.WeakReference;

public class FansDetailActivity extends Activity implements View.OnClickListener {

	
	//日志标签
	private final String TAG = "FansDetailActivity";

	private RemoteImageView imgMember; //会员 微信头像
	private TextView tvMember; //会员 微信昵称
	private TextView tvLevel;   //会员等级
	private RelativeLayout layoutExchange;  //积分兑换布局
	private RelativeLayout layoutExpense;    //扫码消费布局
	private RelativeLayout layoutStore;      //会员储值布局
	private Button btnBack;                  //返回按钮
	/**
	 * Fan taken from the FansApi singleton in onCreate; it may be null, so initInfo and onClick
	 * both check it before use.
	 */
	private FansInfo fansInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fans_info_activity);

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("粉丝信息");

		layoutExchange = (RelativeLayout) findViewById(R.id.layout_exchange);
		layoutExpense = (RelativeLayout) findViewById(R.id.layout_expense);
		layoutStore = (RelativeLayout) findViewById(R.id.layout_store);
		btnBack = (Button) findViewById(R.id.button_back);

		layoutExchange.setOnClickListener(this);
		layoutExpense.setOnClickListener(this);
		layoutStore.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		// The fan is handed over through the singleton, not through the Intent; a null fan is only
		// logged, and the screen still opens with its views unfilled.
		fansInfo = FansApi.getInstance().getFansInfo();
		if (fansInfo == null) {
			Log.d(TAG, "粉丝信息传递失败");
		}

		initInfo();
	}

	private void initInfo() {
		imgMember = (RemoteImageView) findViewById(R.id.btn_shua);
		tvMember = (TextView) findViewById(R.id.tv_name);
		tvLevel = (TextView) findViewById(R.id.tv_level_content);

		TextView tvBalance = (TextView) findViewById(R.id.tv_balance_content);
		TextView tvPoints = (TextView) findViewById(R.id.tv_points_content);
		
		// With no fan held, every view keeps its layout default.
		if (fansInfo != null) {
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

			// The stored amount is divided by 100 to show yuan; because the division is done as a
			// double, 12345 shows as "123.45元" and 500 shows as "5.0元".
			tvBalance.setText(storeAmt / 100.00 + "元");
			tvPoints.setText(fansInfo.getIntegral() + "分");

			temp = fansInfo.getWxPhoto();

			if (!TextUtils.isEmpty(temp)) {
				imgMember.setImageUrl(temp);
			}
		}
	}
	
	/**
	 * Re-reads the fan from the singleton and refreshes only the level, nickname and photo,
	 * leaving balance and points as they were; unlike initInfo it sets the level even when it is
	 * empty and does not check for null.
	 */
	private void setFansInfo() {
		fansInfo = FansApi.getInstance().getFansInfo();

		// 会员等级
		tvLevel.setText(fansInfo.getFansLevelName());

		// 会员昵称
		String temp = fansInfo.getWxNickName();

		if (!TextUtils.isEmpty(temp)) {
			tvMember.setText(temp);
		} else {
			tvMember.setText("--");
		}

		temp = fansInfo.getWxPhoto();

		if (!TextUtils.isEmpty(temp)) {
			imgMember.setImageUrl(temp);
		}

	}

	@Override
	public void onClick(View v) {
		// Without a fan (none held, e.g. the app was restarted under this screen) no entry can
		// open; the screen closes, back to the search.
		if (fansInfo == null) {
			finish();
			return;
		}
		if (v.getId() == R.id.layout_exchange) {
			Intent intent = new Intent(this, FansExchangeActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.layout_store) {
			// Store value is refused when the fan has no mobile number: a dialog explains why, and
			// a notice to the fan is pushed on a background thread so the network call stays off
			// the UI thread; the return skips the finish below, so the screen stays under the
			// dialog.
			if(TextUtils.isEmpty(fansInfo.getMobile())){
				String tips = fansInfo.getWxNickName() + "暂未绑定手机号码，为了账户安全，请进入微信公众号个人中心绑定！";
				showSingleBackDialog("提示", tips);
				new Thread() {
					public void run() {
						FansApi.getInstance().pushNotBindingMsg(fansInfo.getHyUserId());
					};
				}.start();
				return;
			}
			Intent intent = new Intent(this, FansStoreActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.layout_expense) {
			Intent intent = new Intent(this, FansExpenseActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.button_back) {
			finish();
		}
		// Every tap that reaches here closes this screen, so the screen just started takes its
		// place in the back stack.
		finish();
	}

	
	/**
	 * The AlertDialog is shown before its window's content is replaced with the custom layout, and
	 * only then are the title, text and button looked up inside that window; the button only
	 * dismisses the dialog.
	 */
	private void showSingleBackDialog(String title, String content){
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
	 * 渲染界面 
	 */
	public static class MyHandler extends Handler {
		/**
		 * The reference is weak so that a message still queued cannot keep a closed screen alive;
		 * once the activity is gone, messages are dropped.
		 */
		WeakReference<FansDetailActivity> mActivity;
		MyHandler(FansDetailActivity activity) {
			mActivity = new WeakReference<FansDetailActivity>(activity);
		}
		public void handleMessage(Message msg) {
			FansDetailActivity activity = mActivity.get();
			if (activity != null) {
				try {
					switch (msg.what) {
					// Message 2 refreshes the fan views; every other code is ignored, and any
					// exception is swallowed.
					case 2:  //获取粉丝信息
						activity.setFansInfo();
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
