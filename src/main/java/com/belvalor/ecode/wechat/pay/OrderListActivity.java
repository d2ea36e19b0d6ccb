/*
 * Shows a paged list of WeChat Pay orders for a date range, with an order count and total above
 * it, and opens an order's print detail when a row is tapped. onCreate starts from the orders
 * WechatPayManager_S already holds and sets page to 2. The Query button resets page to 1 and
 * starts GetOrderListThread, and pulling to load more starts that thread again for the same range.
 * The manager reports back through MyHandler: message 30 carries a page, which refresh counts and
 * appends. Tapping a row stores that order in the manager and runs GetOrderDetailThread, and
 * message 0 then opens OrderDetailPrinterActivity. The threads and the handler share the static
 * handler, the page counter and the orders list.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.adapter.WechatPayOrderListAdapter;
import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.DatePickerDialog;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;
import com.belvalor.xlist.XListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderListActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Rows asked for in each request. A page shorter than this is taken as the last one, so
	 * pull-to-load is turned off after it.
	 */
	private static final int pageSize = 10;
	
	private WechatPayManager_S manager;
	private XListView lvOrder;
	private TextView tvCount;
	private TextView tvTotal;
	private RelativeLayout layoutStatistics;
	private ArrayList<WechatPayOrderBean> orders;
	private WechatPayOrderListAdapter adapter;
	private TextView tvTimeStart;
	private TextView tvTimeEnd;
	private String time_s;
	private String time_e;
	/**
	 * Number of the next page to ask for. refresh adds one after each page arrives, and a query
	 * puts it back to 1.
	 */
	private int page=1;
	
	/**
	 * Static so other classes can reach it through getHandler(). Each onCreate and each query
	 * replaces it, so results go to the newest instance and query.
	 */
	private static MyHandler handler;
	protected Dialog loadingDlg;
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new MyHandler(this);
		manager = WechatPayManager_S.getInstance();
		orders = manager.getOrders();
		// Starting at 2 makes the first load-more ask for page 2, following on from the orders the
		// manager already holds.
		page = 2;
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.wechatpay_order_list);
		loadingDlg = createLoadingDialog(OrderListActivity.this, "");
		// Today's yyyy-MM-dd date loses its first two characters, leaving the yy-MM-dd form that
		// the date views show and the range fields keep.
		String time = sdfDate.format(new Date()).substring(2);
		time_s = time;
		time_e = time;
		// The extras override today's date. They must be yyyy-MM-dd strings of at least two
		// characters, because substring(2) cuts them the same way.
		if(getIntent().getStringExtra("TimeStart")!=null)
		{
			time_s = getIntent().getStringExtra("TimeStart").substring(2);
		}
		if(getIntent().getStringExtra("TimeEnd")!=null)
		{
			time_e = getIntent().getStringExtra("TimeEnd").substring(2);
		}
		//时间选择
		tvTimeStart = (TextView) findViewById(R.id.tv_date_start);
		tvTimeStart.setText(time_s);
		tvTimeStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// time_s and time_e do not change here; Query reads the dates back from the views'
				// text.
				DatePickerDialog.showDateDialogForWechatPay(OrderListActivity.this, tvTimeStart);
			}
		});
		
		tvTimeEnd = (TextView) findViewById(R.id.tv_date_end);
		tvTimeEnd.setText(time_e);
		tvTimeEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog.showDateDialogForWechatPay(OrderListActivity.this, tvTimeEnd);
			}
		});
		
		//查询按钮
		final Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the shown rows and hides the statistics before the new range's first page
				// arrives, so the old rows and totals never show under the new range.
				orders.clear();
				adapter.notifyDataSetChanged();
				layoutStatistics.setVisibility(View.GONE);
				page =1;
				// time_s and time_e keep the range of the list, in the yy-MM-dd form of the date
				// views. Because the format is fixed-width and zero-padded, compareTo orders the
				// strings by date. Swapping keeps start no later than end.
				time_s = tvTimeStart.getText().toString();
				time_e = tvTimeEnd.getText().toString();
				if(time_s.compareTo(time_e)>0)
				{
					String temp = time_s;
					time_s = time_e;
					time_e = temp;
				}
				// The dialog stays up until the handler gets any message for this query.
				loadingDlg.show();
				// A new handler for the new range: a page still on its way for the old range goes
				// to the old handler, which drops it.
				handler = new MyHandler(OrderListActivity.this);
				// "20" turns yy back into yyyy, which only holds for years 2000 to 2099.
				new GetOrderListThread("20"+time_s,"20"+time_e).start();
			}
		});
		
		//搜索按钮
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderListActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//统计
		layoutStatistics = (RelativeLayout) findViewById(R.id.layout_statistics);
		tvCount = (TextView) findViewById(R.id.tv_total_count_c);
		tvTotal = (TextView) findViewById(R.id.tv_total_amount_c);
		// Statistics show only when orders are already on hand. The total fee is in hundredths of
		// a yuan, so 12345 becomes 123.45 after dividing by 100 and rounding half up to two
		// places.
		if(orders.size()>0)
		{
			//可见
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(manager.getTotalCount()+"笔");
			BigDecimal b  = new BigDecimal(Double.valueOf(manager.getTotalFee())/100);
			double amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
			tvTotal.setText("￥"+Utils.convertDoubleToAmount(amount)+"元");
		}
		else
		{
			//不可见
			layoutStatistics.setVisibility(View.GONE);
		}
		
		//交易列表
		lvOrder = (XListView) findViewById(R.id.lv_order);
		// With 7 starting orders pull-to-load stays off; with 10 or more it is turned on.
		if(orders.size()<pageSize)
		{
			lvOrder.setPullLoadEnable(false);
		}
		else
		{
			lvOrder.setPullLoadEnable(true);
		}
		
		// Pulling down is turned off, and onRefresh does nothing.
		lvOrder.setPullRefreshEnable(false);
		lvOrder.setXListViewListener(this);
		adapter = new WechatPayOrderListAdapter(this, orders);
		lvOrder.setAdapter(adapter);
		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one higher than indexes in orders, so position 1 maps to
				// orders.get(0). The order and its trade number go to the manager, where
				// GetOrderDetailThread reads the number.
				manager.setCurrentOrder(orders.get(position-1));
				manager.setOrderNo(orders.get(position-1).getOutTradeNo());
				loadingDlg.show();
				new GetOrderDetailThread().start();
			}
		});

	}
	
	//刷新
	private void refresh(ArrayList<WechatPayOrderBean> list)
	{
		// Statistics stay visible if either this page or the rows already shown have orders. The
		// count and total come from the manager, not from summing the list.
		if(list.size()>0 || orders.size() > 0)
		{
			//可见
			layoutStatistics.setVisibility(View.VISIBLE);
			tvCount.setText(manager.getTotalCount()+"笔");
			BigDecimal b  = new BigDecimal(Double.valueOf(manager.getTotalFee())/100);
			double amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
			tvTotal.setText("￥"+Utils.convertDoubleToAmount(amount)+"元");
		}
		else
		{
			layoutStatistics.setVisibility(View.GONE);
		}
		
		// A full page of 10 leaves pull-to-load on for another page. A shorter page, including an
		// empty one, ends paging.
		if(list.size()<pageSize)
		{
			lvOrder.setPullLoadEnable(false);
		}
		else
		{
			lvOrder.setPullLoadEnable(true);
		}
		
		// Builds the adapter when none exists yet. Otherwise the adapter takes the page itself and
		// the load-more footer is stopped.
		if(adapter == null)
		{
			orders.addAll(list);
			adapter = new WechatPayOrderListAdapter(this, orders);
			lvOrder.setAdapter(adapter);
		}
		else
		{
			adapter.addlist(list);
			adapter.notifyDataSetChanged();
			lvOrder.stopLoadMore();
		}
		
		// After a query's first page arrives, page becomes 2, after the next page 3, and so on.
		page ++;
		adapter.notifyDataSetChanged();
	}
	
	//获取打印数据
	private ArrayList<String> getMsgToPrint(ArrayList<WechatPayOrderBean> list)
	{
		// Builds a receipt as one string per printed line. It starts with a heading, the query
		// time, merchant, store, terminal, order count and total. Then comes a block per order
		// ending in a "\n" entry, with the remark line only when the body is non-empty.
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("交易记录清单");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		arr.add("查询时间:"+time);
		arr.add("商家:"+manager.getMerchantName());
		arr.add("门店:"+manager.getStoreName());
		arr.add("终端号:"+BusinessClient.USER_ACCOUNT);
		
		arr.add("交易笔数:"+manager.getTotalCount()+"笔");
		// Same conversion as on screen: a total fee of 12345 prints as 123.45.
		BigDecimal b  = new BigDecimal(Double.valueOf(manager.getTotalFee())/100);
		double amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
		arr.add("交易总额:￥"+Utils.convertDoubleToAmount(amount)+"元");
		if(list.size()>0)
		{
			arr.add("\n");
		}
		for(int i=0;i<list.size();i++)
		{
			WechatPayOrderBean order = list.get(i);
			arr.add("交易时间:"+order.getTime());
			arr.add("流水号:"+order.getOutTradeNo());
			b  = new BigDecimal(Double.valueOf(order.getTotalFee())/100);
			amount = b .setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   
			arr.add("收款金额:￥"+Utils.convertDoubleToAmount(amount)+"元");
			if(!order.getBody().equals(""))
			{
				arr.add("备注:"+order.getBody());
			}
			arr.add("交易状态:"+order.getStateName());
			arr.add("\n");
		}
		
		return arr;
		
	}
	
	//跳转到详情页面
	private void toNextPage()
	{
		// No extras are passed; the tapped order and its number were left in the manager by the
		// row click.
		Intent intent = new Intent(this,OrderDetailPrinterActivity.class);
		startActivity(intent);
	}
	
	//获取交易信息Handler
	public static MyHandler getHandler() {
		// Gives other classes the current handler, which changes with each query and each new
		// instance.
		return handler;
	}
	
	//Handler
	public static class MyHandler extends Handler {  
        WeakReference<Activity > mActivity;  
          
        MyHandler(Activity activity ) {  
            mActivity = new WeakReference<Activity >(activity);  
        }  
          
        @Override  
        public void handleMessage(Message msg) {  
            OrderListActivity theActivity = (OrderListActivity) mActivity.get();  
            // A handler that a later query replaced hears only about the old range.
            if(theActivity != null && this == handler)
            {
            	// Every message ends the wait, so the loading dialog is closed first whatever the
            	// code.
            	if(theActivity.loadingDlg!=null&&theActivity.loadingDlg.isShowing())
            	{
            		theActivity.loadingDlg.dismiss();
            	}
            	switch(msg.what)
            	{
            	case 0:
            		theActivity.toNextPage();
            		break;
            	// The error codes turn pull-to-load back on, because onLoadMore turned it off
            	// before asking. Code -1 shows a network-failure toast, and code 1 shows the text
            	// carried in obj.
            	case -1:
            		theActivity.lvOrder.setPullLoadEnable(true);
            		ToastMaster.popToast(theActivity, "网络异常");
            		break;
            	case 1:
            		theActivity.lvOrder.setPullLoadEnable(true);
            		ToastMaster.popToast(theActivity, (String)msg.obj);
            		break;
            	// Code 30 carries the list for one page.
            	case 20:
            		ToastMaster.popToast(theActivity, "打印机缺纸！");
            		break;
            	case 30:
            		ArrayList<WechatPayOrderBean> list = (ArrayList<WechatPayOrderBean>) msg.obj;
            		theActivity.refresh(list);
            		break;
            	}
            }
        }  
    }
	
	
	//获取交易列表线程
	private class GetOrderListThread extends Thread
	{
		/**
		 * These dates are full yyyy-MM-dd strings, rebuilt by the caller with the "20" prefix.
		 */
		private String startTime = "";
		private String endTime = "";
		// The handler of the query this page belongs to, taken when the thread is made.
		private MyHandler queryHandler = handler;
		
		public GetOrderListThread(String startTime, String endTime) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		public void run() {
			super.run();
			
			// page is read when the thread runs, not when it is made, so the request uses the
			// value the UI thread set last.
			WechatPayManager_S.getInstance().getOrderList(startTime,endTime,pageSize,page,queryHandler);
		}
	}
	
	//获取交易详情线程
	private class GetOrderDetailThread extends Thread
	{

		@Override
		public void run() {
			
			// Uses whichever handler is current when the thread runs, with the order number the
			// row click stored.
			WechatPayManager_S.getInstance().getPrintInfo(WechatPayManager_S.getInstance().getOrderNo(),handler);
		}
		
	}
	
	//获取打印列表线程
	private class GetPrintListThread extends Thread
	{
		private String startTime = "";
		private String endTime = "";
				
		public GetPrintListThread(String startTime, String endTime) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
		}


		@Override
		public void run() {
			super.run();
			
			// Asks for page 1 with 120 rows in one request, reporting to the handler that is
			// current when the thread runs.
			WechatPayManager_S.getInstance().getPrintList(startTime,endTime,120,1,handler);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Turned off so a second pull cannot start another request before this one answers.
		// refresh, or the error codes -1 and 1, turn it back on.
		lvOrder.setPullLoadEnable(false);
		// The next page is of the list's own range, not of dates picked since without a query.
		if(time_s.compareTo(time_e)>0)
		{
			String temp = time_s;
			time_s = time_e;
			time_e = temp;
		}
		new GetOrderListThread("20"+time_s,"20"+time_e).start();
	}
	
	//设置进度条
	@SuppressWarnings("deprecation")
	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
		// Inflates the loading view, starts its frame animation and wraps the inner layout in a
		// dialog that the back key cannot cancel. msg becomes the tip text, which is empty here.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage.getBackground();
		ani.start();
		// 提示文字
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);// 设置加载信息
		Dialog dialog = new Dialog(context,R.style.loading_dialog);// 创建自定义样式dialog
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return dialog;

	}
}
