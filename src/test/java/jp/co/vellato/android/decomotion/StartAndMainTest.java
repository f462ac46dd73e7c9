/*
 * Covers the app's start-up path: the splash screen loading the user's likes before it opens the
 * main screen, tab selection and its persistence in SettingManager, the refresh on resume, the
 * first-launch tutorial, and sharing a post's GIF. Tests build activities with Robolectric after
 * setting the first-launch flag and saved tab index, and drive timers by advancing the main looper
 * with idle. splash clears the favors map first, so its wait ends only when the splash has loaded
 * the map or has finished. Server failures come from pointing the Parse client at an address where
 * nothing answers, restored in finally.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.vellato.android.parseutil.ParseUtilsEx;

/** Splash, main screen tabs, tutorial and sharing. */
public class StartAndMainTest extends AppTestCase {

    private static void idle(long ms) {
        // Runs the main looper's tasks that fall due within the next ms milliseconds of its clock,
        // so a delay of a second passes without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity splash() throws Exception {
        // The map is cleared first, so a non-null map shows that this splash loaded it.
        DecoMotionApplication.setMyFavors(null);
        final Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Finishing is the other way out of the wait, taken when the load fails.
                return DecoMotionApplication.getMyFavors() != null || splash.isFinishing();
            }
        });
        return splash;
    }

    @Test
    public void splashLoadsMyFavorsThenOpensMain() throws Exception {
        signUp();
        ParseObject post = post(gif(0xFFFF0000));
        // A Favor row that links the current user to the post, for the splash to find.
        ParseObject favor = new ParseObject(ParseUtilsEx.Consts.FAVOR_CLASS);
        favor.put(ParseUtilsEx.Consts.FAVOR_USER, ParseUser.getCurrentUser());
        favor.put(ParseUtilsEx.Consts.FAVOR_PICTURE, post);
        favor.save();

        Activity splash = splash();
        // save returns the visible texts, and these include the version label.
        assertTrue(Screens.save(splash, "splash").contains("Version 1.0.0"));
        assertEquals(favor.getObjectId(), DecoMotionApplication.getMyFavors().get(post.getObjectId()).getObjectId());
        // Nothing starts until the looper has run the splash's delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The main screen is built from the splash's own intent, and idling for 2 seconds lets
        // queued work run before the screenshot.
        Activity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        idle(2000);
        Screens.save(main, "main");
    }

    @Test
    public void tabsAreRestoredAndRefreshed() throws Exception {
        SettingManager setting = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        // With tab 1 saved and first launch set, the main screen restores the recent tab and also
        // starts the tutorial.
        setting.setGalleyTabIndex(1);
        setting.setFirstLaunch(true);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        assertEquals(ActivityTutorial.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Fragment recent = main.getSupportFragmentManager().findFragmentByTag("tab1");
        // Each tab fragment carries its kind in the tab_type argument.
        assertEquals("recent", recent.getArguments().getString("tab_type"));

        // Choosing tab 0 swaps in the popular fragment and stores index 0.
        main.getSupportActionBar().setSelectedNavigationItem(0);
        idle(100);
        final ListFragment popular = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("tab0");
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return popular.getListAdapter() != null;
            }
        });
        Screens.save(main, "main_popular");
        assertEquals("popular", popular.getArguments().getString("tab_type"));
        assertEquals(0, setting.getGalleryTabIndex());
        // A set refresh flag makes resume clear the flag and rebuild the current tab: a new tab0
        // fragment replaces the old one, and no tab1 is kept.
        ActivityMain.sRefreshFlag = true;
        controller.pause().resume();
        idle(100);
        assertFalse(ActivityMain.sRefreshFlag);
        Fragment reloaded = main.getSupportFragmentManager().findFragmentByTag("tab0");
        assertNotSame(popular, reloaded);
        assertEquals("popular", reloaded.getArguments().getString("tab_type"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tab1"));
        // Menu item 1 opens settings and menu item 0 opens the camera.
        shadowOf(main).clickMenuItem(1);
        assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(0);
        assertEquals(ActivityCamera.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        setting.setFirstLaunch(false);
        // Index 0 was stored when the popular tab was chosen, so a new main screen opens on it,
        // and with first launch cleared no tutorial starts.
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(0, again.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("tab0") instanceof FragmentPopular);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void tutorialLastPageStartsOrOpensLogin() throws Exception {
        SettingManager setting = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        setting.setFirstLaunch(true);
        ActivityController<ActivityTutorial> controller = Robolectric.buildActivity(ActivityTutorial.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // The tutorial has five pages, so index 4 is the last.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4, false);
        idle(100);
        // made again (a rotation), the last page is still the last page
        FragmentActivity tutorial = controller.recreate().get();
        idle(100);
        List<String> texts = Screens.save(tutorial, "tutorial_last");
        assertTrue(texts.contains(tutorial.getResources().getStringArray(R.array.tutorial)[4]));
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the fragment of the last page.
        View page = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView();
        // Start clears the first-launch flag and finishes the tutorial without starting another
        // screen.
        page.findViewById(R.id.button_start).performClick();
        assertFalse(setting.isFirstLaunch());
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        page.findViewById(R.id.button_login).performClick();
        assertEquals(ActivitySetting.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsThePostsGif() throws Exception {
        signUp();
        byte[] gif = gif(0xFF00FF00, 0xFF0000FF);
        final ParseObject post = post(gif);
        // A package installed under the Twitter name gives the share button a target app.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        // The recent tab is opened because the new post is listed there.
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).setGalleyTabIndex(1);
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).setFirstLaunch(false);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("tab1")).getListView();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the post is listed and its GIF is in the image cache.
                return position(list, post) >= 0 && DecoMotionApplication.sImageCache.hasImage(post.getObjectId());
            }
        });
        Screens.save(main, "main_share");
        View cell = list.getAdapter().getView(position(list, post), null, list);
        cell.findViewById(R.id.share_twitter).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals("com.twitter.android", send.getPackage());
        // The stream extra is a file URI, and the file's bytes must equal the posted GIF.
        assertArrayEquals(gif, Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        cell.findViewById(R.id.share_mail).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail goes through a chooser that wraps an intent carrying the same stream URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void splashWithoutServerToastsAndCloses() throws Exception {
        // A logged-in user makes the splash try to fetch that user's likes.
        signUp();
        // the same user, but the server unreachable
        URL up = server(new URL("http://localhost:9/parse/"));
        try {
            Activity splash = splash();
            // The splash finishes with a toast and, even after its delay has passed, never starts
            // the main screen.
            assertTrue(splash.isFinishing());
            assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
            idle(1000);
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server(up);
        }
    }
}
