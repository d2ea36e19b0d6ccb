package com.belvalor.ecode.wechat.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.WechatPayCommands;
import com.belvalor.util.ToastMaster;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared steps of the WeChat Pay tests: the way in from the login, the keypad, the customer's
 * payment code in front of the camera, and the payment screens' own 90 s timers.
 */
public abstract class WechatPayScreens extends AppTestBase {
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    protected WechatPayCommands wechat;

    @Before
    public void freshWechatPay() throws Exception {
        Field instance = WechatPayManager_S.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ToastMaster.cancelToast();
        wechat = server.wechatPay();
    }

    /** Leaves the screens as the system would, so their real timers and waits end with the test. */
    @After
    public void leaveScreens() throws Exception {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get().isDestroyed())
                continue;
            for (Field f : c.get().getClass().getDeclaredFields())
                if (f.getType() == Timer.class) {
                    f.setAccessible(true);
                    if (f.get(c.get()) != null)
                        ((Timer) f.get(c.get())).cancel();
                }
            c.pause().stop().destroy();
        }
        server.reset();
    }

    /** Logs in and opens WeChat Pay from the home tab. */
    protected PayHomeActivity payHome() {
        return payHome(login());
    }

    protected PayHomeActivity payHome(Main_Activity main) {
        main.setCurrentTabByID(0);
        click(main.getCurrentActivity(), R.id.btn_wechat_pay);
        return open(main, PayHomeActivity.class);
    }

    /** Like next(), keeping the screen so it can be left at the end. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = waitForStart(from, type);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Like open(), for a screen that `from` started and finished on the way (see AppTestBase.replace). */
    protected <T extends Activity> T replace(Activity from, Class<T> type) {
        for (ActivityController<? extends Activity> c : screens)
            if (c.get() == from) {
                ActivityController<T> next = replace(c, type);
                screens.add(next);
                return next.get();
            }
        throw new AssertionError(from + " was not opened here");
    }

    /** Types an amount on the payment keypad. */
    protected static void keypad(Activity payment, String amount) {
        for (char ch : amount.toCharArray())
            click(payment, ch == '.' ? R.id.btn_dot : DIGITS[ch - '0']);
    }

    /** Runs the screen's own payment timeout task now instead of after 90 s. */
    protected static void waitEnds(Activity screen) throws Exception {
        Constructor<?> task = Class.forName(screen.getClass().getName() + "$OrderTimeOutTask")
                .getDeclaredConstructor(screen.getClass());
        task.setAccessible(true);
        ((TimerTask) task.newInstance(screen)).run();
    }

    /** The texts of the rows a screen added to a section. */
    protected static List<String> rows(Activity a, int id) {
        ViewGroup group = a.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            rows.add(((TextView) group.getChildAt(i)).getText().toString());
        return rows;
    }
}
