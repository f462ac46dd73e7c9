package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Toasts, dialogs and screen helpers for one Context (usually the Activity).
 * The constructor only keeps the Context, so it may run in a field initializer.
 */
public class GuiHelper {

	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public GuiHelper(Context context) {
		mContext = context;
	}

	/**
	 * Shows a short toast. Callable from any thread.
	 */
	public void raiseToast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	/**
	 * Shows a long toast. Callable from any thread.
	 */
	public void raiseLongToast(String message) {
		toast(message, Toast.LENGTH_LONG);
	}

	private void toast(final String message, final int duration) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			mMainHandler.post(show);
		}
	}

	/**
	 * A dialog with a positive button (runs the listener) and a cancel button.
	 */
	public AlertDialog createAlertDialogWithTwoButtons(String title, String message,
			DialogInterface.OnClickListener listener, String positiveLabel) {
		return new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveLabel, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * An indeterminate progress dialog with a message.
	 */
	public ProgressDialog createProgressDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * A dialog showing only a spinner on a transparent window.
	 */
	public Dialog createCustomProgressDialog() {
		Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(mContext));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return dialog;
	}

	/**
	 * A list dialog; the listener gets the index of the chosen item.
	 */
	public AlertDialog createSelectDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setItems(items, listener)
				.create();
	}

	/**
	 * An info dialog: the icon, lines[0] as title, the other lines as the message, and OK.
	 */
	public AlertDialog createAppInfoDialog2(int iconRid, String[] lines) {
		StringBuilder message = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			if (i > 1) {
				message.append('\n');
			}
			message.append(lines[i]);
		}
		return new AlertDialog.Builder(mContext)
				.setIcon(iconRid)
				.setTitle(lines.length > 0 ? lines[0] : "")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public static int getPixelFromDip(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * @return the display size in pixels as Rect(0, 0, width, height)
	 */
	public Rect getDisplaySizeWithPixcel() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}

	/**
	 * @return true if the package is installed
	 */
	public boolean hasApp2(String packageName) {
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens a mail draft through a chooser.
	 */
	public void sendMail(String to, String subject, String body, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}

	/**
	 * @return the ImageView's drawable as a Bitmap (its own bitmap for a BitmapDrawable,
	 *         else the drawable drawn at its intrinsic size), null without a drawable
	 */
	public Bitmap saveBitmapFromImageView(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, view.getWidth());
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return bitmap;
	}

	/**
	 * Keeps the screen on (or lets it turn off) while the Activity's window is shown.
	 */
	public void setBackLightAlwaysOn(boolean on) {
		if (mContext instanceof Activity) {
			Window window = ((Activity) mContext).getWindow();
			if (on) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
}
