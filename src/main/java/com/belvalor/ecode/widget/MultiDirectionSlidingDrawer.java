/*
 * 占位类（stand-in）：只为 Main_Activity 中的字段类型而存在，没有抽屉的拖动、动画和布局逻辑。
 */
package com.belvalor.ecode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 多方向滑动抽屉（占位）
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	/**
	 * Only the XML inflation constructor exists, so this view is built from a layout, not with a
	 * single Context.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This layout pass places no children.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
