/*
 * Shows one tab of posted animated pictures, five per page, with a footer for moving between
 * pages. The "tab_type" argument picks the order: by favor count then creation time, or by
 * creation time only. onStart first starts a count query that sets the last page index, then a
 * query for the current page; the count callback redraws the footer and the page callback installs
 * a new adapter. Each row's GIF is downloaded on its own thread into the application-wide image
 * cache, avatars go through a Volley ImageLoader, and like taps change the shared favor map while
 * a blocking progress dialog held in mDialog is shown. The footer buttons change mPage, and
 * setNewPage clears the adapter and queries again.
 */
package jp.co.vellato.android.decomotion;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.decomotion.util.BitmapCache;
import jp.co.vellato.android.decomotion.widget.GifView;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/** FragmentPopular 
 *  人気・新着タブの一覧を表示するクラス
 */
public class FragmentPopular extends SherlockListFragment {
    /**
     * Inflated once in onStart and kept across page changes; it holds the prev/next buttons and
     * the page label that updateFooter rewrites.
     */
    private View mFooter;
    private ImageView mButtonNext;
    private ImageView mButtonPrev;
    
    /**
     * Zero-based index of the page shown; the page query skips mPage * 5 rows.
     */
    private int mPage = 0;
    /**
     * Zero-based index of the last page, set only when the count query succeeds; until then it is
     * 0, so on page 0 the next button starts dimmed.
     */
    private int mPageMax;
    
    private GuiHelper mGuiHelper;
    
    /**
     * Created in onActivityCreated and stopped in onDestroy; mImageLoader sends its requests
     * through this queue and keeps bitmaps in the shared BitmapCache.
     */
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;
    
    
    /**
     * Favor map from the application, keyed by post object id; it is read once here to set each
     * like button's selected state, while pressLikeButton fetches the map again on every tap.
     */
    private Map<String, ParseObject> mMyFavors;
    /**
     * Non-null while a like change is saving; pressLikeButton ignores taps until the save callback
     * dismisses it and sets it back to null.
     */
    private Dialog mDialog = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("onCreateView");
        
