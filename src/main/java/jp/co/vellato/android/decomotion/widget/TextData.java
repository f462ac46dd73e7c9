/*
 * Holds one balloon's settings: its text, balloon type, pointer type and text orientation, plus a
 * paint kept in a static field. It is Serializable, and the paint is not written with it.
 * TYPE_NODECIDED marks a setting the receiver should leave unchanged, both in setBalloonBaseType
 * and in TextBalloonView.setText.
 */
package jp.co.vellato.android.decomotion.widget;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.Serializable;

public class TextData implements Serializable {

    /**
     * Marks an undecided setting; setBalloonBaseType and receivers such as TextBalloonView.setText
     * skip it.
     */
    public static final int TYPE_NODECIDED = -1;

    public static final int ORIENTATION_VERTICAL = 0;

    public static final int ORIENTATION_HOLIZONTAL = 1;

    private static final long serialVersionUID = 4258826276127366898L;

    private String mText;

    /**
     * Paint is not Serializable, and static fields are not written when an instance is serialized,
     * so the paint is shared by every instance: the newest constructor or setter replaces it for
     * all.
     */
    private static Paint mPaint;

    private int mBalloonType = TYPE_NODECIDED;

    private int mPointerType = TYPE_NODECIDED;

    private int mTextOrientation = ORIENTATION_VERTICAL;

    public TextData() {
        mText = "";
        // Every new instance replaces the paint shared by all instances.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBalloonType = TYPE_NODECIDED;
        mPointerType = TYPE_NODECIDED;
        mTextOrientation = TYPE_NODECIDED;
    }

    public TextData(String text, Paint paint) {
        mText = text;
        mPaint = paint;
        mBalloonType = TYPE_NODECIDED;
        mPointerType = TYPE_NODECIDED;
        mTextOrientation = TYPE_NODECIDED;
    }

    public TextData(String text, Paint paint, int type, int pointer, int texttype) {
        mText = text;
        mPaint = paint;
        mBalloonType = type;
        mPointerType = pointer;
        mTextOrientation = texttype;
    }
    
    public String getText() {
        return mText;
    }

    public Paint getPaint() {
        return mPaint;
    }

    /**
     * Reads the shared static paint, so it reflects whichever instance set the paint last.
     */
    public int getColor() {
        return mPaint.getColor();
    }

    public Typeface getTypeface() {
        return mPaint.getTypeface();
    }

    public int getBalloonBaseType() {
        return mBalloonType;
    }

    public int getBalloonPointerType() {
        return mPointerType;
    }

    public int getTextOrientation() {
        return mTextOrientation;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

    /**
     * Either argument can be TYPE_NODECIDED to change only the other one.
     */
    public void setBalloonBaseType(int type, int pointer) {
        if(type != TYPE_NODECIDED) mBalloonType = type;
        if(pointer != TYPE_NODECIDED) mPointerType = pointer;
    }

    public void setTextOrientation(int set) {
        mTextOrientation = set;
    }
}
