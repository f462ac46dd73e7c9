/*
 * Replacement for OpenCV's Android loader (the Android OpenCV SDK is not served): loads the
 * native library of openpnp's OpenCV build (org.openpnp:opencv) for this machine instead.
 */
package org.opencv.android;

public class OpenCVLoader {

	private static boolean sLoaded = false;

	/**
	 * Loads the native OpenCV library once.
	 *
	 * @return true if OpenCV is usable
	 */
	public static synchronized boolean initDebug() {
		if (!sLoaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				sLoaded = true;
			} catch (Throwable e) {
				return false;
			}
		}
		return true;
	}
}
