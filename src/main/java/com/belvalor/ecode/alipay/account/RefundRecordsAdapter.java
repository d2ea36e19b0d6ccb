/*
 * Binds refund records to list rows and reuses each row's views through a ViewHolder stored in the
 * view tag. The adapter keeps the caller's list rather than a copy, so changes made on either side
 * appear once the caller notifies the adapter, and addlist appends to that same list. Each row
 * shows the trade number, a date and time, the refund fee and a colored status.
 */
package com.belvalor.ecode.alipay.account;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvalor.ecode.alipay.bean.AlipayRefundOrderBean;
import com.belvalor.ecode.wechat.pay.WechatPayConstants;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;
import java.util.List;

public class RefundRecordsAdapter extends BaseAdapter
{
	private LayoutInflater listContainer;
	private ArrayList<AlipayRefundOrderBean> list=null;
    
	public RefundRecordsAdapter(Context context,ArrayList<AlipayRefundOrderBean> list) 
	{
        this.list=list;
        listContainer=LayoutInflater.from(context);
    }
	
	
	 public int getCount() 
	 {
        return list.size();
    }

    public Object getItem(int position) 
    {
        return list.get(position);
    }

    public long getItemId(int position) 
    {
        // Ids are simply the positions.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
       ViewHolder holder = null; 
       if (convertView == null) 
       {
    	   convertView = listContainer.inflate(R.layout.wechatpay_order_item,null);
    	   holder=new ViewHolder();
		   holder.orderNumTv = (TextView)convertView.findViewById(R.id.tv_order_number);
           holder.dateTv = (TextView)convertView.findViewById(R.id.tv_date);
           holder.amountTv = (TextView)convertView.findViewById(R.id.tv_amount);
           holder.stateTv = (TextView)convertView.findViewById(R.id.tv_state);
           convertView.setTag(holder);
       }
       else
       {  
    	   holder=(ViewHolder) convertView.getTag();
       }
       AlipayRefundOrderBean order = list.get(position);
       int length = order.getOutTradeNo().length();
       String outTradeNo = order.getOutTradeNo();
       // long order numbers are split over two lines
       if(length > 9){
       // The split is at length/2, so the second line takes the odd character: a 15-character
       // number shows as 7 over 8.
       String firString = outTradeNo.substring(0, length/2);
       String secondString = outTradeNo.substring(length/2);
       outTradeNo = firString + "\n" + secondString;}
       holder.orderNumTv.setText(outTradeNo);
       // Uses the refund pay time, or the creation time when that is empty.
       String time = order.getGmtRefundPay();
       if(TextUtils.isEmpty(time))
       {
    	   time = order.getCreateTime();
       }
       // Strings longer than ten characters are split after the first ten and lose the character
       // at index 10; an 11-character string leaves an empty second line.
       if(time != null && time.length() > 10)
       {
    	   time = time.substring(0, 10) + "\n" + time.substring(11);
       }
       holder.dateTv.setText(time);
       holder.amountTv.setTextColor(Color.parseColor("#767677"));
       // Shows the raw refund fee value, not the Utils amount formatting that the activity uses
       // for its summary and print lines.
       holder.amountTv.setText("￥ "+order.getRefundFee()+"元");
       String orderStateName = order.getRefundStatusName();
       if( !TextUtils.isEmpty(orderStateName ))
       {
    	   // Green marks a status equal to REFUNDSTATE[3] or ending with REFUNDSTATE[5]; any other
    	   // non-empty status gets the second color.
    	   if (orderStateName.equals(WechatPayConstants.REFUNDSTATE[3])
					|| orderStateName
							.endsWith(WechatPayConstants.REFUNDSTATE[5])) {
	            holder.stateTv.setTextColor(Color.parseColor("#46b049"));
			}  else {
			    holder.stateTv.setTextColor(Color.parseColor("#edad9c"));
			}
    	   holder.stateTv.setText(orderStateName);
       }
       else
       {
    	   // a recycled row must not keep the previous order's status
    	   holder.stateTv.setText("");
       }
       return convertView; 
     }  

    /**
     * Null or empty input is ignored, and the adapter does not notify its observers itself.
     */
    public void addlist(List<AlipayRefundOrderBean> newlist){
    	if (newlist == null||newlist.isEmpty()) {
    		return;
    	}
    	list.addAll(newlist);
    }
	static class ViewHolder
	{
		TextView orderNumTv,dateTv,amountTv,stateTv;
	}
}
