/*
 * Stand-in for the scanner's preview and decoding loop: instead of camera preview frames it takes
 * one frame from the stand-in CameraManager (an image file) per start or R.id.restart_preview,
 * decodes it with zxing core on a background thread, and gives a found code to the activity's
 * handleDecode(Result, Bitmap) on the main thread. A frame without a code decodes to nothing.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvalor.ecode.wechatpay.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class CaptureActivityHandler extends Handler {

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ExecutorService decodeThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // A daemon, so an activity that is never paused does not keep the process alive.
            Thread thread = new Thread(r, "decode");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile boolean running = true;

    /**
     * Starts the preview: the first frame is decoded at once. decodeFormats null or empty means
     * every format; characterSet may be null.
     */
    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
            String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview && running) {
            restartPreviewAndDecode();
        }
    }

    /**
     * Stops decoding and waits briefly for a decode in progress; a result found after this is
     * dropped.
     */
    public void quitSynchronously() {
        running = false;
        decodeThread.shutdownNow();
        try {
            decodeThread.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }

    private void restartPreviewAndDecode() {
        activity.drawViewfinder();
        decodeThread.execute(new Runnable() {
            @Override
            public void run() {
                decodeFrame();
            }
        });
    }

    // Runs on the decode thread.
    private void decodeFrame() {
        final Bitmap frame = cameraManager.takeFrame();
        if (frame == null || !running) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        final Result result;
        try {
            result = reader.decodeWithState(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    activity.handleDecode(result, frame);
                }
            }
        });
    }
}
