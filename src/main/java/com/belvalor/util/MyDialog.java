/*
 * Keeps at most one loading dialog per instance. Showing a message dismisses the previous dialog
 * first, and the back key cannot cancel it, so the caller must call dismissProgressDialog to close
 * it.
 */
package com.belvalor.util;

import android.content.Context;

import com.belvalor.ecode.widget.LoadingDialog;

/**
 * 进度框的简单封装
 */
public class MyDialog {

	private Context context;
	private LoadingDialog progressDialog;

	public MyDialog(Context context) {
		this.context = context;
	}

	public void showProgressDialog(String message) {
		dismissProgressDialog();
		progressDialog = new LoadingDialog(context, message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// The field is cleared even when the dialog was not showing, so a repeated dismiss does
		// nothing.
		progressDialog = null;
	}
}
