/*
 * A LinearLayout whose only child is the inflated tab_button_default layout, with the constructor
 * setting that layout's btn_img background to the given drawable resource.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvalor.ecode.wechatpay.R;

public class TabButton extends LinearLayout{

	public TabButton(final Context context,int imgSource) {
		super(context);
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.tab_button_default, null);
		this.addView(v);
		ImageView iv = (ImageView) v.findViewById(R.id.btn_img);
		iv.setBackgroundResource(imgSource);
	}
}
