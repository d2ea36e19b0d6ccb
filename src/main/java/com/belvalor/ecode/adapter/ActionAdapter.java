/*
 * Binds a list of ActionBean items to action_new_item rows showing name, time and a picture. Each
 * row's looked-up views sit in a ViewHolder stored as the row's tag, so findViewById runs only
 * when a row is first inflated.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.bean.ActionBean;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;

public class ActionAdapter extends BaseAdapter {

	private ArrayList<ActionBean> acts;// 数据列表
	private LayoutInflater myInflater;

	public ActionAdapter(ArrayList<ActionBean> actions, Context myContext) {
		// The list is held by reference, so edits to it show once the owner calls
		// notifyDataSetChanged.
		acts = actions;
		myInflater = LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() {
		return acts.size();
	}

	@Override
	public Object getItem(int i) {
		return acts.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids do not stay with an item when the list changes.
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup parent) {
		ViewHolder mHolder;
		if (v == null) {
			mHolder = new ViewHolder();
			v = myInflater.inflate(R.layout.action_new_item, null);
			mHolder.tvName = (TextView) v.findViewById(R.id.tv_name);
			mHolder.tvTime = (TextView) v.findViewById(R.id.tv_time);
			mHolder.ivAction = (ImageView) v.findViewById(R.id.iv_action);
			v.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) v.getTag();
		}
		ActionBean info = acts.get(i);
		mHolder.tvName.setText(info.getName());
		mHolder.tvTime.setText(info.getTime());
		// With no picture, the default drawable is set as the background and a recycled row's
		// image is cleared. Otherwise the bitmap is set as the image.
		if (info.getPic() == null) {
			mHolder.ivAction.setBackgroundResource(R.drawable.action_list_default);
			mHolder.ivAction.setImageBitmap(null);
		} else {
			mHolder.ivAction.setImageBitmap(info.getPic());
		}
		return v;
	}

	class ViewHolder {
		private TextView tvName;
		private ImageView ivAction;
		private TextView tvTime;
	}
}
