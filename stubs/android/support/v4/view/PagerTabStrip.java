/*
 * Replacement for support-v4's PagerTabStrip, which the served support-v4 r7 lacks: r7's
 * PagerTitleStrip with an indicator bar drawn under the current title and an optional
 * full-width underline.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Unlike support-v4's PagerTabStrip, which moves the ViewPager to the previous or next page when
 * that title is tapped, this stub handles no touch, so tapping a title does nothing.
 */
public class PagerTabStrip extends PagerTitleStrip {

	private final Paint mPaint = new Paint();
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;
	private final int mIndicatorPadding;
	private int mIndicatorColor;
	private boolean mDrawFullUnderline = false;

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * density + 0.5f);
		mUnderlineHeight = Math.max(1, (int) (density + 0.5f));
		mIndicatorPadding = (int) (16 * density + 0.5f);
		// r7's PagerTitleStrip adds its previous, current and next titles in this order
		mIndicatorColor = ((TextView) getChildAt(1)).getCurrentTextColor();
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				Math.max(getPaddingBottom(), mIndicatorHeight + (int) (6 * density + 0.5f)));
		setWillNotDraw(false);
	}

	public void setTabIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setDrawFullUnderline(boolean drawFull) {
		mDrawFullUnderline = drawFull;
		invalidate();
	}

	@Override
	void updateTextPositions(int position, float positionOffset) {
		super.updateTextPositions(position, positionOffset);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bottom = getHeight();
		View current = getChildAt(1);
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(current.getLeft() - mIndicatorPadding, bottom - mIndicatorHeight,
				current.getRight() + mIndicatorPadding, bottom, mPaint);
		if (mDrawFullUnderline) {
			canvas.drawRect(getPaddingLeft(), bottom - mUnderlineHeight,
					getWidth() - getPaddingRight(), bottom, mPaint);
		}
	}
}
