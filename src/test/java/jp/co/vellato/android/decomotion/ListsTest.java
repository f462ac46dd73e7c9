/*
 * Drives the popular and recent lists of the main screen under Robolectric against a live Parse
 * server, checking their ordering, paging, GIF playback, likes, server failure and avatar loading
 * in reused rows. main opens the activity on a chosen tab. tab idles the main looper and fetches
 * that tab's fragment. page waits for the adapter before it reads post ids. row, footerText and
 * clickPage reach the paging footer, which sits one position after the last post. Tests give their
 * posts favor counts above favorBase so they sort ahead of posts left by earlier runs, and failure
 * cases swap the server address with server and restore it afterwards.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.vellato.android.decomotion.widget.GifView;

/** The Popular and Recent tabs of the main screen. */
@Config(qualifiers = "h800dp")
public class ListsTest extends AppTestCase {

    /** Opens the main screen on tab (0 popular, 1 recent, 2 my page) with the splash's favors. */
    static ActivityMain main(int tab) throws Exception {
        // Clearing the first-launch flag keeps the tutorial from starting over the main screen,
        // and the saved tab index picks the tab that opens.
        SettingManager settings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        settings.setFirstLaunch(false);
        settings.setGalleyTabIndex(tab);
        // The splash screen normally fills the favors map; setting it to an empty map here makes
        // every post show as not liked.
        DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
        // setup() runs the activity through create, start and resume, so the tabs exist when this
        // returns.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static FragmentPopular tab(ActivityMain main, int i) {
        // Idling first runs pending fragment transactions, so the lookup by tag finds the fragment
        // the action bar has just added.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (FragmentPopular) main.getSupportFragmentManager().findFragmentByTag("tab" + i);
    }

