package jp.co.vellato.android.decomotion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of a text input screen that tells its listener whether the soft keyboard is
 * shown. With the window resized for the keyboard (adjustResize) the layout shrinks while
 * the keyboard is up; more than a quarter of the display height missing counts as shown.
 */
public class DetectableSoftKeyLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		void onSoftKeyShown(boolean isShown);
	}

	private OnSoftKeyShownListener mListener;

	public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			int displayHeight = getResources().getDisplayMetrics().heightPixels;
			mListener.onSoftKeyShown(displayHeight - h > displayHeight / 4);
		}
	}
}
