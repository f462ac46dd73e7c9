/*
 * Drives the settings screen, its log-in and sign-up dialogs and the profile editor under
 * Robolectric against the Parse server, checking both the screens and the stored users. Small
 * helpers fill the latest dialog, wait for a bitmap to appear in an ImageView, read its centre
 * pixel and compare JPEG colours loosely. Each test starts from a user made by signUp or a plain
 * ParseUser, builds ActivitySetting, and acts through clicks, menu items and activity results. It
 * then checks ParseUser.getCurrentUser, the application's favors map, view visibility and the
 * screen texts that Screens.save returns. Names get a random UUID part, so each test's users
 * differ from those already on the server.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;


/** Accounts: sign up, log in, log out, profile image, edit profile. */
public class AccountTest extends AppTestCase {

    /** Fills the open log-in / sign-up dialog and presses its button. */
    private static Dialog submit(String username, String password) {
        // Both the sign-up and the log-in dialog use these view ids, with R.id.button_login as
        // their confirm button, so one helper serves both; it works on whichever dialog opened
        // last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText_username)).setText(username);
        ((TextView) dialog.findViewById(R.id.editText_password)).setText(password);
        dialog.findViewById(R.id.button_login).performClick();
        return dialog;
    }

    /**
     * The condition holds once the view has a BitmapDrawable with a bitmap; a drawable of another
     * type, or a BitmapDrawable without a bitmap, keeps it false.
     */
    private static Callable<Boolean> imageShown(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                ImageView image = (ImageView) activity.findViewById(id);
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
            }
        };
    }

    /**
     * The middle pixel, e.g. (10, 10) for a 20x20 bitmap; the cast throws if the view holds no
     * BitmapDrawable, so callers first wait with imageShown.
     */
    private static int centre(Activity activity, int id) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** JPEG colours are near, not equal. */
    private static void assertNear(int colour, int c) {
        // The three channel differences together must stay below 60: blue read back as (10, 5,
        // 240) gives 10 + 5 + 15 = 30 and passes; the failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                + Math.abs(Color.blue(c) - Color.blue(colour)) < 60);
    }

    /** Logs in through the settings screen's dialog and waits for the user's favors. */
    private static void logIn(ActivitySetting setting, String name) throws Exception {
        // Clearing the favors first means the wait below ends only once the log-in has loaded them
        // anew, not on a map left by an earlier user.
        DecoMotionApplication.setMyFavors(null);
        setting.findViewById(R.id.button_login).performClick();
        submit(name, "secret");
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DecoMotionApplication.getMyFavors() != null;
            }
        });
    }

    @Test
    public void signUpThenLogOutAndLogIn() throws Exception {
        // The first user is only a second account for the end of the test; logging it out lets the
        // settings screen start logged out.
        String other = signUp().getUsername();
        ParseUser.logOut();
        final ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        Screens.save(setting, "setting_logged_out");
        // "a" plus eight UUID characters gives a nine-character name, above the four-letter
        // minimum.
        final String name = "a" + UUID.randomUUID().toString().substring(0, 8);
        setting.findViewById(R.id.button_signup).performClick();
        final Dialog dialog = submit(name, "secret");
        // Sign-up counts as done once the settings screen shows a profile image; the asserts below
        // expect the screen name "no name" and an uploaded profileImage file.
        Screens.waitFor(imageShown(setting, R.id.setting_ProfileImage));
        assertFalse(dialog.isShowing());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        assertEquals("no name", user.getString("screenName"));
        assertNotNull(user.getParseFile("profileImage").getUrl());
        assertTrue(Screens.save(setting, "setting_signed_up").contains("no name"));
        assertEquals(View.GONE, setting.findViewById(R.id.button_login).getVisibility());
        // A Favor made directly on the server links this user to a one-frame green post, so the
        // later log-in has a favor to load.
        ParseObject liked = post(gif(0xFF00FF00));
        ParseObject favor = new ParseObject("Favor");
        favor.put("user", user);
        favor.put("picture", liked);
        favor.save();

        // Kept so the test can show that log-out puts in a new, empty map rather than keeping this
        // one.
        Map<String, ParseObject> favors = DecoMotionApplication.getMyFavors();
        // Menu item id 11 is the settings screen's log-out entry; the idle lets the work it posts
        // run.
        shadowOf(setting).clickMenuItem(11); // log out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ParseUser.getCurrentUser());
        assertNotSame(favors, DecoMotionApplication.getMyFavors());
        assertTrue(DecoMotionApplication.getMyFavors().isEmpty());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.setting_ProfileImage).getVisibility());

        // Logging in again must load favors from the server: the liked post's id becomes a key of
        // the new map.
        logIn(setting, name);
        Screens.waitFor(imageShown(setting, R.id.setting_ProfileImage));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertTrue(Screens.save(setting, "setting_logged_in").contains("no name"));
        assertTrue(DecoMotionApplication.getMyFavors().containsKey(liked.getObjectId()));

        // another user in the same screen gets that user's favors
        shadowOf(setting).clickMenuItem(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // This user has no Favor rows, so an empty map shows that nothing was carried over from
        // the previous user.
        logIn(setting, other);
        assertEquals(other, ParseUser.getCurrentUser().getUsername());
        assertTrue(DecoMotionApplication.getMyFavors().isEmpty());
    }

    @Test
    public void userWithoutProfileImageSeesTheNameAndNoImage() throws Exception {
        // Signed up without profileImage, so the screen's image load fails with a toast while the
        // screen name still shows.
        ParseUser user = new ParseUser();
        user.setUsername("n" + UUID.randomUUID().toString().substring(0, 8));
        user.setPassword("secret");
        user.put("screenName", "plain");
        user.signUp();
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        Screens.waitFor(toast("failed to get profile image"));
        assertTrue(Screens.save(setting, "setting_no_image").contains("plain"));
    }

    @Test
    public void shortFieldsTakenNameAndWrongPassword() throws Exception {
        final String taken = signUp().getUsername();
        ParseUser.logOut();
        final ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        String fourLetters = setting.getString(R.string.message_four_letters);

        setting.findViewById(R.id.button_signup).performClick();
        // " abc " is five characters with its spaces, yet the test expects the four-letter error,
        // so the spaces must not count.
        Dialog dialog = submit(" abc ", "secret");
        assertEquals(fourLetters, ((TextView) dialog.findViewById(R.id.editText_username)).getError().toString());
        // The same dialog is still the latest one; a taken name gives a toast and leaves the
        // dialog open for another try.
        submit(taken, "secret");
        Screens.waitFor(toast(setting.getString(R.string.message_id_inavailable)));
        assertTrue(dialog.isShowing());

        // The log-in button opens a new dialog, which then becomes the one submit fills.
        setting.findViewById(R.id.button_login).performClick();
        dialog = submit(taken, "abc");
        assertEquals(fourLetters, ((TextView) dialog.findViewById(R.id.editText_password)).getError().toString());
        // A password of valid length but the wrong value fails on the server, shows a toast and
        // leaves nobody logged in.
        submit(taken, "wrong-password");
        Screens.waitFor(toast(setting.getString(R.string.message_incorrect_id)));
        assertNull(ParseUser.getCurrentUser());
    }

    /**
     * Calling equals on text keeps the check false, not failing, while no toast has been shown
     * (null).
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    @Test
    public void editProfileSavesNameAndImage() throws Exception {
        // The user starts with a red image, so a blue one found later can only come from the edit.
        signUp(); // a red profile image
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        setting.findViewById(R.id.button_edit_profile).performClick();
        // The editor is built from the intent the settings screen started; the same intent later
        // carries the result back.
        Intent edit = shadowOf(setting).getNextStartedActivity();
        final EditMyProfileActivity editor = Robolectric.buildActivity(EditMyProfileActivity.class, edit).setup().get();
        Screens.waitFor(imageShown(editor, R.id.imageView_profile));
        editor.findViewById(R.id.button_change_image).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The picked image is a blue JPEG in the cache directory, handed back as a file URI in the
        // picker's result.
        File picked = new File(editor.getCacheDir(), "picked.jpg");
        OutputStream out = new FileOutputStream(picked);
        out.write(jpeg(Color.BLUE));
        out.close();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((TextView) editor.findViewById(R.id.editText_screenName)).setText("New Name");
        Screens.save(editor, "edit_profile");
        editor.findViewById(R.id.button_save).performClick();
        // The test takes the editor finishing as the end of the save, and only then reads the
        // server.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Read from the server rather than from the cached current user, so the checks cover what
        // was stored.
        ParseUser saved = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("New Name", saved.getString("screenName"));
        byte[] image = saved.getParseFile("profileImage").getData();
        // (10, 10) is the centre of the 20x20 JPEG; the stored image must be the picked blue, not
        // the red from sign-up.
        assertNear(Color.BLUE, BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(10, 10));
        // Hands the editor's RESULT_OK back to the settings screen, which must then show the new
        // name and image.
        shadowOf(setting).receiveResult(edit, Activity.RESULT_OK, null);
        Screens.waitFor(imageShown(setting, R.id.setting_ProfileImage));
        assertTrue(Screens.save(setting, "setting_edited").contains("New Name"));
        assertNear(Color.BLUE, centre(setting, R.id.setting_ProfileImage));
    }

    @Test
    public void profileImageFromServerThenFromLocalCopy() throws Exception {
        signUp(); // a red profile image
        ActivitySetting first = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        Screens.waitFor(imageShown(first, R.id.setting_ProfileImage));
        assertNear(Color.RED, centre(first, R.id.setting_ProfileImage));
        // the local copy is told apart from the server's image by its colour
        String local = SettingManager.getInstance(RuntimeEnvironment.getApplication()).getProfileImageName();
        OutputStream out = first.openFileOutput(local, Activity.MODE_PRIVATE);
        out.write(jpeg(Color.GREEN));
        out.close();

        // Green with no toast means the second screen took the local file instead of the server's
        // red image.
        ActivitySetting second = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        Screens.waitFor(imageShown(second, R.id.setting_ProfileImage));
        assertNear(Color.GREEN, centre(second, R.id.setting_ProfileImage));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
