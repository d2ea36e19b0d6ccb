package com.belvalor.ecode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belvalor.ecode.alipay.payment.AlipayHomeActivity;
import com.belvalor.ecode.wechat.pay.PayHomeActivity;
import com.belvalor.ecode.wechatpay.R;

/**
 * Content of Main_Activity's home tab: the entries to the WeChat Pay and Alipay hubs. Each entry
 * answers on its button and on the tile that holds it.
 */
public class CashierHomeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashier_home_activity);

		((TextView) findViewById(R.id.textView_title)).setText("收银台");
		// The home tab has nothing to go back to; Back is handled in onKeyDown.
		findViewById(R.id.button_back).setVisibility(View.GONE);

		// 微信支付
		findViewById(R.id.btn_wechat_pay).setOnClickListener(this);
		findViewById(R.id.layout_wechat).setOnClickListener(this);
		// 支付宝
		findViewById(R.id.btn_alipay).setOnClickListener(this);
		findViewById(R.id.layout_ali).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_wechat_pay || id == R.id.layout_wechat) {
			startActivity(new Intent(this, PayHomeActivity.class));
		} else if (id == R.id.btn_alipay || id == R.id.layout_ali) {
			startActivity(new Intent(this, AlipayHomeActivity.class));
		}
	}

	/**
	 * Menu stays on the home tab, as on the other tabs. This is the home tab, so Back has no tab
	 * to return to: it is handed to Main_Activity, which asks "是否退出?". Both keys are consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Main_Activity main = Main_Activity.getInstance();
		boolean flag = true;
		if (main == null) // 不在主页标签内运行
		{
			flag = super.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) // 监控/拦截/屏蔽返回键
		{
			main.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) // 监控/拦截菜单键
		{
			main.setCurrentTabByID(Main_Activity.TAB_HOME);
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
