/*
 * Wraps the platform AlertDialog.Builder under a nested Builder name and adds no behaviour of its
 * own.
 */
package com.belvalor.ecode.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 下拉选择框使用的对话框
 */
public class HyxtAlertDialog {

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
