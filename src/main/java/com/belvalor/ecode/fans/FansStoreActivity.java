/*
 * Shows the fan record held by the FansApi singleton and submits a stored-value top-up for it. The
 * amount field is filtered as it is typed. On confirm, the amount is converted to cents, a loading
 * dialog is shown, and commitFansStored runs on a worker thread. The outcome comes back to the
 * main thread through the static MyHandler. On success, the reply is turned into result rows,
 * those rows are stored in FansApi, and ResultFansActivity is opened; on failure, a dialog shows
 * the reason. The handler is static and replaced by every onCreate, so a reply reaches whichever
 * screen was created last.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.fans.api.FansInfo;
import com.belvalor.ecode.fans.api.FansStore;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.RemoteImageView;
import com.belvalor.util.ToastMaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FansStoreActivity extends Activity implements View.OnClickListener {

    private Button btnBack, btnSubmit;
    private TextView tvMember, tvLevel;
    private EditText editValue, editState;
    /**
     * Taken from FansApi in onCreate and read by initView and the submit path without a null
     * check, so it must be set before this screen starts.
     */
    private FansInfo fansInfo;
    private RemoteImageView imgMember;
    /**
     * Null until the first submit; a new dialog is created on each submit and dismissed by
     * MyHandler.
     */
    private Dialog loadingDlg;
    /**
     * The worker thread reads this field only when the request returns, so the reply goes to the
     * handler of the latest onCreate.
     */
    private static MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fans_detail_activity);

        // Must exist before any submit, because the worker obtains its Message from it.
        handler = new MyHandler(this);

        fansInfo = FansApi.getInstance().getFansInfo();

        initView();
    }

    private void initView() {
        imgMember = (RemoteImageView) findViewById(R.id.btn_shua);
        tvMember = (TextView) findViewById(R.id.tv_name);
        tvLevel = (TextView) findViewById(R.id.tv_level_content);
        TextView tvBalance = (TextView) findViewById(R.id.tv_balance_content);
        TextView tvPoints = (TextView) findViewById(R.id.tv_points_content);
        TextView title = (TextView) findViewById(R.id.tv_title);
        editValue = (EditText) findViewById(R.id.expense_money);
        editState = (EditText) findViewById(R.id.expense_state);
        btnSubmit = (Button) findViewById(R.id.button_submit);
        btnBack = (Button) findViewById(R.id.button_back);

        editValue.addTextChangedListener(watcher);
        btnSubmit.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        title.setText("我要储值");
        editValue.setHint("请输入储值金额");
        editState.setHint("请输入储值说明");
        btnSubmit.setText("确   认");

        // TextUtils.isEmpty also covers null. An empty nickname shows "--", an empty level keeps
        // the layout's text, and an empty photo URL leaves the image untouched.
        String temp = fansInfo.getWxNickName();
        if (!TextUtils.isEmpty(temp)) {
            tvMember.setText(temp);
        } else {
            tvMember.setText("--");
        }

        temp = fansInfo.getFansLevelName();
        if (!TextUtils.isEmpty(temp)) {
            tvLevel.setText(temp);
        }

        // The balance is held in cents and divided by 100.0 into a double, so 12345 shows as
        // 123.45元 and 100 as 1.0元.
        long storeAmt = fansInfo.getStored();
        tvBalance.setText(storeAmt / 100.0 + "元");
        tvPoints.setText(fansInfo.getIntegral() + "分");

        temp = fansInfo.getWxPhoto();
        if (!TextUtils.isEmpty(temp)) {
            imgMember.setImageUrl(temp);
        }

    }

    /**
     * Rejects the keystroke that makes the amount malformed or larger than 99999 by deleting the
     * character before the cursor. A deletion that leaves the cursor at 0 (the leading digit of
     * "1.5" taken back, leaving ".5") has no such character and is kept for the next key.
     */
    TextWatcher watcher = new TextWatcher() {

        // Cursor range read at the start of afterTextChanged; a rejected edit deletes from one
        // before selectionStart up to selectionEnd.
        private int selectionStart = 0;
        private int selectionEnd = 0;
        // The full text after the edit, captured in onTextChanged, which runs before
        // afterTextChanged for each change.
        private CharSequence temp = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = editValue.getSelectionStart();
            selectionEnd = editValue.getSelectionEnd();

            // Empty text is never checked, so the field can always be cleared.
            if (temp.length() > 0) {
                double dTemp = 0;
                try {
                    // Text that does not parse leaves dTemp at 0, so only checkStringValiable can
                    // reject it, e.g. "1.." fails its two-dot rule.
                    dTemp = Double.parseDouble(temp.toString());
                } catch (Exception e) {

                }
                // Typing 0 after "99999" gives 999990, which is over 99999, so the character
                // before the cursor is deleted. Typing 3 after "1.25" gives "1.253", which fails
                // the two-decimal rule.
                if ((!checkStringValiable(temp) || dTemp > 99999) && selectionStart > 0) {
                    s.delete(selectionStart - 1, selectionEnd);
                    // setText re-enters this watcher and overwrites selectionStart
                    int tempSelection = selectionStart;
                    // Writing the shortened text back fires the watcher again, which checks the
                    // new text once more.
                    editValue.setText(s);
                    editValue.setSelection(tempSelection);
                }
            }

        }
    };

    /**
     * Returns false for a leading dot, a leading 0 not followed by a dot ("05" fails, "0" alone
     * passes), more than one dot, or more than two digits after the dot. Reads charAt(0) first, so
     * the text must be non-empty; the watcher checks this before calling.
     */
    private boolean checkStringValiable(CharSequence temp) {
        boolean state = true;
        char firstString = temp.charAt(0);
        if (firstString == '.') {
            state = false;
        } else {
            if (temp.length() > 1) {
                char secondString = temp.charAt(1);
                if (firstString == '0' && secondString != '.') {
                    return false;
                }
            }

            String content = temp.toString();
            int firstDot = content.indexOf(".");
            int lastDot = content.lastIndexOf(".");

            if (firstDot != lastDot) {
                state = false;
            } else {
                int len = content.length();
                // "12.345" has len 6 and lastDot 2, and 2 < 3 fails it; "12.34" has lastDot 2
                // equal to len-3 and passes. Strings of three characters or fewer cannot hold
                // three decimals.
                if (lastDot != -1 && len > 3) {
                    if (lastDot < len - 3) {
                        state = false;
                    }
                }
            }

        }
        return state;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_submit:

                // Empty text gets its own prompt; text that does not parse leaves dAmount at 0 and
                // gets the zero-amount toast.
                String valueStr = editValue.getEditableText().toString().trim();
                if (TextUtils.isEmpty(valueStr)) {
                    ToastMaster.popToast(getApplicationContext(), "请输入储值金额");
                } else {
                    double dAmount = 0;
                    try {
                        dAmount = Double.parseDouble(valueStr);
                    } catch (Exception e) {
                    }
                    if (dAmount == 0) {
                        ToastMaster.popToast(this, "金额不能为零");
                    } else {

                        // Back can cancel this dialog, but the request keeps running and its reply
                        // is still handled.
                        loadingDlg = createLoadingDialog(this, "");
                        loadingDlg.show();

                        // Converts the amount to cents for the server, rounded to the cent, so
                        // 12.5 becomes 1250 and 19.99 becomes 1999.
                        final long rechargeMoney = Math.round(dAmount * 100);
                        final String remarks = editState.getText().toString().trim();

                        // The API call blocks, so it runs off the main thread; its outcome goes
                        // back through the handler, because views may only be touched on the main
                        // thread.
                        new Thread() {
                            @Override
                            public void run() {

                                FansStore store = FansApi.getInstance().commitFansStored(
                                        fansInfo.getHyUserId(), rechargeMoney, remarks);

                                Message msg = handler.obtainMessage();

                                // A null reply means a generic network error. State code "00" in
                                // any case means success; any other code shows the server's
                                // stateMsg.
                                if (store == null) {
                                    msg.what = 1;
                                    msg.obj = "网络服务异常！";
                                } else {
                                    if (store.getStateCode().equalsIgnoreCase("00")) {
                                        msg.what = 0;
                                        msg.obj = store;
                                    } else {
                                        msg.what = 1;
                                        msg.obj = store.getStateMsg();
                                    }
                                }

                                // The handler was built on the main thread in onCreate, so
                                // handleMessage runs there.
                                msg.sendToTarget();
                            }
                        }.start();
                    }
                }

                break;

            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * Returns an unshown dialog with its frame animation already started and msg as its caption;
     * the caller shows it.
     */
    private Dialog createLoadingDialog(Context context, String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_loading);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
        spaceshipImage.setBackgroundResource(R.anim.load_animation);
        AnimationDrawable ani = (AnimationDrawable) spaceshipImage.getBackground();
        ani.start();
        // 加载动画
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);// 设置加载信息

        Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        dialog.setCancelable(true);// 可以用“返回键”取消
        dialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        // Cancelling only closes the dialog and does not stop the request already sent.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        return dialog;
    }

    /**
     * Gives the handler of the most recently created screen, or null before any onCreate.
     */
    public static MyHandler getHandler() {
        return handler;
    }

    /**
     * Holds the activity weakly, so a late network reply does not keep a finished screen alive.
     * Messages that arrive after the activity is collected are dropped. A screen created anew while
     * the top-up ran (e.g. turned) has no loading dialog and still shows the result. Any exception
     * while handling a message is swallowed.
     */
    public static class MyHandler extends Handler {

        WeakReference<FansStoreActivity> mActivity;

        MyHandler(FansStoreActivity activity) {
            mActivity = new WeakReference<FansStoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            FansStoreActivity activity = mActivity.get();
            if (activity != null) {
                try {

                    // Code 0 carries a FansStore and opens the result page. Code 1 carries a
                    // message string shown in a dialog. Other codes are ignored.
                    switch (msg.what) {
                        case 0:
                            if (activity.loadingDlg != null)
                                activity.loadingDlg.dismiss();
                            FansStore bean = (FansStore) msg.obj;
                            activity.toResultPage(bean);
                            break;

                        case 1:
                            if (activity.loadingDlg != null)
                                activity.loadingDlg.dismiss();
                            activity.showSingleBackDialog("请求失败", (String) msg.obj);
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Shows a custom single-button dialog whose button only dismisses it.
     */
    private void showSingleBackDialog(String title, String content) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // show() comes first because AlertDialog installs its own layout when first shown, which
        // would overwrite a content view set earlier.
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
            }
        });
    }

    /**
     * Converts the reply into title/content rows. Row 0 holds the outcome, which
     * ResultFansActivity uses for its title and header. Amounts in cents are shown in yuan, so
     * 1250 becomes 12.5元.
     */
    private void toResultPage(FansStore bean) {
        ArrayList<ResultContentBean> results = new ArrayList<ResultContentBean>();

        ResultContentBean result0 = new ResultContentBean();
        result0.setTitle("储值结果");
        result0.setContent("储值成功");

        ResultContentBean result1 = new ResultContentBean();
        result1.setTitle("储值时间");
        result1.setContent(bean.getStoredTime());

        ResultContentBean result2 = new ResultContentBean();
        result2.setTitle("储值流水号");
        result2.setContent(bean.getFlowNo());

        ResultContentBean result3 = new ResultContentBean();
        result3.setTitle("储值金额");
        result3.setContent((bean.getAmount() / 100.0) + "元");

        ResultContentBean result4 = new ResultContentBean();
        result4.setTitle("当前余额");
        result4.setContent((bean.getBalance() / 100.0) + "元");

        ResultContentBean result5 = new ResultContentBean();
        result5.setTitle("赠送金额");
        result5.setContent((bean.getGiveAmount() / 100.0) + "元");

        ResultContentBean result6 = new ResultContentBean();
        result6.setTitle("储值说明");
        // Concatenating with "" turns a null remark into the text "null".
        result6.setContent("" + bean.getRemark());

        ResultContentBean result7 = new ResultContentBean();
        result7.setTitle("当前门店");
        result7.setContent(bean.getStoreName());

        results.add(result0);
        results.add(result1);
        results.add(result2);
        results.add(result3);
        results.add(result4);
        results.add(result5);
        results.add(result6);
        results.add(result7);

        // The rows travel through the FansApi singleton rather than the Intent, and finish() takes
        // this screen off the back stack.
        FansApi.getInstance().setResults(results);

        Intent intent = new Intent(this, ResultFansActivity.class);
        startActivity(intent);
        finish();
    }

}