        super.onCreateView(inflater, container, savedInstanceState);
        // The view built by super is discarded; the inflated layout replaces it, so it must
        // contain the ListView that ListFragment looks up for getListView.
        return inflater.inflate(R.layout.fragment_popular, container, false);
    }
    
    /**
     * Screen width in pixels, read once; getView sizes every GIF view from it.
     */
    private int mScreenWidth;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("onActivityCreated");
        
        super.onActivityCreated(savedInstanceState);
        mGuiHelper = new GuiHelper(getActivity());
        
        mScreenWidth
            = mGuiHelper.getDisplaySizeWithPixcel().width();
        
        mMyFavors = DecoMotionApplication.getMyFavors();
        mQueue = Volley.newRequestQueue(getActivity());
        mImageLoader = new ImageLoader(mQueue,
            BitmapCache.getInstance());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads, started in onActivityCreated, end with this fragment.
        if(mQueue != null) {
            mQueue.stop();
        }
    }
    
    @Override
    public void onStart() {
        Logger.d("onStart");
        
        super.onStart();
        // onStart runs on every return to the fragment; loading only when no adapter is set keeps
        // the current page after coming back from the detail or settings screen. setNewPage
        // reloads by calling initViews directly, not through here.
        if(getListAdapter() == null) {
            // The count and page queries run at the same time and either may answer first, which
            // is why both paths end in updateFooter.
            getPageMax(getArguments().getString("tab_type"));
            
            if(mFooter == null){
                mFooter = getLayoutInflater(getArguments())
                    .inflate(R.layout.cell_footer, null);
                mButtonNext = (ImageView)mFooter.findViewById(R.id.btn_page_next);
                mButtonPrev = (ImageView)mFooter.findViewById(R.id.btn_page_prev);
            }
            
            // Footer is added before the first adapter is set, since older ListView versions
            // reject addFooterView after setAdapter; a list that kept it from before a page change
            // does not get it twice.
            if(getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mFooter, null, false);
            }
            initViews();
        }
    }
    
    /**
     * リスト初期化処理
     */
    private void initViews() {
        // The argument must be "popular" or "recent"; any other value throws IllegalStateException
        // from both query builders.
        String tabType = getArguments().getString("tab_type");
        Logger.d("fragmentpopular initViews called tabType is " + tabType);
        getPictureList(tabType);
        // Runs before the rows arrive, so the footer already shows the new page number while the
        // list is still empty.
        updateFooter();
    }
    
    /**
     * ページ枚数を取得する
     */
    private void getPageMax(String tabType) {
        // Counts the matching rows (a find would stop at the server's default limit of 100); the
        // filter must match getPictureList so that page numbers line up.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PictureImage");
        query.whereExists("author");
        query.include("author");
        
        if(tabType.equals("popular")) {
            query.orderByDescending("favor");
            query.addDescendingOrder("createdAt");
        }else if(tabType.equals("recent")) {
            query.orderByDescending("createdAt");
        }else{
            throw new IllegalStateException("tabType is " + tabType);
        }
        
        /* ネットワーク通信を行い、取得できなかった場合はキャッシュを参照する */
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(e == null){
                    /* ページ最大ページ数を計算 */
                    mPageMax = (count - 1) / 5;
                    updateFooter();
                } else {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    // On failure mPageMax keeps its earlier value, so the next button stays in
                    // whatever state it had.
                    mGuiHelper.raiseToast("getTask Failed");
                }
            }
        });
    }
    
    /**
     * リストにデータを追加する
     */
    private void getPictureList(String tabType) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PictureImage");
        query.whereExists("author");
        query.include("author");
        // The page size here must match the divisor used for mPageMax in getPageMax.
        query.setLimit(5);
        // For example, page 2 skips 10 rows and shows rows 11 to 15 in the chosen order.
        query.setSkip(mPage * 5);
        
        if(tabType.equals("popular")){
            query.orderByDescending("favor");
            query.addDescendingOrder("createdAt");
        }else if(tabType.equals("recent")) {
            query.orderByDescending("createdAt");
        }else {
            throw new IllegalStateException("tabType is " + tabType);
        }
        
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        
        // Each successful result installs a new adapter rather than filling the old one; it is
        // skipped when the fragment has lost its activity while the query was running.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null){
                    if(getActivity() != null){
                        setListAdapter(new WebImageList(
                            FragmentPopular.this.getActivity(), objects));
                    }else {
                        Logger.d("getActivity() is null");
                    }
                }else {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    mGuiHelper.raiseToast("getTask Failed");
                }
            }
        });
    }
    
    /**
     * リストに出力する ParseObject データを格納する ArrayAdapter
     */
    private class WebImageList extends ArrayAdapter<ParseObject> {
        private LayoutInflater mInflater;
        
        /**
         * コンストラクタ。
         * 
         * @param context
         * @param objects
         */
        public WebImageList(Context context, List<ParseObject> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * All rows report themselves disabled, so the list never treats a row tap as an item
         * click; every action goes through the buttons inside the row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ParseObject parseObj = getItem(position);
            ViewHolder viewHolder;
            
            // Only a new row looks up its child views and sizes the GIF view; a recycled row takes
            // both from its tag.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_gallery, null);
                viewHolder = new ViewHolder();
                viewHolder.imageViewUserIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_userImage);
                viewHolder.textViewUsername = (TextView) convertView
                    .findViewById(R.id.textView_username);
                viewHolder.textViewLike = (TextView) convertView
                    .findViewById(R.id.textView_like);
                viewHolder.imageViewLike = convertView
                    .findViewById(R.id.imageView_like);
                viewHolder.gifView = (GifView) convertView
                    .findViewById(R.id.gifView);
                viewHolder.imageViewComment = convertView
                    .findViewById(R.id.imageView_comment);
                viewHolder.textViewComment = (TextView) convertView
                    .findViewById(R.id.textView_comment);
                viewHolder.mediaIcon = (ImageView) convertView
                        .findViewById(R.id.mediaIcon);
                viewHolder.btnSetting
                    = convertView.findViewById(R.id.imageView_setting);
                
                viewHolder.btnFacebook
                    = convertView.findViewById(R.id.share_facebook);
                viewHolder.btnTwitter
                    = convertView.findViewById(R.id.share_twitter);
                viewHolder.btnLine
                    = convertView.findViewById(R.id.share_line);
                viewHolder.btnGooglePlus
                    = convertView.findViewById(R.id.share_google);
                viewHolder.btnMail
                    = convertView.findViewById(R.id.share_mail);
                viewHolder.paddingFacebook
                    = convertView.findViewById(R.id.padding_fb);
                viewHolder.paddingTwitter
                    = convertView.findViewById(R.id.padding_twitter);
                viewHolder.paddingLine
                    = convertView.findViewById(R.id.padding_line);
                viewHolder.paddingGooglePlus
                    = convertView.findViewById(R.id.padding_google);
                
                // The GIF view is the screen width less 40dp, with height four thirds of that. For
                // example, a 1080px screen at 3x density gives w = 1080 - 120 = 960 and height
                // 1280.
                final int w = mScreenWidth
                    - mGuiHelper.getPixelFromDip(getActivity(), 40);
                
                viewHolder.gifView.getLayoutParams().width = w;
                viewHolder.gifView.getLayoutParams().height
                        = w * 4 / 3;
                
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            /* シェアボタン */
            if(mGuiHelper.hasApp2("com.facebook.katana")){
                viewHolder.btnFacebook.setVisibility(View.VISIBLE);
                viewHolder.paddingFacebook.setVisibility(View.VISIBLE);
                viewHolder.btnFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each button passes its own index, 0 to 4, to pressShareImage to choose
                        // the share target.
                        ActivityMain.pressShareImage(getActivity(),
                            parseObj, 0);
                    }
                });
            }else {
                viewHolder.btnFacebook.setVisibility(View.GONE);
                viewHolder.paddingFacebook.setVisibility(View.GONE);
            }
            
            if(mGuiHelper.hasApp2("com.twitter.android")){
                viewHolder.btnTwitter.setVisibility(View.VISIBLE);
                viewHolder.paddingTwitter.setVisibility(View.VISIBLE);
                viewHolder.btnTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMain.pressShareImage(getActivity(),
                            parseObj, 1);
                    }
                });
            }else {
                viewHolder.btnTwitter.setVisibility(View.GONE);
                viewHolder.paddingTwitter.setVisibility(View.GONE);
            }
            
            if(mGuiHelper.hasApp2("jp.naver.line.android")){
                viewHolder.btnLine.setVisibility(View.VISIBLE);
                viewHolder.paddingLine.setVisibility(View.VISIBLE);
                viewHolder.btnLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMain.pressShareImage(getActivity(),
                            parseObj, 2);
                    }
                });
            }else {
                viewHolder.btnLine.setVisibility(View.GONE);
                viewHolder.paddingLine.setVisibility(View.GONE);
            }
            
            if(mGuiHelper.hasApp2("com.google.android.apps.plus")){
                viewHolder.btnGooglePlus.setVisibility(View.VISIBLE);
                viewHolder.paddingGooglePlus.setVisibility(View.VISIBLE);
                viewHolder.btnGooglePlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMain.pressShareImage(getActivity(),
                            parseObj, 3);
                    }
                });
            }else {
                viewHolder.btnGooglePlus.setVisibility(View.GONE);
                viewHolder.paddingGooglePlus.setVisibility(View.GONE);
            }
            
            // The mail button is shown on every row, with no installed-app check.
            viewHolder.btnMail.setVisibility(View.VISIBLE);
            viewHolder.btnMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMain.pressShareImage(getActivity(),
                        parseObj, 4);
                }
            });
            
            // Clears the play/pause overlay and the avatar so a recycled row does not show the
            // previous post's values while the new ones load.
            viewHolder.mediaIcon.setAlpha(0f);
            viewHolder.imageViewUserIcon.setImageDrawable(null);
            
            /* 表示中の画像と異なる場合のみ Gif を読み込み直す */
            final String gifTag = (String) viewHolder.gifView.getTag();
            // The GIF view's tag holds the id of the post it shows or is loading. If it already
            // matches this post, the recycled view keeps its image and no download starts. The tag
            // is set before setGif so the worker thread can tell when the view has been rebound to
            // another post.
            if(gifTag == null || !gifTag.equals(parseObj.getObjectId()) ) {
                viewHolder.gifView.setImageDrawable(null);
                viewHolder.gifView.setTag(parseObj.getObjectId());
                final String urlStr = parseObj.getParseFile("image").getUrl();
                // The object id is both the cache key and the tag that the worker thread checks
                // against the view.
                setGif(urlStr, String.valueOf(parseObj.getObjectId()),
                    viewHolder.gifView);
            }
            
            ParseUser user = (ParseUser) parseObj.get("author");
            // When author is null the name is cleared too, like the avatar above.
            if (user == null) {
                viewHolder.textViewUsername.setText("");
                mGuiHelper.raiseToast("failed to get user");
            } else {
                viewHolder.textViewUsername.setText( user.getString("screenName") );
                final String urlStr = user.getParseFile("profileImage").getUrl();
                setProfileIcon(urlStr, viewHolder.imageViewUserIcon);
            }
            // Favor and comment counts are shown as read from this page's fetched object, so they
            // change only on a like action or a reload.
            viewHolder.textViewLike.setText("" + parseObj.getInt("favor"));
            viewHolder.textViewComment.setText("" + parseObj.getInt("commentCount"));
            
            /* like ボタンクリック処理、すでに like が押されているのか確認 */
            if( !ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser()) ){
                viewHolder.imageViewLike.setSelected(false);
                viewHolder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSettingActivity();
                    }
                });
            }else {
                // The selected state comes from the map read in onActivityCreated; a null map
                // shows every post as not liked.
                if(mMyFavors == null){
                    viewHolder.imageViewLike.setSelected(false);
                }else if(mMyFavors.containsKey(parseObj.getObjectId())){
                    viewHolder.imageViewLike.setSelected(true);
                }else {
                    viewHolder.imageViewLike.setSelected(false);
                }
                
                // A final copy of the holder lets the listener reach this row's like views.
                final ViewHolder likeHolder = viewHolder;
                likeHolder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressLikeButton(parseObj,
                            likeHolder.imageViewLike, likeHolder.textViewLike);
                    }
                });
            }
            
            /* コメントボタンが押されたときの処理 */
            viewHolder.imageViewComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetail(parseObj);
                }
            });
            // The settings button opens a one-item dialog; choosing the item composes a mail whose
            // body is the report message followed by this post's object id.
            viewHolder.btnSetting.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    /* 不適切な投稿の報告メールを送る */
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String num = getString(R.string.message_inappropriate)
                                    + " id:" + parseObj.getObjectId();
                            mGuiHelper.sendMail("support@company.example",
                                    getString(R.string.app_name), num,
                                    getString(R.string.choose_app));
                        }
                    };
                    
                    mGuiHelper.createSelectDialog("", new String[] { getString(R.string.report_inappropriate) }, listener).show();
                }
            });
            
            final ViewHolder gifHolder = viewHolder;
            gifHolder.gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.play_icon);
                    // Fill-after keeps the overlay in the animation's end state rather than
                    // snapping back to full opacity.
                    anim.setFillAfter(true);
                    
                    // changeAnim toggles playback, and its result picks the icon: true shows the
                    // play icon, false the pause icon.
                    if(gifHolder.gifView.changeAnim()){
                        gifHolder.mediaIcon.setImageResource(android.R.drawable.ic_media_play);
                    }else {
                        gifHolder.mediaIcon.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    
                    gifHolder.mediaIcon.setAlpha(1f);
                    gifHolder.mediaIcon.startAnimation(anim);
                }
            });
            
            return convertView;
        }
        
        /**
         * Gif をセットする。非同期なので、呼ぶ前に ImageView に tag を指定するとずれた時にわかる
         * 
         * @param urlStr Downloadするアドレス
         * @param tag キャッシュのキーと表示確認に使う tag
         * @param gifView データを保持し表示するためのクラス
         */
        private void setGif(final String urlStr, final String tag, final GifView gifView) {
            // One new thread per call. On a cache hit it only hands the stored path to the view;
            // on a miss it downloads the file, saves it under the tag in the cache directory,
            // records the path, and then hands it over. Either way the view is updated on the UI
            // thread, and only while its tag still equals this tag and the fragment has an
            // activity.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    if(DecoMotionApplication.sImageCache.hasImage(tag)){
                        Logger.d("use cache. tag:" + tag);
                        
                        if(gifView.getTag().toString().equals(tag) && getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gifView.setFilepath(
                                        DecoMotionApplication.sImageCache.getImagePath(tag));
                                }
                            });
                        }
                    }else {
                        Logger.d("no cache. tag:" + tag);
                        
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(urlStr);
                            Logger.d("Request url is" + url.toString());
                            
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.connect();
                            
                            InputStream is = conn.getInputStream();
                            // The whole response body is read into memory before it is written to
                            // disk.
                            byte[] res = DecoMotionApplication.toBytes(is);
                            is.close();
                            
                            // The file is named by the object id, so a second download of the same
                            // post writes to the same file.
                            File file = new File(DecoMotionApplication.sImageCache.getCacheDir(), tag);
                            FileEx.writeByteArray(res, file.getAbsolutePath());
                            DecoMotionApplication.sImageCache.putImagePath(tag, file.getAbsolutePath());
                            
                            /* スレッド開始時より tag が変っていなければ表示に反映する */
                            if(gifView.getTag().toString().equals(tag)) {
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gifView.setFilepath(
                                                DecoMotionApplication.sImageCache.getImagePath(tag));
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // On failure nothing is cached and the view stays blank; because the
                            // view's tag already holds this id, binding the same post to this view
                            // again starts no new download.
                            mGuiHelper.raiseToast(e.getMessage());
                            e.printStackTrace();
                        } finally {
                            // The connection is released on success and on failure alike.
                            if(conn != null){
                                conn.disconnect();
                            }
                        }
                    }
                }
            }).start();
        }
        
        /**
         * Like ボタン押下時の処理を行う。ProgressDialog 表示中はなにもしない
         * 
         * @param pictureImage 対象となるイメージオブジェクト
         * @param btnLike 表示を変更するボタン
         * @param textLike　表示を変更するテキスト
         */
        private void pressLikeButton(final ParseObject pictureImage,
            final View btnLike, final TextView textLike) {
            
            // Reads the application's favor map again instead of mFavors; if it is null the tap
            // does nothing.
            Map<String, ParseObject> myFavors
                = DecoMotionApplication.getMyFavors();
            
            if(myFavors != null){
                // A non-null mDialog means a save is still running, so the tap is ignored; the
                // dialog cannot be cancelled, so it closes only in the save callback.
                if(mDialog == null){
                    mDialog = mGuiHelper.createProgressDialog(
                        getString(R.string.processing));
                    mDialog.setCancelable(false);
                    mDialog.show();
                    
                    // The action depends on membership: an already-liked post is removed, any
                    // other post is added for the current user. The same map is passed to the
                    // helper in both cases.
                    if(myFavors.containsKey(pictureImage.getObjectId())){
                        ParseUtilsEx.removeFavor(pictureImage,
                            myFavors, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e == null){
                                        btnLike.setSelected(false);
                                        // The button state changes only on success; the count text
                                        // is read again from the object's "favor" field.
                                        textLike.setText("" + pictureImage.get("favor"));
                                    }else {
                                        mGuiHelper.raiseToast("Failed to remove favor");
                                    }
                                    
                                    // The dialog is dismissed and cleared on success and on
                                    // failure, so the button works again after an error.
                                    mDialog.dismiss();
                                    mDialog = null;
                                }
                            }
                        );
                    }else {
                        ParseUtilsEx.addFavor(pictureImage, ParseUser.getCurrentUser(),
                            myFavors, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e == null){
                                        btnLike.setSelected(true);
                                        textLike.setText("" + pictureImage.get("favor"));
                                    }else {
                                        mGuiHelper.raiseToast("Failed to add favor");
                                    }
                                    
                                    mDialog.dismiss();
                                    mDialog = null;
                                }
                            }
                        );
                    }
                }
            }
        }
        
        /**
         * ListView のセルに使用するViewを保持するクラス
         */
        private class ViewHolder{
            ImageView imageViewUserIcon;
            TextView textViewUsername;
            TextView textViewLike;
            View imageViewLike;
            GifView gifView;
            View imageViewComment;
            TextView textViewComment;
            ImageView mediaIcon;
            
            View btnSetting;
            
            View btnFacebook;
            View btnTwitter;
            View btnLine;
            View btnGooglePlus;
            View btnMail;
            
            View paddingFacebook;
            View paddingTwitter;
            View paddingLine;
            View paddingGooglePlus;
        }
    }
    
    /**
     * フッタを更新する。
     */
    private void updateFooter() {
        // Returns without change when the fragment has no activity, since the query callbacks can
        // arrive after it is detached.
        if(getActivity() != null) {
            // On the first page the prev button is dimmed and its listener removed, so tapping it
            // does nothing.
            if(mPage == 0) {
                mButtonPrev.setAlpha(0.5f);
                mButtonPrev.setOnClickListener(null);
            }else {
                mButtonPrev.setAlpha(1f);
                mButtonPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPage--;
                        setNewPage();
                    }
                });
            }
            
            // Compares for equality only; the next button is dimmed on the last known page, for
            // example mPage 2 with mPageMax 2.
            if (mPage == mPageMax) {
                mButtonNext.setAlpha(0.5f);
                mButtonNext.setOnClickListener(null);
            }else {
                mButtonNext.setAlpha(1f);
                mButtonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPage++;
                        setNewPage();
                    }
                });
            }
            
            TextView text = (TextView) mFooter
                .findViewById(R.id.textview_page_number);
            // For example, mPage 1 with mPageMax 2 shows "2 / 3 " followed by the page string.
            text.setText((mPage + 1) + " / " + (mPageMax + 1) + " "
                + getResources().getString(R.string.page));
        }
    }
    
    /**
     * 現在のページを読み込み直す
     */
    private void setNewPage() {
        // Clearing the adapter empties the list at once; initViews then loads the page for the
        // updated mPage. The page count is not queried again.
        setListAdapter(null);
        initViews();
    }
    
    /**
     * 選択されたイメージの詳細画面を表示する
     * @param parseObj 選択されたイメージオブジェクト
     */
    private void showDetail(final ParseObject parseObj) {
        // The detail screen is started with an empty intent, so the chosen post is handed over
        // only through this application-level setter.
        DecoMotionApplication.setParseObject(parseObj);
        
        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivityDetail.class);
        startActivity(intent);
    }
    
    /**
     * 設定画面の Activity を呼び出す。
     */
    private void showSettingActivity() {
        startActivity(new Intent(getActivity(), ActivitySetting.class));
    }
    
    /**
     * プロフィールアイコンを volley を使用し取得する
     * 
     * @param urlStr 取得するアドレス
     * @param imageView 取得したデータを反映するImageView
     */
    private void setProfileIcon(String urlStr, ImageView imageView) {
        // The view shows stat_notify_sync while loading and ic_delete if the request fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener( imageView,
            android.R.drawable.stat_notify_sync, android.R.drawable.ic_delete );
        // A recycled cell's earlier request is cancelled, so its late answer cannot paint the
        // previous post's avatar here.
        ImageLoader.ImageContainer previous = (ImageLoader.ImageContainer) imageView.getTag();
        if(previous != null) {
            previous.cancelRequest();
        }
        // The returned container is kept as the view's tag so the next bind of this view can
        // cancel it.
        imageView.setTag(mImageLoader.get(urlStr, listener));
    }
}
