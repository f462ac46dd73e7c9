/*
 * Checks the my page tab, which lists GIFs saved on the device ahead of the user's posts on the
 * server, together with its upload and delete actions. saved writes a GIF file and its local
 * database row the way the decor screen does. rows reads the local table back, and mypage finds
 * the tab2 fragment and waits for its list through ListsTest.page. Each test opens the main screen
 * on tab 2 with ListsTest.main, acts on a row, and then checks the local table, the file on disk
 * and the posts on the server.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.vellato.android.decomotion.database.LocalStorageConnector;
import jp.co.vellato.android.decomotion.model.PictureImage;

/** My page: saved GIFs, upload and delete. */
@Config(qualifiers = "h800dp")
public class MypageTest extends AppTestCase {

    /** A GIF saved as the decor screen saves it: a file in the files dir and a local row. */
    static File saved(byte[] gif) throws Exception {
        // A random file name keeps each saved GIF distinct; only the name, not the full path, goes
        // into the row.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dm_" + UUID.randomUUID() + ".gif");
        FileOutputStream out = new FileOutputStream(file);
        out.write(gif);
        out.close();
        PictureImage row = new PictureImage();
        row.setLocalFilename(file.getName());
        // The title and contents path are set to empty strings rather than left unset.
        row.setTitle("");
        row.setContentsPath("");
        LocalStorageConnector.getInstance(RuntimeEnvironment.getApplication()).createPictureImage(row);
        return file;
    }

    static List<PictureImage> rows() {
        return LocalStorageConnector.getInstance(RuntimeEnvironment.getApplication()).getPictureImageList();
    }

    static FragmentMypage mypage(ActivityMain main) throws Exception {
        // The my page fragment is registered under tag tab2, which matches tab index 2 passed to
        // ListsTest.main.
        final FragmentMypage f = (FragmentMypage) main.getSupportFragmentManager().findFragmentByTag("tab2");
        // ListsTest.page casts every item to ParseObject, which works here because local entries
        // are listed as ParseObjects too.
        ListsTest.page(f);
        return f;
    }

