/*
 * Shows the current order held by AlipayManager and lets the user print a receipt for it or start
 * a refund. Network calls run on short-lived threads that pass handler to AlipayManager. The
 * results come back as message codes to MyHandler on the main thread, which dismisses loadingDlg
 * and then acts on the code. Printer fields are cached in printerInfos after the first fetch, so
 * later print clicks skip it. The refund path opens RefundActivity only after code 2 arrives.
 */
package com.belvalor.ecode.alipay.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.account.RefundActivity;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ButtonUtils;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PaymentDetailsActivity extends BaseActivity {
	private TextView tvRefund;
	private Button btnBack;
	private AlipayOrderBean order;
	private Dialog loadingDlg;
	/**
	 * Null until a fetch succeeds; startPrint then fills it from AlipayManager, and later clicks
	 * reuse it.
	 */
	private ArrayList<PrinterInfoBean> printerInfos;

	/**
	 * Created in onCreate on the main thread, so its messages are handled there; the background
	 * threads and onPaperOut reach the UI only through it.
	 */
	private MyHandler handler; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_payment_details_activity);
		handler = new MyHandler(this);
		// initView reads this order's fields, so this assignment must come before it.
		order = AlipayManager.getInstance().getCurrentOrder();
		loadingDlg = createLoadingDialog(this, "");
		initView();
	}
	private void initView() {
		tvRefund = (TextView) findViewById(R.id.tv_refund);
		tvRefund.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks that ButtonUtils.isFastDoubleClick reports as too quick are dropped, so a
				// double tap does not start two refund checks.
				if (!ButtonUtils.isFastDoubleClick()) {
					onRefundClicked();
				}
				
			}
		});
		btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView imgState = (ImageView) findViewById(R.id.imageView_state);
		
		String status = order.getTradeStatus();
		// Refund is offered only for TRADE_SUCCESS; INVISIBLE hides it while keeping its layout
		// space.
		if (status.equalsIgnoreCase("TRADE_SUCCESS")) {
			tvRefund.setVisibility(View.VISIBLE);
		}else{
			tvRefund.setVisibility(View.INVISIBLE);
		}
		int resId = 0;
		
		if (status.equalsIgnoreCase("TRADE_SUCCESS")) {
			//支付成功
			resId = R.drawable.ic_trade_success;
		}else if (status.equalsIgnoreCase("WAIT_BUYER_PAY")) {
			//等待付款
			resId = R.drawable.ic_trade_unpay;
		}else if (status.equalsIgnoreCase("TRADE_FINISHED")) {
			//交易完成
			resId = R.drawable.ic_trade_finished;
		}else if (status.equalsIgnoreCase("TRADE_CLOSED")) {
			//交易关闭
			resId = R.drawable.ic_trade_close;
		}else if (status.equalsIgnoreCase("TRADE_PENDING")) {
			//待处理
			resId = R.drawable.ic_trade_pending;
		}else if (status.equalsIgnoreCase("TRADE_REVOKED")) {
			//交易撤销
			resId = R.drawable.ic_trade_revoked;
		}else{
			resId = R.drawable.ic_refund_unknown;
		}
		imgState.setImageResource(resId);
		TextView tvBuyerId = (TextView) findViewById(R.id.tv_buyerId);
		String text = order.getBuyerEmail();
		if (text != null) {
			tvBuyerId.setText(text);
		}else{
			tvBuyerId.setText("");
		}
		TextView tvPaid = (TextView) findViewById(R.id.tv_paid_amt);
		// The paid amount comes from the charge fee and the order amount from the total fee; both
		// are formatted by Utils and given the 元 suffix.
		text = Utils.convertDoubleToAmount(order.getChargeFee()); 
		tvPaid.setText(text+"元");
		
		TextView tvOrderAmt = (TextView) findViewById(R.id.tv_order_amt);
		text = Utils.convertDoubleToAmount(order.getTotalFee()); 
		tvOrderAmt.setText(text+"元");
		
		TextView tvCreateTime = (TextView) findViewById(R.id.tv_deal_time);
		TextView tvLabel = (TextView) findViewById(R.id.textView6);
		text = order.getGmtPayment();
		// With no payment time, the label switches to creation time and gmtCreate is shown
		// instead.
		if (!TextUtils.isEmpty(text)) {
			tvLabel.setText("交易时间");
			tvCreateTime.setText(text);
		}else{
			tvLabel.setText("创建时间");
			tvCreateTime.setText(order.getGmtCreate());
		}
		
		TextView tvTradeNo = (TextView) findViewById(R.id.tv_trade_num);
		text = order.getOutTradeNo();
		if (text != null) {
			tvTradeNo.setText(text);
		}else{
			tvTradeNo.setText("");
		}
		Button btnPrint = (Button) findViewById(R.id.btn_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!ButtonUtils.isFastDoubleClick()) {
					onPrintClicked();
				}
			}
		});
	}
	private void onPrintClicked(){
		// getPrintInfos
		if (printerInfos == null) {
			// On the first click the field list is fetched in the background; the reply arrives as
			// code 0, which calls startPrint.
			new GetPrintInfosThread().start();
		} else {
			startPrint();
		}
	}
	
	private class GetPrintInfosThread extends Thread{

		@Override
		public void run() {
			AlipayManager.getInstance().getPrintInfo(order.getOutTradeNo(), handler);
		}
		
	}
	private void startPrint() {
		if (printerInfos == null) {
			// Reached after the fetch reported success; caching the list here lets the next click
			// print without a fetch.
			printerInfos = AlipayManager.getInstance().getPrinterInfos();
		}
		new SendingThread(getMsgToPrint()).start();
	}
	/**
	 * Groups the lines by position: the fixed marker line, then bare values at position "100",
	 * then "name:value" blocks for "1", "2" and "3", with separators between them. For example, a
	 * field named 金额 with value 10.00 at position "1" prints as "金额:10.00". Fields at any other
	 * position are skipped.
	 */
	private ArrayList<String> getMsgToPrint() {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("<hyxt>alipayLogo<hyxt>");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("100")) {
				arr.add(bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("1")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("2")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("---------------------------");
		for (int i = 0; i < printerInfos.size(); i++) {
			PrinterInfoBean bean = printerInfos.get(i);
			if (bean.getPosition().equals("3")) {
				arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
			}
		}
		arr.add("\n\n");
	    return arr;
	}

	@Override
	protected void onPaperOut() {
		// Sends code 20 so that the paper-out toast is shown through the handler on the main
		// thread.
		handler.sendEmptyMessage(20);
	}
	private class MyHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a finished activity alive; once it is
		 * gone, the messages are ignored.
		 */
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PaymentDetailsActivity activity = (PaymentDetailsActivity) mActivity.get();
			if (activity != null) {
				// Runs before any case, so every reply closes the dialog whatever its outcome.
				activity.loadingDlg.dismiss();
				switch (msg.what) {
				case -1:
					ToastMaster.popToast(activity, "网络异常");
					break;
				case 0:
					//获取打印信息成功，开始打印
					activity.startPrint();
					break;
				case 1:
					String errorMsg = (String) msg.obj;
					ToastMaster.popToast(activity, errorMsg);
					break;
				case 2:
					//查询退款类型成功，准备跳转退款页面
					activity.toNextPage();
					break;
				case 20:
					activity.showToast("打印机缺纸！");
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * 检查退款类型
	 */
	private void onRefundClicked(){
		// Stays up until checkRefundType replies: code 2 opens RefundActivity, while -1 or 1 shows
		// a toast.
		loadingDlg.show();
		new GetRefundTypeThread().start();
	}
	private void toNextPage(){
		Intent intent = new Intent(this, RefundActivity.class);
		startActivity(intent);
	}
	private class GetRefundTypeThread extends Thread{

		@Override
		public void run() {
			super.run();
			AlipayManager.getInstance().checkRefundType(handler);
		}
		
	}
}
