/*
 * Stand-in for Parse's Twitter sign-in (an outside sign-in service that cannot be used
 * here). Every log-in answers "cancelled": the callback gets no user and no error, on the
 * main thread as the Parse SDK delivers its callbacks.
 */
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ParseTwitterUtils {

	public static void logIn(Context context, final LogInCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(null, null);
			}
		});
	}
}
