/*
 * Binds NotificationBean items to action_item rows, setting only each row's name text; the row
 * views are cached in a ViewHolder on the tag so recycled rows skip the lookups.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.bean.NotificationBean;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;

public class SlidingDrawerItemAdapter extends BaseAdapter {

	private ArrayList<NotificationBean> items;// 数据列表
	private LayoutInflater myInflater;

	public SlidingDrawerItemAdapter(ArrayList<NotificationBean> items, Context myContext) {
		// Holds the caller's list itself, so getCount and getView always read its current
		// contents.
		this.items = items;
		myInflater = LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup parent) {
		ViewHolder mHolder;
		if (v == null) {
			mHolder = new ViewHolder();
			v = myInflater.inflate(R.layout.action_item, null);
			mHolder.tvName = (TextView) v.findViewById(R.id.tv_name);
			// ivArrow is held but never changed here.
			mHolder.ivArrow = (ImageView) v.findViewById(R.id.iv_arrow);
			v.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) v.getTag();
		}
		NotificationBean notification = items.get(i);
		// Only the name is bound; anything else in action_item keeps what the layout or an earlier
		// bind left.
		mHolder.tvName.setText(notification.getName());
		return v;
	}

	class ViewHolder {
		private TextView tvName;
		private ImageView ivArrow;
	}
}
