/*
 * Shows the user's pictures as a list. Pictures kept in the local database come first, followed by
 * the current user's PictureImage objects from the server when ParseUtilsEx.isAvailableUser
 * accepts that user. initViews runs on each onStart and after every delete or upload, and wraps
 * each local record in an unsaved ParseObject; the presence of an "author" key later tells local
 * and server entries apart everywhere. The WebImageList adapter draws each row, loading local GIFs
 * from the app's files directory and server GIFs through a download cache, and wires the upload,
 * like, comment, share and delete actions. mPictureList is replaced on every rebuild, and its
 * identity marks which rebuild an async query belongs to; a non-null mProgressDialog or mDialog
 * marks an upload or like change in progress.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.decomotion.database.LocalStorageConnector;
import jp.co.vellato.android.decomotion.model.PictureImage;
import jp.co.vellato.android.decomotion.model.PictureImageCollection;
import jp.co.vellato.android.decomotion.widget.GifView;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class FragmentMypage extends SherlockListFragment {
	private GuiHelper mGuiHelper;
	/**
	 * Rows of the current list, local entries first. Each initViews call makes a new list, so code
	 * still holding an older one can tell it has gone stale.
	 */
	private List<ParseObject> mPictureList = null;
	/**
	 * Display width in pixels, set in onActivityCreated. getView sizes every GIF from it, so
	 * onActivityCreated must run before any row is drawn.
	 */
	private int mScreenWidth;
	/**
	 * Progress dialog of a running like or unlike. While it is non-null, further taps on any like
	 * button are ignored.
	 */
	private Dialog mDialog = null;
	/**
	 * Progress dialog of a running upload. While it is non-null, addNewImage does nothing, so only
	 * one upload runs at a time.
	 */
	private Dialog mProgressDialog;
	
	/**
	 * Inflates only the page layout; the list is filled later, from onStart.
	 */
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		Logger.d( "onCreateView" );
		super.onCreateView( inflater, container, savedInstanceState );
		return inflater.inflate( R.layout.fragment_mypage, container, false );
	}

	public void onActivityCreated( Bundle savedInstanceState ) {
		Logger.d( "onActivityCreated" );
		super.onActivityCreated( savedInstanceState );

		// Must exist before onStart, since initViews, the adapter and every callback here use
		// mGuiHelper.
		mGuiHelper = new GuiHelper( getActivity() );
		mScreenWidth = mGuiHelper.getDisplaySizeWithPixcel().width();

	}

	public void onStart() {
		Logger.d( "onStart" );
		super.onStart();

		// Rebuilding here, rather than once, rereads the local database and the server each time
		// the page comes back into view.
		initViews();
	}

	public void onStop() {
		Logger.d( "onStop" );
		super.onStop();
	}

	private void initViews() {
		mPictureList = new ArrayList<ParseObject>();

		// Detaches the old adapter, so the list stays empty while the new rows are gathered.
		setListAdapter( null );
		
		PictureImageCollection collection = getPictureImageCollection();

		for( PictureImage pi : collection ){
			String filename = pi.getLocalFilename();
			int dbId = pi.getId();
			
			// local entries carry the file name in "image" and the database id in "createdAt"
			ParseObject obj = new ParseObject( "PictureImage" );
			obj.put( "image",  filename );
			obj.put( "createdAt", dbId );
			
			mPictureList.add( obj );
		}
		
		// Without an accepted user only the local entries are shown at once; otherwise the adapter
		// is set in the query callback.
		if( ParseUtilsEx.isAvailableUser( ParseUser.getCurrentUser() ) ) {
			// アップロードしたものをサーバーから取得
			getPictureList();
		} else {
			setListAdapter( new WebImageList( getActivity(), mPictureList ) );
		}
	}
	
	/**
	 * Queries the current user's server pictures, newest first, trying the network before the
	 * query cache. The results are appended after the local entries, and then the adapter is set.
	 */
	private void getPictureList() {
		// initViews may start a newer list before this query returns; its results then go nowhere.
		final List<ParseObject> pictureList = mPictureList;
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>( "PictureImage" );
		// Because every result has an "author", deletePictureImage and getView treat these entries
		// as server pictures.
		query.whereExists( "author" );
		query.include( "author" );
		query.whereEqualTo( "author", ParseUser.getCurrentUser() );
		query.orderByDescending( "createdAt" );
		query.setCachePolicy( ParseQuery.CachePolicy.NETWORK_ELSE_CACHE );
		query.findInBackground( new FindCallback<ParseObject>() {
			@Override
			public void done( List<ParseObject> results, ParseException e ) {
				if( pictureList != mPictureList ) {
					return;
				}
				if( e == null ) {
					for( ParseObject obj : results ) {
						mPictureList.add( obj );
					}

					// The fragment may have been detached while the query ran; without an activity
					// no adapter can be built.
					if( getActivity() != null ) {
						setListAdapter( new WebImageList( getActivity(), mPictureList ) );
					} else {
						Logger.d( "getActivity() is null" );
					}
				} else {
					Logger.d( e.getMessage() );
					e.printStackTrace();
					mGuiHelper.raiseToast( "getTask Failed" );
					// The local pictures are listed all the same.
					if( getActivity() != null ) {
						setListAdapter( new WebImageList( getActivity(), mPictureList ) );
					}
				}
			}
		});
	}

	/**
	 * Reads every picture record from the local database.
	 */
	private PictureImageCollection getPictureImageCollection()
	{
		LocalStorageConnector dbConnector = LocalStorageConnector.getInstance( getActivity() );
		return dbConnector.getPictureImageList();
	}
	
	/**
	 * Entries without an "author" key are removed from the local database by the id stored in
	 * "createdAt"; server entries are deleted on the server. The list is rebuilt afterwards even
	 * when deletion failed.
	 */
	private void deletePictureImage( ParseObject parseObj )
	{
		if ( !parseObj.containsKey( "author" ) )
		{
			int dbId = parseObj.getInt("createdAt");
			LocalStorageConnector dbConnector = LocalStorageConnector.getInstance( getActivity() );
			if ( !dbConnector.deletePictureImage(dbId) )
			{
				mGuiHelper.raiseToast( "db delete failed" );
			}
		} else {
			deleteServerPictureImage( parseObj );
		}
		initViews();
	}
	
	/**
	 * Deletes synchronously, so the rebuild in deletePictureImage only queries the server after
	 * the delete has returned. A ParseException is logged and reported by a toast.
	 */
	private void deleteServerPictureImage( ParseObject parseObj )
	{
		try {		
			parseObj.delete();
		} catch (ParseException e) {
			Logger.e( e.getMessage() );
			e.printStackTrace();
			mGuiHelper.raiseToast( "failed to delete" );
		}
	}

	/**
	 * Uploading needs an accepted user. Otherwise a hint is shown and ActivitySetting is opened.
	 */
	private void pressUploadImage( ParseObject parseObj ) {
		if( ParseUtilsEx.isAvailableUser( ParseUser.getCurrentUser() ) ) {
			postImage( parseObj );
		} else {
			mGuiHelper.raiseToast( getString( R.string.please_login ) );
			showSettingActivity();
		}
	}

	/**
	 * Resolves the local entry's file in the app's files directory and hands its path and database
	 * id to addNewImage.
	 */
	private void postImage( ParseObject parseObj ) {
		String filename = parseObj.getString("image");
		int dbId = parseObj.getInt("createdAt");
		addNewImage( new File( getActivity().getFilesDir(), filename ).getAbsolutePath(), dbId );
	}
	
	/**
	 * Uploads in two steps: first the GIF bytes as a ParseFile, then a new PictureImage object
	 * pointing to that file with zero likes and comments. The local record is deleted only after
	 * both saves succeed, so a failed upload keeps the picture in the local list.
	 */
	private void addNewImage( String imageFileName, final int dbId )
	{
		if (mProgressDialog == null)
		{
			// The upload may end after the user has left this page.
			final Context context = getActivity().getApplicationContext();
			mProgressDialog = new Dialog( getActivity() );
			mProgressDialog.setTitle( getString( R.string.uploading ) );
			mProgressDialog.setCancelable( false );
			mProgressDialog.show();
			
			// The server file name comes from the clock, so 12345 ms gives "12345.gif"; the local
			// file name is not reused.
			final String fileName = Long.toString( System.currentTimeMillis() ) + ".gif";
	
			byte[] data = null;
	        try {
				data = FileEx.readByteArray( new File( imageFileName ) );
	        } catch (Exception e) {
	        	Logger.e( e.getMessage(), e );
	        	mProgressDialog.dismiss();
	        	mProgressDialog = null;
	        	return;
	        }
	        
	        // create parse file
	        final ParseFile file = new ParseFile( fileName, data );
	
	        // upload to server
	        file.saveInBackground( new SaveCallback() {
	            public void done( ParseException e ) {
	                // A failed file save only closes the dialog; no PictureImage object is created
	                // and the local record stays.
	                if( e != null ) {
	                	Logger.e( e.getMessage(), e );
	                	
	                	if( mProgressDialog != null ) {
	                		mProgressDialog.dismiss();
	                		mProgressDialog = null;
	                	}
	                } else {
	                    Logger.d( "File upload Success!" );
	
	                    final ParseObject postText = new ParseObject( "PictureImage" );
	                    ParseUser user = ParseUser.getCurrentUser();
	                    postText.put( "author", user );
	                    postText.put( "image", file );
	                    postText.put( "favor", 0 );
	                    postText.put( "commentCount", 0 );
	
	                    // upload text
	                    postText.saveInBackground( new SaveCallback() {
	                        public void done( ParseException e ) {
	                        	// Update GUI.
	                        	if( mProgressDialog != null ) {
		                    		mProgressDialog.dismiss();
		                    		mProgressDialog = null;
		                    	}
	
	                            // The dialog is already closed before this test, so another upload
	                            // can start after success or failure alike.
	                            if( e != null ) {
									// Error occured
									mGuiHelper.raiseToast( "Failed to post data" );
									Logger.e( e.getMessage(), e );
								} else {
									// Uses the application context captured before the upload
									// began, since the fragment may no longer have an activity.
									LocalStorageConnector dbConnector = LocalStorageConnector.getInstance( context );
									dbConnector.deletePictureImage( dbId );
									
									// Rebuilding the list moves the uploaded picture from the
									// local section to the server section, while the page is
									// still shown.
									if( getActivity() != null ) {
										mGuiHelper.raiseToast( getString( R.string.post_complete ) );
										initViews();
									}
								}
	                        }
	                    });
	                }
	            }
	        });
		}
	}
	
	private void showSettingActivity() {
		Intent intent = new Intent( getActivity(), ActivitySetting.class );
		startActivity( intent );
	}

	/**
	 * The intent carries no extras; the object is passed through
	 * DecoMotionApplication.setParseObject before ActivityDetail starts.
	 */
	private void showDetail( ParseObject parseObj ) {
		DecoMotionApplication.setParseObject( parseObj );
		Intent intent = new Intent();
		intent.setClass( getActivity(), ActivityDetail.class );
		startActivity( intent );
	}

	/**
	 * Adapter over mPictureList that draws each entry as a cell_mypage row. Local and server
	 * entries get different controls.
	 */
	private class WebImageList extends ArrayAdapter<ParseObject> {
		private LayoutInflater mInflater;

		public WebImageList( Context context, List<ParseObject> objects ) {
			super( context, 0, objects );
			mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		
	    /**
	     * Rows are never enabled as list items; only the buttons and GIF inside a row react to
	     * taps.
	     */
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled( int position ) {
	        return false;
	    }

		@Override
		public View getView( int position, View reusedView, ViewGroup parent ) {
			final ParseObject pictureImage = this.getItem( position );
			ViewHolder holder;
			// A row view is inflated only when no recycled view is given. Its child views are
			// looked up once and kept in a ViewHolder stored as the row's tag.
			if( reusedView == null ) {
				reusedView = mInflater.inflate( R.layout.cell_mypage, null );

				holder = new ViewHolder();
				holder.buttonSetting = reusedView.findViewById( R.id.imageView_setting );
				holder.imageViewLike = reusedView.findViewById( R.id.imageView_like );
				holder.textViewLike = (TextView) reusedView.findViewById( R.id.textView_like );
				holder.gifView = (GifView) reusedView.findViewById( R.id.gifView );
				holder.textUpload = reusedView.findViewById( R.id.textView_upload );
				holder.buttonUpload = reusedView.findViewById( R.id.imageView_upload );
				holder.mediaIcon = (ImageView) reusedView.findViewById( R.id.mediaIcon );
				
				holder.imageViewComment = reusedView.findViewById( R.id.imageView_comment );
				holder.textViewComment = (TextView) reusedView.findViewById( R.id.textView_comment );
				holder.btnFacebook = reusedView.findViewById( R.id.share_facebook );
				holder.btnTwitter = reusedView.findViewById( R.id.share_twitter );
				holder.btnLine = reusedView.findViewById( R.id.share_line );
				holder.btnGooglePlus = reusedView.findViewById( R.id.share_google );
				holder.btnMail = reusedView.findViewById( R.id.share_mail );
				holder.paddingFacebook = reusedView.findViewById( R.id.padding_fb );
				holder.paddingTwitter = reusedView.findViewById( R.id.padding_twitter );
				holder.paddingLine = reusedView.findViewById( R.id.padding_line );
				holder.paddingGooglePlus = reusedView.findViewById( R.id.padding_google );
				
				// The GIF is the screen width minus the pixels getPixelFromDip gives for 40, at a
				// 3:4 width-to-height ratio. For example, a 720 px screen with an 80 px margin
				// gives 640 by 853 (2560 / 3, rounded down).
				int width = mScreenWidth - mGuiHelper.getPixelFromDip( getActivity(), 40 );
				holder.gifView.getLayoutParams().width  = width;
				holder.gifView.getLayoutParams().height = width * 4 / 3;

				reusedView.setTag( holder );
			}else{
				holder = (ViewHolder) reusedView.getTag();
			}
			// reset values
			holder.mediaIcon.setAlpha( 0.0F );
			// A recycled row may still show the previous entry's picture or play icon, so both are
			// cleared before this entry's content loads.
			holder.gifView.setImageDrawable( null );

			// Local entries get no likes, comments or sharing, only an upload button. The GIF file
			// is resolved on a worker thread and set on the UI thread.
			if( !pictureImage.containsKey( "author" ) ) {
				final ViewHolder holderRef = holder;
				
				new Thread( new Runnable() {
		              public void run() {
		                  final String filename = pictureImage.getString( "image" );
		                  // The page may have been left meanwhile, and getActivity() then gives null.
		                  final Activity activity = getActivity();
		          		  
		          		  if( activity != null ) {
		                      final File file = new File( activity.getFilesDir(), filename );
		          			  activity.runOnUiThread( new Runnable() {
				          		  public void run() {
				          			holderRef.gifView.setFilepath( file.getAbsolutePath() );
				          		  }
				              });
		          		  }
		              }
		          }).start();

				holder.imageViewLike.setVisibility( View.GONE );
				holder.textViewLike.setVisibility( View.GONE );
				holder.imageViewComment.setVisibility( View.GONE );
				holder.textViewComment.setVisibility( View.GONE );
				
				// These are the same share views the holder fields hold, looked up again by id.
				reusedView.findViewById( R.id.share_facebook ).setVisibility( View.GONE );
				reusedView.findViewById( R.id.share_twitter ).setVisibility( View.GONE );
				reusedView.findViewById( R.id.share_line ).setVisibility( View.GONE );
				reusedView.findViewById( R.id.share_google ).setVisibility( View.GONE );
				reusedView.findViewById( R.id.share_mail ).setVisibility( View.GONE );
				holder.paddingFacebook.setVisibility( View.GONE );
				holder.paddingTwitter.setVisibility( View.GONE );
				holder.paddingLine.setVisibility( View.GONE );
				holder.paddingGooglePlus.setVisibility( View.GONE );
				// A server entry's download still running for this row finds another tag.
				holder.gifView.setTag( pictureImage.getString( "image" ) );

				holder.textUpload.setVisibility( View.VISIBLE );
				holder.buttonUpload.setVisibility( View.VISIBLE );
				// Upload is offered for local entries only, and the tap goes through the user
				// check in pressUploadImage.
				holder.buttonUpload.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						pressUploadImage( pictureImage );
					}
				} );
			} else {
				// Server entries show like and comment counts and share buttons, and hide the
				// upload controls.
				holder.textViewLike.setVisibility( View.VISIBLE );
				holder.imageViewLike.setVisibility( View.VISIBLE );

				final ViewHolder holderRef = holder;
				holder.imageViewLike.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						pressLikeButton( pictureImage, holderRef.imageViewLike, holderRef.textViewLike );
					}
				});

				// The count is whatever the object's "favor" field holds right now, shown as text.
				holder.textViewLike.setText( "" + pictureImage.get( "favor" ) );

				// 設定
				Map<String, ParseObject> myFavors = DecoMotionApplication.getMyFavors();
				// The liked state is set only once the favors map is loaded. The map's keys are
				// object ids, and a present id marks this picture as liked.
				if (myFavors != null )
				{
					boolean hasFavored = DecoMotionApplication.getMyFavors().containsKey( pictureImage.getObjectId() );
					holder.imageViewLike.setSelected( hasFavored );
				}

				holder.textViewComment.setVisibility( View.VISIBLE );
				holder.textViewComment.setText( "" + pictureImage.get( "commentCount" ) );
				holder.imageViewComment.setVisibility( View.VISIBLE );
				// Tapping the comment icon opens the detail screen for this picture.
				holder.imageViewComment.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						showDetail( pictureImage );
					}
				});
				
				// Each share button and its padding view show only when hasApp2 returns true for
				// the package name tested. The buttons pass 0 to 4 to
				// ActivityMain.pressShareImage, in the order they appear here.
				if( mGuiHelper.hasApp2( "com.facebook.katana" ) ) {
					holder.btnFacebook.setVisibility( View.VISIBLE );
					holder.paddingFacebook.setVisibility( View.VISIBLE );
					holder.btnFacebook.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							ActivityMain.pressShareImage( getActivity(), pictureImage, 0 );
						}
					});
				} else {
					holder.btnFacebook.setVisibility( View.GONE );
					holder.paddingFacebook.setVisibility( View.GONE );
				}
				
				if( mGuiHelper.hasApp2( "com.twitter.android" ) ) {
					holder.btnTwitter.setVisibility( View.VISIBLE );
					holder.paddingTwitter.setVisibility( View.VISIBLE );
					holder.btnTwitter.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							ActivityMain.pressShareImage( getActivity(), pictureImage, 1 );
						}
					});
				} else {
					holder.btnTwitter.setVisibility( View.GONE );
					holder.paddingTwitter.setVisibility( View.GONE );
				}
				
				if( mGuiHelper.hasApp2( "jp.naver.line.android" ) ) {
					holder.btnLine.setVisibility( View.VISIBLE );
					holder.paddingLine.setVisibility( View.VISIBLE );
					holder.btnLine.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							ActivityMain.pressShareImage( getActivity(), pictureImage, 2 );
						}
					});
				} else {
					holder.btnLine.setVisibility( View.GONE );
					holder.paddingLine.setVisibility( View.GONE );
				}
				
				if( mGuiHelper.hasApp2( "com.google.android.apps.plus" ) ) {
					holder.btnGooglePlus.setVisibility( View.VISIBLE );
					holder.paddingGooglePlus.setVisibility( View.VISIBLE );
					holder.btnGooglePlus.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick( View v ) {
							ActivityMain.pressShareImage( getActivity(), pictureImage, 3 );
						}
					});
				} else {
					holder.btnGooglePlus.setVisibility( View.GONE );
					holder.paddingGooglePlus.setVisibility( View.GONE );
				}
				
				// The mail button has no app check and, unlike the others, no padding view to
				// toggle.
				holder.btnMail.setVisibility( View.VISIBLE );
				holder.btnMail.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick( View v ) {
						ActivityMain.pressShareImage( getActivity(), pictureImage, 4 );
					}
				});
				
				holder.textUpload.setVisibility( View.GONE );
				holder.buttonUpload.setVisibility( View.GONE );

				// The view is tagged with the object id before the download starts, so setGif can
				// tell whether the row still shows this entry when the data arrives.
				String url = pictureImage.getParseFile("image").getUrl();
				holder.gifView.setTag( pictureImage.getObjectId() );
				setGif( url, String.valueOf( pictureImage.getObjectId() ), holder.gifView );
			}
			// Delete works for both kinds of entry. The tap first shows a two-button confirmation,
			// and deletePictureImage then chooses local or server deletion.
			holder.buttonSetting.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					mGuiHelper.createAlertDialogWithTwoButtons( "",
							getString( R.string.sure_delete ),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									deletePictureImage( pictureImage );
								}

							}, getString( android.R.string.ok ) )
							.show();

				}
			});
			
			final ViewHolder holderRef = holder;
			// Tapping the GIF toggles playback through changeAnim. A true result shows the play
			// icon and false the pause icon; the icon is made opaque, animated with play_icon, and
			// kept at its end state by setFillAfter.
			holder.gifView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Animation anim = AnimationUtils.loadAnimation( getActivity(), R.anim.play_icon );
					anim.setFillAfter( true );
					if( holderRef.gifView.changeAnim() ) {
						holderRef.mediaIcon.setImageResource( android.R.drawable.ic_media_play );
					} else {
						holderRef.mediaIcon.setImageResource( android.R.drawable.ic_media_pause );
					}
					holderRef.mediaIcon.setAlpha( 1.0F );
					holderRef.mediaIcon.startAnimation( anim );
				}
			});
			
			return reusedView;
		}

		/**
		 * Child views of one row, found once at inflation and reused for as long as the row is
		 * recycled.
		 */
		private class ViewHolder {
			View buttonSetting;
			View imageViewLike;
			TextView textViewLike;
			GifView gifView;
			View textUpload;
			View buttonUpload;
			ImageView mediaIcon;
			View imageViewComment;
			TextView textViewComment;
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
	
	
		/**
		 * Loads a server GIF on a worker thread. A cached path for the tag is used directly;
		 * otherwise the URL is fetched with GET, written to a file named by the tag in the cache
		 * directory, and registered in the cache. The view is updated only if its tag still equals
		 * this tag, since the row may have been reused for another entry in the meantime.
		 */
		private void setGif( final String urlStr, final String tag, final GifView gifView )
		{
			Thread thread = new Thread( new Runnable() {
				public void run() {
					if ( DecoMotionApplication.sImageCache.hasImage(tag) )
					{
						Logger.d( "use cache. tag:" + tag );
						
						if( gifView.getTag().toString().equals( tag ) ) {
							if( getActivity() != null ) {
								getActivity().runOnUiThread( new Runnable() {
									@Override
									public void run() {
										gifView.setFilepath( DecoMotionApplication.sImageCache.getImagePath(tag) );
									}
								});
							}
						}
					} else {
						Logger.d( "no cache. tag:" + tag );
						
						HttpURLConnection conn = null;
						try {
							URL url = new URL( urlStr );
							Logger.d("Request url is" + url.toString());
	
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.connect();
	
							// レス取得
							InputStream is = conn.getInputStream();
							// The whole response is read into memory, then written to the cache
							// file in one call.
							byte[] res = DecoMotionApplication.toBytes(is);
							is.close();
							
							File file = new File( DecoMotionApplication.sImageCache.getCacheDir(), tag );
							// 取得したgifをファイルに保存
							FileEx.writeByteArray(res, file.getAbsolutePath() );
							DecoMotionApplication.sImageCache.putImagePath( tag, file.getAbsolutePath() );
	
							if( gifView.getTag().toString().equals( tag ) ) {
								if( getActivity() != null ) {
									getActivity().runOnUiThread( new Runnable() {
										public void run() {
											gifView.setFilepath( file.getAbsolutePath() );
										}
									});
								}
							}
						} catch (Exception e) {
							// A download or write failure is logged and shown as a toast; the row
							// keeps the empty picture set in getView.
							mGuiHelper.raiseToast(e.getMessage());
							e.printStackTrace();
						}
						finally
						{
							// conn stays null when the URL fails before a connection is opened.
							if (conn != null)
							{
								conn.disconnect();
							}
						}
					}
	            }
	        });
			thread.start();
		}
		
		/**
		 * Toggles the user's like on a server picture: an id already in the favors map is unliked,
		 * and any other picture is liked for the current user. Nothing happens before the favors
		 * map is loaded or while another like change runs, and a non-cancelable progress dialog
		 * stays up until the save callback.
		 */
		private void pressLikeButton( final ParseObject pictureImage, final View btnLike, final TextView textLike ) {
			Map<String, ParseObject> myFavors = DecoMotionApplication
					.getMyFavors();
			if (myFavors != null) {
				if (mDialog == null) {
					mDialog = mGuiHelper
							.createProgressDialog( getString( R.string.processing ) );
					mDialog.setCancelable( false );
					mDialog.show();
					if (myFavors.containsKey( pictureImage.getObjectId() )) {
						ParseUtilsEx.removeFavor(pictureImage, myFavors,
								new SaveCallback() {

									@Override
									public void done(ParseException e) {
										// On success the count is reread from the same object's
										// "favor" field; on failure the button keeps its previous
										// state.
										if (e == null) {
											btnLike.setSelected( false );
											textLike.setText( ""
													+ pictureImage
															.get( "favor" ) );
										} else {
											mGuiHelper
													.raiseToast( "Failed to remove favor" );
										}
										// Cleared in both outcomes, so the next tap on a like
										// button is accepted.
										mDialog.dismiss();
										mDialog = null;
									}
								});
					} else {
						ParseUtilsEx.addFavor( pictureImage,
								ParseUser.getCurrentUser(), myFavors,
								new SaveCallback() {

									@Override
									public void done(ParseException e) {
										if (e == null) {
											btnLike.setSelected( true );
											textLike.setText( ""
													+ pictureImage
															.get( "favor" ) );
										} else {
											mGuiHelper
													.raiseToast( "Failed to add favor" );
										}
										mDialog.dismiss();
										mDialog = null;
									}
								});
					}
				}
			}
		}
	}
}
