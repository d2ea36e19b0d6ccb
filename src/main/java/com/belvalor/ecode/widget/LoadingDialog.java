/*
 * A loading indicator built from the dialog_loading layout, whose tip can be set only through a
 * constructor. onCreate starts a linear spin on the image and shows the tip only when it is
 * non-empty.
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

public class LoadingDialog extends Dialog {
    private ImageView imageView;
    private String tips;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    public LoadingDialog(Context context, String text) {
        super(context, R.style.loading_dialog);
        tips = text;
    }

    public LoadingDialog(Context context, int theme, String text) {
        super(context, theme);
        tips = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_loading);
        imageView = (ImageView) findViewById(R.id.iv_loading);

        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the animation's rate constant instead of easing in and out.
        operatingAnim.setInterpolator(lin);
        imageView.startAnimation(operatingAnim);
        TextView tipTextView = (TextView) findViewById(R.id.tipTextView);// 提示文字
        // Null or empty tips leave the tip view at its layout visibility.
        if (!TextUtils.isEmpty(tips)) {
            tipTextView.setVisibility(View.VISIBLE);
            tipTextView.setText(tips);
        }
    }

    /**
     * imageView is set in onCreate, so close must follow the first show.
     */
    public void close(){
        imageView.clearAnimation();
        dismiss();
    }

}
