/*
 * Bitmap helpers: one encodes text as a black-and-white QR bitmap with ZXing, and the other tests
 * whether a bitmap can still be used, which DiskLruCache.put checks before writing.
 */
package com.belvalor.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片工具：二维码生成、位图可用性判断
 */
public class ImageUtils {

	/**
	 * 生成黑白二维码位图
	 */
	public static Bitmap createQRCode(String content, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// The UTF-8 hint lets non-ASCII text, such as Chinese, encode correctly.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// A margin of 1 narrows the quiet zone around the code to a single module.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		// The matrix can be larger than requested when the code needs more modules than the width
		// and height allow, so the bitmap takes its size from the matrix.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major index: set modules become opaque black and all others opaque white.
				pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 非空且未回收
	 */
	public static boolean bitmapAvailable(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}
}
