/*
 * Edits a TextData received in the "TextData" extra: its text, one of five balloon shapes and a
 * vertical or horizontal orientation. Pressing Done copies the radio choices, and any non-empty
 * text, into that TextData and returns it with RESULT_OK. Tapping the background layout, pressing
 * Back, or the keyboard closing after it was once shown ends the screen with RESULT_CANCELED. The
 * keyboard is requested each time the window gains focus, and the DetectableSoftKeyLayout listener
 * tracks whether it has appeared.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.co.vellato.android.decomotion.widget.DetectableSoftKeyLayout;
import jp.co.vellato.android.decomotion.widget.TextData;
import jp.co.vellato.android.extension.Logger;

/**
 * テキスト入力（吹き出し）のActivityクラスです
 *
 */
public class ActivityTextBalloonInput extends Activity implements View.OnClickListener {

    private EditText mEditText;

    /**
     * The caller's TextData. It is edited in place and sent back whole as the result.
     */
    private TextData mTextData;

    /**
     * Set in onCreate. It is used by Done and onUserLeaveHint to hide the keyboard.
     */
    InputMethodManager mInputMethodManager;

    Handler mHandler = new Handler();

    private DetectableSoftKeyLayout mLayout;

    /**
     * Becomes true on the first keyboard-shown report. Only after that does a hidden report
     * cancel, so a hidden report before the keyboard ever appeared leaves the screen open.
     */
    private boolean mKeyboardShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_text_balloon);

        mEditText = (EditText) findViewById(R.id.editText1);

        findViewById(R.id.detectable_layout).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);

        // Requires the starting intent to carry extras with a TextData under "TextData". Otherwise
        // getExtras() is null or the cast fails.
        mTextData = (TextData) getIntent().getExtras().getSerializable("TextData");

        // Non-empty text means an existing balloon: its text, colour and typeface are shown. Empty
        // text means a new balloon, which starts as setBalloonBaseType(1, 1).
        if (!mTextData.getText().equals("")) {
            mEditText.setText(mTextData.getText());
            mEditText.setTextColor(mTextData.getColor());
            mEditText.setTypeface(mTextData.getTypeface());
        } else {
            mTextData.setBalloonBaseType(1, 1);
        }

        RadioGroup rdGrBalloon = (RadioGroup) findViewById(R.id.radioGroup_balloon);
        // Preselects the shape button for stored base types 1 to 5. Any other value leaves the
        // group unchecked.
        switch (mTextData.getBalloonBaseType()) {
            case 1:
                rdGrBalloon.check(R.id.radioButton_balloon01);
                break;
            case 2:
                rdGrBalloon.check(R.id.radioButton_balloon02);
                break;
            case 3:
                rdGrBalloon.check(R.id.radioButton_balloon03);
                break;
            case 4:
                rdGrBalloon.check(R.id.radioButton_balloon04);
                break;
            case 5:
                rdGrBalloon.check(R.id.radioButton_balloon05);
                break;
            default:
                break;
        }
        RadioGroup rdGrDirection = (RadioGroup) findViewById(R.id.radioGroup_direction);
        // An orientation other than the two TextData constants leaves the group unchecked.
        switch (mTextData.getTextOrientation()) {
            case TextData.ORIENTATION_VERTICAL:
                rdGrDirection.check(R.id.radioButton_vertical);
                break;
            case TextData.ORIENTATION_HOLIZONTAL:
                rdGrDirection.check(R.id.radioButton_horozontal);
                break;
            default:
                break;
        }

        mLayout = (DetectableSoftKeyLayout)findViewById(R.id.detectable_layout);
        mLayout.setListener(listner);

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        overridePendingTransition(R.anim.in, R.anim.out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Makes the five shape buttons square, using the first button's current width as both
        // width and height. This runs on every focus change, after layout has given the button a
        // width.
        int width = findViewById(R.id.radioButton_balloon01).getWidth();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        findViewById(R.id.radioButton_balloon01).setLayoutParams(params);
        findViewById(R.id.radioButton_balloon02).setLayoutParams(params);
        findViewById(R.id.radioButton_balloon03).setLayoutParams(params);
        findViewById(R.id.radioButton_balloon04).setLayoutParams(params);
        findViewById(R.id.radioButton_balloon05).setLayoutParams(params);

        // The showSoftInput call is posted as a message, so it runs after this callback returns
        // and requestFocus has taken effect.
        if (hasFocus) {
            mEditText.requestFocus();
            Handler handler = new Handler();
            Message m = Message.obtain(handler, new Runnable() {
                @Override
                public void run() {
                    Logger.d("running SoftKeyboard Open");
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(mEditText, 0);
                }
            });
            handler.sendMessage(m);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.in, R.anim.out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the background layout cancels without returning data.
            case R.id.detectable_layout:
                Intent next = new Intent();
                setResult(RESULT_CANCELED, next);
                finish();
                break;
            case R.id.btn_done:
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                RadioGroup rdGrBalloon = (RadioGroup) findViewById(R.id.radioGroup_balloon);
                // Maps the checked shape to setBalloonBaseType: 1 gives (1,1), 2 gives (2,1), 3
                // gives (3,2), 4 gives (4,3) and 5 gives (5,3). With nothing checked, the stored
                // type stays unchanged.
                switch (rdGrBalloon.getCheckedRadioButtonId()) {
                    case R.id.radioButton_balloon01:
                        mTextData.setBalloonBaseType(1, 1);
                        break;
                    case R.id.radioButton_balloon02:
                        mTextData.setBalloonBaseType(2, 1);
                        break;
                    case R.id.radioButton_balloon03:
                        mTextData.setBalloonBaseType(3, 2);
                        break;
                    case R.id.radioButton_balloon04:
                        mTextData.setBalloonBaseType(4, 3);
                        break;
                    case R.id.radioButton_balloon05:
                        mTextData.setBalloonBaseType(5, 3);
                        break;
                    default:
                        break;
                }
                RadioGroup rdGrDirection = (RadioGroup) findViewById(R.id.radioGroup_direction);
                // With neither orientation checked, the stored orientation stays unchanged.
                switch (rdGrDirection.getCheckedRadioButtonId()) {
                    case R.id.radioButton_horozontal:
                        mTextData.setTextOrientation(TextData.ORIENTATION_HOLIZONTAL);
                        break;
                    case R.id.radioButton_vertical:
                        mTextData.setTextOrientation(TextData.ORIENTATION_VERTICAL);
                        break;
                    default:
                        break;
                }
                addText();
                break;
            default:
                break;
        }
    }

    /**
     * Empty input keeps the earlier text in TextData rather than clearing it. The object, with the
     * radio choices already applied by onClick, is returned under "TextData".
     */
    private void addText() {
        if (!mEditText.getText().toString().equals("")) {
            mTextData.setText(mEditText.getText().toString());
        }

        Intent data = new Intent();
        data.putExtra("TextData", mTextData);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back cancels on key down. The event is still passed to the superclass afterwards.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            Intent next = new Intent();
            setResult(RESULT_CANCELED, next);
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onUserLeaveHint() {
        // Hides the keyboard when the user leaves the activity, for example through Home.
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * The first shown report sets the flag. A hidden report then cancels only if the flag is set.
     */
    DetectableSoftKeyLayout.OnSoftKeyShownListener listner = new DetectableSoftKeyLayout.OnSoftKeyShownListener() {
        @Override
        public void onSoftKeyShown(boolean isShown) {
            if (isShown) {
                Log.d("key", "Keyboard is Shown");
                if (!mKeyboardShow)
                    mKeyboardShow = true;
            } else {
                Log.d("key", "Keyboard is Hidden");
                if (mKeyboardShow) {
                    Intent next = new Intent();
                    setResult(RESULT_CANCELED, next);
                    finish();
                }
            }
        }
    };

}
