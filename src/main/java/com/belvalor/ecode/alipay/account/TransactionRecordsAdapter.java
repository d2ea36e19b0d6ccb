/*
 * Binds transaction orders to list rows showing the trade number, time, amount and status. It
 * reuses row views through ViewHolder. It draws from the list object given by its caller, and
 * addlist appends to that same list. The caller must call notifyDataSetChanged after appending.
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

import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易记录列表适配器
 */
public class TransactionRecordsAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	/**
	 * Held by reference, not copied, so changes the caller makes to the list show up here.
	 */
	private ArrayList<AlipayOrderBean> list = null;

	public TransactionRecordsAdapter(Context context,
			ArrayList<AlipayOrderBean> list) {
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Lookups happen only when a row is first inflated; a recycled row takes its views from
		// the tag.
		if (convertView == null) {
			convertView = listContainer.inflate(
					R.layout.wechatpay_order_item, null);
			holder = new ViewHolder();
			holder.orderNumTv = (TextView) convertView
					.findViewById(R.id.tv_order_number);
			holder.dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			holder.amountTv = (TextView) convertView
					.findViewById(R.id.tv_amount);
			holder.stateTv = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AlipayOrderBean order = list.get(position);
		String temp;

		// 流水号
		temp = order.getOutTradeNo();
		int length = order.getOutTradeNo().length();
		String firString;
		String secondString;
		// Trade numbers longer than 9 characters are split in half across two lines; a
		// 16-character number becomes 8 and 8, and for odd lengths the second half gets the extra
		// character.
		if(temp.length()>9)
		{
			firString = temp.substring(0, length / 2);
			secondString = temp.substring(length / 2);
			temp = firString + "\n" + secondString;
		}
		holder.orderNumTv.setText(temp);

		// 日期
		temp = order.getGmtPayment();
		// The creation time is used when there is no payment time.
		if (TextUtils.isEmpty(temp)) {
			temp = order.getGmtCreate();
		}
		// A date-time such as yyyy-MM-dd HH:mm:ss becomes two lines; the character at index 10,
		// the separator, is dropped.
		if (temp.length() > 10) {
			temp = temp.substring(0, 10) + "\n" + temp.substring(11);
		}
		holder.dateTv.setText(temp);

		// 交易金额
		String moneyNum = Utils.convertDoubleToAmount(order.getTotalFee());
		holder.amountTv.setTextColor(Color.parseColor("#767677"));
		holder.amountTv.setText("￥ " + moneyNum + "元");

		// 交易状态
		String orderState = order.getTradeStatus();
		// Waiting or pending states get one color, success or finished another, and any other
		// status black.
		if (!TextUtils.isEmpty(orderState)) {
			if (orderState.equals("WAIT_BUYER_PAY")|| orderState.endsWith("TRADE_PENDING")) {
				holder.stateTv.setTextColor(Color.parseColor("#edad9c"));
			} else if (orderState.equals("TRADE_SUCCESS")|| orderState.equals("TRADE_FINISHED")) {
				holder.stateTv.setTextColor(Color.parseColor("#46b049"));
			}
			else
				{
				
					holder.stateTv.setTextColor(Color.parseColor("#000000"));

				}
			holder.stateTv.setText(order.getTradeStatusName());
		} else {
			// A recycled row must not keep the previous order's status.
			holder.stateTv.setText("");
		}

		return convertView;
	}

	public void addlist(final List<AlipayOrderBean> newlist) {
		// A null or empty list is ignored; nothing is redrawn until the caller calls
		// notifyDataSetChanged.
		if (newlist != null && !newlist.isEmpty()) {
			list.addAll(newlist);
		}
	}
	
	static class ViewHolder {
		TextView orderNumTv;
		TextView dateTv;
		TextView amountTv;
		TextView stateTv;
	}
}
