/*
 * Stand-in for the scanner's camera: there is no camera hardware. A "frame" is the image file
 * (PNG or JPEG) whose path the setting SharedPreferences "wechatpay" / "camera_image" names, read
 * anew each time a frame is taken.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    private final Context context;
    private volatile boolean open;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera. The preview surface is not drawn on, so the holder is not used.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        open = true;
    }

    public void closeDriver() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * There is no light to switch.
     */
    public void setTorch(boolean on) {
    }

    /**
     * The current frame: the configured image, or null when the camera is closed, no image is set,
     * or the file is missing or not an image.
     */
    public Bitmap takeFrame() {
        if (!open) {
            return null;
        }
        String path = context.getSharedPreferences("wechatpay", 0).getString("camera_image", "");
        if (path == null || path.length() == 0) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
