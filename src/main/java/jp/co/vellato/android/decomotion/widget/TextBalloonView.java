/*
 * Draws a speech balloon holding text. The text is laid out in vertical columns or horizontal
 * lines and painted onto a bitmap over the inner balloon layer, which becomes this view's image.
 * Two separate image views carry the outer balloon layer and a pointer image that is stretched
 * toward a tip point. setText merges a TextData into the fields and calls textUpdate, which
 * measures the text, sizes the balloon and draws it. invalidate then clamps positions and
 * recomputes both image matrices from the inherited position, size and scale fields. Touches on
 * this view move or scale it, and touches on the pointer view drag the tip.
 */
package jp.co.vellato.android.decomotion.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.vellato.android.decomotion.R;

public class TextBalloonView extends CustomView {

    public static final int LINE_SIZE = 4;

    /**
     * Edge length of the square balloon bitmaps: the second layer is cropped to a BASE_SIZE
     * square, and invalidate divides by it to fit the first layer to the balloon.
     */
    public static final int BASE_SIZE = 600;

    /**
     * Unscaled length of the pointer image; pointerUpdate divides the center-to-tip distance by it
     * to get the vertical stretch.
     */
    private static final int POINTER_HEIGHT = 400;

    /**
     * Half of this is subtracted when placing the pointer image, so its top edge is centered on
     * the balloon center.
     */
    private static final int POINTER_WIDTH = 100;

    /**
     * Gap added to every character cell and line; invalidate also widens the base layer by 8 times
     * it and shifts it by 4 times it.
     */
    private static final int TEXT_PADDING = 1;

    private String mText;

    private Paint mPaint;

    /**
     * Balloon bitmap width in pixels, set by textUpdate; it stays 0 until the first setText, which
     * makes fixGrid's balloon bounds collapse to the display edges.
     */
    private int mBalloonX = 0;

    private int mBalloonY = 0;

    /**
     * Pointer tip in the same coordinates as the inherited position; fixGrid keeps it within 0 to
     * the display size.
     */
    private int mPointerX = -1;

    private int mPointerY = -1;

    private int mTextOrientation;

    private int mBalloonType;

    private int mPointerType;

    private ImageView mBaseView = null;

    private ImageView mPointerView = null;

    /**
     * Large defaults leave fixGrid's clamping practically inactive until setDisplaySize is called.
     */
    private int mDisplayWidth = 10000;
    private int mDisplayHeight = 10000;

    /**
     * The pointer view sends its touches to this object's onTouch, which tells them apart by the
     * view passed in.
     */
    public TextBalloonView(Context context, customViewCallback callback) {
        super(context, callback);
        setEditMode(EditMode.TEXT);
        // The tip starts 200 px right of and 100 px below the current position.
        mPointerX = (int)(mCurrentX + 200);
        mPointerY = (int)(mCurrentY + 100);
        mBaseView = new ImageView(context);
        mPointerView = new ImageView(context);
        mPointerView.setScaleType(ImageView.ScaleType.MATRIX);
        mBaseView.setScaleType(ImageView.ScaleType.MATRIX);
        pointerUpdate();
        mPointerView.setOnTouchListener(this);
    }

    public int getBalloonX() {
        return mBalloonX;
    }

    public int getBalloonY() {
        return mBalloonY;
    }

    @Override
    public View getBaseView() {
        return mBaseView;
    }

    @Override
    public View getPointerView() {
        return mPointerView;
    }

