/*
 * Lists ResultContentBean entries, each result_item row showing the bean's title and content; a
 * ViewHolder stored as the row's tag saves the two view lookups on recycled rows.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;

public class ResultContentAdapter extends BaseAdapter {

	private ArrayList<ResultContentBean> results;// 数据列表
	private LayoutInflater myInflater;

	public ResultContentAdapter(ArrayList<ResultContentBean> results, Context myContext) {
		this.results = results;
		myInflater = LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int i) {
		return results.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so hasStableIds keeps BaseAdapter's default of false.
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup parent) {
		ViewHolder mHolder;
		if (v == null) {
			mHolder = new ViewHolder();
			v = myInflater.inflate(R.layout.result_item, null);
			mHolder.tvTitle = (TextView) v.findViewById(R.id.tv_title);
			mHolder.tvContent = (TextView) v.findViewById(R.id.tv_content);
			v.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) v.getTag();
		}
		// A position outside the list makes get throw IndexOutOfBoundsException; the list view
		// asks only for positions below getCount.
		ResultContentBean info = results.get(i);
		mHolder.tvTitle.setText(info.getTitle());
		mHolder.tvContent.setText(info.getContent());
		return v;
	}

	class ViewHolder {
		private TextView tvTitle;
		private TextView tvContent;
	}
}
