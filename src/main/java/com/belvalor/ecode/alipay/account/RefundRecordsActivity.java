/*
 * Shows the refund records held by AlipayManager in a list, with a count and total-refund summary,
 * and lets the user query them again for a chosen date range. A query clears the shown list and
 * starts a GetRefundListThread, which asks the manager to fetch the records. The manager reports
 * back through the static MyHandler: code 30 rebuilds the list from the manager's refund orders,
 * code 0 opens the details screen, and the other codes show a toast. Tapping a row stores that
 * order and a set of print fields on the manager, then opens RefundRecordsDetailsActivity.
 */
package com.belvalor.ecode.alipay.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayRefundOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RefundRecordsActivity extends Activity implements XListView.IXListViewListener
{
	/**
	 * Dates are formatted as yyyy-MM-dd; the screen shows them without the first two year digits,
	 * and queries add "20" back.
	 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
	private XListView lvOrder;
	private RefundRecordsAdapter adapter;
	/**
	 * The list object is passed to the adapter without copying, so clearing it and calling
	 * notifyDataSetChanged empties the list on screen.
	 */
	private ArrayList<AlipayRefundOrderBean> orders;
	private RelativeLayout layoutStatistics;
	private TextView tvTime,tvCount,tvRefund,tvTimeStart,tvTimeEnd;
	
	private int page = 1;
	private int year,month,day;
	private static final int pageSize = 10;
	private String time_s,time_e;
	
	protected Dialog loadingDlg;
	private AlipayManager manager;
	/**
	 * Static so that getHandler can give it to code outside the activity; each onCreate replaces
	 * it with one bound to the newest instance.
	 */
	private static MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		manager = AlipayManager.getInstance();
		orders = manager.getRefundOrders();
		page = 2;
		initUI();
	}
	private void initUI()
	{
		setContentView(R.layout.alipay_refund_records_activity);
		loadingDlg = createLoadingDialog(this, "");
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		// Both fields default to today in yy-MM-dd form, because substring(2) strips the century
		// from yyyy-MM-dd.
		String time = sdfDate.format(new Date()).substring(2);
		time_s = time;
		time_e = time;
		// A TimeStart or TimeEnd extra overrides the default and is cut the same way, so it must
		// carry a four-digit year for the shown text to line up.
		if(getIntent().getStringExtra("TimeStart") != null)
		{
			time_s = getIntent().getStringExtra("TimeStart").substring(2);
		}
		if(getIntent().getStringExtra("TimeEnd") != null)
		{
			time_e = getIntent().getStringExtra("TimeEnd").substring(2);
		}
		
		tvTimeStart = (TextView)findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time_s);
		tvTimeStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				DatePickerDialog.showDateDialogForWechatPay(RefundRecordsActivity.this, tvTimeStart);
			}
		});
		tvTimeEnd = (TextView)findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time_e);
		tvTimeEnd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				DatePickerDialog.showDateDialogForWechatPay(RefundRecordsActivity.this, tvTimeEnd);
			}
		});
		
		Button btnQuery = (Button)findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the shared list and hides the summary before the fetch, so old rows do
				// not stay visible while the new range loads.
				orders.clear();
				adapter.notifyDataSetChanged();
				layoutStatistics.setVisibility(View.GONE);
				page = 1;
				// The shown text is yy-MM-dd, so adding "20" restores a yyyy-MM-dd string; because
				// that form is fixed-width and zero-padded, plain string comparison orders the
				// dates, and a start later than the end is swapped rather than rejected.
				time_s = "20"+tvTimeStart.getText().toString();
				time_e = "20"+tvTimeEnd.getText().toString();
				if (time_s.compareTo(time_e) > 0) {
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}
				// MyHandler dismisses this spinner when any reply arrives.
				loadingDlg.show();
				new GetRefundListThread(time_s, time_e).start();
			}
		});
		
		
		Button btnSearch = (Button)findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RefundRecordsActivity.this,FlownoSearchActivity.class);
				startActivity(intent);
			}
		});
		
		layoutStatistics = (RelativeLayout)findViewById(R.id.layout_statistics);
		tvCount = (TextView)findViewById(R.id.tv_refund_count);
		tvRefund = (TextView)findViewById(R.id.tv_total_refund_c);
		// orders may be null here, so it is checked before use; an empty result shows a toast
		// instead of the summary.
		if(orders != null && orders.size() > 0)
		{
			layoutStatistics.setVisibility(View.VISIBLE);
			
			tvCount.setText(orders.size() + "笔");
			tvRefund.setText("￥"+ Utils.convertDoubleToAmount(manager.getTotalRefundFee())	+ "元");
		}
		else
		{
			layoutStatistics.setVisibility(View.GONE);
			ToastMaster.popToast(RefundRecordsActivity.this, "没有退款记录！");
		}
		
		lvOrder = (XListView)findViewById(R.id.lv_order);
		// Both pull gestures start disabled; load-more is switched on only by handler codes 1 and
		// -1.
		lvOrder.setPullLoadEnable(false);
		lvOrder.setPullRefreshEnable(false);
		
		adapter = new RefundRecordsAdapter(this, orders);
		lvOrder.setAdapter(adapter);
		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Click positions run one ahead of the indexes into orders, so one is subtracted.
				AlipayRefundOrderBean bean = orders.get(position-1);	
				manager.setCurrentRefundOrder(bean);
				// Builds the rows for the details screen: rows tagged "1" carry the order fields,
				// and rows tagged "2" carry the store, the terminal and, only when it is set, the
				// phone.
				ArrayList<PrinterInfoBean> arrList = new ArrayList<PrinterInfoBean>();
				PrinterInfoBean flow = new PrinterInfoBean();
				flow.setFieldName("流水单号");
				flow.setFieldValue(bean.getOutTradeNo());
				flow.setPosition("1");
				arrList.add(flow);
				PrinterInfoBean totalFee = new PrinterInfoBean();
				totalFee.setFieldName("交易金额");
				totalFee.setFieldValue(Utils.convertDoubleToAmount(bean.getTotalFee())+"元");
				totalFee.setPosition("1");
				arrList.add(totalFee);
				PrinterInfoBean time = new PrinterInfoBean();
				// Shows the refund time when the record has one, and the creation time otherwise.
				if (TextUtils.isEmpty(bean.getGmtRefundPay())) {
					time.setFieldName("创建时间");
					time.setFieldValue(bean.getCreateTime());
				}else{
					time.setFieldName("退款时间");
					time.setFieldValue(bean.getGmtRefundPay());
				}
				time.setPosition("1");
				arrList.add(time);
				PrinterInfoBean refundFee = new PrinterInfoBean();
				refundFee.setFieldName("退款金额");
				refundFee.setFieldValue(Utils.convertDoubleToAmount(bean.getRefundFee())+"元");
				refundFee.setPosition("1");
				arrList.add(refundFee);
				PrinterInfoBean state = new PrinterInfoBean();
				state.setFieldName("退款状态");
				state.setFieldValue(bean.getRefundStatusName());
				state.setPosition("1");
				arrList.add(state);
				
				PrinterInfoBean storeName = new PrinterInfoBean();
				storeName.setFieldName("门店名称");
				storeName.setFieldValue(bean.getStoreName());
				storeName.setPosition("2");
				arrList.add(storeName);
				PrinterInfoBean terminal = new PrinterInfoBean();
				terminal.setFieldName("终端编号");
				terminal.setFieldValue(BusinessClient.USER_ACCOUNT);
				terminal.setPosition("2");
				arrList.add(terminal);
				if(!PosInfoConstants.storeTel.equals("")){
					PrinterInfoBean tel = new PrinterInfoBean();
					tel.setFieldName("联系电话");
					tel.setFieldValue(PosInfoConstants.storeTel);
					tel.setPosition("2");
					arrList.add(tel);
				}
				// Stored on the manager before the details screen starts.
				manager.setPrinterInfos(arrList);
				Intent intent = new Intent(RefundRecordsActivity.this,RefundRecordsDetailsActivity.class);
				startActivity(intent);
			}
		});
	}
	private void refresh()
	{
		// Re-reads the manager's list and builds a fresh adapter, so the activity and the adapter
		// share one list object again; the summary is hidden when the list is empty.
		orders = manager.getRefundOrders();
		if(orders.size() > 0)
		{
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(orders.size() + "笔");
			String amount = Utils.convertDoubleToAmount(manager.getTotalRefundFee());
			tvRefund.setText("￥"+ amount + "元");
		}
		else
		{
			layoutStatistics.setVisibility(View.GONE);
		}
		adapter=new RefundRecordsAdapter(this, orders);
		lvOrder.setAdapter(adapter);
	}
	/**
	 * Returns one string per printed line: a six-line header, then one "\n" if any orders exist,
	 * then six entries per order (five fields and a "\n" separator). Two orders give 6 + 1 + 2×6 =
	 * 19 entries, and an empty list gives only the header.
	 */
	private ArrayList<String> getMsgToPrint(ArrayList<AlipayRefundOrderBean> list) {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("退款记录清单");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		arr.add("查询时间:"+time);
		arr.add("商家:" + PosInfoConstants.shopName);
		arr.add("门店:" + PosInfoConstants.storeName);
		arr.add("终端号:" + BusinessClient.USER_ACCOUNT);
		arr.add("退款笔数:" + list.size()+"笔");
		if(list.size()>0){
			arr.add("\n");
		}
		for (int i = 0; i < list.size(); i++) {
			AlipayRefundOrderBean order = list.get(i);
			arr.add("流水号:" + order.getOutTradeNo());
			// As on screen, the refund time falls back to the creation time when it is empty.
			String temp = order.getGmtRefundPay();
			if (TextUtils.isEmpty(temp)) {
				arr.add("创建时间:"+order.getCreateTime());
			} else {
				arr.add("退款时间:"+temp);
			}
			arr.add("订单金额:￥"+Utils.convertDoubleToAmount(order.getTotalFee())+"元");
			arr.add("退款金额:￥"+Utils.convertDoubleToAmount(order.getRefundFee()) + "元");
			arr.add("退款状态:" + order.getRefundStatusName());
			arr.add("\n");
		}
		return arr;
	}

	/**
	 * Opened when the handler receives code 0.
	 */
	private void toNextPage()
	{
		Intent intent = new Intent(this,RefundRecordsDetailsActivity.class);
		startActivity(intent);
	}
	@Override
	public void onRefresh() {
	}
	@Override
	public void onLoadMore() {
		// Disables load-more until a reply turns it back on, then reads the range the same way as
		// the query button, but without clearing the list or showing the spinner.
		lvOrder.setPullLoadEnable(false);
		time_s = "20"+tvTimeStart.getText().toString();
		time_e = "20"+tvTimeEnd.getText().toString();
		if (time_s.compareTo(time_e) > 0) {
			String temp = time_s;
			time_s = time_e;
			time_e = temp;
		}
		new GetRefundListThread(time_s,time_e).start();
	}
	/**
	 * Builds a dialog that cannot be cancelled, with a running frame animation and the given tip
	 * text; initUI creates one, and queries show it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog,null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable)spaceshipImage.getBackground();
		ani.start();
		
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		tipTextView.setText(msg);// 设置加载信息

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return dialog;

	}
	/**
	 * Runs the fetch off the main thread; results reach the activity only through the static
	 * handler passed to the manager.
	 */
	private class GetRefundListThread extends Thread
	{
		private String startTime = "";
		private String endTime = "";
		
		public GetRefundListThread(String startTime,String endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
		@Override
		public void run()
		{
			super.run();
			AlipayManager.getInstance().getRefundList(startTime,endTime,handler);
		}
		
	}
	/**
	 * Gives other classes the handler of the most recently created activity, or null before any
	 * onCreate has run.
	 */
	public static MyHandler getHandler()
	{
		return handler;
	}
	/**
	 * Holds the activity weakly, so a pending message does not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	public static class MyHandler extends Handler
	 {
		WeakReference<Activity> mActivity;

	    MyHandler(Activity activity) 
	    {
	   	 mActivity = new WeakReference<Activity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	RefundRecordsActivity activity = (RefundRecordsActivity)mActivity.get();
	    	if(activity != null)
	    	{
	    		// Every reply closes the spinner first if it is showing, whatever its code.
	    		if(activity.loadingDlg!=null&&activity.loadingDlg.isShowing()){
					activity.loadingDlg.dismiss();
				}
		        switch (msg.what) 
		        {
		        	case 0:
		        		activity.toNextPage();
		        		break;
		        	case 1:
						// Codes 1 and -1 are failures: they turn load-more back on so the user can
						// retry, and code 1 shows the text carried in msg.obj.
						activity.lvOrder.setPullLoadEnable(true);
		        		ToastMaster.popToast(activity, (String)msg.obj);
		        		break;
		        	case 20:
						ToastMaster.popToast(activity, "打印机缺纸！");
						break;
		        	case 30:
		        		activity.refresh();
		        		break;
		        	case -1:
		        		activity.lvOrder.setPullLoadEnable(true);
		        		ToastMaster.popToast(activity, "网络异常");
		            	break;
		        
		        }
	    	}
	   } 
	  }  
}
