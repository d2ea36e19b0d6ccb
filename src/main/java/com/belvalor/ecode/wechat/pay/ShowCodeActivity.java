/*
 * Shows a QR code for the manager's payment URL together with the order amount, then waits for the
 * payment result. Each onResume starts a WaitThread that blocks in waitForNotify with the shared
 * handler, and arms a 90-second timer that sends code 60. onStop cancels the timer, interrupts the
 * wait thread and sets flags so that late messages are ignored. Replies go through MyHandler: code
 * 30 triggers an order-detail query, 0 opens the printer page, -1 and 60 open the timeout page,
 * and 1 shows the returned text.
 */
package com.belvalor.ecode.wechat.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ImageUtils;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class ShowCodeActivity extends BaseActivity {

	private Timer timer;
	private WaitThread waitThread;
	private boolean isStop = false; // 是否停止
	private boolean isTimeout = false; // 是否支付超时
	/**
	 * Replaced on each onCreate; the worker threads and timer tasks all post to this instance.
	 */
	private static MyHandler handler;
	private int repeat = 0;
	/**
	 * Set false in onStop and true in onResume, so messages that arrive while the screen is
	 * stopped are discarded.
	 */
	private boolean handlerEnable = true; // 是否处理消息,当页面切出后不处理消息

	public static MyHandler getHandler() {
		return handler;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		// Keeps the display awake while the customer scans.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.wechatpay_show_layout);
		ImageButton ibQrcode = (ImageButton) findViewById(R.id.ib_qrcode);
		String qrCode;
		try {
			qrCode = WechatPayManager_S.getInstance().getPayUrl();
			// With no URL, the page toasts and finishes before the amount is read.
			if (qrCode == null || qrCode.equals("")) {
				ToastMaster.popToast(ShowCodeActivity.this, "获取支付二维码为空");
				ShowCodeActivity.this.finish();
				return;
			}
			// Encodes the URL into a 256×256 bitmap.
			Bitmap b = ImageUtils.createQRCode(qrCode, 256, 256);
			ibQrcode.setImageBitmap(b);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// 不做处理
		}
		// The total fee is in hundredths: "990" becomes 9.90 after half-up rounding to two places.
		BigDecimal b1 = new BigDecimal(
				Double.valueOf(WechatPayManager_S.getInstance()
						.getCurrentOrder().getTotalFee()) / 100);
		double money = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(money));
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDlg.show();
				new GetOrderDetailThread().start();
			}
		});
		Button btnBack = (Button) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowCodeActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {

		// Resetting these on each resume re-arms waiting and timeout after the user returns.
		handlerEnable = true;
		isStop = false;
		waitThread = new WaitThread();
		waitThread.start();

		isTimeout = false;
		timer = new Timer();
		// 90000 ms is 90 s, after which OrderTimeOutTask marks the timeout and sends code 60.
		timer.schedule(new OrderTimeOutTask(), 90000);

		super.onResume();
	}

	private void getOrderDetail() {
		loadingDlg.show();
		new GetOrderDetailThread().start();
	}

	/**
	 * 获取交易流水详情的子线程
	 */
	private class GetOrderDetailThread extends Thread {
		public void run() {
			WechatPayManager_S.getInstance().getOrderDetail(
					WechatPayManager_S.getInstance().getOrderNo(), handler);
		}
	}

	private void getPrintInfo() {
		loadingDlg.show();
		new Timer().schedule(new RepeatTask(), 5000);
	}

	private class RepeatTask extends TimerTask {

		@Override
		public void run() {
			// 获取打印详情
			WechatPayManager_S.getInstance().getPrintInfo(
					WechatPayManager_S.getInstance().getOrderNo(), handler);
		}

	}

	private void toNextPage() {
		Intent intent = new Intent(ShowCodeActivity.this,
				NewPrinterActivity.class);
		startActivity(intent);

		// Finishing after the new page starts keeps Back from returning to the QR screen.
		ShowCodeActivity.this.finish();
	}

	private void toTimeOutPage() {

		Intent intent = new Intent(ShowCodeActivity.this,
				PayTimeoutPageActivity.class);
		startActivity(intent);

		ShowCodeActivity.this.finish();
	}

	/**
	 * 支付超时后的TimerTask
	 */
	private class OrderTimeOutTask extends TimerTask {
		public void run() {
			// 支付超时，发消息给handler
			ShowCodeActivity.this.isTimeout = true;
			handler.sendEmptyMessage(60);
		}

	}

	/**
	 * 等待微信回调子线程
	 */
	private class WaitThread extends Thread {
		public void run() {

			WechatPayManager_S.getInstance().waitForNotify(handler);

		}

	}

	public static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowCodeActivity theActivity = (ShowCodeActivity) mActivity.get();
			if (theActivity == null) {
				return;
			}

			// 页面切出，不在处理消息
			if (!theActivity.handlerEnable)
				return;

			if (theActivity.loadingDlg != null
					&& theActivity.loadingDlg.isShowing()) {

				theActivity.loadingDlg.dismiss();
			}

			switch (msg.what) {

			// A network error takes the same path as a timeout.
			case -1: // 网络异常
			case 60:// 订单超时
				theActivity.toTimeOutPage();
				break;
			case 0:
				theActivity.repeat = 0;
				// 跳转到打印页
				theActivity.toNextPage();
				break;
			case 30:
				// 结束线程不在做交易查询
				if (!theActivity.isStop) {
					// 调用同步服务器
					theActivity.getOrderDetail();
				}
				break;

			case 1: // 业务异常，返回失败信息
				ToastMaster.popToast(theActivity, (String) msg.obj);
				// 已超时则返回
				if (theActivity.isTimeout) {
					theActivity.onBackPressed();
				}
				break;
			}
		}
	}

	@Override
	protected void onStop() {
		// 结束计时器
		timer.cancel();
		// 结束轮训线程
		isStop = true;
		// 结束线程
		if (waitThread != null) {
			if (waitThread.isAlive()) {
				// Interrupts only a live thread, so a second onStop does nothing extra.
				waitThread.interrupt();
			}
		}
		// 不处理消息
		handlerEnable = false;
		super.onStop();
	}

}
