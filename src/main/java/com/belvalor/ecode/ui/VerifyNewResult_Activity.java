/*
 * Runs a voucher verification on a background thread and shows its outcome. Each resume, except
 * one after a screen-off pause, shows a loading layout and a progress dialog, then calls
 * client.getVoucherVerify with the static handler. Results come back as Messages on MyHandler. The
 * message's what code picks the next screen: a result list, an error text, a paper-out toast, a
 * quantity editor, or a two-button choice. The editor and choice screens send a follow-up request
 * through getSelectVerify with the same handler, so its reply goes through the same dispatch
 * again. The back key and the header back button clear the static flags and switch Main_Activity
 * to its home tab.
 */
package com.belvalor.ecode.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyNewResult_Activity extends BaseActivity implements OnClickListener  {
	/**
	 * Static so background threads and getHandler reach it. It is replaced in every onCreate, and
	 * because it holds the activity only weakly, messages that arrive after the activity is gone
	 * are dropped.
	 */
	private static MyHandler handler;
	/**
	 * Set in onSaveInstanceState and cleared on back. Being public static, it outlives any single
	 * instance.
	 */
	public static Boolean Is_Start_Xun_OnResume = false;
	/**
	 * Set when the activity pauses with the screen off. The next onResume then keeps the current
	 * view instead of running the verification again, and clears it. Back clears it too.
	 */
	public static Boolean IS_OnResume = false;
	
	private ResultContentAdapter adapter;
	private CodeTopBean ctb;
	/**
	 * Operation array from the last 103 or 105 message. VerifyListener reads its entry by index at
	 * click time, so it must be filled before a button is pressed.
	 */
	private JSONArray itemSelect;
	private ProgressDialog progressDlg;
	private EditText editText;
	private ListView result_list;
	private VerificationManager client = new VerificationManager();
	private ArrayList<ResultContentBean> results;
	private ArrayList<String> arrListInfo = null;//导出信息
	/**
	 * numMax is the usable count read from "num" in initEditView, and numVerify starts equal to
	 * it. The watcher and the plus/minus buttons keep the field between 1 and numMax.
	 */
	public int numVerify = 0;
	public int numMax = 0;
	/**
	 * Checks every edit against the range 1..numMax. Clearing with setText("") re-enters
	 * onTextChanged with length 0, which does nothing. For example, with numMax 5, typing a 7
	 * after "5" gives 57, which shows a toast and empties the field.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(editText.getText().length()>0){
				int num = Integer.parseInt(editText.getText().toString());
					if(num<1){
						ToastMaster.popToast(getApplicationContext(), "核销数量至少为1");
						editText.setText("");
					}else if(num>numMax){
						ToastMaster.popToast(getApplicationContext(), "核销数量不能超过最大值");
						editText.setText("");
					}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_empty_layout);
		setHeadTitle("核销结果");
		btnBack.setOnClickListener(this);
		handler = new MyHandler(this);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A resume after a screen-off pause skips this block and clears the flag. Any other resume
		// restarts the verification and shows the empty layout again.
		if (IS_OnResume == false) {
			setContentView(R.layout.query_empty_layout);
			setHeadTitle("核销结果");
			btnBack.setOnClickListener(this);
			progressDlg = ProgressDialog.show(this, null, "正在核销，请稍后...",
					true, true);
			// The request runs off the UI thread. Its reply reaches the main thread through
			// handler, which was created there in onCreate.
			new Thread(new Runnable() {
				public void run() {
					client.getVoucherVerify(handler);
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
		// Marks a pause caused by the screen turning off, so that waking the device does not
		// repeat the verification.
		if (!pm.isScreenOn()) {
			IS_OnResume = true;
		}
	}

	/**
	 * Expects operationCustom as an array string whose first element has title and content. It
	 * also expects operation as an array string with at least two entries that have describe. The
	 * layout is switched before parsing, so a JSON error leaves it partly filled.
	 */
	private void initSelectView(String obj) {
		
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		setContentView(R.layout.query_select_layout);
		setHeadTitle("核销结果");
		btnBack.setOnClickListener(this);
		Button btnLeft = (Button) findViewById(R.id.btn_true);
		Button btnRight = (Button) findViewById(R.id.btn_cancle);
		TextView title = (TextView) findViewById(R.id.title_content);
		TextView describe = (TextView) findViewById(R.id.describe_content);
		JSONObject object;
		try {
			object = new JSONObject(obj);
			String operationCustom = object.getString("operationCustom");
			JSONArray itemDescribe = new JSONArray(operationCustom);
			String titleInfo = itemDescribe.getJSONObject(0).getString("title");
			String contentInfo = itemDescribe.getJSONObject(0).getString(
					"content");
			title.setText(titleInfo);
			describe.setText(contentInfo);
			String operation = object.getString("operation");
			itemSelect = new JSONArray(operation);
			String button1 = itemSelect.getJSONObject(0).getString("describe");
			String button2 = itemSelect.getJSONObject(1).getString("describe");
			btnLeft.setText(button1);
			btnRight.setText(button2);
			//按钮事件
			btnLeft.setOnClickListener(new VerifyListener(0));
			btnRight.setOnClickListener(new VerifyListener(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * The first operationCustom element's num fills the field and sets numMax. Only operation
	 * entry 0 is used; it is packed into a one-element list of maps holding no, datatype and
	 * describe. The commit button sends this list with the typed text.
	 */
	private void initEditView(String obj) {
		
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		setContentView(R.layout.query_edit_layout);
		setHeadTitle("核销结果");
		btnBack.setOnClickListener(this);
		Button btnAdd = (Button) findViewById(R.id.button_add);
		Button btnSub = (Button) findViewById(R.id.button_sub);
		TextView title = (TextView) findViewById(R.id.title_content);
		editText = (EditText) findViewById(R.id.edit_view);
		Button btnCommit = (Button) findViewById(R.id.btn_true);
		JSONObject object;
		try {
			object = new JSONObject(obj);
			String operationCustom = object.getString("operationCustom");
			JSONArray itemDescribe = new JSONArray(operationCustom);
			String num = itemDescribe.getJSONObject(0).getString("num");//可使用次数
			editText.setText(num);
			numMax = Integer.parseInt(num);
			numVerify = numMax;
			String operation = object.getString("operation");
			itemSelect = new JSONArray(operation);
			String describe = itemSelect.getJSONObject(0).getString("describe");
			String datatype = itemSelect.getJSONObject(0).getString("datatype");
			String no = itemSelect.getJSONObject(0).getString("no");
			// Final so the anonymous commit listener can capture it. It is built once for each
			// message.
			final ArrayList<Object> list = new ArrayList<Object>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("no", no);
			item.put("datatype", datatype);
			item.put("describe", describe);
			list.add(item);
			title.setText(describe);
			btnAdd.setOnClickListener(new EditOnClick(1));
			btnSub.setOnClickListener(new EditOnClick(0));
			btnCommit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getverifyInfo(list);
				}
			});
			// Attached only after the initial value is written, so that write is not checked
			// against a stale numMax.
			editText.addTextChangedListener(mTextWatcher);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		

	}

	//点击事件
	class EditOnClick implements OnClickListener{
		private int type;
		public EditOnClick(int type) {
			super();
			this.type = type;
		}
		
		public void onClick(View v) {
			
			// A field the watcher emptied counts as 0.
			int num = editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0;
			if(type==0&&(num-1)<1){
				ToastMaster.popToast(getApplicationContext(), "核销数量至少为1");
			}
			else if(type==1&&(num+1)>numMax){
				ToastMaster.popToast(getApplicationContext(), "核销数量不能超过最大值");
			}else if(type==0&&num>1){
				editText.setText((--num)+"");
			}else if(type==1&&num<numMax){
				editText.setText((++num)+"");
			}
			
		}
		
	}
	//判断是否超过最大值
	public Boolean checkEditAvailable(int num) {
		if (num <= numMax && num >=0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the message text on the failure layout after dismissing any progress dialog.
	 */
	private void initErrorView(String content) {
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		setContentView(R.layout.query_fail_layout);
		setHeadTitle("核销结果");
		btnBack.setOnClickListener(this);
		TextView errorText = (TextView) findViewById(R.id.error_info);
		errorText.setText(content);

	}

	/**
	 * Builds rows for the known keys in a fixed order, code, verifyTime, verifyResult, totalNum,
	 * usedNum and lastNum, each only when present. It then adds every key of every object in the
	 * custom array. arrListInfo gets the same rows as title:content strings.
	 */
	private void refresh(String json) {
		setContentView(R.layout.query_result_layout);
		setHeadTitle("核销结果");
		btnBack.setOnClickListener(this);
		result_list = (ListView) findViewById(R.id.lv_results);
		result_list.setEnabled(true);
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		try {
			results = new ArrayList<ResultContentBean>();
			arrListInfo = new ArrayList<String>();
			JSONObject object;
			object = new JSONObject(json);
			// One bean is reused until a key is present, then replaced after each add so rows
			// never share an object. lastNum needs no fresh bean because it is the last fixed key.
			ResultContentBean bean = new ResultContentBean();
			if (object.has("code")) {
				bean.setTitle("凭证号:");
				bean.setContent(object.getString("code"));
				results.add(bean);
				arrListInfo.add("凭证号:"+object.getString("code"));
				bean = new ResultContentBean();
			}if (object.has("verifyTime")) {
				bean.setTitle("验证时间:");
				bean.setContent(object.getString("verifyTime"));
				results.add(bean);
				arrListInfo.add("验证时间:"+object.getString("verifyTime"));
				bean = new ResultContentBean();
			}if (object.has("verifyResult")) {
				bean.setTitle("验证结果:");
				bean.setContent(object.getString("verifyResult"));
				results.add(bean);
				arrListInfo.add("验证结果:"+object.getString("verifyResult"));
				bean = new ResultContentBean();
			}if (object.has("totalNum")) {
				bean.setTitle("凭证总数:");
				bean.setContent(object.getString("totalNum"));
				results.add(bean);
				arrListInfo.add("凭证总数:"+object.getString("totalNum"));
				bean = new ResultContentBean();
			}if (object.has("usedNum")) {
				bean.setTitle("已验数量:");
				bean.setContent(object.getString("usedNum"));
				results.add(bean);
				arrListInfo.add("已验数量:"+object.getString("usedNum"));
				bean = new ResultContentBean();
			}if (object.has("lastNum")) {
				bean.setTitle("可用数量:");
				bean.setContent(object.getString("lastNum"));
				results.add(bean);
				arrListInfo.add("可用数量:"+object.getString("lastNum"));
			}
			// 自定义
			if (object.has("custom")) {
				String custom = object.getString("custom");
				JSONArray customItems = new JSONArray(custom);
				JSONObject jsonObject = null;
				for (int i = 0; i < customItems.length(); i++) {
					jsonObject = customItems.getJSONObject(i);
					Iterator<String> iterator = jsonObject.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						ResultContentBean bean1 = new ResultContentBean();
						bean1.setTitle(key + ":");
						bean1.setContent(jsonObject.getString(key));
						results.add(bean1);
						arrListInfo.add(key + ":" + jsonObject.getString(key));
					}
				}
			}
			// The adapter is set only after parsing succeeds, so a JSON error leaves the list
			// showing no rows.
			adapter = new ResultContentAdapter(results, VerifyNewResult_Activity.this);
			result_list.setAdapter(adapter);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only sets the flag; the default state saving still runs.
		Is_Start_Xun_OnResume = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			Is_Start_Xun_OnResume = false;
			IS_OnResume = false;
			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}

			break;
		case KeyEvent.KEYCODE_MENU:
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	public void showToast(String toast) {
		// The dialog is dismissed first, so a paper-out message also ends the waiting state.
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	public static MyHandler getHandler() {
		return handler;
	}

	public static class MyHandler extends Handler {

		WeakReference<VerifyNewResult_Activity> mActivity;

		MyHandler(VerifyNewResult_Activity activity) {
			mActivity = new WeakReference<VerifyNewResult_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A null result means the activity was collected, and the message is ignored.
			VerifyNewResult_Activity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 0://核销成功
					activity.refresh((String) msg.obj);
					break;
				case 1://核销失败
					activity.initErrorView((String) msg.obj);
					break;
				case 20:
					activity.showToast("打印机缺纸！");
					break;
				case 103://数字输入核销
					activity.initEditView((String) msg.obj);
					break;
				// This case has no break and runs into default, which only breaks.
				case 105://操作核销
					activity.initSelectView((String) msg.obj);
				default:
					break;
				}
			} 
		}
	}
	/**
	 * Empty text shows a toast and sends nothing. Otherwise the loading layout replaces the editor
	 * before the request starts, and the text and list go to getSelectVerify.
	 */
	private void getverifyInfo(final  ArrayList<Object> list){
		final String text = editText.getText().toString();
		if(text!=null&&text.length()>0){
			setContentView(R.layout.query_empty_layout);
			setHeadTitle("核销结果");
			btnBack.setOnClickListener(this);
			progressDlg = ProgressDialog.show(VerifyNewResult_Activity.this, null, "正在核销，请稍后...",
					true, true);
			new Thread(new Runnable() {
				public void run() {
					client.getSelectVerify(handler, text, list);
				}
			}).start();
		}else{
			ToastMaster.popToast(getApplicationContext(), "请输入有效的核销数据");
		}
	}

	/**
	 * Header back button; it does the same as the back key in modes 1 and 2.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			Is_Start_Xun_OnResume = false;
			IS_OnResume = false;
			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			
			break;

		default:
			break;
		}
	}
	/**
	 * On click, copies itemSelect[type] into a one-element list of maps and sends it through
	 * getSelectVerify.
	 */
	private class VerifyListener implements OnClickListener {

		private int type;
		private ArrayList<Object> list;

		public VerifyListener(int type) {
			super();
			this.type = type;
		}

		public void onClick(View v) {
			// The loading layout replaces the two buttons before the request, so they cannot be
			// pressed again while it runs.
			setContentView(R.layout.query_empty_layout);
			setHeadTitle("核销结果");
			btnBack.setOnClickListener(VerifyNewResult_Activity.this);
			try {
				String describe = itemSelect.getJSONObject(type).getString(
						"describe");
				String datatype = itemSelect.getJSONObject(type).getString(
						"datatype");
				String no = itemSelect.getJSONObject(type).getString("no");
				// Assigned only after all three fields are read, so a JSON error keeps the
				// previous list, which is null on a first click.
				list = new ArrayList<Object>();
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("no", no);
				item.put("datatype", datatype);
				item.put("describe", describe);
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressDlg = ProgressDialog.show(VerifyNewResult_Activity.this, null, "正在核销，请稍后...",
					true, true);
			new Thread(new Runnable() {
				public void run() {
					client.getSelectVerify(handler, list);
				}
			}).start();
		}

	}
}
