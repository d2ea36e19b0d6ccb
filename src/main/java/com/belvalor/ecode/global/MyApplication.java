/*
 * Application singleton that the rest of the app reaches through getInstance(). onCreate stores
 * the instance, creates a main-thread handler that shows msg.obj as a long toast, and registers
 * ScreenStateReceiver for screen on and off. It also touches TerminalManager so that saved
 * terminal data is restored before any screen runs. The image cache and the printer serial port
 * are both created lazily and then reused, the activity list lets exit() finish every registered
 * screen at once, and closeSerialPort() lets the next getSerialPort() open the port again.
 */
package com.belvalor.ecode.global;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.belvalor.ecode.receiver.ScreenStateReceiver;
import com.belvalor.util.ImageCache;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;

import android_serialport_api.SerialPort;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static ImageCache imageCache;
    private final List<Activity> activities = new LinkedList<Activity>();
    private SerialPort mSerialPort;
    private Handler handler;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 推送消息
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with no obj are ignored, so an empty message shows no toast.
                if (msg.obj != null)
                    Toast.makeText(MyApplication.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
            }
        };
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenStateReceiver(), screen);
        // 在登录之前恢复已保存的终端号与密钥
        TerminalManager.getInstance();
    }

    public static ImageCache getImageCache() {
        // Built lazily from the instance set in onCreate, so calling this before the application
        // has been created would pass null.
        if (imageCache == null)
            imageCache = new ImageCache(instance);
        return imageCache;
    }

    /**
     * 应用配置（"wechatpay"）
     */
    public SharedPreferences getSpres() {
        // Mode 0 is MODE_PRIVATE; every caller of getSpres gets the same "wechatpay" file.
        return getSharedPreferences("wechatpay", 0);
    }

    public Handler getHandler() {
        return handler;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void exit() {
        for (Activity activity : activities) {
            // Activities that are already finishing are skipped so finish() is not called twice.
            if (!activity.isFinishing())
                activity.finish();
        }
        // Clearing drops the references, so finished activities are not held in memory or finished
        // again by a later exit().
        activities.clear();
    }

    /**
     * 打印机串口：设备与波特率取自配置 serial_device / serial_baudrate
     */
    public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        // Opened once and shared; later calls return the same port until closeSerialPort() clears
        // it.
        if (mSerialPort == null) {
            SharedPreferences sp = getSpres();
            String path = sp.getString("serial_device", "/dev/ttyS1");
            int baudrate = sp.getInt("serial_baudrate", 115200);
            // An empty device path or a baud rate of zero or less is rejected before any attempt
            // to open the device.
            if (path.length() == 0 || baudrate <= 0)
                throw new InvalidParameterException();
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            // Set to null so the next getSerialPort() reopens the port with the current settings.
            mSerialPort = null;
        }
    }
}
