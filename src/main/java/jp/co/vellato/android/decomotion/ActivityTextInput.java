/*
 * Edits a TextData received in the "TextData" extra: its text, one of ten colours and one of four
 * typefaces. Colour and typeface buttons change both the EditText preview and the TextData
 * immediately. setEditorColor derives the editor panel background and the EditText drawable from
 * the colour stored in TextData, so it runs after loading and after each colour change. The
 * keyboard's Done action writes non-empty text back and returns TextData with RESULT_OK. Tapping
 * the background, pressing Back, or the keyboard closing after it was shown return
 * RESULT_CANCELED. The keyboard is requested whenever the window gains focus.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.vellato.android.decomotion.widget.DetectableSoftKeyLayout;
import jp.co.vellato.android.decomotion.widget.TextData;
import jp.co.vellato.android.extension.Logger;

/**
 * テキスト入力のActivityクラスです
 *
 */
public class ActivityTextInput extends Activity implements View.OnClickListener {

    private EditText mEditText;

    /**
     * The caller's TextData, edited in place. Colour and typeface are stored at click time, and
     * the text only when Done is pressed.
     */
    private TextData mTextData;

    /**
     * Set in initViews. It is used by the Done action and onUserLeaveHint to hide the keyboard.
     */
    InputMethodManager mInputMethodManager;

    private DetectableSoftKeyLayout mLayout;

