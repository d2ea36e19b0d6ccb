/*
 * Shows one fan-operation action. It reads type, title, codeData and description from the
 * launching intent, sets the header by type, and renders codeData as a 256 by 256 QR code between
 * the title and the description. Back closes the screen; menu switches to the home tab first.
 */
package com.belvalor.ecode.fans.operate;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ImageUtils;

public class RaffleShowCodeActivity extends BaseActivity {

	/**
	 * These defaults hold only when there is no intent; getStringExtra returns null for a missing
	 * key, so the strings below can become null even when an intent exists.
	 */
	private int type = 0;
	private String title = "";
	private String codeData = "";
	private String description = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			type = intent.getIntExtra("type", 0);
			title = intent.getStringExtra("title");
			codeData = intent.getStringExtra("codeData");
			description = intent.getStringExtra("description");
		}

		initView();
	}

	private void initView() {
		setContentView(R.layout.fans_operate_raffle_layout);
		// Type 0 gets the on-site coupon header; every other value gets the on-site raffle header.
		if (type == 0)
			setHeadTitle("现场领券");
		else
			setHeadTitle("现场抽奖");

		TextView tvActionTitle = (TextView) findViewById(R.id.tv_action_title);
		tvActionTitle.setText(title);

		ImageView ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);
		// If encoding throws WriterException, the image view stays empty and the error is only
		// printed; the title and description are still set.
		try {
			ivQrcode.setImageBitmap(ImageUtils.createQRCode(codeData, 256, 256));
		} catch (WriterException e) {
			e.printStackTrace();
		}

		TextView tvDesc = (TextView) findViewById(R.id.tv_action_desc);
		tvDesc.setText(description);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
}
