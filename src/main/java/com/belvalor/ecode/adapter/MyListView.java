/*
 * Lets a ListView inside a scrolling parent show every row at full height, by measuring its height
 * against an AT_MOST limit large enough for all rows.
 */
package com.belvalor.ecode.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 中的 ListView：展开全部行，自身不滚动
 */
public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度测量，所有行都计入高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The shift keeps the size within MeasureSpec's size bits, since the top two bits of a
		// spec hold the mode.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
