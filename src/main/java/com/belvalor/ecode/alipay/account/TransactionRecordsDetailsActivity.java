/*
 * Shows one Alipay order, taken from AlipayManager's current order, and lets the user start a
 * refund from it. onCreate gets the order and a loading dialog, then initView fills in the status
 * icon, buyer, amounts, time and trade number and wires up the buttons. Tapping refund shows the
 * dialog and runs checkRefundType on a worker thread. Its reply comes back through MyHandler on
 * the main thread, which closes the dialog and then either opens RefundActivity or shows a toast.
 */
package com.belvalor.ecode.alipay.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.bean.AlipayOrderBean;
import com.belvalor.ecode.bean.PrinterInfoBean;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TransactionRecordsDetailsActivity extends BaseActivity {
    private TextView tvRefund;
    private AlipayOrderBean order;
    private ArrayList<PrinterInfoBean> printerInfos;
    private MyHandler handler;
    private Dialog loadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alipay_transaction_records_details_activity);

        // Created on the main thread, so the messages checkRefundType sends to it are handled on
        // that thread.
        handler = new MyHandler(this);
        printerInfos = AlipayManager.getInstance().getPrinterInfos();
        // initView reads this order at once, so a current order must already be set in
        // AlipayManager when this screen opens.
        order = AlipayManager.getInstance().getCurrentOrder();

        // Made once and reused: it is shown on every refund tap and dismissed by MyHandler when
        // any reply arrives.
        loadingDlg = createLoadingDialog(TransactionRecordsDetailsActivity.this, "");

        initView();
    }

    private void initView() {
        tvRefund = (TextView) findViewById(R.id.tv_refund);
        tvRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefundClicked();
            }
        });
        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView imgState = (ImageView) findViewById(R.id.imageView_state);
        TextView tvBuyerId = (TextView) findViewById(R.id.tv_buyerId);
        TextView tvPaid = (TextView) findViewById(R.id.tv_paid_amt);
        TextView tvOrderAmt = (TextView) findViewById(R.id.tv_order_amt);
        TextView tvTimeLabel = (TextView) findViewById(R.id.textView_time);
        TextView tvCreateTime = (TextView) findViewById(R.id.tv_deal_time);
        TextView tvTradeNo = (TextView) findViewById(R.id.tv_trade_num);

        // equalsIgnoreCase is called on the status, so it must be non-null; case is ignored, so
        // "trade_success" also matches.
        String status = order.getTradeStatus();
        // Refund is offered only for TRADE_SUCCESS. INVISIBLE keeps the view's space in the
        // layout.
        if (status.equalsIgnoreCase("TRADE_SUCCESS")) {
            tvRefund.setVisibility(View.VISIBLE);
        } else
            tvRefund.setVisibility(View.INVISIBLE);

        int resId;
        if (status.equalsIgnoreCase("TRADE_SUCCESS")) {
            resId = R.drawable.ic_trade_success;
        } else if (status.equalsIgnoreCase("WAIT_BUYER_PAY")) {
            resId = R.drawable.ic_trade_unpay;
        } else if (status.equalsIgnoreCase("TRADE_FINISHED")) {
            resId = R.drawable.ic_trade_finished;
        } else if (status.equalsIgnoreCase("TRADE_CLOSED")) {
            resId = R.drawable.ic_trade_close;
        } else if (status.equalsIgnoreCase("TRADE_PENDING")) {
            resId = R.drawable.ic_trade_pending;
        } else if (status.equalsIgnoreCase("TRADE_REVOKED")) {
            resId = R.drawable.ic_trade_revoked;
        } else {
            // Any status not listed above, an empty one included, gets the unknown icon.
            resId = R.drawable.ic_refund_unknown;
        }

        imgState.setImageResource(resId);

        String text = order.getBuyerEmail();
        // A null buyer email clears the field instead of leaving whatever text it had.
        if (text != null) {
            tvBuyerId.setText(text);
        } else
            tvBuyerId.setText("");

        // The paid figure comes from the charge fee and the order figure from the total fee; both
        // get 元 (yuan) appended.
        text = Utils.convertDoubleToAmount(order.getChargeFee());
        tvPaid.setText(text + "元");

        text = Utils.convertDoubleToAmount(order.getTotalFee());
        tvOrderAmt.setText(text + "元");


        text = order.getGmtPayment();
        // Uses the payment time under the label 交易时间 (trade time). If it is null or empty, the
        // creation time is shown under 创建时间 (created time).
        if (!TextUtils.isEmpty(text)) {
            tvTimeLabel.setText("交易时间");
            tvCreateTime.setText(text);
        } else {
            tvTimeLabel.setText("创建时间");
            text = order.getGmtCreate();
            tvCreateTime.setText(text);
        }

        text = order.getOutTradeNo();
        if (text != null) {
            tvTradeNo.setText(text);
        } else {
            tvTradeNo.setText("");
        }
    }

    private void onRefundClicked() {

        loadingDlg.show();
        // Starts a new thread on each tap, so the refund-type check stays off the main thread.
        new GetRefundTypeThread().start();
    }

    private void toNextPage() {
        Intent intent = new Intent(TransactionRecordsDetailsActivity.this, RefundActivity.class);
        startActivity(intent);
    }


    private class GetRefundTypeThread extends Thread {
        @Override
        public void run() {
            super.run();
            AlipayManager.getInstance().checkRefundType(handler);
        }
    }

    /**
     * Holds the activity weakly. If it has been collected, the message is dropped and the dialog
     * is not touched.
     */
    private class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TransactionRecordsDetailsActivity activity = (TransactionRecordsDetailsActivity) mActivity.get();
            if (activity != null) {
                // Dismissed for every reply, including codes the switch ignores.
                activity.loadingDlg.dismiss();
                switch (msg.what) {
                    // 2 opens the refund page. 1 shows the text in msg.obj, which must be a
                    // String. -1 shows 网络异常 (network error). 20 shows 打印机缺纸 (printer out of paper)
                    // through BaseActivity.showToast.
                    case 2:
                        activity.toNextPage();
                        break;

                    case 1:
                        ToastMaster.popToast(activity, (String) msg.obj);
                        break;

                    case -1:
                        ToastMaster.popToast(activity, "网络异常");
                        break;

                    case 20:
                        activity.showToast("打印机缺纸！");
                        break;
                }
            }
        }
    }
}
