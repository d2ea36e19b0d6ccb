/*
 * Shows the terminal's WeChat fan-collecting QR code and its fan count. Fresh data is fetched from
 * TerminalManager on background threads, and the results are applied in one Handler on the UI
 * thread. On create, a set refresh flag or a stale saved timestamp triggers a QR request;
 * otherwise the code TerminalManager already holds is drawn. Each onResume also requests the total
 * fan count. A successful QR result (message 0) redraws the code and stores the current time in
 * shared preferences, which getRequest compares against next time, so both must use the same keys.
 */
package com.belvalor.ecode.ui.wechatfans;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.RemoteImageView;
import com.belvalor.util.ImageUtils;
import com.belvalor.util.NetUtil;
import com.belvalor.util.ToastMaster;
import com.belvalor.util.Utils;

/**
 * 微信拉粉
 */
public class WeixinFansActivity extends BaseActivity implements View.OnClickListener {

    private TextView myfansTv;
    private RemoteImageView erweimaIv;
    private Button myfansBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixinfans);
        setHeadTitle("微信拉粉");
        myfansTv = (TextView) findViewById(R.id.myfansTv);
        erweimaIv = (RemoteImageView) findViewById(R.id.erweimaIv);

        myfansBtn = (Button) findViewById(R.id.myfansBtn);

        myfansBtn.setOnClickListener(this);

        // A set refresh flag forces a network fetch; updateCode clears it after a successful one.
        if (TerminalManager.getInstance().isWechatRefreshFlag()) {
            goRequest();
        } else {
            getRequest();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one right after onCreate, so the count
        // refreshes whenever the user comes back, for example from MyfansActivity.
        getTotalFans();
        super.onResume();
    }

    // 首次进入界面，比当前时间刷新的旧的话 就需要重新联网查询最新的。
    private void getRequest() {
        // The stored fields come from updateCode. A key never saved reads as 0, so the year check
        // differs from any real year and a first launch always fetches.
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year_curr = t.year;
        int month_curr = t.month;
        int monthDay_curr = t.monthDay;
        int hour_curr = t.hour; // 0-23
        int minute_curr = t.minute;
        int year = Utils.getSharedPreferences(this, "year", 0);
        int month = Utils.getSharedPreferences(this, "month", 0);
        int monthDay = Utils.getSharedPreferences(this, "monthDay", 0);
        int hour = Utils.getSharedPreferences(this, "hour", 0);
        int minute = Utils.getSharedPreferences(this, "minute", 0);
        String qrcode = Utils.getSharedPreferences(MyApplication.getInstance(), "wechatqrcode", null);
        String totalfans = Utils.getSharedPreferences(MyApplication.getInstance(), "wechattotalfans", null);
        // Fields are compared from largest to smallest, so any change of year, month, day or hour
        // refetches. For example, saved 10:55 and now 11:02 refetches because the hour differs,
        // though only 7 minutes passed.
        if (year_curr != year) {
            goRequest();
        } else if (month_curr != month) {
            goRequest();
        } else if (monthDay_curr != monthDay) {
            goRequest();
        } else if (hour_curr != hour) {
            goRequest();
        } else if (minute_curr - minute > 20) { // 当前分钟 - 更新分钟 > 20 

            // Within the same hour the gap is a plain minute difference: saved 10:05 and now 10:24
            // gives 19 and keeps the cache, while now 10:26 gives 21 and refetches.
            goRequest();

        } else {
            try {
                // The cache is still fresh, so the code TerminalManager holds is drawn as a
                // 256x256 bitmap; an encoding failure only logs and leaves the image as it was.
                erweimaIv
                        .setImageBitmap(ImageUtils.createQRCode(
                                TerminalManager.getInstance()
                                        .getWeChatBean().getQrCode(), 256,
                                256));
            } catch (WriterException e) {
                e.printStackTrace();
            }
            // The count is read from shared preferences and may be absent before any successful
            // count request; the texts then stay as the layout set them.
            if (totalfans != null) {
                myfansTv.setText("扫码添加粉丝哦！\n我的粉丝（" + totalfans + "）");
                myfansBtn.setText("我的粉丝（" + totalfans + "）");
            }
        }
    }

    /**
     * Fetches a new QR code off the UI thread. getFansCode reports through handler, and every
     * message it handles closes the loading dialog opened here.
     */
    private void goRequest() {
        if (NetUtil.isNetworkConnected(this)) {
            loadingDlg.show();
            new Thread() {
                @Override
                public void run() {
                    TerminalManager.getInstance().getFansCode(handler);
                }
            }.start();
        } else {
            // Offline, nothing is requested and the shown code stays as it was.
            ToastMaster.popToast(this, "网络异常，请查看您的网络");
        }
    }

    /**
     * Same pattern for the fan count but without the loading dialog; handler applies the reply
     * when it arrives as message 40.
     */
    private void getTotalFans() {
        if (NetUtil.isNetworkConnected(this)) {
            new Thread() {
                @Override
                public void run() {
                    TerminalManager.getInstance().getTotalFans(handler);
                }
            }.start();
        } else {
            ToastMaster.popToast(this, "网络异常，请查看您的网络");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.myfansBtn:
                Intent intent = new Intent(this, MyfansActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Error dialog for a failed QR request. Its only button also leaves this screen, since there
     * is no code to show.
     */
    private void showSingleBackDialog(String title, String content) {

        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // show() comes first so the layout set on the window afterwards replaces the one
        // AlertDialog installs when shown, and the views below are found in it.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.single_back_dialog);

        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
        tvContent.setText(content);

        Button btnBack = (Button) window.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
                onBackPressed();
            }
        });
    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may touch views
     * even though the requests post from worker threads.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any reply ends the wait, whatever its code.
            if (loadingDlg != null && loadingDlg.isShowing()) {
                loadingDlg.dismiss();
            }
            switch (msg.what) {
                case 40:
                    updateNum();
                    break;

                case 0:
                    updateCode();
                    break;

                case 1:
                    // Message 1 carries the failure text in obj as a String.
                    String result = (String) msg.obj;
                    showSingleBackDialog("请求失败", result);
                    break;
            }
        }
    };

    private void updateCode() {
        try {
            erweimaIv
                    .setImageBitmap(ImageUtils.createQRCode(
                            TerminalManager.getInstance()
                                    .getWeChatBean().getQrCode(), 256,
                            256));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // 清除刷新标志，并记录本次更新时间
        TerminalManager.getInstance().setWechatRefreshFlag(false);
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int year = t.year;
        int month = t.month;
        int monthDay = t.monthDay;
        int hour = t.hour; // 0-23
        int minute = t.minute;
        // These five keys are exactly the ones getRequest reads back for its freshness check.
        Utils.sharedPreferences(this, "year", year);
        Utils.sharedPreferences(this, "month", month);
        Utils.sharedPreferences(this, "monthDay", monthDay);
        Utils.sharedPreferences(this, "hour", hour);
        Utils.sharedPreferences(this, "minute", minute);
    }

    // 根据本地缓存的粉丝数更新界面
    private void updateNum() {
        String totalfans = Utils.getSharedPreferences(MyApplication.getInstance(), "wechattotalfans", null);
        if (totalfans != null) {
            myfansTv.setText("扫码添加粉丝哦！\n我的粉丝（" + totalfans + "）");
            myfansBtn.setText("我的粉丝（" + totalfans + "）");
        }
    }
}
