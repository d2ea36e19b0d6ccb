/*
 * Waits for the outcome of a payment started here. onCreate shows a non-cancelable loading dialog
 * and starts a thread that calls microPay with the static handler, and onResume arms a 90-second
 * timer that posts code 60. Every reply comes back through MyHandler: 30 opens the printer page, 1
 * opens the failure page, 40 starts a thread that waits for a notify, -1 and 60 open the timeout
 * page, and 20 shows a paper warning. onStop clears handlerEnable so that any reply arriving after
 * the screen leaves view is ignored, and it interrupts a running wait thread.
 */
package com.belvalor.ecode.wechat.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.LoadingDialog;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PayWaitingActivity extends BaseActivity {
	private RelativeLayout layoutContent;
	private RelativeLayout layoutTips;
	private Button btnPrint;
	private TextView tvTitle;
	private WechatPayOrderBean order;

	/**
	 * Armed in onResume; cases 30 and 1 cancel it, so the timeout message is not posted after a
	 * result has arrived.
	 */
	private Timer timer;
	private WaitThread waitThread;
	/**
	 * This activity's own dialog, created in onCreate with the waiting text; the handler dismisses
	 * it only for codes 30 and 1.
	 */
	private Dialog loadingDlg;
	private boolean isStop = false;
	private int repeat = 0;
	/**
	 * Static and replaced on each onCreate; every worker thread and timer task in this class posts
	 * to it.
	 */
	private static MyHandler handler;
	/**
	 * Gate checked first in handleMessage; true between onResume and onStop.
	 */
	private boolean handlerEnable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.wechatpay_pay_result_layout);
		setHeadTitle("等待支付");
		layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
		layoutTips = (RelativeLayout) findViewById(R.id.layout_tips);
		btnPrint = (Button) findViewById(R.id.btn_print);

		// 显示等待对话框
		loadingDlg = new LoadingDialog(PayWaitingActivity.this, "等待付款，请稍后。。。");
		loadingDlg.setCancelable(false);
		loadingDlg.show();
		// The payment call runs off the main thread, and its outcome arrives only as a handler
		// message.
		Thread payThread = new Thread() {
			@Override
			public void run() {
				WechatPayManager_S.getInstance().microPay(handler);
			}
		};
		payThread.start();
	}

	// 界面获得焦点时，启动超时计时
	@Override
	protected void onResume() {
		handlerEnable = true;
		isStop = false;
		timer = new Timer();
		// 90000 ms is 90 seconds. Because onResume runs again on returning from another screen, a
		// fresh timer is armed each time.
		timer.schedule(new OrderTimeOutTask(), 90000);
		super.onResume();
	}

	@Override
	protected void onStop() {
		isStop = true;
		if (waitThread != null && waitThread.isAlive()) {
			// Only a wait thread that is still alive is interrupted; clearing handlerEnable below
			// also drops any message it still posts.
			waitThread.interrupt();
		}
		handlerEnable = false;
		super.onStop();
	}

	// 初始化界面
	private void initUI() {
		order = WechatPayManager_S.getInstance().getCurrentOrder();// 获取订单信息

		setHeadTitle("支付结果");
		layoutTips.setVisibility(View.GONE);
		layoutContent.setVisibility(View.VISIBLE);
		ImageView ivTips = (ImageView) findViewById(R.id.iv_tips);
		ivTips.setVisibility(View.VISIBLE);
		// The state name must equal 已支付 exactly to get the success icon; any other state shows the
		// fail icon.
		if (order.getStateName().equals("已支付")) {
			ivTips.setBackgroundResource(R.drawable.tips_pay_success);
		} else {
			ivTips.setBackgroundResource(R.drawable.tips_pay_fail);
		}
		TextView tvTime = (TextView) findViewById(R.id.tv_time_c);
		tvTime.setText(order.getTime());
		TextView tvOrder = (TextView) findViewById(R.id.tv_order_c);
		tvOrder.setText(order.getOutTradeNo());
		// The fee is in fen, so it is divided by 100 and rounded half-up to two places; for
		// example 1234 becomes 12.34.
		double amount = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100)
				.setScale(2, RoundingMode.HALF_UP).doubleValue();
		TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
		tvAmount.setText("￥" + Utils.convertDoubleToAmount(amount) + "元");
		TextView tvDescTitle = (TextView) findViewById(R.id.tv_description_t);
		TextView tvDescription = (TextView) findViewById(R.id.tv_description_c);
		// The description title and text are made visible only for a non-empty body; otherwise the
		// layout's default visibility stays.
		if (!order.getBody().equals("")) {
			tvDescTitle.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			tvDescription.setText(order.getBody());
		}

	}

	// 显示错误提示
	private void showErrTips(String tips) {
		// Hides the order details and the print button, so only the reason text is visible.
		setHeadTitle("支付结果");
		btnPrint.setVisibility(View.GONE);
		layoutContent.setVisibility(View.GONE);
		layoutTips.setVisibility(View.VISIBLE);
		TextView tvReason = (TextView) findViewById(R.id.tv_reason);
		tvReason.setText(tips);
	}

	// 启动等待线程
	private void startWaitThread() {
		waitThread = new WaitThread();
		waitThread.start();
	}

	private class WaitThread extends Thread {
		@Override
		public void run() {
			// Reached from case 40; its result comes back through the same handler and the same
			// codes.
			WechatPayManager_S.getInstance().waitForNotify(handler);
		}
	}

	// 获取订单详情
	private class GetOrderDetailThread extends Thread {
		@Override
		public void run() {
			super.run();
			WechatPayManager_S.getInstance().getOrderDetail(
					WechatPayManager_S.getInstance().getCurrentOrder().getOutTradeNo(), handler);
		}
	}

	private void getOrderDetail() {
		loadingDlg.show();
		new GetOrderDetailThread().start();
	}

	private class OrderTimeOutTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 60;
			msg.obj = "连接超时!";
			// Posted from the Timer's own thread; the handler moves the work onto the main thread.
			handler.sendMessage(msg);
		}
	}

	// 延时获取打印信息
	private class RepeatTask extends TimerTask {
		@Override
		public void run() {
			WechatPayManager_S.getInstance().getPrintInfo(WechatPayManager_S.getInstance().getOrderNo(), handler);
		}
	}

	private void getPrintInfo() {
		loadingDlg.show();
		// This local Timer is separate from the timer field, so the cancel calls in the handler do
		// not stop it. The request starts after a 5000 ms delay.
		Timer timer = new Timer();
		timer.schedule(new RepeatTask(), 5000);
	}

	// 支付成功后，跳到下一个界面
	private void successToNextPage() {
		Intent intent = new Intent(this, NewPrinterActivity.class);
		startActivity(intent);
	}

	// 支付结果通知为失败时，跳转到支付失败页面
	private void failedToNextPage(String info) {
		Intent intent = new Intent(this, WechatPayFailedActivity.class);
		intent.putExtra("response", info);
		startActivity(intent);
	}

	// 跳到超时页面
	private void toTimeOutPage() {
		Intent intent = new Intent(this, PayTimeoutPageActivity.class);
		startActivity(intent);
	}

	private void toBackPage() {
		Intent intent = new Intent(this, Main_Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 回退
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBackPage();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@SuppressLint("HandlerLeak")
	private static class MyHandler extends Handler {
		WeakReference<Activity> mActivity;

		MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PayWaitingActivity activity = (PayWaitingActivity) mActivity.get();
			if (activity != null) {
				// 如果超时后，不允许handler 再处理信息
				if (!activity.handlerEnable) {
					return;
				}
				// Only cases 30 and 1 dismiss the loading dialog; the other codes leave it
				// showing.
				switch (msg.what) {
				case 30:// 获取支付结果成功
					if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
						activity.loadingDlg.dismiss();
					}
					activity.successToNextPage();
					// Timer.cancel discards the pending 60-second task, so the timeout page cannot
					// open on top of the result page.
					activity.timer.cancel();
					break;
				case 1:// 获取订单详情失败,需要跳到支付失败界面
					if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
						activity.loadingDlg.dismiss();
					}
					activity.failedToNextPage((String) msg.obj);
					activity.timer.cancel();
					break;
				case 20:// 打印机缺纸
					activity.showToast("打印机缺纸！");
					break;
				case -1:// 网络异常
					activity.toTimeOutPage();
					break;
				case 40:// 等待支付通知
					// The thread it starts reports back through this handler, so a later 30 or 1
					// can still finish the flow.
					activity.startWaitThread();
					break;
				case 60:// 连接超时，转到超时页面
					activity.toTimeOutPage();
					break;
				}
			}

		}
	}

	/**
	 * Builds a dialog with a frame animation and the given text. Cancelling this dialog sends the
	 * operator back to the main screen through toBackPage.
	 */
	@Override
	public Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// 加载动画
		spaceshipImage.setBackgroundResource(R.anim.load_animation);
		// The cast works only if load_animation is a frame animation; start() begins the frames.
		final AnimationDrawable ani = (AnimationDrawable) spaceshipImage.getBackground();
		ani.start();
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				toBackPage();
			}
		});
		return loadingDialog;
	}

	// 获取打印信息内容
	private ArrayList<String> getMsgToPrint() {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("交易时间:" + order.getTime());
		arr.add("流水号:" + order.getOutTradeNo());
		double amount = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100).setScale(2, RoundingMode.HALF_UP)
				.doubleValue();
		arr.add("收款金额:￥" + Utils.convertDoubleToAmount(amount) + "元");
		if (!order.getBody().equals("")) {
			arr.add("备注:" + order.getBody());
		}
		arr.add("交易状态:" + order.getStateName());
		return arr;
	}
}
