/*
 * Supplies the rows of a transaction record list, each a vertical stack of three labelled text
 * views: voucher code, verify time and verify result. getView reuses a recycled row and its
 * ViewHolder when it gets one, and otherwise builds them in createItemView. The records are read
 * directly from the list given to the constructor, so that list is the data.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.TransactionBean;

import java.util.ArrayList;

/**
 * 交易记录列表适配器：凭证号、交易时间、交易结果
 */
public class RecordListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TransactionBean> records;

	public RecordListAdapter(Context context, ArrayList<TransactionBean> records) {
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	/**
	 * 返回 TransactionBean，详情页直接取用
	 */
	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder kept in the row's tag spares the view creation on later binds of the same row
		// view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItemView(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TransactionBean record = records.get(position);
		// Each label is written on every bind, so a recycled row never keeps the text of an
		// earlier record.
		holder.tvCode.setText("凭证号码:" + record.getCode());
		holder.tvTime.setText("交易时间:" + record.getVerifyTime());
		holder.tvResult.setText("交易结果:" + record.getVerifyResult());
		return convertView;
	}

	// 行布局：三行文字
	private View createItemView(ViewHolder holder) {
		// 8dp in pixels for this screen, truncated by the cast, e.g. 16px at density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		holder.tvCode = new TextView(context);
		holder.tvCode.setTextSize(16);
		row.addView(holder.tvCode);
		// Only the code line is set to 16sp; the time and result lines keep the default text size.
		holder.tvTime = new TextView(context);
		row.addView(holder.tvTime);
		holder.tvResult = new TextView(context);
		row.addView(holder.tvResult);
		return row;
	}

	static class ViewHolder {
		TextView tvCode;
		TextView tvTime;
		TextView tvResult;
	}
}
