/*
 * Robolectric tests of the post detail screen against a Parse backend. `detail` reaches the screen
 * through the main screen and My page. `comments` waits for the comment list, and `send` posts a
 * comment through the comment dialog. The tests check likes and comments both on screen and by
 * fresh queries to the server. They also cover a blank comment, another user's comment, failed
 * loads and logging out. The last test destroys the screen and checks that its Volley dispatcher
 * threads end.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** The detail screen, opened from the comment icon of a post on My page. */
public class DetailTest extends AppTestCase {

    static ActivityDetail detail(ParseObject post) throws Exception {
        // Goes through the main screen and My page helpers, as a user would, so the screen gets
        // the intent My page builds.
        ActivityMain main = ListsTest.main(2);
        FragmentMypage mypage = MypageTest.mypage(main);
        // The given post must be the first row, so clicking that row's comment icon opens this
        // post.
        assertEquals(post.getObjectId(), ((ParseObject) mypage.getListAdapter().getItem(0)).getObjectId());
        ListsTest.playing(mypage.getListView().getChildAt(0));
        mypage.getListView().getChildAt(0).findViewById(R.id.imageView_comment).performClick();
        // Built from the intent the main screen started, so its extras reach the detail screen.
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Advances the clock 500 ms, running delayed tasks such as the like count posted after 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return detail;
    }