    @Test
    public void uploadMakesAPost() throws Exception {
        ParseUser user = signUp();
        ParseObject old = post(gif(0xFF0000FF));
        // A non-zero comment count lets the test find it printed on the post's row.
        old.put("commentCount", 3);
        old.save();
        byte[] gif = gif(0xFFFF00FF, 0xFF00FFFF);
        // This GIF is saved first, so the uploaded GIF is the newer saved entry and heads the
        // list.
        saved(gif(0xFF888888));
        File file = saved(gif);
        ActivityMain main = ListsTest.main(2);
        final FragmentMypage f = mypage(main);
        // saved GIFs (newest first), then the uploads
        assertEquals(3, f.getListAdapter().getCount());
        // The image field of a local entry holds the file name, not a ParseFile.
        assertEquals(file.getName(), ((ParseObject) f.getListAdapter().getItem(0)).getString("image"));
        assertEquals(old.getObjectId(), ((ParseObject) f.getListAdapter().getItem(2)).getObjectId());
        assertEquals("3", ((TextView) ListsTest.row(f, 2).findViewById(R.id.textView_comment)).getText().toString());
        View cell = f.getListView().getChildAt(0);
        ListsTest.playing(cell);
        Screens.save(main, "mypage");
        cell.findViewById(R.id.imageView_upload).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the list has three rows again and row 1 has a server object
                // id: the new post sits after the remaining saved GIF and ahead of the older post.
                return f.getListAdapter() != null && f.getListAdapter().getCount() == 3
                        && ((ParseObject) f.getListAdapter().getItem(1)).getObjectId() != null;
            }
        });
        List<ParseObject> posts = new ParseQuery<ParseObject>("PictureImage").whereEqualTo("author", user)
                .orderByDescending("createdAt").find();
        assertEquals(2, posts.size());
        assertArrayEquals(gif, posts.get(0).getParseFile("image").getData());
        // The new post starts with zero favors and zero comments, whatever counts the old post
        // holds.
        assertEquals(0, posts.get(0).getInt("favor"));
        assertEquals(0, posts.get(0).getInt("commentCount"));
        assertEquals(posts.get(0).getObjectId(), ((ParseObject) f.getListAdapter().getItem(1)).getObjectId());
        // The upload removed the saved GIF's local row and its file, leaving the other saved GIF.
        assertEquals(1, rows().size());
        assertFalse(file.exists());
        ListsTest.playing(f.getListView().getChildAt(1));
        Screens.save(main, "mypage_uploaded");
        // the earlier post's row, its counts under the GIF
        f.getListView().setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getChildAt indexes visible rows, so adapter position 2 is shifted by the first visible
        // position after scrolling.
        ListsTest.playing(f.getListView().getChildAt(2 - f.getListView().getFirstVisiblePosition()));
        Screens.save(main, "mypage_counts");
    }

    private static void delete(FragmentMypage f) {
        // The settings icon opens a confirmation dialog; its positive button deletes, and idling
        // lets the deletion and any list reload run.
        f.getListView().getChildAt(0).findViewById(R.id.imageView_setting).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteLocalEntry() throws Exception {
        File file = saved(gif(0xFF00FF00));
        saved(gif(0xFF0000FF));
        ActivityMain main = ListsTest.main(2);
        FragmentMypage f = mypage(main);
        // the newest entry's row is gone already: nothing to delete, and the list is read again
        LocalStorageConnector.getInstance(RuntimeEnvironment.getApplication()).deletePictureImage(rows().get(0).getId());
        delete(f);
        // The failed delete shows a toast and reloads the list, which leaves only the older GIF.
        assertEquals("db delete failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mypage(main).getListAdapter().getCount());
        // The second delete acts on the older GIF, and both its row and its file go.
        delete(f);
        assertEquals(0, rows().size());
        assertFalse(file.exists());
        assertEquals(0, mypage(main).getListAdapter().getCount());
    }

    @Test
    public void uploadLoggedOutAsksToLogIn() throws Exception {
        ParseUser.logOut();
        File file = saved(gif(0xFF00FF00));
        ActivityMain main = ListsTest.main(2);
        // When logged out, upload shows a toast, opens settings and leaves the saved GIF as it
        // was.
        mypage(main).getListView().getChildAt(0).findViewById(R.id.imageView_upload).performClick();
        assertEquals(main.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, rows().size());
        assertTrue(file.exists());
    }

    @Test
    public void uploadEndingAfterThePageIsGoneStillRemovesTheSavedGif() throws Exception {
        ParseUser user = signUp();
        File file = saved(gif(0xFF00FF00));
        ActivityMain main = ListsTest.main(2);
        FragmentMypage f = mypage(main);
        f.getListView().getChildAt(0).findViewById(R.id.imageView_upload).performClick();
        // the tabs are rebuilt (say, after a log-in elsewhere) while the upload runs
        main.getSupportFragmentManager().beginTransaction().remove(f).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // An empty local table is taken as the sign that the upload has finished.
        Screens.waitFor(() -> rows().isEmpty());
        assertFalse(file.exists());
        // Exactly one post reached the server even though the page was gone.
        assertEquals(1, new ParseQuery<ParseObject>("PictureImage").whereEqualTo("author", user).count());
    }

    @Test
    public void serverDownStillListsSavedGifs() throws Exception {
        signUp();
        File file = saved(gif(0xFF123456));
        // The address is swapped for one where nothing answers, and the finally block puts the
        // real one back.
        URL up = server(new URL("http://localhost:9/parse/"));
        try {
            ActivityMain main = ListsTest.main(2);
            FragmentMypage f = mypage(main);
            // The saved GIF is still listed and plays from its local file while the server list
            // fails.
            assertEquals(1, f.getListAdapter().getCount());
            assertEquals(file.getName(), ((ParseObject) f.getListAdapter().getItem(0)).getString("image"));
            ListsTest.playing(f.getListView().getChildAt(0));
            Screens.save(main, "mypage_server_down");
        } finally {
            server(up);
        }
    }
}
