/*
 * A modal loading indicator. onCreate inflates its layout, spins the loading image with a
 * linear-interpolated animation and shows a tip line only when tip text is set. close stops the
 * animation and dismisses the dialog.
 */
package com.belvalor.ecode.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;

public class LoadDialog extends Dialog {
    private ImageView imageView;
    private String tips;

    public LoadDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    public LoadDialog(Context context, String text) {
        super(context, R.style.loading_dialog);
        tips = text;
    }

    public LoadDialog(Context context, int theme) {
        super(context, theme);
    }

    public LoadDialog(Context context, int theme, String text) {
        super(context, theme);
        tips = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_load);
        imageView = (ImageView) findViewById(R.id.iv_loading);

        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageView.startAnimation(operatingAnim);
        TextView tipTextView = (TextView) findViewById(R.id.tipTextView);// 提示文字
        // Tips are read only here, so setLoadingTips takes effect only if it is called before the
        // dialog is first created. Empty or null text leaves the tip view as the layout defines
        // it.
        if (!TextUtils.isEmpty(tips)) {
            tipTextView.setVisibility(View.VISIBLE);
            tipTextView.setText(tips);
        }
    }

    /**
     * Call only after the dialog has been shown, since imageView is assigned in onCreate.
     */
    public void close(){
        imageView.clearAnimation();
        dismiss();
    }

    public void setLoadingTips(String tips) {
        this.tips = tips;
    }

}
