/*
 * Checks the login screen and what a successful login sets up, each test running through
 * Robolectric against the server AppTestBase provides. Empty inputs are refused with toasts, and
 * the server's refusal text is shown as a toast. The server address is kept in the "wechatpay"
 * preferences and read at the next login. After login the app broadcasts the server time, signs in
 * the old terminal and fills Constants, and logout clears those values. The update path downloads
 * a published version into the app's files folder, and the login and main screens each run a timer
 * thread that ends when they are destroyed.
 */
package com.belvalor.ecode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.PosInfoConstants;
import com.belvalor.ecode.global.UpdateManager;
import com.belvalor.ecode.net.BusinessClient;
import com.belvalor.ecode.wechat.pay.WechatPayManager_S;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J1–J6, J9, J45: the login screen, the terminal's sign-in and what follows it. */
public class LoginTest extends AppTestBase {

    @Test
    public void launcherRefusesEmptyTerminalOrPassword() {
        POSLoginActivity activity = openLogin();
        // The terminal number is checked with a password given, then the password with a number
        // given, so each toast comes from one empty field.
        submitLogin(activity, "", "123456");
        assertEquals("终端编号不能为空", toast());
        submitLogin(activity, "10001", "");
        assertEquals("密码不能为空", toast());
    }

    @Test
    public void loginOpensMainWithShopFromReply() {
        Main_Activity main = login();
        assertNotNull(main);
        // The shop name, store name and phone come from the login reply.
        assertEquals("百味轩餐饮有限公司", PosInfoConstants.shopName);
        assertEquals("百味轩人民路店", WechatPayManager_S.getInstance().getStoreName());
        assertEquals("0571-88886666", WechatPayManager_S.getInstance().getTel());
        // The server maps the work key the app now holds back to the seed terminal.
        assertEquals(StandInServer.SEED_POS_NO, server.terminalOfWorkKey(BusinessClient.workKey).posNo);
    }

    @Test
    public void wrongPasswordShowsServerText() {
        POSLoginActivity activity = openLogin();
        submitLogin(activity, StandInServer.SEED_POS_NO, "000000");
        waitForToast("终端号或密码错误");
    }

