/*
 * Shows the failure screen for the manager's current order: its amount, a fixed 收款…元失败 caption and
 * a reason taken from the "response" intent extra. The print button is hidden, and the back key
 * goes to Main_Activity rather than the previous screen.
 */
package com.belvalor.ecode.wechat.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.math.BigDecimal;

/**
 * 
 * @Description:微信支付交易失败Activity
 */
public class WechatPayFailedActivity extends BaseActivity {

	private Button btnPrint;
	private TextView tvAmount;
	private TextView tv1, tv2,tv_reason,tv_detail;
	private WechatPayOrderBean order;
	private ImageView ivFlag;
	private View divider;
	private LinearLayout reason_description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order must not be null, because the amount line below reads it.
		order = WechatPayManager_S.getInstance().getCurrentOrder();
		Intent intent=getIntent();
		String reason_failed="";
		if(intent!=null){
		reason_failed=intent.getStringExtra("response");
		}
		// If the extra is missing, the text falls back to 连接超时！, so the detail row is never set to
		// null.
		if(reason_failed==null){
			reason_failed="连接超时！";
		}
		setContentView(R.layout.wechatpay_pay_result_new_layout);
		setHeadTitle("交易结果");
		reason_description=(LinearLayout) findViewById(R.id.ll_reason_description);
		reason_description.setVisibility(View.VISIBLE);
		tv1 = (TextView) findViewById(R.id.tv_1);
		tv2 = (TextView) findViewById(R.id.tv_2);
        tv_reason=(TextView) findViewById(R.id.tv_reason_failed);
        tv_detail=(TextView) findViewById(R.id.tv_reason_detail);
		tv_detail.setText(reason_failed);
		btnPrint = (Button) findViewById(R.id.btn_print);
		ivFlag = (ImageView) findViewById(R.id.iv_flag);
		divider = findViewById(R.id.divider_line);
		divider.setVisibility(View.VISIBLE);
		ivFlag.setBackgroundResource(R.drawable.icon_refund_fail);

		tv1.setText("收款");
		tv2.setText("元失败");
		// INVISIBLE rather than GONE keeps the button's space in the result layout.
		btnPrint.setVisibility(View.INVISIBLE);
		// Same conversion as the summary screen: divide by 100, then round half-up to two places.
		BigDecimal bg = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100);
		double dAmount = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		tvAmount = (TextView) findViewById(R.id.tv_amount);
		tvAmount.setText(Utils.convertDoubleToAmount(dAmount));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// 如果是返回键,返回主界面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();

			bResult = true;

		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	private void toBackPage() {
		Intent intent = new Intent(this, Main_Activity.class);
		// CLEAR_TOP removes the activities above an existing Main_Activity in the task so it comes
		// to the front; finish() also closes this screen in case it was not among them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