    @Override
    public int getTextMode() {
        return 1;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public Paint getPaint() {
        return mPaint;
    }

    @Override
    protected TextData getTextData() {
        // Constructing a TextData replaces the static paint shared by every TextData instance with
        // this view's paint.
        return new TextData(mText, mPaint, mBalloonType, mPointerType, mTextOrientation);
    }

    /**
     * The new bounds take effect on the next invalidate, through fixGrid.
     */
    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    // Stretches and rotates the pointer image from the balloon center towards the pointer position
    private void pointerUpdate() {
        Matrix m = new Matrix();
        float centerX = mCurrentX + mWidth / 2.0f;
        float centerY = mCurrentY + mHeight / 2.0f;
        Line line = new Line(new PointF(centerX, centerY), new PointF(mPointerX, mPointerY));
        float offsetX = centerX - mPointerX;
        float offsetY = centerY - mPointerY;
        // The image's top-left corner is placed so that the middle of its top edge sits on the
        // balloon center, which is also the pivot for the scale and rotation below.
        m.setTranslate(centerX - POINTER_WIDTH / 2.0f, centerY);
        // The vertical scale is distance / POINTER_HEIGHT. For example, a tip 200 px from the
        // center gives 0.5, shrinking the 400 px image to 200 px so it ends at the tip.
        m.postScale(mScale, FloatMath.sqrt(offsetX * offsetX + offsetY * offsetY) / POINTER_HEIGHT, centerX, centerY);
        // getAngle gives degrees from +y towards +x, and the unrotated image points along +y, so
        // turning it by minus that angle aims its far end at the pointer position.
        m.postRotate(-line.getAngle(), centerX, centerY);
        mPointerView.setImageMatrix(m);   
        
    }

    /**
     * A field changes only when the data carries a decided value, so a TextData built from only
     * text and paint keeps the current balloon, pointer and orientation. textUpdate uses mText and
     * mPaint directly, so the first call must supply both.
     */
    public void setText(TextData data, float textSize) {
        if (data.getText() != null) mText = data.getText();
        if (data.getPaint() != null) mPaint = data.getPaint();
        if (data.getTextOrientation() != TextData.TYPE_NODECIDED) mTextOrientation = data.getTextOrientation();
        if (data.getBalloonBaseType() != TextData.TYPE_NODECIDED) mBalloonType = data.getBalloonBaseType();
        if (data.getBalloonPointerType() != TextData.TYPE_NODECIDED) mPointerType = data.getBalloonPointerType();
        textUpdate(textSize);
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clamping runs first, so both matrices below use positions already kept inside the
        // display.
        fixGrid();
        Matrix m = new Matrix();
        // Fits the BASE_SIZE image to the scaled balloon plus 8 px. For example, a 300 px balloon
        // at scale 1 gives (300 + 8) / 600 ≈ 0.513.
        m.setScale(((mBalloonX * mScale) + TEXT_PADDING * 8.0f) / BASE_SIZE, ((mBalloonY * mScale) + TEXT_PADDING * 8.0f) / BASE_SIZE);
        // Moves the image up-left by the 4 px padding and by half of what the view grows under
        // mScale, keeping the layer centered on the scaled view.
        m.postTranslate(mCurrentX - TEXT_PADDING * 4.0f - ((mWidth * mScale) - mWidth) / 2.0f, mCurrentY - TEXT_PADDING * 4.0f- ((mHeight * mScale) - mHeight) / 2.0f);
        // These checks cover any invalidate call made before the constructor assigns the two
        // views.
        if (mBaseView != null) mBaseView.setImageMatrix(m);
        if (mPointerView != null) {    
            pointerUpdate();
        }
    }

    // Keeps the pointer on screen and at least half of the balloon inside the display
    private void fixGrid() {
        if (mPointerX > mDisplayWidth) mPointerX = mDisplayWidth;
        if (mPointerX < 0) mPointerX = 0;
        if (mPointerY > mDisplayHeight) mPointerY = mDisplayHeight;
        if (mPointerY < 0) mPointerY = 0;
        // Example: display width 1080 and balloon width 400 keep mCurrentX between -200 and 880.
        // The unscaled balloon size is used here.
        if (mCurrentX > mDisplayWidth - mBalloonX / 2) mCurrentX = mDisplayWidth - mBalloonX / 2;
        if (mCurrentX < -(mBalloonX / 2)) mCurrentX = -(mBalloonX / 2);
        if (mCurrentY > mDisplayHeight - mBalloonY / 2) mCurrentY = mDisplayHeight - mBalloonY / 2;
        if (mCurrentY < -(mBalloonY / 2)) mCurrentY = -(mBalloonY / 2);
    }

    /**
     * In both orientations textHeightSize ends up as the horizontal extent and textWidthSize as
     * the vertical one, as their use for mBalloonX and mBalloonY shows. This method also replaces
     * both view images, so it must run before the balloon is shown.
     */
    private void textUpdate(float textSize) {
        mPaint.setTextSize(textSize);
        mPaint.setTypeface(Typeface.SANS_SERIF);
        int stringWidth = 0;
        int stringHeight = 0;
        int stringLines = 1;
        int stringHeightSize = 0;
        int sum = 0;
        int textHeightSize = 0;
        int textWidthSize = 0;
        // The text is compared one character at a time, so a line break is only found when this
        // separator is a single character, as it is ("\n") on Android.
        String separator = System.getProperty("line.separator");
        if (mTextOrientation == TextData.ORIENTATION_VERTICAL) {
            // Finds the widest and tallest glyph, the number of columns, and the longest run of
            // characters between separators. For example, "ab\ncde" gives 2 columns and a longest
            // run of 3.
            for (int index = 0; index < mText.length(); index++) {
                String text = mText.substring(index, index + 1);
                int width = getTextWidth(mPaint, text);
                int height = getTextHeight(mPaint, text);
                if (width > stringWidth) stringWidth = width;
                if (height > stringHeight) stringHeight = height;
                if (text.equals(separator)) {
                    stringLines++;
                    // Resetting before the maximum check below keeps the separator out of the run
                    // length.
                    sum = 0;
                }
                else {
                    sum++;
                }
                if (sum > stringHeightSize) stringHeightSize = sum;
            }
            // Every cell has the same size: a column is as wide as the widest glyph, and its
            // length is the tallest glyph times the longest run.
            textHeightSize = (stringWidth + TEXT_PADDING) * stringLines;
            textWidthSize = (stringHeight + TEXT_PADDING) * stringHeightSize;
        }
        else if (mTextOrientation == TextData.ORIENTATION_HOLIZONTAL) {
            int previous_index = 0;
            int max_width = 0;
            for (int index = 0; index < mText.length(); index++) {
                String text = mText.substring(index, index + 1);
                if(text.equals(separator)){
                    stringLines++;
                }
            }
            // getTextHeight depends only on font metrics, so this is the height of one line
            // whatever the text is.
            int max_height = getTextHeight(mPaint, mText);
            textWidthSize = (max_height + TEXT_PADDING) * stringLines;
            for(int line_index = 0; line_index < stringLines; line_index++){
                int i;
                // i stops just past a separator, so the line includes it, or else at the end of
                // the text.
                for(i = previous_index; i + 1 <= mText.length(); i++){
                    String text = mText.substring(i, i + 1);
                    if(text.equals(separator)){
                        i++;
                        break;
                    }
                }
                if(i == 0) i = 1;
                String text_line = mText.substring(previous_index, i);
                int max_strlen = getTextWidth(mPaint, text_line);
                if(max_strlen > max_width) {
                    max_width = max_strlen;
                }
                previous_index = i;
            }
            textHeightSize = max_width;
        }
        // Each axis is √2 × 1.2 ≈ 1.697 times the text extent. For example, a 100 × 50 text box
        // gives a 169 × 84 balloon.
        mBalloonX = (int)(Math.sqrt(2) * textHeightSize * 1.2);
        mBalloonY = (int)(Math.sqrt(2) * textWidthSize * 1.2);
        // Text more than three times taller than it is wide gets a balloon twice as wide and 0.8
        // times as tall; the next check is the same rule turned sideways.
        if (textHeightSize < textWidthSize / 3) { 
            mBalloonX *= 2;
            mBalloonY *= 0.8;
        }
        if (textWidthSize < textHeightSize / 3) {
            mBalloonY *= 2;
            mBalloonX *= 0.8;
        }
        // Half of the spare room on each axis, which centers the text box in the balloon.
        int paddingX = (int)((mBalloonX - textHeightSize) / 2.0);
        int paddingY = (int)((mBalloonY - textWidthSize) / 2.0);
        
        Log.d("BalloonData", "Size: " + mBalloonX + ", " + mBalloonY
                + "/ Padding Size: " + paddingX + ", " + paddingY);
        Log.d("StringData", "Width: " + stringWidth + ", Height: " + stringHeight + ", Lines: "
                + stringLines + ", Height Size: " + stringHeightSize);

        // Pointer types other than 1 to 3, such as TYPE_NODECIDED, keep the first pointer image.
        Bitmap balloonPointerBitmap = BitmapFactory.decodeResource(mPointerView.getResources(), R.drawable.balloon_pointer1);
        switch(mPointerType){
            case 1:
                balloonPointerBitmap = BitmapFactory.decodeResource(mPointerView.getResources(), R.drawable.balloon_pointer1);
                break;
            case 2:
                balloonPointerBitmap = BitmapFactory.decodeResource(mPointerView.getResources(), R.drawable.balloon_pointer2);
                break;
            case 3:
                balloonPointerBitmap = BitmapFactory.decodeResource(mPointerView.getResources(), R.drawable.balloon_pointer3);
                break;
        }
        mPointerView.setImageBitmap(balloonPointerBitmap);
        
        // The first layer goes to the base view and is placed by invalidate's matrix; types
        // outside 1 to 5 keep balloon 1.
        Bitmap balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base1);
        switch(mBalloonType) {
            case 1:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base1);
                break;
            case 2:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon2_base1);
                break;
            case 3:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon3_base1);
                break;
            case 4:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon4_base1);
                break;
            case 5:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon5_base1);
                break;
            default:
                break;
        }
        mBaseView.setImageBitmap(balloonBaseBitmap);
        // The second base layer is drawn behind the text on this view itself
        balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base2);
        switch(mBalloonType) {
            case 1:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base2);
                break;
            case 2:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon2_base2);
                break;
            case 3:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon3_base2);
                break;
            case 4:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon4_base2);
                break;
            case 5:
                balloonBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon5_base2);
                break;
            default:
                break;
        }
        // Stretches the BASE_SIZE square of the second layer over the whole balloon bitmap.
        RectF dst = new RectF(0, 0, mBalloonX, mBalloonY);
        Rect src = new Rect(0, 0, BASE_SIZE, BASE_SIZE);
        // Bitmap.createBitmap rejects a zero width or height, so text that measures zero on either
        // axis stops here with an exception.
        Bitmap stringBitmap = Bitmap.createBitmap(mBalloonX, mBalloonY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stringBitmap);
        canvas.drawBitmap(balloonBaseBitmap, src, dst, null);
        setImageBitmap(stringBitmap);
        // Each character moves pos down by the ascent, is drawn on that baseline, and then moves
        // down by the descent. Columns run from the right: with 3 lines, the first is drawn 2
        // cells right of paddingX.
        if (mTextOrientation == TextData.ORIENTATION_VERTICAL) { 
            int separatorNum = 0;
            int pos = 0;
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            for (int i = 0; i < mText.length(); i++) {
                String string = mText.substring(i, i + 1);
                pos += Math.abs(fm.ascent);
                Log.d("tag", "Leading : " + fm.ascent);
                if (isSmallKana(string)) {
                    // Small kana move up by 20% of the cell height and 6 px right at text size 40;
                    // the offset scales with textSize.
                    pos -= stringHeight * 0.2f;
                    canvas.drawText(string, paddingX + ((stringWidth + TEXT_PADDING) * (stringLines - (separatorNum + 1))) + (6.0f * (textSize / 40.0f)),
                            paddingY + pos, mPaint);
                }
                else if (isPunctuation(string)) {
                    // Punctuation moves up by 40% of the cell and 24 px right at size 40, toward
                    // the cell's upper right.
                    pos -= stringHeight * 0.4f;
                    canvas.drawText(string, paddingX + ((stringWidth + TEXT_PADDING) * (stringLines - (separatorNum + 1))) + (24.0f * (textSize / 40.0f)),
                            paddingY + pos, mPaint);
                }
                else if (isMacron(string)) {
                    // Long vowel marks are rendered separately and rotated for vertical writing
                    Bitmap stringRotateBitmap = Bitmap.createBitmap(stringWidth + TEXT_PADDING, stringHeight + TEXT_PADDING, Bitmap.Config.ARGB_8888);
                    Canvas stringRotateCanvas = new Canvas(stringRotateBitmap);
                    stringRotateCanvas.drawText(string, 0, stringHeight, mPaint);
                    Matrix matrix = new Matrix();
    
                    matrix.setRotate(90, stringWidth / 2f, stringHeight / 2f);
                    matrix.postTranslate(paddingX + ((stringWidth + TEXT_PADDING) * (stringLines - (separatorNum + 1)) + 12.0f * (textSize / 40.0f)),
                            pos - Math.abs(fm.ascent) + paddingY);
                    canvas.drawBitmap(stringRotateBitmap, matrix, null);
                }
                else if (!string.equals(separator)) {
                    canvas.drawText(string, paddingX + ((stringWidth + TEXT_PADDING) * (stringLines - (separatorNum + 1))),
                            pos + paddingY, mPaint);
                }
                pos += Math.abs(fm.descent); 
                // A separator starts the next column, one cell further left, from the top.
                if (string.equals(separator)) {
                    separatorNum++;
                    pos = 0;
                }
            }
        }
        else if (mTextOrientation == TextData.ORIENTATION_HOLIZONTAL) {
            // Splits the lines exactly as the measuring pass did. The baseline of line n is
            // paddingY + ascent × (n + 1), so lines are spaced by the ascent alone.
            int previous_index = 0;
            for (int line_index = 0; line_index < stringLines; line_index++) {
                int i;
                for(i = previous_index; i + 1 <= mText.length(); i++){
                    String text = mText.substring(i, i + 1);
                    if(text.equals(separator)){
                        i++;
                        break;
                    }
                }
                if(i == 0) i = 1;
                float offsetY = Math.abs(mPaint.getFontMetrics().ascent);
                canvas.drawText(mText.substring(previous_index, i),paddingX,paddingY + offsetY * (line_index + 1), mPaint);
                previous_index = i;
            }
        }

        Drawable bitmapDrawable = new BitmapDrawable(getResources(), stringBitmap);
        setImageDrawable(bitmapDrawable);
        // Only an mScale of exactly 1.0 is replaced, with 64 / textSize. For example, size 32
        // gives 2.0, and any other scale the user has set is kept.
        if(mScale == 1.0f) mScale = 64.0f / textSize;
    }

    private int getTextWidth(Paint paint, String string) {
        // Rounds up, so the width always covers the whole measured text.
        return (int)Math.ceil(paint.measureText(string));
        
    }    
    
    /**
     * The string is ignored: the result is the sum of the ascent, descent and leading magnitudes,
     * rounded up.
     */
    private int getTextHeight(Paint paint, String string) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int)Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
        
    }    
    
    /**
     * Matches a single character against the small hiragana and katakana; vertical layout moves
     * these toward the upper right of their cell.
     */
    private boolean isSmallKana(String string) {
        if (string.equals("ぁ") ||
                string.equals("ぃ") ||
                string.equals("ぅ") ||
                string.equals("ぇ") ||
                string.equals("ぉ") ||
                string.equals("っ") ||
                string.equals("ゃ") ||
                string.equals("ゅ") ||
                string.equals("ょ") ||
                string.equals("ゎ") ||
                string.equals("ァ") ||
                string.equals("ィ") ||
                string.equals("ゥ") ||
                string.equals("ェ") ||
                string.equals("ォ") ||
                string.equals("ヵ") ||        
                string.equals("ヶ") ||        
                string.equals("ッ") ||
                string.equals("ャ") ||
                string.equals("ュ") ||
                string.equals("ョ") ||
                string.equals("ヮ")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Matches the ideographic comma and full stop, which vertical layout moves further up and
     * right than small kana.
     */
    private boolean isPunctuation(String string) {
        if (string.equals("、") ||
                string.equals("。")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Matches the long vowel mark and the fullwidth tilde, which vertical layout draws turned 90°.
     */
    private boolean isMacron(String string) {
        if (string.equals("ー") ||
                string.equals("～")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = true;
        if (v.equals(this)) { 
            super.onTouch(v, event);
            // After the superclass has handled the touch, rotation is cancelled and scale has a
            // floor of 0.5, so the balloon stays upright and readable.
            mRotation = 0;
            if (mScale < 0.5f) mScale = 0.5f;
            invalidate();
        }
        else if (v.equals(mPointerView)) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Returning false for a down event more than 50 px from the tip on either axis
                // leaves the gesture to other handlers, so its later events skip this case.
                case MotionEvent.ACTION_DOWN:
                    // Only grab the pointer when the touch starts near its tip
                    if (Math.abs(event.getX() - mPointerX) > 50 || 
                            Math.abs(event.getY() - mPointerY) > 50) {
                        setSelected(false);
                        mCallback.setMoved(this, false);
                        return false;
                    }
                    // The tip jumps to the touch point at once, and each move then redraws the
                    // pointer through invalidate and pointerUpdate.
                    mPointerX = (int)event.getX();
                    mPointerY = (int)event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    setSelected(false);
                    mCallback.setMoved(this, false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPointerX = (int)event.getX();
                    mPointerY = (int)event.getY();
                    invalidate();
                    break;
                // Other actions, such as a second finger, are reported as not handled.
                default:
                    result = false;
                    break;
            }
        }
        else {
            result = false;
        }
        return result;
    }

}