    @Test
    public void serverAddressFromMenuIsUsedByNextLogin() {
        // The login then fails against the stored address, which shows the setting is read from
        // the preferences.
        setPref("server_address", "127.0.0.2");
        POSLoginActivity activity = openLogin();
        submitLogin(activity, StandInServer.SEED_POS_NO, StandInServer.SEED_PASSWORD);
        waitForToast("登录失败，请稍后重新尝试");

        // The ipconfig menu item opens a dialog whose OK stores the typed host under the same key.
        shadowOf(activity).clickMenuItem(R.id.ipconfig);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_phone)).setText(StandInServer.HOST);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(StandInServer.HOST, activity.getSharedPreferences("wechatpay", 0).getString("server_address", ""));

        // Logging in again from the same screen now succeeds, so the address is read at each login
        // and not only when the screen opens.
        click(activity, R.id.login_button);
        waitForStart(activity, Main_Activity.class);
    }

    @Test
    public void menuOpensSystemSettings() {
        POSLoginActivity activity = openLogin();
        shadowOf(activity).clickMenuItem(R.id.scan);
        // getNextStartedActivity takes intents off the queue in order, so each check sees the
        // intent of the menu item just clicked.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.disconnect);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backAsksThenShutsDownAndExits() {
        POSLoginActivity activity = openLogin();
        // BACK only asks; confirming then sends the shutdown broadcast as the latest one and
        // finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.belvalor.shutdown", sent.get(sent.size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginBroadcastsServerTimeAndSignsInOldTerminal() {
        // Standard output is captured through login and sign-in, and restored in finally even if
        // the wait fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            login();
            waitUntil("T01", () -> Constants.IS_Login);
        } finally {
            System.setOut(console);
        }
        // the key T01 hands out is not printed
        assertFalse(printed.toString().contains(server.terminal(StandInServer.SEED_POS_NO).securityKey));
        // The last settime broadcast is kept; its Time extra must read as year-month-day
        // hours:minutes:seconds.
        Intent time = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.belvalor.settime".equals(i.getAction()))
                time = i;
        assertNotNull(time);
        assertTrue(time.getStringExtra("Time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The terminal number used for the old channel is "F" followed by the server's old number.
        assertEquals("F" + StandInServer.SEED_OLD_POS_NO, Constants.POS_Number);
        waitUntil("T01", () -> Constants.IS_Login);
        // The key held after sign-in is the one the server handed out.
        assertEquals(server.terminal(StandInServer.SEED_POS_NO).securityKey, Constants.POS_Security_Key);
    }

    @Test
    public void logoutClearsTerminalAndNeedsNewLogin() {
        Main_Activity main = login();
        // The first work key is kept to compare with the one the next login gets.
        String firstKey = BusinessClient.workKey;
        waitUntil("T01", () -> Constants.IS_Login);
        // Tab 5 is the More tab here, as the cast checks.
        main.setCurrentTabByID(5);
        More_Activity more = (More_Activity) main.getCurrentActivity();
        click(more, R.id.more_exit_button);
        // Logging out clears the work key, the sign-in flag and the terminal number before the
        // login screen opens.
        assertNull(BusinessClient.workKey);
        assertFalse(Constants.IS_Login);
        assertEquals("", Constants.POS_Number);
        POSLoginActivity again = next(more, POSLoginActivity.class);

        submitLogin(again, StandInServer.SEED_POS_NO, StandInServer.SEED_PASSWORD);
        waitForStart(again, Main_Activity.class);
        assertNotEquals(firstKey, BusinessClient.workKey);
    }

    @Test
    public void newVersionIsOfferedAndDownloaded() throws Exception {
        // Bytes i mod 256 give a pattern in which a dropped or shifted chunk changes the
        // comparison.
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++)
            apk[i] = (byte) i;
        server.publishVersion("wechatpay_phone", "2.0.3.0", apk);
        // The update runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main_Activity main = login();

        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        // The version the server published is the one the app takes as new.
        assertEquals("2.0.3.0", Constants.New_Version);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();

        // The install intent is awaited first, then the file's full length, before its bytes are
        // compared.
        Intent install = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File saved = new File(Constants.Save_Path);
        waitUntil("the download", () -> saved.length() == apk.length);
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        // in the app's own folder, and readable for the installer
        assertEquals(new File(main.getFilesDir(), "WechatPay.apk").getAbsolutePath(), saved.getAbsolutePath());
        assertTrue(Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void downloadCancelledBeforeItStartsLeavesTheAppRunning() throws Exception {
        server.publishVersion("wechatpay_phone", "2.0.3.0", new byte[20000]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main_Activity main = login();
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        main.setCurrentTabByID(Main_Activity.TAB_MORE);
        ((ListView) main.getCurrentActivity().findViewById(R.id.lv_settings)).performItemClick(null, 2, 2);
        // the download thread waits for UpdateManager, so the progress is cancelled before it stores its downloader
        synchronized (UpdateManager.class) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cancelled progress does not stop the file reaching its full 20000 bytes, and the app
        // stays open.
        waitUntil("the download", () -> new File(Constants.Save_Path).length() == 20000);
        assertFalse(main.isFinishing());
    }

    @Test
    public void loginAndMainScreensStopTheirClocksWhenDestroyed() {
        // Threads alive before the screens start are left out, so only threads the screens start
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<POSLoginActivity> login = Robolectric.buildActivity(POSLoginActivity.class).setup();
        submitLogin(login.get(), StandInServer.SEED_POS_NO, StandInServer.SEED_PASSWORD);
        ActivityController<Main_Activity> main = start(login.get(), Main_Activity.class);
        List<Thread> clocks = new ArrayList<>(Thread.getAllStackTraces().keySet());
        clocks.removeAll(before);
        // java.util.Timer names its threads "Timer-" followed by a number, so these are the
        // timers; one per screen gives 2.
        clocks.removeIf(t -> !t.getName().startsWith("Timer-"));
        assertEquals(2, clocks.size());
        login.pause().stop().destroy();
        main.pause().stop().destroy();
        // Destroying both screens must end both timer threads.
        waitUntil("the clocks to stop", () -> clocks.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void versionCheckSaysLatestWhenNothingPublished() {
        Main_Activity main = login();
        main.setCurrentTabByID(5);
        More_Activity more = (More_Activity) main.getCurrentActivity();
        ((android.widget.ListView) more.findViewById(R.id.lv_settings)).performItemClick(null, 2, 2);
        // With nothing published, the same item only toasts that the version is current.
        assertEquals("当前已是最新版本", toast());
    }
}
