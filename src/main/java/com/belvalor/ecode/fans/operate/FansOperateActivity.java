/*
 * Screen with two tiles. Each tile shows the loading dialog and starts a background thread that
 * asks WechatPayManager_S for an action: the first passes type 0, the second type 1. Replies come
 * back through the static MyHandler. There, what -1 shows a network-error toast, 0 opens the code
 * page for the FansOperateActionBean in msg.obj, and 1 shows the string in msg.obj as a toast.
 */
package com.belvalor.ecode.fans.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.belvalor.ecode.bean.FansOperateActionBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechat.pay.WechatPayManager_S;
import com.belvalor.ecode.wechatpay.R;

import java.lang.ref.WeakReference;

public class FansOperateActivity extends BaseActivity {

	/**
	 * Replaced on every onCreate; the query threads read it when they run, so replies go to
	 * whichever instance created it last.
	 */
	private static MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(FansOperateActivity.this);

		initView();
	}

	private void initView() {
		setContentView(R.layout.fans_operate);
		setHeadTitle("粉丝运营");

		LinearLayout layoutPai = (LinearLayout) findViewById(R.id.layout_fans_operate_pai);
		layoutPai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDlg.show();
				new QueryPaiActionThread(0).start();
			}
		});

		LinearLayout layoutRaffle = (LinearLayout) findViewById(R.id.layout_fans_operate_raffle);
		layoutRaffle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDlg.show();
				new QueryRaffleActionThread(1).start();
			}
		});
	}

	/**
	 * Type 0 opens PaiShowCodeActivity and any other type opens RaffleShowCodeActivity; the four
	 * extras are under the keys RaffleShowCodeActivity reads.
	 */
	private void toNextPage(FansOperateActionBean action) {
		Intent intent = null;

		if (action.getType() == 0)

			intent = new Intent(FansOperateActivity.this,
					PaiShowCodeActivity.class);

		else
			intent = new Intent(FansOperateActivity.this,
					RaffleShowCodeActivity.class);

		intent.putExtra("type", action.getType());
		intent.putExtra("codeData", action.getCodeData());
		intent.putExtra("title", action.getTitle());
		intent.putExtra("description", action.getDescription());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; menu switches the main tab to home before closing; other keys go
		// to the superclass.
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

	private static class MyHandler extends Handler {

		/**
		 * A weak reference lets the activity be collected while a query is still running; any
		 * message that arrives after that is dropped.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FansOperateActivity activity = (FansOperateActivity) mActivity
					.get();
			if (activity != null) {

				// Dismissed for every message, unknown codes included, so the dialog does not stay
				// up once any reply arrives.
				if (activity.loadingDlg != null && activity.loadingDlg.isShowing())
					activity.loadingDlg.dismiss();

				switch (msg.what) {

				case -1: {
					activity.showToast("网络异常");
				}
					break;

				case 0: {
					activity.toNextPage((FansOperateActionBean) msg.obj);
				}
					break;

				case 1: {
					activity.showToast((String) msg.obj);
				}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * 查询领券活动
	 */
	private class QueryPaiActionThread extends Thread {

		/**
		 * Passed unchanged to the manager together with the shared static handler.
		 */
		int type;

		public QueryPaiActionThread(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			WechatPayManager_S.getInstance().queryFansOperatePaiAction(type,
					handler);
		}
	}

	/**
	 * 查询抽奖
	 */
	private class QueryRaffleActionThread extends Thread {

		int type;

		public QueryRaffleActionThread(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			WechatPayManager_S.getInstance().queryFansOperateRaffleAction(type,
					handler);
		}
	}
}
