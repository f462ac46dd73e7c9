/*
 * Shows the like count for the application's selected picture, icons of up to five of its most
 * recent likers, and a button that likes or unlikes it. onActivityCreated loads the GuiHelper, the
 * shared map of the user's favors keyed by picture object id, the picture and an image loader.
 * initViews, run on each onStart, then sets the button from that map, attaches its click handler
 * and queries the likers. A like change goes through ParseUtilsEx with the map, then refreshes the
 * count and runs the liker query again. mDialog is non-null while a change is pending, and a
 * second click is ignored until it is null again.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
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

import java.util.List;
import java.util.Map;

import jp.co.vellato.android.decomotion.util.BitmapCache;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * いいねのフラグメント
 */
public class FragmentLike extends SherlockFragment{

	/** いいねマークを表示する(増える)最大数 */
	private static final int FAVOR_ICON_NUM = 5;
	

	private GuiHelper              mGuiHelper;
	private TextView               mBtnLike;
	private TextView               mTextViewLike;
	private ImageLoader            mImageLoader;
	private ImageView              mImageViewSelfIcon;
	private ImageView[]            mImageViewIcons;
	private RequestQueue           mQueue;
	/**
	 * One slot per icon, filled in query order; null means the icon is blank.
	 */
	private ParseUser[]            mFavorUser = new ParseUser[FAVOR_ICON_NUM];
	private ParseObject            mPictureImage;
	/**
	 * Keyed by picture object id; ParseUtilsEx changes it on each like and unlike, so the button
	 * reads it at click time.
	 */
	private Map<String, ParseObject> mMyFavors;
	/**
	 * Doubles as a busy flag; the click handler does nothing while it is set.
	 */
	private Dialog                 mDialog = null;

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		Logger.d("onAttach");
		super.onAttach(activity);
	}

	/* (非 Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#getLayoutInflater(android.os.Bundle)
	 */
	@Override
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		Logger.d("getLayoutInflater");
		return super.getLayoutInflater(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		View v                = inflater.inflate(R.layout.fragment_like, container,false);
		mBtnLike              = (TextView)v.findViewById(R.id.button_like);
		mTextViewLike         = (TextView)v.findViewById(R.id.textView_like);

		// Five icon ids in the same order as mFavorUser, newest liker first.
		int[] rids            = {R.id.imageView_likeUser1,
								  R.id.imageView_likeUser2,
								  R.id.imageView_likeUser3,
								  R.id.imageView_likeUser4,
								  R.id.imageView_likeUser5};

		mImageViewIcons       = new ImageView[rids.length];
		for(int i=0 ;i<rids.length;i++){
			mImageViewIcons[i] = (ImageView)(v.findViewById(rids[i]));
		}

		mImageViewSelfIcon   = (ImageView)(v.findViewById(R.id.imageView_selfIcon));

		return v;
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mGuiHelper           = new GuiHelper(getActivity());
		mMyFavors            = DecoMotionApplication.getMyFavors();
		mPictureImage        = DecoMotionApplication.getSelectedPictureImage();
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
        // The count is shown after 500 ms and again after every like change; it reads the
        // picture's stored favor field rather than counting rows. A screen left within the delay
        // shows nothing.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null){
					displayLikeCount();
				}
			}
		}, 500);

        // Logged out clears the icon; a user without a profile image keeps the current drawable.
        if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){
            mImageViewSelfIcon.setImageDrawable(null);
        }else{
            ParseFile file = ParseUser.getCurrentUser().getParseFile("profileImage");
            if(file != null){
                setProfileIcon(file.getUrl(), mImageViewSelfIcon);
            }
        }

        // A logged-out user always sees the unselected do_like text, and a click only offers to
        // log in.
        if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){

            //ログインしていない時
            mBtnLike.setSelected(false);
            mBtnLike.setText(getString(R.string.do_like));

            mBtnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginConfirmDialog();
                }
            });
        }else if(mMyFavors == null){
        	return;
        }else{
            if(mMyFavors.containsKey(mPictureImage.getObjectId())){
                mBtnLike.setSelected(true);
                mBtnLike.setText(getString(R.string.remove_like));
            }else{
                //まだlikeしていない時
                mBtnLike.setSelected(false);
                mBtnLike.setText(getString(R.string.do_like));
            }

            if(mMyFavors != null){
                mBtnLike.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
						// The dialog is created before the request and cleared in its callback, so
						// a second click while a change is pending is ignored.
						if (mDialog == null) {
							mDialog = mGuiHelper.createCustomProgressDialog();
							mDialog.setCancelable(false);
							mDialog.show();

							// The map is checked at click time, not when the view was set up, so
							// the choice follows the last successful change.
							if (mMyFavors.containsKey(mPictureImage.getObjectId())) {
								// いいね取り消し
								ParseUtilsEx.removeFavor(mPictureImage,
										mMyFavors, new SaveCallback() {

											@Override
											public void done(ParseException e) {
												if (e == null) {
													mBtnLike.setSelected(false);
													mBtnLike.setText(getString(R.string.do_like));
													// The count comes from the picture object's favor
													// field, so it shows whatever value that object
													// holds after removeFavor.
													displayLikeCount();// いいね数を更新
													// Runs the liker query again so the icons follow the
													// change.
													getLikedMember(mPictureImage);
												} else {
													mGuiHelper.raiseToast("Failed to remove favor");
												}
												mDialog.dismiss();
												mDialog = null;
											}
										});
							} else {
								// いいねする
								ParseUtilsEx.addFavor(mPictureImage,
										ParseUser.getCurrentUser(), mMyFavors,
										new SaveCallback() {

											@Override
											public void done(ParseException e) {
												if (e == null) {
													mBtnLike.setSelected(true);
													mBtnLike.setText(getString(R.string.remove_like));
													displayLikeCount();// いいね数を更新
													getLikedMember(mPictureImage);
												} else {
													mGuiHelper.raiseToast("Failed to add favor");
												}
												mDialog.dismiss();
												mDialog = null;
											}
										});
							}
						}
                    }
                });
            }
        }


        // Runs on every start, whether or not a user is logged in, unless the favor map is null.
        getLikedMember(mPictureImage);
    }

    /**
     * ログイン確認ダイアログを表示します
     */
    private void showLoginConfirmDialog() {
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
     * いいね数を表示します
     */
    private void displayLikeCount() {
        // For example, a favor value of 3 shows as "3" followed by the message_like text.
        int likeCount = mPictureImage.getInt("favor");
        mTextViewLike.setText(likeCount + getString(R.string.message_like));
    }

    /**
     * いいねMEMBERを取得します
     * @param picture
     */
    private void getLikedMember(ParseObject picture) {

        try {
            // Fetches the picture's Favor rows newest first, with include("user") so each liker's
            // profileImage is loaded with the row. The limit of FAVOR_ICON_NUM keeps the results
            // within mFavorUser's length for the copy loop below.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Favor");
            query.whereEqualTo("picture", picture);

            query.include("user");
            query.orderByDescending("createdAt");

            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setLimit(FAVOR_ICON_NUM);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> results, ParseException e) {
                    if (e == null) {

                        Logger.d("getComment succeed:"+results.size());
                        // Clearing first means fewer results than before blank the trailing icons;
                        // e.g. three likers after five leaves slots 3 and 4 null.
                        for(int i=0;i<FAVOR_ICON_NUM;i++){
                            mFavorUser[i] = null;//クリア
                        }

                        for(int i=0;i<results.size();i++){
                            mFavorUser[i]= results.get(i).getParseUser("user");
                        }
                        likeIconUpdate();
                    } else {
                        Logger.d(e.getMessage());
                        mGuiHelper.raiseToast("Failed to GetComment");
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
	        // Only exceptions thrown while building or starting the query reach here; query
	        // failures arrive in the callback.
	        mGuiHelper.raiseToast(e.getMessage());
        }
    }

    /**
     * いいねアイコンを更新します
     */
    private void likeIconUpdate(){
        // Each slot is set on every update, so a slot emptied by the query loses its old icon.
        for(int i=0;i<FAVOR_ICON_NUM;i++){
            ParseFile file;
            if(mFavorUser[i] == null){
                mImageViewIcons[i].setImageDrawable(null);
            }else{
                file = mFavorUser[i].getParseFile("profileImage");
                // A user without a profile image gets a blank icon, not the one shown before.
                if(file != null){
                    setProfileIcon(file.getUrl(), mImageViewIcons[i]);
                }else{
                    mImageViewIcons[i].setImageDrawable(null);
                }
            }
        }
    }

    /**
     * プロフィールアイコンを表示します
     * @param urlStr
     * @param imageView
     */
    private void setProfileIcon(String urlStr, ImageView imageView){
        // Shows stat_notify_sync while loading and ic_delete if the load fails, with the shared
        // BitmapCache reusing images already fetched.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                android.R.drawable.stat_notify_sync, android.R.drawable.ic_delete);

        mImageLoader.get(urlStr, listener);
    }
}
