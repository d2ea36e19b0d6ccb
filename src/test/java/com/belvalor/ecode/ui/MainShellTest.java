/*
 * Robolectric tests of the main screen reached after logging in. They cover moving between tabs
 * with the bottom buttons and by tab id, and the MENU and BACK keys with the exit dialog and its
 * shutdown broadcast. They also cover the pay entries on the home screen, the More list and the
 * print-count setting, status-bar icons driven by system broadcasts, the connectivity and
 * screen-off receivers, and the push message service. Each test starts from login() and reads what
 * Main_Activity hosts through getCurrentActivity(). Background work is awaited either by idling
 * the main looper or by polling with waitUntil. The update and push tests also drive the inherited
 * server object.
 */
package com.belvalor.ecode.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.alipay.payment.AlipayHomeActivity;
import com.belvalor.ecode.fans.FansHomeActivity;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.UpdateManager;
import com.belvalor.ecode.net.MessageService;
import com.belvalor.ecode.wechat.pay.PayHomeActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.StandInServer;
import com.google.zxing.client.android.ScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The main screen after login: tabs, home, More, Help, Settings, status bar, receivers, pushes. */
public class MainShellTest extends AppTestBase {

    /**
     * Pops the next activity intent Main_Activity recorded and returns its class name, so each
     * call consumes one started activity.
     */
    private static String started(Activity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bottomButtonsMenuAndBack() {
        Main_Activity main = login();
        assertTrue(main.getCurrentActivity() instanceof CashierHomeActivity);
        click(main, R.id.radio_button2);
        assertTrue(main.getCurrentActivity() instanceof FansHomeActivity);
        click(main, R.id.radio_button4);
        assertTrue(main.getCurrentActivity() instanceof TypeActivity);
        click(main, R.id.radio_button3);
        More_Activity more = (More_Activity) main.getCurrentActivity();
        // MENU pressed on the More screen must bring Main_Activity back to the home tab.
        more.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(main.getCurrentActivity() instanceof CashierHomeActivity);
        // 扫码, BACK, and 扫码 again
        for (int i = 0; i < 2; i++) {
            click(main, R.id.radio_button1);
            ScanActivity scanner = next(main, ScanActivity.class);
            scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(scanner.isFinishing());
        }
        // a tab opened by its id, as the scanner opens a result, leaves 主页 checked: MENU still goes home
        main.setCurrentTabByID(Main_Activity.TAB_NEW_QUERY_RESULT);
        main.getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(main.getCurrentActivity() instanceof CashierHomeActivity);

        // BACK on the shell itself opens a confirmation dialog, and its positive button confirms
        // the exit.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the shutdown broadcast is recorded before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, because earlier ones, such as those sent at login,
        // may also be in the list.
        assertEquals("com.belvalor.shutdown", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void homeOpensWechatPayAndAlipayHubs() {
        Main_Activity main = login();
        CashierHomeActivity home = (CashierHomeActivity) main.getCurrentActivity();
        click(home, R.id.btn_wechat_pay);
        assertEquals(PayHomeActivity.class.getName(), started(main));
        click(home, R.id.btn_alipay);
        assertEquals(AlipayHomeActivity.class.getName(), started(main));
    }

    @Test
    public void moreOpensRecordsHelpAndSettings() {
        Main_Activity main = login();
        // Tab id 5 shows the More list whose rows are clicked below. performItemClick takes a
        // view, a position and an id.
        main.setCurrentTabByID(5);
        ListView items = main.getCurrentActivity().findViewById(R.id.lv_settings);
        items.performItemClick(null, 0, 0);
        assertTrue(main.getCurrentActivity() instanceof TranscationRecordActivity);

        // The item click swapped the current tab to the records screen, so the More tab is
        // selected again first.
        main.setCurrentTabByID(5);
        items.performItemClick(null, 1, 1);
        Help_Activity help = (Help_Activity) main.getCurrentActivity();
        // BACK on Help returns to More, so the next click needs no fresh setCurrentTabByID.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.getCurrentActivity() instanceof More_Activity);

        items.performItemClick(null, 3, 3);
        Set_Activity settings = (Set_Activity) main.getCurrentActivity();
        click(settings, R.id.layout_printer_count);
        // The count dialog lists copies from one upward, so position 2 picks 3 copies.
        ListView counts = (ListView) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.listview);
        counts.performItemClick(null, 2, 2);
        assertEquals(3, Constants.PRINT_COUNT);
        // The choice must land both in the static Constants.PRINT_COUNT and in the "wechatpay"
        // preferences.
        assertEquals(3, settings.getSharedPreferences("wechatpay", 0).getInt("PRINT_COUNT", 0));
    }

    @Test
    public void statusBarFollowsBatteryWifiAndBluetooth() {
        Main_Activity main = login();
        Application app = RuntimeEnvironment.getApplication();
        // Level 20 of scale 100 while charging is expected to show the power1 image with the
        // charging icon visible.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // An RSSI of -50 with Wi-Fi enabled is expected to select the wifi4 image.
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Receivers run on the main looper, so it is drained before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.power1, shadowOf(main.findViewById(R.id.iv_power).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_power_charging).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_wifi).getVisibility());
        assertEquals(R.drawable.wifi4, shadowOf(main.findViewById(R.id.iv_wifi).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_bluetooth).getVisibility());
    }

