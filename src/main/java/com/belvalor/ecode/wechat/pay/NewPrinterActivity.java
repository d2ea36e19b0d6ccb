/*
 * Result screen after a WeChat payment: it shows success or failure and the amount, and for a paid
 * order it fetches the receipt fields and prints them. The fetch runs on Timer threads through
 * WechatPayManager_S, which answers through MyHandler. Message 0 marks the info as present and
 * prints; 1 and -1 schedule up to two retries five seconds apart; 20 reports the printer out of
 * paper. Printing builds one receipt plus PRINT_COUNT minus one copies from the same fields and
 * hands both to printCopies. Back, or cancelling the loading spinner, returns to Main_Activity
 * instead of the previous screen.
 */
package com.belvalor.ecode.wechat.pay;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.bean.WechatPayOrderBean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 更新后的打印界面
 * 
 */
public class NewPrinterActivity extends BaseActivity {
    /**
     * Set between onStop and onResume; while it is set, a failed fetch schedules no retry.
     */
    private boolean isStop = false;
    private Button btnPrint;
    private MyHandler handler;
    /**
     * Hides BaseActivity's loadingDlg, so this class and its handler only use the dialog made in
     * initUI.
     */
    private Dialog loadingDlg;
    /**
     * Counts retries already scheduled and is never reset, so one screen makes at most three
     * fetches: the first plus two retries.
     */
    private int repeat = 0;
    private WechatPayOrderBean order;
    private ArrayList<PrinterInfoBean> printerInfos;
    /**
     * Becomes true on the first message 0; until then the print button does nothing.
     */
    private boolean hasInfo = false;
    private boolean isFirst = true;
    private TextView tvAmount;
    private ImageView ivFlag;
    private TextView tv1, tv2;
    /**
     * Counts receipts built: one per getMsgToPrint call and one per copy in getMulMsgToPrint.
     */
    private int printCount = 0;
    private LinearLayout layoutContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new MyHandler(this);
        initUI();

