/*
 * Shows the result of a verification query on a title/value list. Each resume normally swaps in a
 * loading layout, shows a progress dialog and runs client.getSearchVerify on a new thread, passing
 * the static handler. That handler runs on the main thread. Message 0 carries a JSON string that
 * refresh turns into rows, and message 1 carries a message that initErrorView shows. A screen-off
 * pause sets IS_OnResume, so the next resume skips the query and keeps the current layout. Back
 * clears both static flags and switches the main tabs to home.
 */
package com.belvalor.ecode.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryNewResult_Activity extends BaseActivity implements View.OnClickListener {
	private ListView result_list;
	private ProgressDialog progressDlg;
	private ResultContentAdapter adapter;
	private ArrayList<ResultContentBean> results;
	private VerificationManager client = new VerificationManager();

	private CodeTopBean ctb;

	/**
	 * Static flags are shared by all instances and outlive the activity. IS_OnResume is set when
	 * the pause happens with the screen off, and cleared by the next resume or on Back.
	 */
	public static Boolean Is_Start_Xun_OnResume = false;
	public static Boolean IS_OnResume = false;// 判断系统是否是resume重启后进入查询界面，false为主动跳到查询页面
	/**
	 * Built alongside results, holding each row as a single "title:value" string.
	 */
	private ArrayList<String> arrListInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_empty_layout);
		this.setHeadTitle("查询结果");
		btnBack.setOnClickListener(this);
		// The handler is created here, before the first onResume starts the query, so the
		// background thread always has a handler to post to. Each new instance replaces the static
		// one.
		handler = new MyHandler(this);
	}

	/**
	 * This is static so getHandler can hand it out. It holds the activity only through a weak
	 * reference.
	 */
	private static MyHandler handler;

	@Override
	protected void onResume() {

		super.onResume();
		// After a screen-off pause, the query is not re-run and the screen already shown stays, once.
		if (!IS_OnResume) {
			setContentView(R.layout.query_empty_layout);
			this.setHeadTitle("查询结果");
			btnBack.setOnClickListener(this);
			// The dialog is indeterminate and cancelable. Cancelling only hides it, and the query
			// thread keeps running.
			progressDlg = ProgressDialog.show(this, null, "正在查询，请稍后...", true,
					true);
			// The network call runs off the main thread. Its outcome comes back only through
			// messages to handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					client.getSearchVerify(handler);
				}
			}).start();
		} else {
			IS_OnResume = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();// 如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
		// A pause with the screen still on, such as leaving for another screen, leaves the flag
		// false, so the next resume queries again.
		if (!isScreenOn) {
			QueryNewResult_Activity.IS_OnResume = true;
		}
	}

	/**
	 * Dismisses any progress dialog still showing, then replaces the whole layout with the failure
	 * layout and puts message into error_info.
	 */
	private void initErrorView(String message) {
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		setContentView(R.layout.query_fail_layout);
		this.setHeadTitle("查询结果");
		btnBack.setOnClickListener(this);
		TextView errorText = (TextView) findViewById(R.id.error_info);
		errorText.setText(message);

	}

	/**
	 * Adds rows for the known top-level keys in a fixed order, and only those present. Then it
	 * adds one row per key of each object in the custom array. For example,
	 * {"totalNum":"3","usedNum":"1"} gives the rows 凭证总数:/3 and 已验数量:/1.
	 */
	private void refresh(String json) {
		setContentView(R.layout.query_result_layout);
		this.setHeadTitle("查询结果");
		btnBack.setOnClickListener(this);
		result_list = (ListView) findViewById(R.id.lv_results);
		result_list.setEnabled(true);
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		try {
			results = new ArrayList<ResultContentBean>();
			arrListInfo = new ArrayList<String>();
			JSONObject object = new JSONObject(json);
			ResultContentBean result = new ResultContentBean();
			if (object.has("totalNum")) {
				result.setTitle("凭证总数:");
				result.setContent(object.getString("totalNum"));
				results.add(result);
				arrListInfo.add("凭证总数:" + object.getString("totalNum"));
				// A fresh bean is made only after one has been added, so an absent key reuses the
				// unused bean.
				result = new ResultContentBean();
			}
			if (object.has("usedNum")) {
				result.setTitle("已验数量:");
				result.setContent(object.getString("usedNum"));
				results.add(result);
				arrListInfo.add("已验数量:" + object.getString("usedNum"));
				result = new ResultContentBean();
			}
			if (object.has("verifyTime")) {
				result.setTitle("验证时间:");
				result.setContent(object.getString("verifyTime"));
				results.add(result);
				arrListInfo.add("验证时间:" + object.getString("verifyTime"));
				result = new ResultContentBean();
			}
			if (object.has("verifyResult")) {
				result.setTitle("验证结果:");
				result.setContent(object.getString("verifyResult"));
				results.add(result);
				arrListInfo.add("验证结果:" + object.getString("verifyResult"));
				result = new ResultContentBean();
			}
			if (object.has("lastNum")) {
				result.setTitle("可用数量:");
				result.setContent(object.getString("lastNum"));
				results.add(result);
				arrListInfo.add("可用数量:" + object.getString("lastNum"));

			}
			if (object.has("custom")) {
				// Because custom is read with getString and parsed again, it works whether it is
				// stored as a JSON array or as a string holding one.
				String custom = object.getString("custom");
				JSONArray sub = new JSONArray(custom);

				for (int i = 0; i < sub.length(); i++) {
					JSONObject item = sub.getJSONObject(i);
					Iterator<String> keys = item.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						result = new ResultContentBean();
						result.setTitle(key + ":");
						result.setContent(item.getString(key));
						results.add(result);
						arrListInfo.add(key + ":" + item.getString(key));
					}
				}
			}
			adapter = new ResultContentAdapter(results, this);
			result_list.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
			initErrorView("系统响应异常！");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Marks that the system saved state. Both back paths reset it to false.
		Is_Start_Xun_OnResume = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Is_Start_Xun_OnResume = false;
			IS_OnResume = false;
			// Modes 1 and 2 both go home. In any other mode Back does nothing, yet it is still
			// consumed because flag stays true.
			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu goes home without clearing the static flags.
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public static MyHandler getHandler() {
		return handler;
	}

	public static class MyHandler extends Handler {
		WeakReference<QueryNewResult_Activity> mActivity;

		MyHandler(QueryNewResult_Activity activity) {
			mActivity = new WeakReference<QueryNewResult_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is dropped.
			QueryNewResult_Activity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 0:
					activity.refresh((String) msg.obj);
					break;
				case 1:
					activity.initErrorView((String) msg.obj);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the header back button is handled here. It behaves the same as the Back key.
		if (v.getId() == R.id.button_back) {
			Is_Start_Xun_OnResume = false;
			IS_OnResume = false;
			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
		}

	}

}
