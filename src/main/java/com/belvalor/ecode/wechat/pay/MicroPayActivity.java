package com.belvalor.ecode.wechat.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;
import com.google.zxing.client.android.CaptureActivity;

/**
 * 刷卡支付: scans the buyer's payment code for the order PaymentActivity has just created, then
 * leaves the payment itself to PayWaitingActivity.
 */
public class MicroPayActivity extends CaptureActivity {

	private ImageButton btnFlashLight;
	private boolean frontLight = false;

	public MicroPayActivity() {
		super(R.layout.wechatpay_micropay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
		// Total fee is in fen.
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(
				WechatPayManager_S.getInstance().getCurrentOrder().getTotalFee() / 100.0));

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnFlashLight = (ImageButton) findViewById(R.id.ib_flashlight);
		btnFlashLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frontLight = !frontLight;
				btnFlashLight.setBackgroundResource(frontLight ? R.drawable.btn_flashlight_h : R.drawable.btn_flashlight);
				getCameraManager().setTorch(frontLight);
			}
		});
	}

	/**
	 * The scanned code is the buyer's auth code; PayWaitingActivity runs microPay with it.
	 */
	@Override
	protected void onCodeScanned(String code) {
		WechatPayManager_S.getInstance().setAuthCode(code);
		startActivity(new Intent(this, PayWaitingActivity.class));
		finish();
	}
}
