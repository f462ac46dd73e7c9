/*
 * Robolectric tests of the decoration screen that add stamps, texts and balloons over 15 blank
 * frames and check the GIF it saves. Setup writes the frames to the app's files directory and
 * starts ActivityDecor. `open` clicks a button and starts the screen whose intent the decor screen
 * queued, and `back` feeds that screen's result into the decor screen. Tests chain open, edit,
 * back, then work on the views in `stampContainer`. Some tests then save through menu item 0 and
 * read the written GIF back, checking pixels at each overlay's centre scaled to frame size.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.vellato.android.decomotion.database.LocalStorageConnector;
import jp.co.vellato.android.decomotion.model.PictureImage;
import jp.co.vellato.android.decomotion.widget.CustomView;
import jp.co.vellato.android.decomotion.widget.GifDecode;
import jp.co.vellato.android.decomotion.widget.TextBalloonView;
import jp.co.vellato.android.decomotion.widget.TextData;
import jp.co.vellato.android.extension.FileEx;

/** Decorating the 15 frames and saving the GIF (a 720x1280 phone). */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DecorTest extends AppTestCase {

    /**
     * Solid colour of every source frame; where the stamp draws nothing, its centre pixel must
     * keep this colour.
     */
    private static final int BACKGROUND = Color.rgb(30, 60, 200);

    private File mDir;
    private ActivityDecor mDecor;

    @Before
    public void framesAndDecor() throws Exception {
        // The saved GIF is later listed from this same directory, so frames and output share it.
        mDir = RuntimeEnvironment.getApplication().getFilesDir();
        // 300x400 is the size every GIF frame must have, and 300 is the width used to scale
        // overlay positions to frame pixels.
        Bitmap frame = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        frame.eraseColor(BACKGROUND);
        // Writes the frames as 0.jpg to 14.jpg at quality 100, one per GIF frame checked later.
        for (int i = 0; i < 15; i++) {
            FileEx.writeBitmapAsJpeg(frame, new File(mDir, i + ".jpg").getPath(), 100);
        }
        // `setup()` runs create, start and resume; the window focus call then reports focus as a
        // shown window would get it.
        ActivityController<ActivityDecor> controller = Robolectric.buildActivity(ActivityDecor.class).setup();
        controller.windowFocusChanged(true);
        mDecor = controller.get();
        // Runs tasks posted during start-up so each test begins on a settled screen.
        idle();
    }

    /**
     * Runs the main-looper tasks already due without moving the clock, so delayed work stays
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a decor button and opens the screen it asks for. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        // `peek` leaves the intent queued so `back` can take the same request later and match its
        // result to it.
        mDecor.findViewById(button).performClick();
        Intent intent = shadowOf(mDecor).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the started intent so the sub-screen gets the extras the decor screen put in
        // it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /** Hands the screen's result back to the decor screen. */
    private void back(Activity screen) {
        // The sub-screen must have finished itself; its `setResult` code and intent are what get
        // passed back.
        assertTrue(screen.isFinishing());
        // Takes the request `open` only peeked, clearing it so the next `open` sees the next
        // request.
        Intent request = shadowOf(mDecor).getNextStartedActivityForResult().intent;
        shadowOf(mDecor).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Leaves the editor open so a caller can inspect it before `done` confirms it.
     */
    private ActivityTextInput addText(String text, int colourButton) {
        ActivityTextInput input = open(R.id.button_addText, ActivityTextInput.class);
        ((EditText) input.findViewById(R.id.editText1)).setText(text);
        input.findViewById(colourButton).performClick();
        return input;
    }

    private void done(ActivityTextInput input) {
        ((EditText) input.findViewById(R.id.editText1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        back(input);
    }

    /** Taps the view and clicks the QuickAction item with this title. */
    private void menu(View view, String title) {
        // A down and an up 50 ms apart at (5, 5) inside the view make a tap, which shows the
        // QuickAction popup.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The popup's content view holds the items as TextViews; each one whose text equals
        // `title` is clicked, and nothing happens if none match.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /**
     * Channel distances are summed with alpha ignored, which allows for JPEG and GIF colour loss;
     * e.g. (30,60,200) against (40,70,210) gives 30, under 60, so it counts as near.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    @Test
    public void stampAndTextShowInTheSaved15FrameGif() throws Exception {
        // The grid item at position 1 is the stamp whose drawables come from
        // `DRAWABLE_INDEXS[0][1]` and `DRAWABLE_RIDS[0][1]` below.
        ActivityStampSelect stamps = open(R.id.button_addStamp, ActivityStampSelect.class);
        Screens.save(stamps, "stamp_select");
        GridView grid = (GridView) stamps.findViewById(R.id.gridView_stamp);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        back(stamps);

        ActivityTextInput text = addText("Hello", R.id.btn_white);
        // a white text gets the dark editor frame
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.editor_black),
                ((ColorDrawable) text.findViewById(R.id.texteditor).getBackground()).getColor());
        Screens.save(text, "text_input");
        done(text);

        ViewGroup overlays = (ViewGroup) mDecor.findViewById(R.id.stampContainer);
        // One child for the stamp and one for the text, in the order they were added.
        assertEquals(2, overlays.getChildCount());
        Screens.save(mDecor, "decor_overlays");
        // Cleared first so the check after saving proves saving set it.
        ActivityMain.sRefreshFlag = false;
        // Menu item 0 saves; saving ends asynchronously, so the test waits until the screen
        // finishes.
        shadowOf(mDecor).clickMenuItem(0);
        Screens.waitFor(() -> mDecor.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(mDecor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ActivityMain.sRefreshFlag);
        assertEquals(2, SettingManager.getInstance(mDecor).getGalleryTabIndex());

        String[] gifs = mDir.list((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        // The name is `dm_` followed by 14 digits, and the first stored picture row must point to
        // this same file.
        assertTrue(gifs[0].matches("dm_\\d{14}\\.gif"));
        PictureImage row = LocalStorageConnector.getInstance(mDecor).getPictureImageList().get(0);
        assertEquals(gifs[0], row.getLocalFilename());

        GifDecode gif = new GifDecode();
        gif.read(new File(mDir, gifs[0]).getPath());
        assertEquals(15, gif.getFrameCount());
        // Maps container pixels to frame pixels; e.g. with a 720-px-wide container the ratio is
        // 300/720 ≈ 0.417, so a centre at x = 240 lands at x = 100 in the frame.
        float ratio = 300f / overlays.getWidth();
        CustomView stamp = (CustomView) overlays.getChildAt(0);
        CustomView label = (CustomView) overlays.getChildAt(1);
        // Overlay centres are position plus half size, scaled and truncated to frame pixels.
        int stampX = (int) ((stamp.mCurrentX + stamp.mWidth / 2f) * ratio);
        int stampY = (int) ((stamp.mCurrentY + stamp.mHeight / 2f) * ratio);
        int labelX = (int) ((label.mCurrentX + label.mWidth / 2f) * ratio);
        int labelY = (int) ((label.mCurrentY + label.mHeight / 2f) * ratio);
        for (int i = 0; i < 15; i++) {
            Bitmap frame = gif.next();
            assertEquals(300, frame.getWidth());
            assertEquals(400, frame.getHeight());
            // stamp 0-1 blanks the frames whose index is -1
            int index = AppConfig.DRAWABLE_INDEXS[0][1][i];
            // Otherwise the expected colour is the centre pixel of the drawable frame i shows,
            // decoded from the resource.
            int expected = index == -1 ? BACKGROUND : BitmapFactory.decodeResource(mDecor.getResources(),
                    AppConfig.DRAWABLE_RIDS[0][1][index]).getPixel(stamp.mWidth / 2, stamp.mHeight / 2);
            assertTrue("frame " + i, near(expected, frame.getPixel(stampX, stampY)));
            // Counts near-white pixels in an 80x30 box (2400 pixels) around the label's centre;
            // more than 100 must be white in every frame for the text to count as drawn.
            int white = 0;
            for (int x = labelX - 40; x < labelX + 40; x++) {
                for (int y = labelY - 15; y < labelY + 15; y++) {
                    white += near(Color.WHITE, frame.getPixel(x, y)) ? 1 : 0;
                }
            }
            assertTrue("frame " + i, white > 100);
        }
    }

    @Test
    public void editReopensTheViewsEditorAndDeleteRemovesTheBalloonsThreeViews() throws Exception {
        // The red text comes first, so it is child 0 and the balloon's views follow it.
        done(addText("Hello", R.id.btn_red));
        ActivityTextBalloonInput balloon = open(R.id.button_addBalloon, ActivityTextBalloonInput.class);
        ((EditText) balloon.findViewById(R.id.editText1)).setText("Hi");
        // Picks balloon base 3, which the edit intent below must carry back as
        // `getBalloonBaseType()`.
        balloon.findViewById(R.id.radioButton_balloon03).performClick();
        Screens.save(balloon, "balloon_input");
        balloon.findViewById(R.id.btn_done).performClick();
        back(balloon);
        ViewGroup overlays = (ViewGroup) mDecor.findViewById(R.id.stampContainer);
        // The text adds one view and the balloon adds three, giving four.
        assertEquals(4, overlays.getChildCount());
        Screens.save(mDecor, "decor_balloon");

        // Edit only queues the editor's intent; the test reads its TextData extra without starting
        // that screen.
        menu(overlays.getChildAt(0), "Edit");
        Intent edit = shadowOf(mDecor).getNextStartedActivityForResult().intent;
        assertEquals(ActivityTextInput.class.getName(), edit.getComponent().getClassName());
        assertEquals("Hello", ((TextData) edit.getSerializableExtra(ActivityDecor.EXTRAKEY_TEXT_DATA)).getText());
        // Child 3 belongs to the balloon, so Edit there opens the balloon editor instead of the
        // text editor.
        menu(overlays.getChildAt(3), "Edit");
        Intent balloonEdit = shadowOf(mDecor).getNextStartedActivityForResult().intent;
        assertEquals(ActivityTextBalloonInput.class.getName(), balloonEdit.getComponent().getClassName());
        assertEquals(3, ((TextData) balloonEdit.getSerializableExtra(ActivityDecor.EXTRAKEY_TEXT_DATA)).getBalloonBaseType());
        // each editor's data keeps its own text
        assertEquals("Hello", ((TextData) edit.getSerializableExtra(ActivityDecor.EXTRAKEY_TEXT_DATA)).getText());

        // Deleting through one balloon view removes all three, leaving only the text view.
        menu(overlays.getChildAt(3), "Delete");
        assertEquals(1, overlays.getChildCount());
        assertTrue(overlays.getChildAt(0) instanceof jp.co.vellato.android.decomotion.widget.CustomTextView);
    }

    /** A touch event of fingers on one line, at these x positions. */
    private static MotionEvent fingers(int action, float y, float... xs) {
        // Each finger's pointer id equals its index, and all fingers share the same y.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        long t = SystemClock.uptimeMillis();
        // Pointer count comes from `xs`; meta and button state 0, precision 1, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void balloonFollowsPinchAndTipAndSavingLeavesItAsShown() throws Exception {
        ActivityTextBalloonInput input = open(R.id.button_addBalloon, ActivityTextBalloonInput.class);
        ((EditText) input.findViewById(R.id.editText1)).setText("Hi");
        input.findViewById(R.id.btn_done).performClick();
        back(input);
        ViewGroup overlays = (ViewGroup) mDecor.findViewById(R.id.stampContainer);
        // Of the three views the balloon adds, index 2 is the TextBalloonView that takes gestures.
        TextBalloonView balloon = (TextBalloonView) overlays.getChildAt(2);

        // two fingers 100 px apart, then 150, then 200: twice the size
        float scale = balloon.mScale;
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 20, 10));
        // The second finger's index, 1, is shifted into the action, placing it at x = 110, 100 px
        // from the first.
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 10, 110));
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20, 10, 160));
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 20, 10, 210));
        // Lifting finger 1 before finger 0 ends the pinch the same way a real gesture does.
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 10, 210));
        balloon.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 20, 10));
        // Allows 0.01 of rounding in the doubled scale.
        assertEquals(2 * scale, balloon.mScale, 0.01);

        // the pointer's far end (the image's bottom middle) follows the dragged tip
        ImageView pointer = (ImageView) balloon.getPointerView();
        // The tip's current position, read by reflection; the drag starts on it and moves it by
        // (150, 300).
        int x = ReflectionHelpers.getField(balloon, "mPointerX");
        int y = ReflectionHelpers.getField(balloon, "mPointerY");
        pointer.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, y, x));
        pointer.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, y + 300, x + 150));
        pointer.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, y + 300, x + 150));
        // (50, 400) in image coordinates is mapped through the pointer's image matrix to where it
        // is drawn, which must be within 1 px of the dragged position.
        float[] end = { 50, 400 };
        pointer.getImageMatrix().mapPoints(end);
        assertEquals(x + 150, end[0], 1);
        assertEquals(y + 300, end[1], 1);
        // Runs any pending layout work so the screenshot shows the moved balloon.
        idle();
        Screens.save(mDecor, "decor_balloon_moved");

        // The base image's matrix is captured before saving; it must be identical afterwards, with
        // zero tolerance, and exactly one GIF must be written.
        float[] shown = new float[9];
        ((ImageView) balloon.getBaseView()).getImageMatrix().getValues(shown);
        shadowOf(mDecor).clickMenuItem(0);
        Screens.waitFor(() -> mDecor.isFinishing());
        float[] after = new float[9];
        ((ImageView) balloon.getBaseView()).getImageMatrix().getValues(after);
        assertArrayEquals(shown, after, 0);
        assertEquals(1, mDir.list((dir, name) -> name.endsWith(".gif")).length);
    }
}
