/*
 * Tracks battery, Bluetooth and Wi-Fi state for the status bar. Its single instance registers one
 * receiver on the application context, so MyApplication.onCreate must have run first. Each
 * broadcast updates a cached field and then posts an empty message with the matching code to
 * whichever handler was set last. The screen then reads the new value through the getters. With no
 * handler set, the state is still cached but no message is sent.
 */
package com.belvalor.ecode.global;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * 状态栏：电量(510)、蓝牙(512)、Wi-Fi 开关(513)、Wi-Fi 信号(514)，通知给当前界面的 handler
 */
public class NavigationController {

    private static NavigationController instance;
    private Handler handler;
    private boolean wifiState;
    private boolean charging;
    /**
     * Starts at 100 and not charging until the first battery broadcast arrives; the battery
     * broadcast is sticky, so one usually comes as soon as the receiver is registered.
     */
    private int batteryPower = 100;
    private int wifiSignal;
    private int bluetoothState = BluetoothAdapter.STATE_OFF;

    private NavigationController() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        MyApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // The level is turned into a percentage with integer division: level 45 and
                    // scale 50 give 90, and level 1 and scale 3 give 33. If scale is 0, the raw
                    // level is used instead so the division cannot fail.
                    batteryPower = scale > 0 ? level * 100 / scale : level;
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    // A full battery counts as charging, so a charger left plugged in at 100%
                    // still shows as charging.
                    charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL;
                    updateState(510);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    updateState(512);
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    // A missing RSSI extra falls back to -200, which calculateSignalLevel maps to
                    // the lowest level, 0; with 5 levels the result is 0 to 4.
                    int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
                    wifiSignal = WifiManager.calculateSignalLevel(rssi, 5);
                    updateState(514);
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // Only WIFI_STATE_ENABLED gives true; the enabling, disabling and unknown
                    // states all show as off.
                    wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLED;
                    updateState(513);
                }
            }
        }, filter);
    }

    /**
     * Synchronized lazy creation, so the receiver is registered only once however many screens ask
     * for it.
     */
    public static synchronized NavigationController getInstance() {
        if (instance == null)
            instance = new NavigationController();
        return instance;
    }

    /**
     * Only one handler is held; the screen that calls this last receives every later update.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void updateState(int what) {
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    public boolean getWifiState() {
        return wifiState;
    }

    /**
     * A value set here is overwritten by the next Wi-Fi state broadcast.
     */
    public void setWifiState(boolean wifiState) {
        this.wifiState = wifiState;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    /** 0..4 */
    public int getWifiSignal() {
        return wifiSignal;
    }

    public int getBluetoothState() {
        return bluetoothState;
    }
}