    @Test
    public void receiversWatchConnectivityAndScreen() throws Exception {
        login();
        Application app = RuntimeEnvironment.getApplication();
        // A baseline count lets the test require exactly one new toast for the connectivity
        // change.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast().startsWith("网络已连接"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // J42: screen-off downloads the update in the background, and only once
        waitUntil("T01", () -> Constants.IS_Login);
        byte[] apk = "apk 2.0.3.0".getBytes();
        // putFile serves the bytes and returns their URL, which becomes the update source.
        Constants.Update_Url = server.putFile("/apk/WechatPay.apk", apk);
        Constants.Save_Path = app.getCacheDir() + "/WechatPay.apk";
        Path saved = Paths.get(Constants.Save_Path);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The finished download is detected through the hasApk flag in the "wechatpay"
        // preferences.
        waitUntil("the background update", () -> app.getSharedPreferences("wechatpay", 0).getBoolean("hasApk", false));
        assertArrayEquals(apk, Files.readAllBytes(saved));

        // The served file now differs. If a second screen-off downloaded again, the saved bytes
        // would change.
        server.putFile("/apk/WechatPay.apk", "apk 2.0.3.1, longer".getBytes());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // A missing download cannot be awaited, so a fixed pause gives one time to happen before
        // the file is compared.
        Thread.sleep(1000);
        assertArrayEquals(apk, Files.readAllBytes(saved));
        // Clears the UpdateManager singleton so its state does not carry into other tests.
        UpdateManager.getInstance().clear();
    }

    @Test
    public void serverPushIsShown() {
        Main_Activity main = login();
        // Robolectric records started services instead of running them, so the intent sent by
        // login is taken and the service is built by hand.
        Intent service = shadowOf((Activity) main).getNextStartedService();
        assertNotNull(service);
        assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
        ServiceController<MessageService> link = Robolectric.buildService(MessageService.class, service).create()
                .startCommand(0, 1);
        // The push link is keyed by "F" followed by the seeded old POS number.
        String terminal = "F" + StandInServer.SEED_OLD_POS_NO;
        waitUntil("the push link", () -> server.push().linked(terminal));

        server.push().push(terminal, "今日特价：满100减20");
        waitForToast("收到服务器推送消息：\n今日特价：满100减20");
        // A pending count of zero shows the client acknowledged the pushed message.
        waitUntil("the acknowledgement", () -> server.push().pendingCount(terminal) == 0);

        // a stopped service leaves no reader behind
        link.destroy();
        // getAllStackTraces lists only live threads, so no MessageService$ReadThread among them
        // means the reader stopped.
        waitUntil("the reader to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().equals(MessageService.class.getName() + "$ReadThread")));
    }
}