        // For a paid order, the first print-info query runs 200 ms after start on the Timer
        // thread, and its result arrives through handler.
        if (order.getStateName().equals("已支付")) {
            new Timer().schedule(new RepeatTask(), 200);
        }
    }

    @Override
    protected void onResume() {
        isStop = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        isStop = true;
        super.onStop();
    }

    private void initUI() {
        // The order must already be set in WechatPayManager_S before this screen opens; its state
        // name decides both the look and whether printing happens.
        order = WechatPayManager_S.getInstance().getCurrentOrder();

        setContentView(R.layout.wechatpay_pay_result_new_layout);
        tv1 = (TextView) findViewById(R.id.tv_1);
        tv2 = (TextView) findViewById(R.id.tv_2);
        setHeadTitle("交易结果");
        ivFlag = (ImageView) findViewById(R.id.iv_flag);
        btnPrint = (Button) findViewById(R.id.btn_print);
        // Prints the receipt again, once its print info has arrived.
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasInfo) {
                    print();
                }
            }
        });
        if (order.getStateName().equals("已支付")) {
            ivFlag.setBackgroundResource(R.drawable.icon_refund_success);
            tv1.setText("成功收款");
            tv2.setText("元");
        } else {
            ivFlag.setBackgroundResource(R.drawable.icon_refund_fail);
            tv1.setText("收款");
            tv2.setText("元失败");
            // A failed payment has nothing to print, so the reprint button is hidden; only the
            // out-of-paper message makes it visible.
            btnPrint.setVisibility(View.INVISIBLE);
        }
        // The total fee is divided by 100 and rounded half up to two places, e.g. 1234 becomes
        // 12.34.
        double amount = new BigDecimal(Double.valueOf(order.getTotalFee()) / 100)
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        tvAmount = (TextView) findViewById(R.id.tv_amount);
        tvAmount.setText(Utils.convertDoubleToAmount(amount));
        loadingDlg = createLoadingDialog(this, "");
    }

    /**
     * CLEAR_TOP brings an existing Main_Activity forward and drops the screens above it, and
     * finish() also closes this one.
     */
    private void toBackPage() {
        Intent intent = new Intent(this, Main_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to the main screen; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toBackPage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 获取打印信息
     */
    private void getPrintInfo() {
        // Shown here and dismissed by whichever message arrives next.
        loadingDlg.show();
        // 开启定时器 
        new Timer().schedule(new RepeatTask(), 5000);
    }

    /**
     * Asks for the print fields of the current order number; the answer is handled on the UI
     * thread because the handler was created there in onCreate.
     */
    private class RepeatTask extends TimerTask {
        @Override
        public void run() {
            WechatPayManager_S.getInstance().getPrintInfo(
                    WechatPayManager_S.getInstance().getOrderNo(), handler);
        }
    }

    private class GoBackTask extends TimerTask {
        @Override
        public void run() {
            toBackPage();
        }
    }

    private class MyHandler extends Handler {
        /**
         * Held weakly so a pending timer reply does not keep a closed screen alive; once it is
         * collected, messages are dropped.
         */
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewPrinterActivity activity = (NewPrinterActivity) mActivity.get();
            if (activity != null) {
                if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
                    activity.loadingDlg.dismiss();
                }
                switch (msg.what) {
                    // 0: the print info has arrived, and the receipt is printed.
                    case 0:
                        activity.hasInfo = true;
                        activity.print();
                        break;

                    // Posted by onPaperOut. The reprint button is made visible so the receipt can
                    // be printed again after paper is loaded.
                    case 20:
                        activity.showToast("打印机缺纸！");
                        activity.btnPrint.setVisibility(View.VISIBLE);
                        break;

                    case -1:
                        if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
                            activity.loadingDlg.dismiss();
                        }
                        // Example: the first failure moves repeat from 0 to 1 and retries in 5 s,
                        // the second moves it to 2 and retries, and the third shows the text
                        // carried in obj.
                        if (activity.repeat < 2) {
                            activity.repeat++;
                            if (!activity.isStop) {
                                activity.getPrintInfo();
                            }
                        } else {
                            ToastMaster.popToast(activity, (String) msg.obj);
                        }
                        break;

                    // Handled the same way as -1.
                    case 1:
                        if (activity.loadingDlg != null && activity.loadingDlg.isShowing()) {
                            activity.loadingDlg.dismiss();
                        }
                        if (activity.repeat < 2) {
                            activity.repeat++;
                            if (!activity.isStop) {
                                activity.getPrintInfo();
                            }
                        } else {
                            ToastMaster.popToast(activity, (String) msg.obj);

                        }
                        break;
                }
            }
        }

    }

    /**
     * Builds one receipt: a logo marker, the position 100 values as header, then the fields at
     * positions 1, 2 and 3 as name:value, each group after a dashed rule. Each group scans the
     * whole list, so fields keep list order within a group, and fields at any other position are
     * left out.
     */
    private ArrayList<String> getMsgToPrint() {
        printerInfos = WechatPayManager_S.getInstance().getPrinterInfos();
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("<hyxt>wechatpayLogo<hyxt>");
        for (int i = 0; i < printerInfos.size(); i++) {
            PrinterInfoBean bean = printerInfos.get(i);
            if (bean.getPosition().equals("100")) {
                arr.add(bean.getFieldValue());
            }
        }
        arr.add("---------------------------");
        for (int i = 0; i < printerInfos.size(); i++) {
            PrinterInfoBean bean = printerInfos.get(i);
            if (bean.getPosition().equals("1")) {
                arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
            }
        }
        arr.add("---------------------------");
        for (int i = 0; i < printerInfos.size(); i++) {
            PrinterInfoBean bean = printerInfos.get(i);
            if (bean.getPosition().equals("2")) {
                arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
            }
        }
        arr.add("---------------------------");
        for (int i = 0; i < printerInfos.size(); i++) {
            PrinterInfoBean bean = printerInfos.get(i);
            if (bean.getPosition().equals("3")) {
                arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
            }
        }
        printCount++;
        return arr;
    }


    /**
     * Builds all extra copies into one list. Unlike the first receipt, header lines show name and
     * value as name(value) after two spaces.
     */
    private ArrayList<String> getMulMsgToPrint() {
        printerInfos = WechatPayManager_S.getInstance().getPrinterInfos();
        ArrayList<String> arr = new ArrayList<String>();
        // PRINT_COUNT - 1 copies: with PRINT_COUNT 3 the loop runs for c = 0 and 1. With 1 or less
        // the list is empty, and printCopies then skips the second job.
        for (int c = 0; c < Constants.PRINT_COUNT - 1; c++) {
            arr.add("<hyxt>wechatpayLogo<hyxt>");
            for (int i = 0; i < printerInfos.size(); i++) {
                PrinterInfoBean bean = printerInfos.get(i);
                if (bean.getPosition().equals("100")) {
                    arr.add("  " + bean.getFieldName() + "("
                            + bean.getFieldValue() + ")");
                }
            }
            arr.add("---------------------------");
            for (int i = 0; i < printerInfos.size(); i++) {
                PrinterInfoBean bean = printerInfos.get(i);
                if (bean.getPosition().equals("1")) {
                    arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
                }
            }
            arr.add("---------------------------");
            for (int i = 0; i < printerInfos.size(); i++) {
                PrinterInfoBean bean = printerInfos.get(i);
                if (bean.getPosition().equals("2")) {
                    arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
                }
            }
            arr.add("---------------------------");
            for (int i = 0; i < printerInfos.size(); i++) {
                PrinterInfoBean bean = printerInfos.get(i);
                if (bean.getPosition().equals("3")) {
                    arr.add(bean.getFieldName() + ":" + bean.getFieldValue());
                }
            }
            // Blank lines separate copies but do not follow the last one: with PRINT_COUNT 3 only
            // c = 0 adds them.
            if (c < Constants.PRINT_COUNT - 2) {
                arr.add("\n\n\n");
            }
            printCount++;
        }
        return arr;
    }

    /** The receipt, then the other copies that PRINT_COUNT asks for. */
    private void print() {
        // Both lists are built here on the calling thread, from the printer fields held at that
        // moment, before the background job starts.
        printCopies(getMsgToPrint(), getMulMsgToPrint());
    }

    @Override
    protected void onPaperOut() {
        // The paper-out callback is relayed as message 20, so the toast and the button change
        // happen in the handler.
        handler.sendEmptyMessage(20);
    }

    @Override
    public Dialog createLoadingDialog(Context context, String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v
                .findViewById(R.id.layout_loading);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
        spaceshipImage.setBackgroundResource(R.anim.load_animation);
        // 加载动画
        AnimationDrawable ani = (AnimationDrawable) spaceshipImage
                .getBackground();
        ani.start();
        // 提示信息
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        // 创建自定义样式dialog
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setCancelable(true);// 可以用“返回键”取消
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        // Cancelling the spinner with back leaves the screen rather than staying on a half-loaded
        // result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                toBackPage();
            }
        });
        return dialog;

    }
}
