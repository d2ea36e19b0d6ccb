/*
 * Shows a list of Trade records in a list view, one row per trade. Row views are reused, and each
 * row's eight text views are looked up only once and cached in a holder stored as the view's tag.
 * getView writes every field on each call and hides the PZ number and count pair, with their
 * titles, when the trade's PZ number is the empty string.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvalor.ecode.bean.Trade;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;

/**
 * 
 * @ClassName: TradeAdapter
 * @Description: 交易记录适配器
 *
 */
public class TradeAdapter extends BaseAdapter {
	private LayoutInflater myInflater;// 将xml布局文件转换成View
	/**
	 * Held by reference, not copied, so changes the caller makes to this list show once the view
	 * is refreshed.
	 */
	private ArrayList<Trade> trades;

	public TradeAdapter(ArrayList<Trade> trades, Context myContext) {
		this.trades = trades;
		this.myInflater = LayoutInflater.from(myContext);// 获得引用
	}

	public int getCount() {
		return trades.size();
	}

	public Object getItem(int position) {
		return trades.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift when items are inserted or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, so layout attributes on the item's root element are not
			// applied as layout parameters.
			convertView = myInflater.inflate(R.layout.trades_item_layout, null);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.tvPZNumberTitle = (TextView) convertView.findViewById(R.id.tvPZNumberTitle);
			viewHolder.tvPZNumber = (TextView) convertView.findViewById(R.id.tvPZNumber);
			viewHolder.tvCountTitle = (TextView) convertView.findViewById(R.id.tvCountTitle);
			viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			viewHolder.tvSerialNumber = (TextView) convertView.findViewById(R.id.tvSerialNumber);
			viewHolder.tvResult = (TextView) convertView.findViewById(R.id.tvResult);
			convertView.setTag(viewHolder);// 将Holder存储到convertView中
		} else {
			viewHolder = (ViewHolder) convertView.getTag();// 重获Holder
		}
		Trade trade = trades.get(position);
		viewHolder.tvTime.setText(trade.getTime());
		viewHolder.tvName.setText(trade.getName());
		viewHolder.tvPZNumber.setText(trade.getPzNumber());
		viewHolder.tvCount.setText(trade.getCount());
		viewHolder.tvSerialNumber.setText(trade.getSerialNumber());
		viewHolder.tvResult.setText(trade.getResult());
		// Both branches set visibility because a reused row may still be hidden from an earlier
		// trade; a null PZ number does not equal the empty string, so the pair stays shown.
		if ("".equals(trade.getPzNumber())) {
			viewHolder.tvPZNumberTitle.setVisibility(View.GONE);
			viewHolder.tvPZNumber.setVisibility(View.GONE);
			viewHolder.tvCountTitle.setVisibility(View.GONE);
			viewHolder.tvCount.setVisibility(View.GONE);
		} else {
			viewHolder.tvPZNumberTitle.setVisibility(View.VISIBLE);
			viewHolder.tvPZNumber.setVisibility(View.VISIBLE);
			viewHolder.tvCountTitle.setVisibility(View.VISIBLE);
			viewHolder.tvCount.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tvTime;
		private TextView tvName;
		private TextView tvPZNumberTitle;
		private TextView tvPZNumber;
		private TextView tvCountTitle;
		private TextView tvCount;
		private TextView tvSerialNumber;
		private TextView tvResult;
	}
}
