/*
 * Replacement for the QuickAction popup library (the library is not served): a PopupWindow
 * of action items next to an anchor view, built in code. Layout style 0 puts the items in a
 * row (icon above title), style 1 in a list (icon left of title).
 */
package lanvatix.products.quickaction.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	private final View mAnchor;
	private final Context mContext;
	private final PopupWindow mWindow;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private int mStyle = 0;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mWindow = new PopupWindow(mContext);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xf0303030);
		background.setCornerRadius(dip(6));
		mWindow.setBackgroundDrawable(background);
	}

	public void setLayoutStyle(int style) {
		mStyle = style;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void show() {
		boolean list = mStyle == 1;
		LinearLayout tracks = new LinearLayout(mContext);
		tracks.setOrientation(list ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		tracks.setPadding(dip(4), dip(4), dip(4), dip(4));
		for (ActionItem item : mItems) {
			TextView view = new TextView(mContext);
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setTextSize(14);
			view.setGravity(list ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
			view.setPadding(dip(10), dip(6), dip(16), dip(6));
			view.setCompoundDrawablePadding(dip(6));
			if (list) {
				view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			}
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff33b5e5));
			states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
			view.setBackgroundDrawable(states);
			view.setClickable(true);
			view.setOnClickListener(item.getListener());
			tracks.addView(view, list ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		mWindow.setContentView(tracks);

		// below the anchor if it fits, else above it, else over its middle
		tracks.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupW = tracks.getMeasuredWidth(), popupH = tracks.getMeasuredHeight();
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int x = Math.max(0, Math.min(anchor.centerX() - popupW / 2, dm.widthPixels - popupW));
		int y;
		if (anchor.bottom + popupH <= dm.heightPixels) {
			y = anchor.bottom;
		} else if (anchor.top - popupH >= 0) {
			y = anchor.top - popupH;
		} else {
			y = Math.max(0, anchor.centerY() - popupH / 2);
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	private int dip(int value) {
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