    static ListView comments(final ActivityDetail detail) throws Exception {
        // The adapter is set only after comments load, so this waits until the list exists.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) detail.findViewById(android.R.id.list)).getAdapter() != null;
            }
        });
        return (ListView) detail.findViewById(android.R.id.list);
    }

    static void send(ActivityDetail detail, String text) {
        detail.findViewById(R.id.button_comment).performClick();
        // The comment button opens this dialog, and its send button posts what the edit field
        // holds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText(text);
        dialog.findViewById(R.id.send).performClick();
    }

    static int commentCount(ParseObject post) throws Exception {
        // Fetched from the server each time, so it reflects what the screen saved and not a cached
        // local object.
        return new ParseQuery<ParseObject>("PictureImage").get(post.getObjectId()).getInt("commentCount");
    }

    @Test
    public void likeAndUnlike() throws Exception {
        ParseUser user = signUp();
        // An 8x8 PNG is saved as the user's profile image so the liker icon can load a drawable.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF3F51B5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile file = new ParseFile("icon.png", png.toByteArray());
        file.save();
        user.put("profileImage", file);
        user.save();
        ParseObject post = post(gif(0xFFFF8800, 0xFF0088FF));
        final ActivityDetail detail = detail(post);
        final TextView button = (TextView) detail.findViewById(R.id.button_like);
        TextView count = (TextView) detail.findViewById(R.id.textView_like);
        assertEquals("0 likes", count.getText().toString());
        assertEquals("Like", button.getText().toString());
        button.performClick();
        // Selection and the liker icon update asynchronously, so both are awaited.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.isSelected() && ((ImageView) detail.findViewById(R.id.imageView_likeUser1)).getDrawable() != null;
            }
        });
        assertEquals("Unlike", button.getText().toString());
        assertEquals("1 likes", count.getText().toString());
        // The server row's `favor` count must follow the button.
        assertEquals(1, new ParseQuery<ParseObject>("PictureImage").get(post.getObjectId()).getInt("favor"));
        Screens.save(detail, "detail_liked");
        button.performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !button.isSelected() && ((ImageView) detail.findViewById(R.id.imageView_likeUser1)).getDrawable() == null;
            }
        });
        assertEquals("Like", button.getText().toString());
        assertEquals("0 likes", count.getText().toString());
        assertEquals(0, new ParseQuery<ParseObject>("PictureImage").get(post.getObjectId()).getInt("favor"));
        // Unliking must also remove the Favor row.
        assertEquals(0, new ParseQuery<ParseObject>("Favor").whereEqualTo("picture", post).count());
    }

    @Test
    public void addAndDeleteComment() throws Exception {
        signUp();
        final ParseObject post = post(gif(0xFF00AA00));
        ActivityDetail detail = detail(post);
        final ListView list = comments(detail);
        send(detail, "nice loop");
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("nice loop", ((ParseObject) list.getAdapter().getItem(0)).getString("detail"));
        assertEquals(1, commentCount(post));
        Screens.save(detail, "detail_commented");
        // The long-click listener is called directly; for one's own comment it shows a dialog, and
        // its positive button deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertEquals(0, commentCount(post));
        // Deleting removes the Comment row as well as lowering the count.
        assertEquals(0, new ParseQuery<ParseObject>("Comment").whereEqualTo("picture", post).count());
    }

    @Test
    public void blankCommentAndOthersComment() throws Exception {
        // The first account signs up and logs out so that a second account owns the post and the
        // comment belongs to someone else.
        ParseUser other = signUp();
        ParseUser.logOut();
        signUp();
        ParseObject post = post(gif(0xFF00AAAA));
        ParseObject comment = new ParseObject("Comment");
        comment.put("author", other);
        comment.put("picture", post);
        comment.put("detail", "first");
        // Saved directly and not through the screen, so `commentCount` stays 0 while one Comment
        // row exists.
        comment.save();
        ActivityDetail detail = detail(post);
        ListView list = comments(detail);
        assertEquals(1, list.getAdapter().getCount());
        // another user's comment: a long press offers nothing
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // a blank comment: the error, nothing sent
        send(detail, "   ");
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_comment);
        assertEquals(detail.getString(R.string.input_comment), edit.getError().toString());
        Screens.save(detail, "detail_blank");
        // Waits long enough for any send to run, then confirms that neither the rows nor the count
        // changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, new ParseQuery<ParseObject>("Comment").whereEqualTo("picture", post).count());
        assertEquals(0, commentCount(post));
    }

    @Test
    public void commentAfterAFailedLoadAndAfterLoggingOut() throws Exception {
        signUp();
        final ParseObject post = post(gif(0xFFAA00AA));
        // The screen is built without an intent, so the post and the empty favor map are set on
        // the application instead.
        DecoMotionApplication.setParseObject(post);
        DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
        // Points Parse at port 9 on localhost so every query fails; `server` returns the previous
        // URL, which the finally block restores.
        URL up = server(new URL("http://localhost:9/parse/"));
        ActivityDetail detail;
        try {
            detail = Robolectric.buildActivity(ActivityDetail.class).setup().get();
            // the likes' and the comments' queries both fail
            Screens.waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("Failed to GetComment", ShadowToast.getTextOfLatestToast());
        } finally {
            server(up);
        }
        // The server is reachable again, so sending succeeds even though the first load failed,
        // and the list then appears with the new comment.
        send(detail, "still here");
        final ListView list = comments(detail);
        Screens.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("still here", ((ParseObject) list.getAdapter().getItem(0)).getString("detail"));
        assertEquals(1, commentCount(post));

        // logged out in another screen: the comment button asks to log in
        ParseUser.logOut();
        // With no user logged in, the comment button shows an alert instead of the dialog.
        detail.findViewById(R.id.button_comment).performClick();
        assertEquals(detail.getString(R.string.please_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void leavingAtOnceEndsTheScreensWork() throws Exception {
        signUp();
        DecoMotionApplication.setParseObject(post(gif(0xFF336699)));
        DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
        ActivityController<ActivityDetail> controller = Robolectric.buildActivity(ActivityDetail.class).setup();
        List<Thread> threads = new ArrayList<Thread>();
        for (int id : new int[] { R.id.container_like, R.id.container_comment }) {
            // Each fragment's Volley queue is read by reflection, collecting its cache dispatcher
            // and network dispatcher threads.
            RequestQueue queue = ReflectionHelpers.getField(controller.get().getSupportFragmentManager().findFragmentById(id), "mQueue");
            threads.add((Thread) ReflectionHelpers.getField(queue, "mCacheDispatcher"));
            threads.addAll(Arrays.asList((Thread[]) ReflectionHelpers.getField(queue, "mDispatchers")));
        }
        // The screen is destroyed right after setup, while its first requests may still be
        // running.
        controller.pause().stop().destroy();
        // the like count due after 500 ms is not shown on the closed screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Each thread gets up to 5 s to end, and each must be stopped once joined.
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }
}
