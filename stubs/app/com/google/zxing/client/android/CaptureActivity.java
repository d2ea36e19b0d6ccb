/*
 * Stand-in for the scanner screen and base of the app's scanning screens. On its own (layout
 * capture_layout) it scans an e-code and routes it like ScanActivity. Subclasses that pass their
 * layout to CaptureActivity(int) reuse its camera, decoding, beep and inactivity timer and
 * override onCodeScanned. A subclass that overrides getCameraManager runs its own camera, handler
 * and views; then the lifecycle methods here only call Activity's.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.belvalor.ecode.wechatpay.R;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

import java.io.IOException;

public class CaptureActivity extends Activity {

    private final int layoutId;
    private boolean scansHere;
    private CameraManager cameraManager;
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    public CaptureActivity() {
        this(R.layout.capture_layout);
    }

    /**
     * @param layoutId the screen: a SurfaceView preview_view with a ViewfinderView viewfinder_view
     */
    protected CaptureActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        scansHere = !ownsCamera();
        if (!scansHere) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(layoutId);
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!scansHere) {
            return;
        }
        cameraManager = new CameraManager(this);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        beepManager.updatePrefs();
        inactivityTimer.onResume();
        // The stand-in camera needs no surface, so it is opened without waiting for one.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        try {
            cameraManager.openDriver(surfaceView.getHolder());
            handler = new CaptureActivityHandler(this, null, null, cameraManager);
        } catch (IOException e) {
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    @Override
    protected void onPause() {
        if (scansHere) {
            if (handler != null) {
                handler.quitSynchronously();
                handler = null;
            }
            inactivityTimer.onPause();
            cameraManager.closeDriver();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scansHere) {
            inactivityTimer.shutdown();
        }
        super.onDestroy();
    }

    /**
     * A code was found in a frame: signal it and hand its text on.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        onCodeScanned(rawResult.getText().trim());
    }

    /**
     * What to do with a scanned code; here it is an e-code to query or verify.
     */
    protected void onCodeScanned(String code) {
        ScanActivity.routeECode(this, code);
    }

    /**
     * Whether an intent's action is to be ignored; this scanner takes no actions from intents.
     */
    public boolean excludeAction(Intent intent) {
        return false;
    }

    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private boolean ownsCamera() {
        try {
            return getClass().getMethod("getCameraManager").getDeclaringClass() != CaptureActivity.class;
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton("确定", new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }
}
