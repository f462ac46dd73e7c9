/*
 * Shows the comments on the picture the application has selected, lets a logged-in user post a new
 * one from a dialog, and lets users delete their own comments by long-pressing them. onCreateView
 * reads the picture and starts the comment query, whose callback fills mComments and builds the
 * list adapter. onActivityCreated then creates the GuiHelper and a Volley image loader, which
 * onStart's initViews and every list cell use for profile icons. Posting and deleting go through
 * ParseUtilsEx with mPictureImage and mComments, and their save callbacks update the adapter to
 * match.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.decomotion.util.BitmapCache;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * コメントのフラグメント
 */
public class FragmentComment extends SherlockListFragment{

    private GuiHelper                           mGuiHelper;
    private CommentListAdapter                  mCommentAdapter;
    /**
     * Picture whose comments are listed; set in onCreateView and passed to every query, post and
     * delete.
     */
    private ParseObject                         mPictureImage;
    /**
     * Handed to ParseUtilsEx.addCommnet on each post, and kept in step with the adapter's items on
     * load and delete.
     */
    private List<ParseObject>                   mComments = new ArrayList<ParseObject>();
    private ImageLoader                         mImageLoader;
    private ImageView                           mImageViewSelfIcon;
    /**
     * A new queue is made on each onActivityCreated and stopped in onDestroy.
     */
    private RequestQueue                        mQueue;

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.d("onAttach");
        super.onAttach(activity);
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#getLayoutInflater(android.os.Bundle)
     */
    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        Logger.d("getLayoutInflater");
        return super.getLayoutInflater(savedInstanceState);
    }

    /*--
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Must be read before getComments below, which filters the query on this picture.
        mPictureImage        = DecoMotionApplication.getSelectedPictureImage();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_comment, container, false);
        View btnComment = v.findViewById(R.id.button_comment);
        // The click handler is chosen once when the view is built, so a user who logs in while
        // this view exists keeps the login-prompt handler until the view is recreated. The other
        // handler checks again at the click, since the user may have logged out meanwhile.
        if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){

            //ログインしていない時
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginConfirmDialog();
                }
            });
        }else{
            btnComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){
                        showCommentDialog();
                    }else{
                        showLoginConfirmDialog();
                    }
                }
            });
        }
        // Filled in initViews on every onStart, which runs after onActivityCreated has built the
        // image loader.
        mImageViewSelfIcon   = (ImageView)v.findViewById(R.id.imageView_selfIcon);
        // The query runs in the background, so the view is returned before any comment arrives.
        getComments(mPictureImage);
        return v;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in the constructor because it needs the activity; the async
        // callbacks below rely on it.
        mGuiHelper           = new GuiHelper(getActivity());
        mQueue               = Volley.newRequestQueue(getActivity());
        mImageLoader         = new ImageLoader(mQueue, BitmapCache.getInstance());
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        Logger.d("onStart");
        super.onStart();
        initViews();
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        Logger.d("onStop");
        super.onStop();
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
        // The queue's dispatcher threads, started in onActivityCreated, end with this fragment.
        if(mQueue != null){
            mQueue.stop();
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        Logger.d("onDetach");
        super.onDetach();
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onHiddenChanged(boolean)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.d("onHiddenChanged hidden:"+hidden);
        super.onHiddenChanged(hidden);
    }

    /**
     * 画面を初期化します
     */
    private void initViews(){
        // Runs on every start, so logging in or out elsewhere changes the icon when this screen
        // returns; logged out clears it.
        if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){
            mImageViewSelfIcon.setImageDrawable(null);
        }else{
            ParseFile file = ParseUser.getCurrentUser().getParseFile("profileImage");
            // With no profile image the view keeps whatever drawable it already showed.
            if(file != null){
                setProfileIcon(file.getUrl(), mImageViewSelfIcon);
            }
        }
    }

    /**
     * コメントを書き込むダイアログを表示します
     */
    private void showCommentDialog(){
        // Only the click handler that has just checked for a logged-in user calls this, so
        // getCurrentUser is expected to be non-null below.
        final Dialog dialog = new Dialog(getActivity(), R.style.commentDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the dialog supplies the window it is shown in.
        View layout = inflater.inflate(R.layout.dialog_comment, null);
        dialog.setContentView(layout);
        dialog.show();

        ImageView userImage = (ImageView) layout.findViewById(R.id.imageView_userImage);
        final EditText   commentEdit  = (EditText)layout.findViewById(R.id.edit_comment);
        final View buttonCommentSend = layout.findViewById(R.id.send);

        //ダイアログが表示されてからエディットボックスがアクティブになってキーボードを表示したいので
        //100ms後にキーボード表示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 100);

        //ユーザープロフィールを描画
        ParseFile file = ParseUser.getCurrentUser().getParseFile("profileImage");

        if(file != null){
            setProfileIcon(file.getUrl(), userImage);
        }

        // Both this button and the keyboard's Done action trim the text first, so input made only
        // of spaces, e.g. "   " becoming "", gets the input_comment error instead of being sent.
        buttonCommentSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //コメント保存処理
                String comment = commentEdit.getText().toString().trim();
                if(TextUtils.isEmpty(comment)){
                    commentEdit.setError(getString(R.string.input_comment));
                }else{
                    // The send starts before the dialog closes; its own progress dialog then
                    // covers the screen until the save callback returns.
                    sendComment(comment);
                    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        });

        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is consumed by the true return below, but only Done sends;
                // other actions do nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {// Action button pushed.
                    String comment = commentEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(comment)){
                        commentEdit.setError(getString(R.string.input_comment));
                    }else{
                        //コメント保存処理
                        sendComment(comment);
                        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * コメントする
     * @param data
     */
    private void sendComment(String data) {
        // Not cancelable, so the user cannot start another post or delete until the callback
        // dismisses it.
        final Dialog dialog = mGuiHelper.createProgressDialog(getString(R.string.sending_comment));
        dialog.setCancelable(false);
        dialog.show();

        // The shared mComments list is passed so the helper can record the new comment in it.
        ParseUtilsEx.addCommnet(mPictureImage, mComments,
                data, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Without a loaded list (its query failed or is still running) the list
                    // starts with this comment.
                    if (mCommentAdapter == null) {
                        mCommentAdapter = new CommentListAdapter(getActivity(), new ArrayList<ParseObject>());
                        setListAdapter(mCommentAdapter);
                        getListView().setOnItemLongClickListener(mLongClick);
                    }
                    // Takes index 0 of mComments as the new comment and shows it at the top, which
                    // matches the newest-first order of the query.
                    mCommentAdapter.insert(mComments.get(0), 0);
                } else {
                    mGuiHelper.raiseToast("failed to send comment");
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * コメントを削除します
     * @param target
     */
    private void deleteComment(final ParseObject target) {
        // Not cancelable for the same reason as in sendComment; dismissed only by the callback.
        final Dialog dialog = mGuiHelper.createProgressDialog(getString(R.string.deleting_comment));
        dialog.setCancelable(false);
        dialog.show();

        ParseUtilsEx.removeComment(mPictureImage, target, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The adapter and mComments are separate lists, so each must drop the target.
                    // The adapter is non-null here because the long-click listener is only
                    // attached after one exists.
                    mCommentAdapter.remove(target);
                    mComments.remove(target);
                } else {
                    mGuiHelper.raiseToast("failed to delete comment");
                }
                dialog.dismiss();
            }
        });
    }


    /**
     * プロフィールアイコンを表示します
     * @param urlStr
     * @param imageView
     */
    private void setProfileIcon(String urlStr, ImageView imageView){

        // Shows stat_notify_sync while loading and ic_delete if the load fails; the shared
        // BitmapCache lets the same URL be reused across views.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                android.R.drawable.stat_notify_sync, android.R.drawable.ic_delete);
        mImageLoader.get(urlStr, listener);
    }

    /**
     * コメントを取得します
     * @param picture
     */
    private void getComments(ParseObject picture) {

        try {
            // Fetches at most 20 Comment rows for the picture, newest first. include("author")
            // loads each author's fields with the comment, so cells can read screenName and
            // profileImage directly. NETWORK_ELSE_CACHE tries the server first and falls back to
            // the local cache.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Comment");
            query.whereEqualTo("picture", picture);

            query.include("author");
            query.orderByDescending("createdAt");
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setLimit(20);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> results, ParseException e) {
                    if (e == null) {
                        Logger.d("getComment succeed:"+results.size());
                        // The fragment may be detached before the result arrives; the adapter
                        // needs the activity as its context, so the result is dropped.
                        if(getActivity() == null){
                            return;
                        }
                        // The adapter gets results while mComments gets a copy of its items, so
                        // both hold the same objects in the same order but are separate lists.
                        // A query run again for a new view replaces the earlier comments.
                        mComments.clear();
                        mComments.addAll(results);
                        // The adapter wraps the results list itself, so its later inserts and
                        // removals change that list and not mComments.
                        mCommentAdapter = new CommentListAdapter(getActivity(), results);

                        setListAdapter(mCommentAdapter);

                        //ロングクリックで削除
                        getListView().setOnItemLongClickListener(mLongClick);
                    } else {
                        if(getActivity() == null){
                            return;
                        }
                        Logger.d(e.getMessage());
                        mGuiHelper.raiseToast("Failed to GetComment");
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * ログイン確認ダイアログを表示します
     */
    private void showLoginConfirmDialog() {
        // Empty title; the only action opens ActivitySetting and finishes the current activity, so
        // Back does not return to this screen.
        mGuiHelper.createAlertDialogWithTwoButtons("", getString(R.string.please_login),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), ActivitySetting.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }, getString(R.string.login)).show();
    }

    /**
     * Offers deletion only for the current user's own comments, compared by object id with the
     * comment's author.
     */
    private AdapterView.OnItemLongClickListener mLongClick = new AdapterView.OnItemLongClickListener(){
        /* (非 Javadoc)
         * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Logged-out users, and comments with no author, get no dialog.
            if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
                return false;
            }

            final ParseObject parseObj = mCommentAdapter.getItem(position);
            ParseUser user = (ParseUser)parseObj.get("author");

            if(user == null || !user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                return false;
            }
            mGuiHelper.createAlertDialogWithTwoButtons(getActivity().getString(R.string.comment_delete),
                    getActivity().getString(R.string.sure_delete),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteComment(parseObj);
                        }
                    }, getString(android.R.string.ok)).show();
            // Returns false even after showing the dialog, so the long press is reported as not
            // consumed.
            return false;
        }
    };

    /**
     * コメントのアダプター
     */
    private class CommentListAdapter extends ArrayAdapter<ParseObject> {

        private LayoutInflater mInflater;

        public CommentListAdapter(Context  context, List<ParseObject> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ParseObject parseObj = getItem(position);
            CommentViewHolder holder;
            // A recycled cell keeps its view holder in its tag, so findViewById runs only when a
            // cell is first inflated.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.cell_comment, null);
                holder = new CommentViewHolder();
                holder.imageViewUserIcon = (ImageView)convertView.findViewById(R.id.imageView_userImage);
                holder.textViewUsername  = (TextView)convertView.findViewById(R.id.textView_username);
                holder.textViewComment   = (TextView)convertView.findViewById(R.id.textView_comment);

                convertView.setTag(holder);
            }else{
                holder = (CommentViewHolder)convertView.getTag();
            }

            ParseUser user = (ParseUser)parseObj.get("author");
            // A toast is raised each time such a row is drawn, and its name and icon are left as
            // they were in the recycled cell.
            if(user == null){
                mGuiHelper.raiseToast("failed to get user");
            }else{
                holder.textViewUsername.setText(user.getString("screenName"));
                ParseFile file = user.getParseFile("profileImage");
                if(file != null){
                    setProfileIcon(file.getUrl(), holder.imageViewUserIcon);
                }
            }
            // Concatenating with the empty string turns the detail into a String; a missing detail
            // shows as the text null.
            holder.textViewComment.setText(""+parseObj.getString("detail"));

            return convertView;
        }

        /**
         * Caches a cell's three views so each rebind skips the lookups.
         */
        private class CommentViewHolder{
            ImageView imageViewUserIcon;
            TextView  textViewUsername;
            TextView  textViewComment;

        }
    }


}
