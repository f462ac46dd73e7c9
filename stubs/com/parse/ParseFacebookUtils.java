/*
 * Stand-in for Parse's Facebook sign-in (an outside sign-in service that cannot be used
 * here). Every log-in answers "cancelled": the callback gets no user and no error, on the
 * main thread as the Parse SDK delivers its callbacks.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ParseFacebookUtils {

	public static void logIn(Activity activity, final LogInCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(null, null);
			}
		});
	}

	/**
	 * No sign-in activity is ever started, so there is nothing to finish.
	 */
	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}
}
