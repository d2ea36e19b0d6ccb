/*
 * Displays the current payment order, read from the WechatPayManager_S singleton, on the
 * pay-result layout: its state, time, trade number, amount, optional description and optional
 * refund. onCreate creates the handler and then calls initUI. initUI reads the order before
 * inflating the layout, so the manager must already hold a non-null order. Fees are divided by 100
 * and rounded to two places both on screen and in getMsgToPrint. That method lists the same fields
 * as text lines. The weak-referenced handler turns message 20 into an out-of-paper toast.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 订单详情
 *
 */
public class OrderDetailActivity extends BaseActivity {

	/**
	 * Result container, switched to visible in initUI.
	 */
	RelativeLayout layoutContent;
	Button btnPrint;	
	/**
	 * Snapshot taken from the manager in initUI; every shown and printed field is read from this
	 * object.
	 */
	WechatPayOrderBean order;

	/**
	 * Created before initUI runs, in onCreate.
	 */
	MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler=new MyHandler(this);
		
		initUI();				
	}

	private void initUI(){
		order=WechatPayManager_S.getInstance().getCurrentOrder();
		
		setContentView(R.layout.wechatpay_pay_result_layout);
		layoutContent=(RelativeLayout)findViewById(R.id.layout_content);
		layoutContent.setVisibility(View.VISIBLE);
		setHeadTitle("查询结果");

		TextView tvState=(TextView)findViewById(R.id.tv_state);
		tvState.setVisibility(View.VISIBLE);
		tvState.setText(order.getStateName());
		// Any state other than the paid label gets the failure icon. setBounds is required because
		// setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws nothing for a
		// drawable without bounds.
		if(!order.getStateName().equals("已支付")){
			Drawable drawable= getResources().getDrawable(R.drawable.icon_pay_fail);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tvState.setCompoundDrawables(drawable, null, null, null);
		}
		
		ImageView ivTips=(ImageView)findViewById(R.id.iv_tips);
		ivTips.setVisibility(View.GONE);

		// The tips image stays hidden; only its background follows the paid/failed state.
		if(order.getStateName().equals("已支付")) {
			ivTips.setBackgroundResource(R.drawable.tips_pay_success);
		}else{
			ivTips.setBackgroundResource(R.drawable.tips_pay_fail);
		}
		
		TextView tvTime=(TextView)findViewById(R.id.tv_time_c);
		tvTime.setText(order.getTime());
		
		TextView tvOrder=(TextView)findViewById(R.id.tv_order_c);
		tvOrder.setText(order.getOutTradeNo());
		
		// The fee is divided by 100 and then rounded half up to two places, so 1999 becomes 19.99.
		// The BigDecimal is built from the double, so it starts from that double's binary value
		// before rounding.
		BigDecimal b=new BigDecimal(Double.valueOf(order.getTotalFee())/100.0);
		double amount=b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
		TextView tvAmount=(TextView)findViewById(R.id.tv_amount_c);
		tvAmount.setText("￥"+ Utils.convertDoubleToAmount(amount)+"元");

		// The description title and text keep their layout visibility unless the body is
		// non-empty; equals needs a non-null body.
		if(!order.getBody().equals("")) {
			TextView tvDescTitle = (TextView) findViewById(R.id.tv_description_t);
			TextView tvDescription = (TextView) findViewById(R.id.tv_description_c);

			tvDescTitle.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			tvDescription.setText(order.getBody());
		}

		// Refund rows appear only for a non-zero refund fee, scaled like the total; 500 shows as
		// 5.00.
		if(order.getRefundFee()!=0) {
			TextView tvRefundTitle = (TextView) findViewById(R.id.tv_refund_t);
			tvRefundTitle.setVisibility(View.VISIBLE);

			BigDecimal bd = new BigDecimal(Double.valueOf(order.getRefundFee()) / 100.0);
			double refundFee = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			TextView tvRefund = (TextView) findViewById(R.id.tv_refund_c);
			tvRefund.setVisibility(View.VISIBLE);
			tvRefund.setText("￥" + Utils.convertDoubleToAmount(refundFee) + "元");
		}
	}
	
	/**
	 * Going back only finishes this activity, returning to the screen that started it.
	 */
	private void toBackPage(){	
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The back key is consumed (true) after finishing; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			ret=true;
		} else {
			ret=super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Lines come in a fixed order: time, trade number, amount, remark, state, refund. The remark
	 * is skipped for an empty body and the refund for a zero fee.
	 */
	private ArrayList<String> getMsgToPrint(){
		ArrayList<String> arr=new ArrayList<String>();
		
		arr.add("交易时间:"+order.getTime());
		arr.add("流水号:"+order.getOutTradeNo());
		BigDecimal b=new BigDecimal(Double.valueOf(order.getTotalFee())/100.0);
		double amount=b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();					
		arr.add("收款金额:"+"￥"+ Utils.convertDoubleToAmount(amount)+"元");
		if(!order.getBody().equals(""))arr.add("备注:"+order.getBody());
		arr.add("交易状态:"+order.getStateName());
		if(order.getRefundFee()!=0) {
			BigDecimal bd = new BigDecimal(Double.valueOf(order.getRefundFee()) / 100.0);
			double refundFee = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			arr.add("退款金额：￥" + Utils.convertDoubleToAmount(refundFee)+"元");
		}
			
		return arr;
	}


	/**
	 * A static class holds no implicit outer reference; the weak reference lets the activity be
	 * collected.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;


		MyHandler(Activity activity){
			mActivity=new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// This is null once the activity has been collected, in which case the message is
			// dropped.
			OrderDetailActivity theActivity=(OrderDetailActivity) mActivity.get();
			if(theActivity!=null){
				switch(msg.what){
					// printer out of paper
					case 20:
						theActivity.showToast("打印机缺纸！");
						break;
					default:break;
				}
			}
		}
	}
}
