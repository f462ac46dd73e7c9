/*
 * Renders a text string into a bitmap and shows it through the base view's drawable handling, so
 * the text can be dragged, pinched and rotated like any other CustomView. setText stores the text
 * and paint, and textUpdate then picks a font size with resize, sizes a bitmap from the measured
 * width and the font metrics, draws the text into it and passes it to setImageDrawable, which
 * records mWidth and mHeight for layout. The starting mScale is derived from the chosen font size,
 * but only while mScale still holds 1.
 */
package jp.co.vellato.android.decomotion.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import jp.co.vellato.android.extension.Logger;

/**
 * テキストに関するCustomView
 * 
 */
public class CustomTextView extends CustomView{


	private Paint mPaint;
	private String mText;
	private static final float MIN_TEXT_SIZE = 10f;
	private static final int MAX_BITMAP_SIZE = 800;
	
	/**
	 * The base constructor already calls setSelected(true), which calls the callback, so cb must
	 * be non-null; the TEXT edit mode set here makes setMenu offer the edit item.
	 */
	public CustomTextView(Context context, customViewCallback cb) {
		super(context, cb);
		setEditMode(EditMode.TEXT);
	}
	
	/**
	 * テキストと文字装飾を登録
	 * 
	 * @param text
	 * @param paint
	 */
	public void setText(String text, Paint paint){
		// A null argument keeps the previous value, but textUpdate needs both mText and mPaint, so
		// the first call must pass both.
		if(text != null) mText = text;
		if(paint != null) mPaint = paint;
		
		textUpdate();
		invalidate();
	}

	/**
	 * リソースメッセージと結び付けるためにType判定を行う
	 * 
	 * @return 0 固定でテキスト
	 */
	public int getTextMode(){
		return 0;
	}

	public String getText(){
		return mText;
	}
	
	public Paint getPaint(){
		return mPaint;
	}
	
	protected TextData getTextData(){
		return new TextData(mText, mPaint);
	}
	
	public void invalidate(){
		super.invalidate();

	}

	/**
	 * テキストをBitmapに描画して表示する
	 */
	private void textUpdate(){
		// resize overwrites whatever size the caller put on the paint, and it changes that Paint
		// object in place.
		mPaint.setTextSize(resize(mPaint));

		int width = getTextWidth(mPaint);
		int height = getTextHeight(mPaint);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The baseline sits at |ascent|, so the tallest glyphs touch the bitmap's top edge and
		// descent plus leading fill the rest of the height.
		canvas.drawText(mText, 0, Math.abs(mPaint.getFontMetrics().ascent), mPaint);

		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		setImageDrawable(drawable);
		
		
		// Example: a chosen font size of 300 gives 100 / (300 + 100) = 0.25. Later setText calls
		// keep the scale the user has pinched to, unless it is exactly 1.
		if(mScale == 1f){
			mScale = 100f / (mPaint.getTextSize() + 100f); 
		}
		Logger.d("Bitmap Size = " + width + ", " + height + " Font Size = " + mPaint.getTextSize() );
		Logger.d("Bitmap Size = " + width + ", " + height + " Scale Size = " + mScale );

	}

	private int getTextWidth(Paint paint){
		return (int)Math.ceil(paint.measureText(mText));
	}
	
	private int getTextHeight(Paint paint){
		Paint.FontMetrics metrics = paint.getFontMetrics();
		
		int height = (int) Math.ceil(Math.abs(metrics.ascent) + Math.abs(metrics.descent) + Math.abs(metrics.leading));
		
		return height;
	}

	/**
	 * テキスト幅がMAX_BITMAP_SIZEに収まるまで文字サイズを下げる
	 */
	private float resize(Paint paint){
		// Starts at size 300 and steps down by 1 until the text is at most 800 px wide. Text that
		// is still too wide at size 10 stays at size 10, and its bitmap is then wider than 800.
		int viewWidth = MAX_BITMAP_SIZE;
		float textSize = 300;
		paint.setTextSize(textSize);
		float textWidth = paint.measureText(mText);

		
		while(viewWidth < textWidth){
			if(MIN_TEXT_SIZE >= textSize){
				textSize = MIN_TEXT_SIZE;
				break;
			} else {
				textSize -= 1;
			}
			paint.setTextSize(textSize);
			textWidth = paint.measureText(mText);
		}
		return textSize;
	}

}
