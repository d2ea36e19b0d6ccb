package com.belvalor.ecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.NavigationController;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.ui.POSLoginActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server in its seed state, points the app at it, and drives the app from its
 * launcher as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
        // static state of an earlier test's app
        BusinessClient.workKey = null;
        Constants.IS_Login = false;
        Constants.POS_Number = "";
        Constants.New_Version = "";
        Constants.Update_Url = "";
        // a singleton that registered its receivers with an earlier test's application
        ReflectionHelpers.setStaticField(NavigationController.class, "instance", null);
        setPref("server_address", StandInServer.HOST);
    }

    protected static void setPref(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("wechatpay", 0).edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds (background threads talk to the stand-in). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static POSLoginActivity openLogin() {
        return Robolectric.buildActivity(POSLoginActivity.class).setup().get();
    }

    /** Types the terminal and password on the login screen and presses 登录. */
    protected static void submitLogin(POSLoginActivity login, String terminal, String password) {
        type(login, R.id.edt_account, terminal);
        type(login, R.id.edt_pwd, password);
        click(login, R.id.login_button);
    }

    /** Logs the seed terminal in from the launcher and opens the main screen it starts. */
    protected Main_Activity login() {
        POSLoginActivity activity = openLogin();
        submitLogin(activity, StandInServer.SEED_POS_NO, StandInServer.SEED_PASSWORD);
        return next(activity, Main_Activity.class);
    }

    /** Waits for the activity that `from` starts, checks its class and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = waitForStart(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }
}
