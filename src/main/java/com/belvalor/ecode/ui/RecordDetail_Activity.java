/*
 * Shows the details of one transaction, taken from the static field record. Each onResume rebuilds
 * the layout and list. getViewData adds seven fixed rows from the record, then one row per entry
 * of each custom map. The Back key and the header button both switch to the record tab. The
 * handler created in onCreate acts on no message codes.
 */
package com.belvalor.ecode.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.bean.TransactionBean;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordDetail_Activity extends BaseActivity {
	private ListView result_list;
	private ResultContentAdapter adapter;
	private Bitmap bitmap;
	private ArrayList<ResultContentBean> results;
	/**
	 * Shared across instances. It must be non-null when onResume runs, because getViewData reads
	 * it without a check.
	 */
	public static TransactionBean record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
	}

	private MyHandler handler;

	private ArrayList<String> arrListInfo = null;

	private void initView() {
		setContentView(R.layout.record_detail_layout);
		setHeadTitle("交易记录");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_RECORD);
			}
		});
		result_list = (ListView) findViewById(R.id.lv_details);

		// Both lists are recreated on each initView, so repeated resumes do not add duplicate
		// rows.
		arrListInfo = new ArrayList<String>();
		results = new ArrayList<ResultContentBean>();
		getViewData();

		adapter = new ResultContentAdapter(results, this);
		result_list.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		initView();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_RECORD);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Numeric counts become text by concatenating with an empty string. Custom rows use the map
	 * key as the title, with no colon, unlike the fixed rows. Their text lines join the parts with
	 * ": ".
	 */
	private void getViewData() {
		List<Map<String, String>> customList = record.getCustom();
		ResultContentBean result = new ResultContentBean();
		result.setTitle("凭证号:");
		result.setContent(record.getCode());
		arrListInfo.add("凭证号:" + record.getCode());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("流水号:");
		result.setContent(record.getFlowNum());
		arrListInfo.add("流水号:" + record.getFlowNum());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("验证结果:");
		result.setContent(record.getVerifyResult());
		arrListInfo.add("验证结果:" + record.getVerifyResult());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("验证时间:");
		result.setContent(record.getVerifyTime());
		arrListInfo.add("验证时间:" + record.getVerifyTime());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("凭证总数:");
		result.setContent(record.getTotalNum() + "");
		arrListInfo.add("凭证总数:" + record.getTotalNum());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("已验数量:");
		result.setContent(record.getUsedNum() + "");
		arrListInfo.add("已验数量:" + record.getUsedNum());
		results.add(result);
		result = new ResultContentBean();
		result.setTitle("可用数量:");
		result.setContent(record.getLastNum() + "");
		results.add(result);
		arrListInfo.add("可用数量:" + record.getLastNum());
		// With a null custom list, only the seven fixed rows appear. The order of custom rows
		// follows each map's own key order.
		if (customList != null) {
			for (Map<String, String> lm : customList) {
				Set<String> set = lm.keySet();
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String key = it.next();
					result = new ResultContentBean();
					result.setTitle(key);
					result.setContent(lm.get(key));
					results.add(result);
					arrListInfo.add(result.getTitle() + ": "
							+ result.getContent());
				}
			}
		}

	}

	public static class MyHandler extends Handler {
		WeakReference<RecordDetail_Activity> mActivity;

		MyHandler(RecordDetail_Activity activity) {
			mActivity = new WeakReference<RecordDetail_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity is gone, the handler only logs. Otherwise the empty switch ignores
			// every message.
			RecordDetail_Activity activity = mActivity.get();
			if (activity == null) {
				Log.e("activity为空", "null activity");
			} else {
				switch (msg.what) {
				}
			}
		}
	}

}