    /**
     * Becomes true on the first keyboard-shown report. Only after that does a keyboard-hidden
     * report cancel the screen, so a hidden report before the keyboard ever appeared leaves it
     * open.
     */
    private boolean mKeyboardShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_text_main);
        initViews();
    }


    /**
     * Wires ten colour buttons and four font buttons to onClick, then reads TextData.
     * setEditorColor has to follow that read because it uses the TextData colour.
     */
    private void initViews() {

        mEditText = (EditText) findViewById(R.id.editText1);

        findViewById(R.id.detectable_layout).setOnClickListener(this);

        findViewById(R.id.btn_red).setOnClickListener(this);
        findViewById(R.id.btn_orange).setOnClickListener(this);
        findViewById(R.id.btn_yellow).setOnClickListener(this);
        findViewById(R.id.btn_green).setOnClickListener(this);
        findViewById(R.id.btn_sky).setOnClickListener(this);
        findViewById(R.id.btn_blue).setOnClickListener(this);
        findViewById(R.id.btn_purple).setOnClickListener(this);
        findViewById(R.id.btn_pink).setOnClickListener(this);
        findViewById(R.id.btn_white).setOnClickListener(this);
        findViewById(R.id.btn_black).setOnClickListener(this);

        findViewById(R.id.fnt_def).setOnClickListener(this);
        findViewById(R.id.fnt_min).setOnClickListener(this);
        findViewById(R.id.fnt_pop).setOnClickListener(this);
        findViewById(R.id.fnt_hnd).setOnClickListener(this);

        // Requires the starting intent to carry extras with a TextData under "TextData". Otherwise
        // getExtras() is null or the cast fails.
        mTextData = (TextData) getIntent().getExtras().getSerializable("TextData");

        // Only existing text restores text, colour and typeface into the EditText. For empty text,
        // setEditorColor still styles the panel from the TextData colour.
        if (!mTextData.getText().equals("")) {
            mEditText.setText(mTextData.getText());
            mEditText.setTextColor(mTextData.getColor());
            mEditText.setTypeface(mTextData.getTypeface());
        }
        setEditorColor();

        mLayout = (DetectableSoftKeyLayout)findViewById(R.id.detectable_layout);
        mLayout.setListener(listner);

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only IME_ACTION_DONE submits. Returning true for every action means no editor action
        // gets default handling.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is hidden before addText finishes the activity with the current
                    // TextData.
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    addText();
                }
                return true;
            }
        });
        overridePendingTransition(R.anim.in, R.anim.out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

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
            case R.id.btn_red:
                // Each colour case applies the same resource colour to the preview text and to
                // TextData, then calls setEditorColor. That call reads the value just stored, so
                // it must come after setColor.
                mEditText.setTextColor(getResources().getColor(R.color.fnt_red));
                mTextData.setColor(getResources().getColor(R.color.fnt_red));
                setEditorColor();
                v.setSelected(true);
                break;
            case R.id.btn_orange:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_orange));
                mTextData.setColor(getResources().getColor(R.color.fnt_orange));
                setEditorColor();
                break;
            case R.id.btn_yellow:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_yellow));
                mTextData.setColor(getResources().getColor(R.color.fnt_yellow));
                setEditorColor();
                break;
            case R.id.btn_green:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_green));
                mTextData.setColor(getResources().getColor(R.color.fnt_green));
                setEditorColor();
                break;
            case R.id.btn_sky:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_sky));
                mTextData.setColor(getResources().getColor(R.color.fnt_sky));
                setEditorColor();
                break;
            case R.id.btn_blue:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_blue));
                mTextData.setColor(getResources().getColor(R.color.fnt_blue));
                setEditorColor();
                break;
            case R.id.btn_purple:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_purple));
                mTextData.setColor(getResources().getColor(R.color.fnt_purple));
                setEditorColor();
                break;
            case R.id.btn_pink:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_pink));
                mTextData.setColor(getResources().getColor(R.color.fnt_pink));
                setEditorColor();
                break;
            case R.id.btn_white:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_white));
                mTextData.setColor(getResources().getColor(R.color.fnt_white));
                setEditorColor();
                break;
            case R.id.btn_black:
                mEditText.setTextColor(getResources().getColor(R.color.fnt_black));
                mTextData.setColor(getResources().getColor(R.color.fnt_black));
                setEditorColor();
                break;
            case R.id.fnt_def:
                // The default system typeface in normal style. It is stored in TextData as well as
                // shown in the preview.
                Typeface def = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                mEditText.setTypeface(def);
                mTextData.setTypeface(def);
                v.setSelected(true);
                break;
            case R.id.fnt_min:
                // Each font button creates a new Typeface from a bundled asset file on every press
                // and stores that same instance in both the EditText and TextData.
                Typeface min = Typeface.createFromAsset(getAssets(), "ipam.ttf");
                mEditText.setTypeface(min);
                mTextData.setTypeface(min);
                v.setSelected(true);
                break;
            case R.id.fnt_pop:
                Typeface pop = Typeface.createFromAsset(getAssets(), "APJapanesefont.ttf");
                mEditText.setTypeface(pop);
                mTextData.setTypeface(pop);
                v.setSelected(true);
                break;
            case R.id.fnt_hnd:
                Typeface hnd = Typeface.createFromAsset(getAssets(), "MakibaFont13.ttf");
                mEditText.setTypeface(hnd);
                mTextData.setTypeface(hnd);
                v.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the stored colour against each fnt_ colour in turn, and the first match wins.
     * Yellow, pink and white get the editor_black panel; the other seven get editor_white. Each
     * colour has its own EditText drawable. For example, fnt_white gives an editor_black panel
     * with edittext_white. A colour matching none of the ten leaves both backgrounds as they were.
     */
    private void setEditorColor() {
        int color = mTextData.getColor();
        if (color == getResources().getColor(R.color.fnt_red)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_red);
        } else if (color == getResources().getColor(R.color.fnt_orange)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_orange);
        } else if (color == getResources().getColor(R.color.fnt_yellow)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_black));
            mEditText.setBackgroundResource(R.drawable.edittext_yellow);
        } else if (color == getResources().getColor(R.color.fnt_green)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_green);
        } else if (color == getResources().getColor(R.color.fnt_sky)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_sky);
        } else if (color == getResources().getColor(R.color.fnt_blue)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_blue);
        } else if (color == getResources().getColor(R.color.fnt_purple)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_purple);
        } else if (color == getResources().getColor(R.color.fnt_pink)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_black));
            mEditText.setBackgroundResource(R.drawable.edittext_pink);
        } else if (color == getResources().getColor(R.color.fnt_white)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_black));
            mEditText.setBackgroundResource(R.drawable.edittext_white);
        } else if (color == getResources().getColor(R.color.fnt_black)) {
            findViewById(R.id.texteditor).setBackgroundColor(getResources().getColor(R.color.editor_white));
            mEditText.setBackgroundResource(R.drawable.edittext_black);
        }
    }

    /**
     * Empty input keeps the earlier text in TextData rather than clearing it. The colour and
     * typeface set by the buttons are already stored, so the whole object is returned under
     * "TextData" with RESULT_OK.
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
     * The first shown report sets mKeyboardShow. A hidden report then cancels only if the flag is
     * set, so hiding the keyboard after it has been seen closes the screen.
     */
    private DetectableSoftKeyLayout.OnSoftKeyShownListener listner = new DetectableSoftKeyLayout.OnSoftKeyShownListener() {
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
