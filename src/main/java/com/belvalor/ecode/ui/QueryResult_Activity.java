/*
 * Shows the result of a certificate query made through TerminalManager. Every onResume rebuilds
 * the result layout, shows a progress dialog and starts queryCertificate on a new thread. The
 * static handler, created in onCreate, receives message 1 carrying a CodeTopBean, and refresh
 * turns that into title/value rows. A null bean gives a network-error row, and an error code other
 * than "00" gives a single failure row. Code "00" maps known field numbers to titles. Back
 * navigation returns to the home tab.
 */
package com.belvalor.ecode.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * @description 查询结果界面
 */
public class QueryResult_Activity extends BaseActivity {
	private ListView result_list;
	private ProgressDialog progressDlg;
	private ArrayList<ResultContentBean> results;

	private CodeTopBean ctb;

	public static Boolean Is_Start_Xun_OnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
	}

	/**
	 * This is static so getHandler can give the querying side a target. It holds the activity only
	 * weakly.
	 */
	private static MyHandler handler;

	private void initView() {
		setContentView(R.layout.query_result_layout);
		result_list = (ListView) findViewById(R.id.lv_results);
		result_list.setEnabled(true);
		this.setHeadTitle("查询结果");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Is_Start_Xun_OnResume = false;
				if (Constants.mode == 2) {
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
				}
				if (Constants.mode == 1) {
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
				}
			}
		});
	}
	/**
	 * The progress dialog is dismissed first. The list is then rebuilt from scratch, so an earlier
	 * result never lingers.
	 */
	private void refresh(CodeTopBean ctb) {
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		results = new ArrayList<ResultContentBean>();
		if (ctb != null) {
			// The code is trimmed before comparing, so " 00 " also counts as success.
			if (ctb.getError_codes().trim().equals("00")) {
				int listSize = ctb.getList().size();
				for (int i = 0; i < listSize; i++) {
					int field = ctb.getList().get(i).getField();
					ResultContentBean result = new ResultContentBean();
					String title = "";
					String content = ctb.getList().get(i).getFieldContent();
					// Each field number picks a title, and its content is used as the value. For
					// example, field 6 with content "5" gives the row 凭证总数/5.
					switch (field) {
					case 2:
						title = "凭证号码";

						break;
					case 4:
						title = "活动名称";

						break;
					case 5:
						title = "有效日期";

						break;
					case 6:
						title = "凭证总数";

						break;
					case 7:
						title = "已验次数";

						break;
					case 8:
						title = "剩余次数";

						break;
					// Custom fields are split on TerminalManager.separator1Str, which String.split
					// treats as a regular expression. The first part becomes the title and the
					// second the value, and any further parts are dropped. With no separator, the
					// whole text is the title and the value is empty. Empty text gives an empty
					// title and an empty value.
					case 10:
						String fieldContent = ctb.getList().get(i)
								.getFieldContent();
						LogManager.log_D("查询结果", "定制字段:" + fieldContent);
						if (!fieldContent.equals("")) {
							String[] parts = fieldContent.split(TerminalManager.separator1Str);
							title = parts[0];
							content = "";
							if (parts.length > 1) {
								content = parts[1];
							}
						}
						break;
					default:
						// fields without a display title are skipped
						continue;
					}
					result.setTitle(title);
					result.setContent(content);
					results.add(result);
				}
			} else {
				String fieldContent = "";
				// An empty description falls back to fixed not-found text.
				if (ctb.getError_description().trim().equals("")) {
					fieldContent = "凭证号不存在";
				} else {
					fieldContent = ctb.getError_description()
							.trim();
				}
				ResultContentBean result = new ResultContentBean();
				result.setTitle("失败:");
				result.setContent(fieldContent);
				results.add(result);
			}
		} else {
			ResultContentBean result = new ResultContentBean();
			result.setTitle("错误：");
			result.setContent("查询失败,网络异常");
			results.add(result);
		}
		ResultContentAdapter adapter = new ResultContentAdapter(results, this);
		result_list.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		// The layout and query are redone on every resume, so returning to this screen always runs
		// a new query.
		initView();
		progressDlg = ProgressDialog.show(this, null, "正在查询，请稍后...", true,
				true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				TerminalManager.getInstance().queryCertificate();
			}
		}).start();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Is_Start_Xun_OnResume = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back clears the flag and goes home in modes 1 and 2. In any other mode it is still
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Is_Start_Xun_OnResume = false;
			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		else {
			
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public static MyHandler getHandler() {
		return handler;
	}

	public static class MyHandler extends Handler {
		WeakReference<QueryResult_Activity> mActivity;

		MyHandler(QueryResult_Activity activity) {
			mActivity = new WeakReference<QueryResult_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			QueryResult_Activity activity = mActivity.get();
			if (activity != null) {
				// Only message 1 is acted on. Other codes, or a collected activity, are ignored.
				switch (msg.what) {

				case 1:
					activity.refresh((CodeTopBean) msg.obj);
					break;

				default:
					break;
				}
			}
		}
	}
}
