/*
 * Looks up a fan by a code typed into edt_number or returned by ScanFansCodeActivity. search
 * disables the search button and shows the loading dialog before GetFansInfoThread calls FansApi
 * off the main thread. The thread turns the outcome into a message code (0 found, 1 no such fan,
 * -1 failure) that MyHandler handles on the main thread, where it re-enables the button and opens
 * FansDetailActivity on 0.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.api.FansInfo;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.ref.WeakReference;

/**
 * 粉丝服务: finds a fan by the code typed in edt_number or scanned, keeps the result in FansApi and
 * opens FansDetailActivity, which reads it from there.
 */
public class FansServiceActivity extends BaseActivity {

	/**
	 * onActivityResult acts only on results that come back with this request code.
	 */
	private static final int REQUEST_SCAN = 1;

	private MyHandler handler;

	private EditText edtNumber; // 粉丝码
	private Button btnSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fansservice_layout);
		// Created before any search can start, since GetFansInfoThread sends its reply through it.
		handler = new MyHandler(this);

		initView();
	}

	private void initView() {
		setHeadTitle("粉丝服务");

		edtNumber = (EditText) findViewById(R.id.edt_number);

		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed so that input made only of spaces is rejected as empty.
				search(edtNumber.getText().toString().trim());
			}
		});

		Button btnScan = (Button) findViewById(R.id.btn_scan);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(FansServiceActivity.this,
						ScanFansCodeActivity.class), REQUEST_SCAN);
			}
		});
	}

	/**
	 * A scanned code is put in the field and searched at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, or one with no data, leaves the field as it was.
		if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
			String code = data.getStringExtra("code");
			edtNumber.setText(code);
			// A null code becomes "", which search rejects with a toast.
			search(code == null ? "" : code.trim());
		}
	}

	private void search(String id) {
		if (id.equals("")) {
			ToastMaster.popToast(this, "请输入粉丝码");
			return;
		}
		// Disabling the button stops a second search while one is running; MyHandler turns it back
		// on for every reply.
		btnSearch.setEnabled(false);
		loadingDlg.show();
		new GetFansInfoThread(id).start();
	}

	private void toDetailPage() {
		// This screen stays open beneath the detail page, so going back shows the code still in
		// the field.
		startActivity(new Intent(this, FansDetailActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are both consumed; Menu first switches Main_Activity to the home tab,
		// which needs its instance to exist.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			finish();
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * getFansInfo answers null on any network or parse failure; a reply without the fan's id means
	 * no fan has that code.
	 */
	private class GetFansInfoThread extends Thread {
		private String id;

		GetFansInfoThread(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			FansInfo info = FansApi.getInstance().getFansInfo(id);
			// obtainMessage ties the message to handler, so sendToTarget delivers it on the main
			// thread.
			Message msg = handler.obtainMessage();
			if (info == null) {
				msg.what = -1;
			} else if (TextUtils.isEmpty(info.getHyUserId())) {
				msg.what = 1;
				msg.obj = "未查询到该粉丝信息";
			} else {
				msg.what = 0;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Static with a weak reference, so a reply after the activity is gone is dropped and does not
	 * keep it in memory.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FansServiceActivity activity = (FansServiceActivity) mActivity.get();
			if (activity != null) {
				// The dialog is dismissed only when it is showing.
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing())
					activity.loadingDlg.dismiss();
				activity.btnSearch.setEnabled(true);

				switch (msg.what) {
				case 0:
					activity.toDetailPage();
					break;
				case 1:
					ToastMaster.popToast(activity, (String) msg.obj);
					break;
				case -1:
					ToastMaster.popToast(activity, "网络服务异常!");
					break;
				}
			}
		}
	}

	/**
	 * Scans the fan's code with the shared scanner and hands its text back as the extra "code".
	 */
	public static class ScanFansCodeActivity extends CaptureActivity {

		@Override
		protected void onCodeScanned(String code) {
			// The scanned text goes back under "code", the extra onActivityResult reads, and
			// finishing right away limits each scan to one code.
			setResult(RESULT_OK, new Intent().putExtra("code", code));
			finish();
		}
	}
}
