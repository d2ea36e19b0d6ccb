/*
 * Common base for the payment screens. onCreate builds a spinner progress dialog and a loading
 * dialog, and the class offers toast and title-bar helpers. Serial-port input from the receipt
 * printer is turned into an onPaperOut hook. Subclasses call setHeadTitle after setContentView,
 * may override onPaperOut and createLoadingDialog, and send print jobs from a background thread
 * with printCopies.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPortActivity;

import java.util.ArrayList;

import com.belvalor.ecode.wechatpay.R;

public class BaseActivity extends SerialPortActivity {

	protected ProgressDialog progressDlg;
	protected Dialog loadingDlg;
	protected Toast toast;
	public Button btnBack;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Calls the overridable createLoadingDialog, so a subclass's version is used here too.
		loadingDlg = createLoadingDialog(this, "");
	}

	/**
	 * A single 0 byte from the printer says that it is out of paper.
	 */
	@Override
	protected void onDataReceived(byte[] buffer, int size) {
		// Only a one-byte read of 0 counts; longer or other data is ignored.
		if (size == 1 && buffer[0] == 0) {
			onPaperOut();
		}
	}

	/**
	 * The printer is out of paper: a screen that prints tells its handler.
	 */
	protected void onPaperOut() {
	}

	/**
	 * Prints a receipt, then its other copies: two print jobs, one after the other on one thread.
	 */
	protected void printCopies(final ArrayList<String> first, final ArrayList<String> more) {
		// Both jobs call run() directly instead of start(), so they run one after another on this
		// single thread. The copies begin only after the first job returns, and an empty more list
		// sends just the first.
		new Thread() {
			@Override
			public void run() {
				new SendingThread(first).run();
				if (!more.isEmpty()) {
					new SendingThread(more).run();
				}
			}
		}.start();
	}

	protected void dismissProgressDlg() {
		if (progressDlg != null) {
			if (progressDlg.isShowing()) {
				progressDlg.dismiss();
			}
		}
	}

	public Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		// 加载动画
		AnimationDrawable ani = (AnimationDrawable) spaceshipImage.getBackground();
		ani.start();
		// 提示信息
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		// 创建自定义样式dialog
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setCancelable(true);// 可以用“返回键”取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
		return dialog;

	}

	protected void showToast(String msg) {
		// One Toast is reused, so a new message replaces the text of one still showing instead of
		// queueing behind it.
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	protected void setHeadTitle(String headTitle) {
		// Needs a layout with textView_title and button_back, so it must follow setContentView; a
		// missing view would throw here.
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText(headTitle);
		btnBack = (Button) findViewById(R.id.button_back);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title-bar back button simply closes this screen.
				finish();
			}
		});
	}
}
