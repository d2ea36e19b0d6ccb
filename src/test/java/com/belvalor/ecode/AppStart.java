package com.belvalor.ecode;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvalor.ecode.ui.POSLoginActivity;
import com.belvalor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the stand-in server, points the app at it and opens the
 * launcher activity (MyApplication from the manifest first), then prints the text the screen shows.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        StandInServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("wechatpay", 0).edit()
                .putString("server_address", StandInServer.HOST).commit();
        Activity activity = Robolectric.buildActivity(POSLoginActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() == null ? "" : "[" + tv.getHint() + "]";
            if (!text.isEmpty())
                System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}
