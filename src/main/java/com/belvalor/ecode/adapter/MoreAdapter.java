/*
 * Binds a list of setting names to more_item rows. Every bind clears the name label's compound
 * drawables, and the row whose name is exactly "版本检查" swaps the arrow for a sub-label whose extras
 * depend on whether Constants.Update_Url is empty.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.LogManager;

import java.util.ArrayList;

public class MoreAdapter extends BaseAdapter {

	private ArrayList<String> itemNames;// 数据列表
	private LayoutInflater myInflater;
	private Context mContext;

	public MoreAdapter(ArrayList<String> itemNames, Context myContext) {
		this.itemNames = itemNames;
		mContext = myContext;
		myInflater = LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() {
		return itemNames.size();
	}

	@Override
	public Object getItem(int i) {
		return itemNames.get(i);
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
			v = myInflater.inflate(R.layout.more_item, null);
			mHolder.tvName = (TextView) v.findViewById(R.id.tv_name);
			mHolder.tvSubName = (TextView) v.findViewById(R.id.tv_sub_name);
			mHolder.tvContent = (TextView) v.findViewById(R.id.tv_content);
			mHolder.arrow = (ImageView) v.findViewById(R.id.iv_arrow);
			v.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) v.getTag();
		}
		mHolder.tvName.setText(itemNames.get(i));
		mHolder.tvName.setCompoundDrawables(null, null, null, null);
		if (itemNames.get(i).equals("版本检查")) {
			mHolder.arrow.setVisibility(View.GONE);
			mHolder.tvSubName.setVisibility(View.VISIBLE);
			// A non-empty Update_Url puts the icon_new drawable at the right of the sub-label and
			// hides tvContent; an empty one shows tvContent instead.
			if (!Constants.Update_Url.equals("")) {
				LogManager.print("adapter Constants.Update_Url:" + Constants.Update_Url);
				Drawable dr1 = mContext.getResources().getDrawable(R.drawable.icon_new);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its minimum size first; with no bounds nothing would show.
				dr1.setBounds(0, 0, dr1.getMinimumWidth(), dr1.getMinimumHeight());
				mHolder.tvSubName.setCompoundDrawables(null, null, dr1, null);
				mHolder.tvContent.setVisibility(View.GONE);
			} else {
				mHolder.tvContent.setVisibility(View.VISIBLE);
			}
		} else {
			// Every other row shows only the arrow, undoing what the version row set if this view
			// was recycled from it.
			mHolder.arrow.setVisibility(View.VISIBLE);
			mHolder.tvSubName.setVisibility(View.GONE);
			mHolder.tvContent.setVisibility(View.GONE);
		}
		return v;
	}

	class ViewHolder {
		private TextView tvName;
		private TextView tvSubName;
		private ImageView arrow;
		private TextView tvContent;
	}
}
