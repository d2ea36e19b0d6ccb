/*
 * Scans a buyer's payment barcode with the ZXing camera classes and turns it into an Alipay
 * micro-pay order. onResume builds a CameraManager and either starts decoding at once or waits for
 * surfaceCreated; onPause stops the decode handler and closes the camera driver. When handleDecode
 * gets a code, it stores it as the auth code, creates the order and runs microPay on a worker
 * thread. Replies reach MyHandler on the main thread, which starts the payment wait, opens the
 * timeout page or opens ResultActivity. A 90-second Timer posts a timeout message, and
 * handlerEnable drops replies while the screen is stopped.
 */
package com.belvalor.ecode.alipay.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.ui.Main_Activity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.ecode.widget.LoadDialog;
import com.belvalor.util.LogManager;
import com.belvalor.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * and places an Alipay micro-pay order with the scanned code.
 */
public final class AlipayScanActivity extends CaptureActivity implements SurfaceHolder.Callback {
    private static final String TAG = AlipayScanActivity.class.getSimpleName();

    private CameraManager cameraManager;
    /**
     * Drives preview and decoding. It is null whenever the camera is not running, and getHandler
     * hands it to the base class.
     */
    private CaptureActivityHandler handler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private ImageButton btnBack;
    private ImageButton btnFlashLight;
    private ImageButton btnCreate;
    private ImageButton btnType;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
     * the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Starts from the "preferences_front_light" setting and is flipped by the flash button. The
     * volume keys set the torch without changing it.
     */
    private boolean front_light;
    /**
     * Passed to CaptureActivityHandler together with decodeFormats.
     */
    private String characterSet = "ISO-8859-1";
    private Collection<BarcodeFormat> decodeFormats;
    private Dialog loadingDlg;
    /**
     * Holds the 90-second OrderTimeOutTask. It is cancelled in onStop and toNextPage, and before
     * startWaitThread replaces it.
     */
    private Timer timer;
    private MyHandler myHandler;
    /**
     * Gates MyHandler. It is false after onStop, so replies from the pay threads that arrive while
     * the screen is hidden are ignored, and onResume sets it true again; onRestart starts the
     * timeout again for a dialog still up.
     */
    private boolean handlerEnable = true;
    /**
     * Waits for the payment result after the order is placed. It is interrupted in onStop and
     * toNextPage.
     */
    private WaitThread waitThread;
    /**
     * Put as the ShowCodeActivity.PAY_RESULT extra for ResultActivity.
     */
    public final static int PAY_SUCCESS = 1;
    public final static int PAY_FAIL = 2;
    public final static int PAY_TIMEOUT = 3;

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        /** 保持Activity处于唤醒状态 */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alipay_micropay);

        // Stays false until surfaceCreated fires, so the first onResume registers the callback and
        // does not open the camera.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        //将XML文件中的默认值添加到SharedPreferences，如果第三个参数为false则仅在
        //程序的第一次调用是添加默认值
        PreferenceManager.setDefaultValues(this, R.xml.hyxt_preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        front_light = prefs.getBoolean("preferences_front_light", false);

        // Built on the main thread, so the messages the pay threads and the Timer send to it are
        // handled there.
        myHandler = new MyHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager on every resume, since onPause closes the driver of the previous
        // one.
        cameraManager = new CameraManager(this);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        btnFlashLight = (ImageButton) findViewById(R.id.ib_flashlight);
        btnFlashLight.setOnClickListener(new FlashOnClickListener());
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnType = (Button) findViewById(R.id.btn_ok);
        btnType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the flag makes onPause remove the surface callback; the next onResume
                // registers it again and waits for surfaceCreated.
                hasSurface = false;
                Intent intent = new Intent(AlipayScanActivity.this, AlipayTypeActivity.class);
                startActivity(intent);
            }
        });

        TextView tvAmount = (TextView) findViewById(R.id.tv_amount_c);
        // Shows the amount stored in AlipayManager, prefixed with ￥.
        tvAmount.setText("￥" + Utils.convertDoubleToAmount(AlipayManager.getInstance().getOrderAmount()));

        // Reset so initCamera, which only creates a handler when this is null, starts a fresh
        // CaptureActivityHandler.
        handler = null;

        handlerEnable = true;
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        beepManager.updatePrefs();
        inactivityTimer.onResume();
        // Does nothing while the camera waits for surfaceCreated, since handler is still null
        // then.
        restartPreviewAfterDelay(1000);
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Decoding is stopped before closeDriver below, so the handler is not still using the
            // camera when it closes.
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        cameraManager.closeDriver();
        // The callback is removed only when no surface was created. A live surface keeps its
        // callback and is reused by the next onResume.
        if (!hasSurface) {
            surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (timer != null) {
            timer.cancel();
        }
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
        handlerEnable = false;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // While the dialog is still up, the order or the wait that onStop cut short gets its
        // timeout again (a reply that came meanwhile was dropped), so the dialog closes and the
        // timeout page can look the order up.
        if (loadingDlg != null && loadingDlg.isShowing()) {
            timer = new Timer();
            // 90 * 1000 = 90000 ms, the same timeout startWaitThread uses.
            timer.schedule(new OrderTimeOutTask(), 90 * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer is shut down only here, not in onPause.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera then throws IllegalStateException for it.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        hasSurface = true;
        initCamera(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogManager.log_E("AlipayScanActivity", "surfaceDestroyed");
        // Cleared so the next onResume waits for a new surface instead of using this one.
        hasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * A valid barcode has been found: give an indication of success and place
     * the order with the scanned auth code.
     *
     * @param rawResult The contents of the barcode.
     * @param barcode   A greyscale bitmap of the camera data which was decoded.
     */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();

        // The trimmed barcode text is the auth code. It is stored, together with an order built
        // from the stored amount and subject, before microPay reads them.
        String resultStr = rawResult.getText().trim();
        AlipayManager manager = AlipayManager.getInstance();
        manager.setAuthCode(resultStr);
        manager.createOrder(manager.getOrderAmount(), manager.getOrderSubject());

        loadingDlg = new LoadDialog(AlipayScanActivity.this,
                "正在下单，请稍后。。。");
        // The dialog cannot be cancelled, so it stays up until MyHandler dismisses it on a reply.
        loadingDlg.setCancelable(false);
        loadingDlg.show();

        new Thread() {
            @Override
            public void run() {
                // The network call runs off the main thread; its result comes back as a message to
                // myHandler.
                AlipayManager.getInstance().microPay(myHandler);
            }
        }.start();

    }

    @Override
    public boolean excludeAction(Intent intent) {
        String action = intent.getAction();
        // True for every action except the ZXing WIFI_CONNECT one, and also for an intent with no
        // action.
        return !"com.google.zxing.client.android.WIFI_CONNECT".equals(action);
    }

    /**
     * Initializes the camera and starts the handler to begin previewing.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Only logs a warning; openDriver is still called.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null)
                handler = new CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager);
        } catch (IOException ioe) {
            // Any IO or runtime failure while opening the camera ends in the error dialog.
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * 相机打开失败
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        // FinishListener finishes the activity on both OK and cancel, so the dialog always leaves
        // the screen.
        builder.setPositiveButton("确定", new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    @Override
    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            // Does nothing when there is no decode handler.
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    class FlashOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Flips the state, swaps the button's highlighted icon and then applies the torch, so
            // icon and torch match.
            front_light = !front_light;
            if (front_light) {
                btnFlashLight.setBackgroundResource(R.drawable.btn_flashlight_h);
            } else {
                btnFlashLight.setBackgroundResource(R.drawable.btn_flashlight);
            }
            cameraManager.setTorch(front_light);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            // Consumed so these keys do nothing else while scanning.
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
            // 闪光灯调节器
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
            // Volume up turns the torch on and volume down turns it off; front_light and the
            // button icon are not updated.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_MENU:
                finish();
                // flag stays true, so MENU and BACK are also reported as handled.
                break;
            case KeyEvent.KEYCODE_BACK:
                Activity activity = Main_Activity.getInstance();
                if (activity != null) {
                    // An existing Main_Activity is switched to its home tab; otherwise a new one
                    // is started with CLEAR_TOP. This screen finishes in both cases.
                    Main_Activity.getInstance().setHomeTab();
                } else {
                    Intent intent = new Intent(this, Main_Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                finish();
                break;
            default:
                // Any other key returns false, reporting it as not handled.
                flag = false;
                break;
        }
        return flag;
    }

    private void toHome() {
        Intent intent = new Intent(this, Main_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void toNextPage(int payResult, String failReason) {
        // The timer and the wait are stopped first, so a later timeout cannot also open the
        // timeout page.
        if (timer != null) {
            timer.cancel();
        }
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }

        Intent intent = new Intent(AlipayScanActivity.this, ResultActivity.class);
        intent.putExtra(ShowCodeActivity.PAY_RESULT, payResult);
        // failReason is "" on success and the text from msg.obj on failure.
        intent.putExtra(ShowCodeActivity.PAY_FAIL_REASON, failReason);
        startActivity(intent);
    }

    private void toTimeOutPage() {
        Intent intent = new Intent(AlipayScanActivity.this, TimeoutPageActivity.class);
        startActivity(intent);
    }

    // 启动等待线程
    private void startWaitThread() {
        // The buyer logon id must be non-null. Empty gives the plain tips; "abc" gives
        // "abc正在付款，请稍后...".
        String id = AlipayManager.getInstance().getCurrentOrder().getBuyerLogonId();
        String tips;
        if (id.equals("")) {
            tips = "正在付款，请稍后...";
        } else {
            tips = id + "正在付款，请稍后...";
        }

        // Replaces the ordering dialog, which MyHandler has already dismissed before calling here.
        loadingDlg = new LoadDialog(AlipayScanActivity.this, tips);
        loadingDlg.setCancelable(false);
        loadingDlg.show();

        waitThread = new WaitThread();
        waitThread.start();

        // A timeout that onRestart started while the order was placed gives way to this one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // 设置90秒延时
        timer.schedule(new OrderTimeOutTask(), 90 * 1000);
    }

    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        WeakReference<Activity> mActivity;

        MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message is handled only while the activity exists and handlerEnable is true;
            // otherwise it is dropped.
            AlipayScanActivity activity = (AlipayScanActivity) mActivity.get();
            int what = msg.what;
            if (activity != null && activity.handlerEnable) {
                // Every handled message closes any showing dialog first, even one with an unknown
                // code.
                if (activity.loadingDlg != null) {
                    if (activity.loadingDlg.isShowing()) {
                        activity.loadingDlg.dismiss();
                    }
                }

                switch (what) {
                    case 40:     // 下单成功
                        activity.startWaitThread();
                        break;

                    // 60 comes from OrderTimeOutTask; -1 also leads to the timeout page.
                    case 60:
                    case -1:
                        activity.toTimeOutPage();
                        break;

                    case ShowCodeActivity.MSG_PAY_FAIL:
                    // MSG_PAY_FAIL and 1 both pass msg.obj as the fail reason, so it must be a
                    // String or null.
                    case 1:
                        activity.toNextPage(PAY_FAIL, (String) msg.obj);
                        break;

                    case ShowCodeActivity.MSG_PAY_OK:
                        activity.toNextPage(PAY_SUCCESS, "");
                        break;

                }
            }
        }
    }

    private class OrderTimeOutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread and only posts a message, so the page change happens on
            // the main thread. The case that handles 60 does not read msg.obj.
            Message msg = new Message();
            msg.what = 60;
            msg.obj = "连接超时!";
            myHandler.sendMessage(msg);
        }
    }

    private class WaitThread extends Thread {
        @Override
        public void run() {
            // Runs waitForNotify off the main thread, with myHandler as the target for its reply.
            AlipayManager.getInstance().waitForNotify(myHandler);
        }
    }

}
