package jp.co.vellato.android.extension;

import android.util.Log;

/**
 * android.util.Log with a fixed tag. A null message is logged as "null".
 */
public class Logger {

	/**
	 * One tag for every message, so logcat can be filtered to this app by it.
	 */
	private static final String TAG = "DecoMotion";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * The Throwable's stack trace is logged with the message.
	 */
	public static void d(String msg, Throwable tr) {
		Log.d(TAG, String.valueOf(msg), tr);
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
