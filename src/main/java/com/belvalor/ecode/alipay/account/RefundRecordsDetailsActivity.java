/*
 * Shows the details of the refund order held by AlipayManager and prints a receipt for it.
 * onCreate reads the current refund order and the printer field list from the manager singleton,
 * fills the views in initUI, and wires the print button to start a SendingThread with the lines
 * built by getMsgToPrint. A paper-out report from the base class is posted to MyHandler, which
 * shows the toast on the thread that created it. Pressing back only finishes the screen.
 */
package com.belvalor.ecode.alipay.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayConstants;
import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayRefundOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint({"ShowToast", "HandlerLeak"})
public class RefundRecordsDetailsActivity extends BaseActivity{

	// Set once in onCreate from the manager; initUI dereferences it, so a refund order must
	// already be set in the manager before this screen opens.
	private AlipayRefundOrderBean order = null;
	// Field name, value and position entries read only by getMsgToPrint; each entry's position
	// picks the receipt section it is printed in.
	private ArrayList<PrinterInfoBean> printerInfos;
	 
	private MyHandler handler;
	private Button btnPrint;
	
	/**
	 * 消息传送变量
	 */
	
	private static final int PRINTFAIL = 0x14;
	// A what code handled by MyHandler; a TOAST message carries its text in msg.obj.
	private static final int TOAST = 0x01;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_refund_records_details_activity);
		
		handler = new MyHandler(this);
		setHeadTitle("退款详情");
		// Both reads must happen before initUI, which reads the order's fields to fill the views.
		order = AlipayManager.getInstance().getCurrentRefundOrder();

		printerInfos = AlipayManager.getInstance().getPrinterInfos();
		initUI();
		btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The print lines are built on the UI thread at click time and then handed to a
				// new thread, so each click starts another SendingThread.
				new SendingThread(getMsgToPrint()).start();
			}
		});
	}
			
	
	/**
	 * 初始化UI控件
	 */
	private void initUI() {
		ImageView imgState = (ImageView) findViewById(R.id.imageView_state);
		String stateName = order.getRefundStatusName();
		
		int resId;
		// Status names are compared with REFUNDSTATE entries 0 to 5 in order; a name matching none
		// of them gets the same unknown-state image as entry 2.
		if(stateName.equals(AlipayConstants.REFUNDSTATE[0])){
			resId = R.drawable.ic_refund_success;
		}
		else if(stateName.equals(AlipayConstants.REFUNDSTATE[1])){
			resId = R.drawable.ic_refund_fail;
		}
		else if(stateName.equals(AlipayConstants.REFUNDSTATE[2])){
			resId = R.drawable.ic_refund_unknown;
		}
		else if(stateName.equals(AlipayConstants.REFUNDSTATE[3])){
			resId = R.drawable.ic_refund_unchecked;
		}
		else if(stateName.equals(AlipayConstants.REFUNDSTATE[4])){
			resId = R.drawable.ic_refund_cancel;
		}
		else if(stateName.equals(AlipayConstants.REFUNDSTATE[5])) {
			resId = R.drawable.ic_refund_checked;
		}
		else 
			resId = R.drawable.ic_refund_unknown;
				
		imgState.setImageResource(resId);
		
		TextView tvUserId = (TextView) findViewById(R.id.tv_buyerId);
		String text = order.getBuyerLogonId();
		// A null buyer id sets empty text instead of leaving the layout's default text in place.
		if(text != null) tvUserId.setText(text);
		else tvUserId.setText("");
		
		TextView tvPayAmt = (TextView) findViewById(R.id.tv_paid_amt);
		// Paid, refund and actual amounts all go through Utils.convertDoubleToAmount and then get
		// the yuan suffix appended.
		text = Utils.convertDoubleToAmount(order.getTotalFee());
		tvPayAmt.setText(text + "元");
		
		text = Utils.convertDoubleToAmount(order.getRefundFee());
		TextView tvRefundAmt = (TextView) findViewById(R.id.tv_refund_amt);
		tvRefundAmt.setText(text + "元");
		
		TextView tvRealAmt = (TextView) findViewById(R.id.tv_real_amt);
		text = Utils.convertDoubleToAmount(order.getChargeFee()) + "元";
		tvRealAmt.setText(text);
		
		TextView tvDealTime = (TextView) findViewById(R.id.tv_deal_time);
		text = order.getGmtPayment();
		tvDealTime.setText(text);
		
		TextView tvRefundLabel = (TextView) findViewById(R.id.textView_time);
		TextView tvRefundTime =(TextView) findViewById(R.id.tv_refund_time);
		text = order.getGmtRefundPay();
		// When the refund payment time is null or empty, the row is relabelled as creation time
		// and shows createTime instead; for example, an order with no gmtRefundPay shows 创建时间
		// followed by its create time.
		if(!TextUtils.isEmpty(text)){
			tvRefundLabel.setText("退款时间");
			tvRefundTime.setText(text);
		}
		else {
			tvRefundLabel.setText("创建时间");
			tvRefundTime.setText(order.getCreateTime());
		}
	}
	
	/**
	 * 退到上一步界面
	 */
	private void toBackPage(){
		this.finish();
	}
	
	/**
	 * 自定义加载框
	 */
	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
        // Inflates loading_dialog, starts its frame animation, and sets the given message as the
        // tip text; the returned dialog is not shown here, and it cannot be cancelled with the
        // back key.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// 加载动画
        spaceshipImage.setBackgroundResource(R.anim.load_animation);
        // 获得动画对象
        AnimationDrawable ani = (AnimationDrawable)spaceshipImage.getBackground();
        // 开始动画
        ani.start();
        
        TextView tipTextView = (TextView) v.findViewById(R.id. tipTextView); // 提示文字
        // 设置加载信息
        tipTextView.setText(msg);
        Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        // 不可以用"返回键"取消
        dialog.setCancelable(false); 
        // 设置布局
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back is consumed here: the screen finishes and returning true stops further handling,
		// while other keys go to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			toBackPage();
			bRet = true;
		}
		else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}
	
	// Receipt lines in order: the logo tag, the shop name, a separator, every printer field with
	// position "1", a separator, every field with position "2", then a trailing newline. Fields
	// with any other position are not printed, and an empty printerInfos leaves only the fixed
	// lines.
	private ArrayList<String> getMsgToPrint(){
		ArrayList<String> arr = new ArrayList<String>();		
		PrinterInfoBean bean;

		arr.add("<hyxt>alipayLogo<hyxt>");
		arr.add(PosInfoConstants.shopName);
		arr.add("---------------------------");

		// 显示打印的字段
		for(int i = 0; i < printerInfos.size(); i++){
			bean = printerInfos.get(i);
			if(bean.getPosition().equals("1")){
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		
		arr.add("---------------------------");
		
		for(int i = 0; i < printerInfos.size(); i++){
			bean = printerInfos.get(i);
			if (bean.getPosition().equals("2")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		
		arr.add("\n");
		return arr;
	}

	@Override
	protected void onPaperOut() {
		// Posting through the handler runs the toast on the thread that created the handler in
		// onCreate, whichever thread reports paper out.
		handler.sendEmptyMessage(PRINTFAIL);
	}

	private static class MyHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a finished activity alive; messages that
		 * arrive after it is collected are dropped.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RefundRecordsDetailsActivity activity = (RefundRecordsDetailsActivity) mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case TOAST:
					activity.showToast((String) msg.obj);
					break;
				case PRINTFAIL:
					activity.showToast("打印机缺纸！");
					break;
				}
			}
		}
	}
}
