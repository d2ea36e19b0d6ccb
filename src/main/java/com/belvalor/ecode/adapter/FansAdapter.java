/*
 * Supplies the rows of a WeChat fans list, built in code with a 48dp image on the left and a name
 * above a time on the right. getView builds a row and its ViewHolder only when the list view has
 * no row to recycle, then fills all three views from the bean at that position. The adapter reads
 * the list passed to its constructor directly, and addlist appends to that same list.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.WeChatFansBean;
import com.belvalor.ecode.widget.RemoteImageView;

import java.util.ArrayList;

/**
 * 微信粉丝列表适配器：头像、昵称、关注时间
 */
public class FansAdapter extends BaseAdapter {
	private Context context;
	/**
	 * 持有调用方的列表，addlist 追加到同一列表
	 */
	private ArrayList<WeChatFansBean> list;

	/**
	 * The list is kept by reference, so the caller's own changes to it also reach getCount and
	 * getView.
	 */
	public FansAdapter(Context context, ArrayList<WeChatFansBean> list) {
		this.context = context;
		this.list = list;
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
		ViewHolder holder;
		// A recycled row already holds its ViewHolder in its tag, so the child views are created
		// once per row view and not on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItemView(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WeChatFansBean fans = list.get(position);
		// All three views are set on every bind, because a recycled row still shows the previous
		// fan's image and text.
		holder.iconIv.setImageUrl(fans.getIcon());
		holder.nameTv.setText(fans.getName());
		holder.timeTv.setText(fans.getTime());
		return convertView;
	}

	// 行布局：左边头像，右边昵称与时间
	private View createItemView(ViewHolder holder) {
		// dp turns density-independent units into pixels for this screen, e.g. 8dp gives 16px at
		// density 2.0.
		int pad = dp(8);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		holder.iconIv = new RemoteImageView(context);
		row.addView(holder.iconIv, new LinearLayout.LayoutParams(dp(48), dp(48)));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		holder.nameTv = new TextView(context);
		holder.nameTv.setTextSize(16);
		texts.addView(holder.nameTv);
		holder.timeTv = new TextView(context);
		holder.timeTv.setTextSize(12);
		texts.addView(holder.timeTv);
		// A width of 0 with weight 1 gives the text column all the width that is left after the
		// image.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	/**
	 * The cast truncates toward zero, so 8dp at density 1.5 is 12px and 7dp at 1.5 (10.5) is 10px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}

	public void addlist(ArrayList<WeChatFansBean> newlist) {
		// Null or empty input leaves the list unchanged. This method does not refresh the list
		// view, so the caller calls notifyDataSetChanged to show the new rows.
		if (newlist != null && !newlist.isEmpty()) {
			list.addAll(newlist);
		}
	}

	static class ViewHolder {
		RemoteImageView iconIv;
		TextView nameTv;
		TextView timeTv;
	}
}
