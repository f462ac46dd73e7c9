/*
 * Replacement for OpenCV's Android Utils (the Android OpenCV SDK is not served), working on
 * openpnp's OpenCV Mats: copies the pixels of a Mat into an Android Bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Copies an 8 bit RGBA, RGB or gray Mat into a Bitmap of the same size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows(), cn = mat.channels();
		if (w != bmp.getWidth() || h != bmp.getHeight() || mat.depth() != CvType.CV_8U
				|| (cn != 1 && cn != 3 && cn != 4)) {
			throw new IllegalArgumentException("Mat " + mat + " does not fit Bitmap "
					+ bmp.getWidth() + "x" + bmp.getHeight());
		}
		byte[] src = new byte[w * h * cn];
		mat.get(0, 0, src);
		int[] pixels = new int[w * h];
		for (int i = 0, j = 0; i < pixels.length; i++, j += cn) {
			int r = src[j] & 0xff;
			int g = cn == 1 ? r : src[j + 1] & 0xff;
			int b = cn == 1 ? r : src[j + 2] & 0xff;
			int a = cn == 4 ? src[j + 3] & 0xff : 0xff;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
