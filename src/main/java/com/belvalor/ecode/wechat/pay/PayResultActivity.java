/*
 * Shows the outcome of the current order from WechatPayManager_S: its time, trade number, amount
 * in yuan and, when non-empty, the remark. A success picture shows only when the state name is
 * "已支付"; otherwise a failure picture shows. Both the title-bar back button and the back key go
 * through toBackPage, which returns to Main_Activity rather than to the screens behind this one.
 * The handler reacts only to code 20, the printer running out of paper.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;

public class PayResultActivity extends BaseActivity {
	RelativeLayout layoutContent;
	WechatPayOrderBean order;
	Button btnPrint;
	
	MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		initUI();
	}

	//初始化界面
	private void initUI() {
		// Read once, when the screen is built, so the order must already be set in the manager.
		order = WechatPayManager_S.getInstance().getCurrentOrder();
		
		// 主layout
		setContentView(R.layout.wechatpay_pay_result_layout);
		// title
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("交易结果");
		// 返回
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toBackPage();
			}
		});
		
		//内容
		layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
		layoutContent.setVisibility(View.VISIBLE);
		
		//提示图片
		ImageView ivTips = (ImageView)findViewById(R.id.iv_tips);
		ivTips.setVisibility(View.VISIBLE);
		// Any state other than exactly "已支付" shows the failure picture.
		if(order.getStateName().equals("已支付"))
		{
			ivTips.setBackgroundResource(R.drawable.tips_pay_success);
		}
		else
		{
			ivTips.setBackgroundResource(R.drawable.tips_pay_fail);
		}
		//支付时间
		TextView tvTime = (TextView) findViewById(R.id.tv_time_c);
		tvTime.setText(order.getTime());
		//交易流水号
		TextView tvOrder = (TextView) findViewById(R.id.tv_order_c);
		tvOrder.setText(order.getOutTradeNo());
		//收款金额
		BigDecimal b  = new BigDecimal(Double.valueOf(order.getTotalFee())/100);
		double amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
		TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
		tvAmount.setText("￥"+Utils.convertDoubleToAmount(amount)+"元");
		//备注
		TextView tvDescTitle = (TextView) findViewById(R.id.tv_description_t);
		TextView tvDescription = (TextView) findViewById(R.id.tv_description_c);
		// The remark title and text appear only for a non-empty body; otherwise they keep their
		// layout visibility.
		if(!order.getBody().equals(""))
		{
			tvDescTitle.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			tvDescription.setText(order.getBody());
		}
	}
	
	//返回
	private void toBackPage() {
		
		Intent intent = new Intent(this, Main_Activity.class);
		// CLEAR_TOP closes the activities above an existing Main_Activity in the task, and finish
		// removes this one too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to toBackPage; every other key goes to the base
		// class.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	//获取打印数据
	private ArrayList<String> getMsgToPrint()
	{
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("交易时间:"+order.getTime());
		arr.add("流水号:"+order.getOutTradeNo());
		BigDecimal b  = new BigDecimal(Double.valueOf(order.getTotalFee())/100);
		double amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
		// Appends the rounded double directly, not through convertDoubleToAmount, so a fee of 1250
		// prints as 12.5.
		arr.add("收款金额:￥"+amount+"元");
		if(!order.getBody().equals(""))
		{
			arr.add("备注:"+order.getBody());
		}
		arr.add("交易状态:"+order.getStateName());
		return arr;
		
	}
	
	//打印
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;
		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PayResultActivity theActivity = (PayResultActivity) mActivity.get();
			if (theActivity != null) 
			{
	        	switch (msg.what){
	    	    // Only code 20 is handled: it shows the printer-out-of-paper toast, and other
	    	    // codes are ignored.
	    	    case 20:
	    	    	theActivity.showToast("打印机缺纸！");
	                break;
	       
		        }
			}  
		} 
    }
}
