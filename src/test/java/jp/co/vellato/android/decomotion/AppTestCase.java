package jp.co.vellato.android.decomotion;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.UUID;

import jp.co.vellato.android.decomotion.database.LocalStorageConnector;
import jp.co.vellato.android.extension.graphics.GifEncoder;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/** Test support: each test's application initialises Parse again; users, GIFs and posts on the local Parse server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The app's singletons keep the first context they get; each test has a new application. */
    @Before
    public void freshSingletons() {
        // The field name "mInstance" is read by reflection, so renaming it in the app breaks every
        // test.
        ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalStorageConnector.class, "mInstance", null);
    }

    @After
    public void resetParse() {
        // After each test, so the next test's application can initialise Parse again.
        ParseTestReset.destroy();
    }

    /** Points the SDK at a server URL (nothing listens on localhost:9) and returns the one it had. */
    protected static URL server(URL url) {
        URL old = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(AppTestCase.class.getClassLoader(), "com.parse.ParseRESTCommand"), "server");
        // Port 9 gets a 10 ms first retry delay, any other server 1000 ms.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTestCase.class.getClassLoader(), "com.parse.ParseRESTCommand"), "server", url);
        // the SDK's retries (1 s, 2 s, 4 s, 8 s) would outlast the waits while the server is down
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(AppTestCase.class.getClassLoader(), "com.parse.ParseRequest"),
                "setDefaultInitialRetryDelay", ReflectionHelpers.ClassParameter.from(long.class, url.getPort() == 9 ? 10L : 1000L));
        // Returned so the caller can restore the previous server.
        return old;
    }

    /** The list position of the post, or -1. */
    protected static int position(ListView list, ParseObject post) {
        // A missing adapter means -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ParseObject && post.getObjectId().equals(((ParseObject) item).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    /** A 20x20 JPEG of one solid colour. */
    protected static byte[] jpeg(int colour) {
        // 20x20, so (10, 10) is the centre pixel.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even at quality 100, JPEG shifts a solid colour slightly, hence assertNear.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Signs up (and so logs in) a new user with a screen name and, as the app's sign-up does, a profile image (red). */
    protected static ParseUser signUp() throws ParseException {
        ParseUser user = new ParseUser();
        // "u" plus 12 hex characters: 13 characters.
        user.setUsername("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        user.setPassword("secret");
        user.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, "tester");
        user.signUp();
        // a file upload needs a logged-in user
        ParseFile image = new ParseFile("p.jpg", jpeg(0xFFFF0000));
        image.save();
        user.put(ParseUtilsEx.Consts.USER_PROFILE_IMAGE, image);
        // A second save attaches the uploaded file to the user.
        user.save();
        return user;
    }

    /** A GIF with one 30x40 frame of each solid colour, made by the app's encoder. */
    protected static byte[] gif(int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        // setRepeat(0) loops forever. 100 ms is stored as 10 hundredths.
        encoder.setDelay(100);
        encoder.start(out);
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // Return values are ignored; a failed frame just leaves the GIF shorter.
            encoder.addFrame(frame);
        }
        encoder.finish();
        return out.toByteArray();
    }

    /** Saves a PictureImage post of the current user holding the GIF, as the app's upload does. */
    protected static ParseObject post(byte[] gif) throws ParseException {
        ParseFile file = new ParseFile("post.gif", gif);
        file.save();
        ParseObject post = new ParseObject(ParseUtilsEx.Consts.PICTURE_CLASS);
        post.put(ParseUtilsEx.Consts.PICTURE_AUTHOR, ParseUser.getCurrentUser());
        post.put(ParseUtilsEx.Consts.PICTURE_IMAGE, file);
        // Both counters start at zero.
        post.put(ParseUtilsEx.Consts.PICTURE_FAVOR, 0);
        post.put(ParseUtilsEx.Consts.PICTURE_COMMENT, 0);
        post.save();
        return post;
    }
}