    /** The ids of the page the list shows, once loaded. */
    static List<String> page(final android.support.v4.app.ListFragment f) throws Exception {
        // Waits on the main looper until the list has an adapter, then reads the ids of whatever
        // page it holds; every item is cast to ParseObject.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getListAdapter() != null;
            }
        });
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < f.getListAdapter().getCount(); i++) {
            ids.add(((ParseObject) f.getListAdapter().getItem(i)).getObjectId());
        }
        return ids;
    }

    /** The view of row i (the footer is the row after the posts). */
    static View row(android.support.v4.app.ListFragment f, int i) {
        ListView lv = f.getListView();
        // The ListView's adapter is used rather than the fragment's because it also yields the
        // footer: position getCount() of the posts gives the footer view.
        ListAdapter a = lv.getAdapter();
        return a.getView(i, null, lv);
    }

    static String footerText(FragmentPopular f) {
        // Reads the page label, for example 1 / 22 page, from a footer view that the adapter has
        // just built.
        return ((TextView) row(f, f.getListAdapter().getCount()).findViewById(R.id.textview_page_number)).getText().toString();
    }

    /** Waits for a cell's GIF: downloaded into the cache and playing. */
    static AnimationDrawable playing(final View cell) throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The GifView holds some other drawable until the GIF has loaded and is set as an
                // AnimationDrawable.
                return ((GifView) cell.findViewById(R.id.gifView)).getDrawable() instanceof AnimationDrawable;
            }
        });
        return (AnimationDrawable) ((GifView) cell.findViewById(R.id.gifView)).getDrawable();
    }

    /** A favor count above any earlier test's (10 a second), so the posts lead the popular list. */
    static int favorBase() {
        // Seconds past a fixed constant, multiplied by ten, so tests run a second apart get bases
        // ten apart and a later base stays above an earlier base + 9. For example, 100 s past the
        // constant gives 1000.
        return (int) (System.currentTimeMillis() / 1000 - 1700000000L) * 10;
    }

    static void clickPage(FragmentPopular f, int button) {
        // Clicks a button on a footer view that the adapter builds, so the test does not need to
        // scroll to the bottom first.
        row(f, f.getListAdapter().getCount()).findViewById(button).performClick();
    }

    @Test
    public void pagesInBothOrders() throws Exception {
        signUp();
        // more posts than a find returns unless told (100), so only a count gives the pages
        ParseFile image = new ParseFile("post.gif", gif(0xFF888888));
        image.save();
        // Counts the existing posts first, so a server that already holds 101 or more gets no
        // extra posts.
        for (int i = new ParseQuery<ParseObject>("PictureImage").whereExists("author").count(); i < 101; i++) {
            ParseObject p = new ParseObject("PictureImage");
            p.put("author", ParseUser.getCurrentUser());
            p.put("image", image);
            p.put("favor", 0);
            p.save();
        }
        int base = favorBase();
        // Two favors of 5 make a tie, so the popular order also checks that the newer of the two
        // comes first.
        int[] favors = { 1, 5, 3, 5, 0, 2, 4 };
        List<String> ids = new ArrayList<String>();
        for (int favor : favors) {
            ParseObject p = post(gif(0xFFFF0000, 0xFF0000FF));
            p.put("favor", base + favor);
            p.save();
            ids.add(p.getObjectId());
        }
        // Ceiling division by the page size of five: with 108 posts, (108 + 4) / 5 = 22 pages.
        int pages = (new ParseQuery<ParseObject>("PictureImage").whereExists("author").count() + 4) / 5;
        ActivityMain main = main(0);
        FragmentPopular popular = tab(main, 0);
        // favor descending, the newer of equal favors first
        assertEquals(Arrays.asList(ids.get(3), ids.get(1), ids.get(6), ids.get(2), ids.get(5)), page(popular));
        assertEquals("1 / " + pages + " page", footerText(popular));
        // getChildAt counts rows on screen, and the list starts at the top, so child 0 is the
        // first post.
        View cell = popular.getListView().getChildAt(0);
        assertEquals("tester", ((TextView) cell.findViewById(R.id.textView_username)).getText().toString());
        assertEquals("" + (base + 5), ((TextView) cell.findViewById(R.id.textView_like)).getText().toString());
        AnimationDrawable anim = playing(cell);
        assertEquals(2, anim.getNumberOfFrames());
        // The playing GIF was stored in the image cache under the post's object id.
        assertTrue(DecoMotionApplication.sImageCache.hasImage(ids.get(3)));
        Screens.save(main, "lists_popular_1");
        // One tap on the GIF pauses it and a second tap resumes it.
        cell.findViewById(R.id.gifView).performClick();
        assertFalse(anim.isRunning());
        cell.findViewById(R.id.gifView).performClick();
        assertTrue(anim.isRunning());
        // The comment icon starts the detail screen and sets the selected picture to this post.
        cell.findViewById(R.id.imageView_comment).performClick();
        assertEquals(ActivityDetail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ids.get(3), DecoMotionApplication.getSelectedPictureImage().getObjectId());

        clickPage(popular, R.id.btn_page_next);
        // Page two continues the order: index 0 at base + 1, then 4 at base + 0.
        assertEquals(Arrays.asList(ids.get(0), ids.get(4)), page(popular).subList(0, 2));
        assertEquals("2 / " + pages + " page", footerText(popular));
        clickPage(popular, R.id.btn_page_prev);
        assertEquals(ids.get(3), page(popular).get(0));

        // Selecting the second action-bar tab builds the recent list under tag tab1.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        FragmentPopular recent = tab(main, 1);
        // newest first: these 7 are the newest posts
        assertEquals(Arrays.asList(ids.get(6), ids.get(5), ids.get(4), ids.get(3), ids.get(2)), page(recent));
        Screens.save(main, "lists_recent_1");
        clickPage(recent, R.id.btn_page_next);
        assertEquals(Arrays.asList(ids.get(1), ids.get(0)), page(recent).subList(0, 2));
        // Selecting the position one past the posts scrolls the footer into view for the
        // screenshot.
        recent.getListView().setSelection(recent.getListAdapter().getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Screens.save(main, "lists_recent_2");
    }

    @Test
    public void likeAndUnlike() throws Exception {
        ParseUser user = signUp();
        final ParseObject mine = post(gif(0xFF00FF00));
        int favor = favorBase();
        mine.put("favor", favor);
        mine.save();
        ActivityMain main = main(0);
        final FragmentPopular popular = tab(main, 0);
        // Because this post has the highest favor, it heads the popular list.
        assertEquals(mine.getObjectId(), page(popular).get(0));
        final View cell = popular.getListView().getChildAt(0);
        final View like = cell.findViewById(R.id.imageView_like);
        TextView count = (TextView) cell.findViewById(R.id.textView_like);
        // a like that fails (server down) changes no count, now or later
        URL up = server(new URL("http://localhost:9/parse/"));
        like.performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Failed to add favor".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        server(up);
        assertEquals("" + favor, count.getText().toString());
        like.performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The icon's selected state is taken as the end of the like round trip.
                return like.isSelected();
            }
        });
        assertEquals("" + (favor + 1), count.getText().toString());
        // This query is reused for both checks: one Favor row links this user and this post while
        // the post is liked, and none remains after the unlike.
        ParseQuery<ParseObject> favors = new ParseQuery<ParseObject>("Favor").whereEqualTo("picture", mine).whereEqualTo("user", user);
        assertEquals(1, favors.count());
        // Reading the post back from the server shows that the stored favor moved along with the
        // label.
        assertEquals(favor + 1, new ParseQuery<ParseObject>("PictureImage").get(mine.getObjectId()).getInt("favor"));
        Screens.save(main, "lists_liked");
        like.performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !like.isSelected();
            }
        });
        assertEquals("" + favor, count.getText().toString());
        assertEquals(0, favors.count());
        assertEquals(favor, new ParseQuery<ParseObject>("PictureImage").get(mine.getObjectId()).getInt("favor"));

        // logged out, like opens the settings screen
        ParseUser.logOut();
        main = main(0);
        // page waits for the rows of the new activity before its first cell is tapped.
        page(tab(main, 0));
        tab(main, 0).getListView().getChildAt(0).findViewById(R.id.imageView_like).performClick();
        assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsToast() throws Exception {
        // No server answers at port 9 on localhost; the finally block restores the real address so
        // later tests are unaffected.
        URL up = server(new URL("http://localhost:9/parse/"));
        try {
            final ActivityMain main = main(1);
            Screens.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "getTask Failed".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // After the failure toast, the recent list is left with no adapter.
            assertNull(tab(main, 1).getListAdapter());
            Screens.save(main, "lists_server_down");
        } finally {
            server(up);
        }
    }

    /**
     * Returns the centre pixel of a cell's avatar, or 0 while the avatar is not a BitmapDrawable,
     * so the colour checks read 0 and keep waiting.
     */
    private static int iconCentre(View cell) {
        Drawable icon = ((ImageView) cell.findViewById(R.id.imageView_userImage)).getDrawable();
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void recycledCellKeepsItsOwnPostsAvatar() throws Exception {
        int base = favorBase();
        signUp(); // a red icon
        ParseObject red = post(gif(0xFFFF0000));
        red.put("favor", base + 5);
        red.save();
        ParseUser.logOut();
        // A second user, whose icon is blue, writes the posts that lead the list.
        ParseUser user = signUp();
        ParseFile blueIcon = new ParseFile("b.jpg", jpeg(Color.BLUE));
        blueIcon.save();
        user.put("profileImage", blueIcon);
        user.save();
        // four blue posts ahead of the red one, so the red author's icon is not on screen
        ParseObject blue = null;
        // Favors base + 9 down to base + 6 put the four blue posts at positions 0 to 3 and the red
        // post, at base + 5, in fifth place; blue keeps the first of them.
        for (int i = 9; i > 5; i--) {
            ParseObject p = post(gif(0xFF0000FF));
            p.put("favor", base + i);
            p.save();
            blue = blue == null ? p : blue;
        }
        FragmentPopular popular = tab(main(0), 0);
        page(popular);
        ListView list = popular.getListView();
        // The test waits until this blue cell shows its blue icon, so the blue icon is already
        // loaded before the cell is rebound.
        final View cell = list.getAdapter().getView(position(list, blue), null, list);
        Screens.waitFor(() -> Color.blue(iconCentre(cell)) > 200);
        // A separate view for the red post; when its red icon arrives, the red request has
        // finished.
        final View other = list.getAdapter().getView(position(list, red), null, list);
        // the cell shows the red post, then is reused for the blue one before the red icon came
        list.getAdapter().getView(position(list, red), cell, list);
        list.getAdapter().getView(position(list, blue), cell, list);
        // Volley hands answers out 100 ms after they come
        for (long end = System.currentTimeMillis() + 20000; Color.red(iconCentre(other)) <= 200; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The red answer that arrived late must not land on the cell that now shows the blue post.
        assertTrue(Color.blue(iconCentre(cell)) > 200);
    }
}
