/*
 * Shows the account settings screen, switching between a logged-in layout (profile image, screen
 * name and edit button) and a logged-out layout (Facebook, Twitter, login and signup buttons)
 * according to ParseUtilsEx.isAvailableUser on the current Parse user. initViews is re-run after
 * login, signup and logout so the screen follows the session without restarting the activity.
 * These flows reset or reload the favors cache held by DecoMotionApplication and raise
 * ActivityMain.sRefreshFlag. Signup compresses a bitmap to JPEG, uploads it as a ParseFile, writes
 * the same image locally under a name recorded in SettingManager, then saves screenName and
 * profileImage on the user. setProfileImage reuses that local file when its recorded name matches
 * the user's current file, and otherwise downloads and re-caches the image.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.FetchMyFavorsAsyncTask;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class ActivitySetting extends SherlockFragmentActivity implements OnClickListener {

	/**
	 * Request code for EditMyProfileActivity. onActivityResult hands every other request code to
	 * ParseFacebookUtils.finishAuthentication.
	 */
	private static final int REQUEST_EDIT_PROFILE = 1;

	/**
	 * MENU_OTHERS is the overflow submenu itself; the three ids below are its entries and are
	 * dispatched in onOptionsItemSelected.
	 */
	private static final int MENU_OTHERS = 1;
	private static final int MENU_OTHERS_EDITPROFILE = 10;
	private static final int MENU_OTHERS_LOGOUT = 11;
	private static final int MENU_OTHERS_APPINFO = 12;

	/**
	 * Holds the name of the locally cached profile image file, which setProfileImage compares
	 * against the server file name.
	 */
	private SettingManager mSettingManager;
	private GuiHelper mGuiHelper = new GuiHelper(this);

	private ImageView mProfileImage;
	private TextView mTextScreenName;
	private Button mBtnChangeProfile;
	private Button mLoginFacebookButton;
	private Button mLoginTwitterButton;
	private Button mBtnLogin;
	private Button mBtnSignup;
	/**
	 * Set in onCreateOptionsMenu. onMenuItemSelected and onKeyUp use it, so they rely on the menu
	 * having been created first.
	 */
	private Menu mMainMenu;
	/**
	 * Serves as the Intent context inside anonymous listeners and is checked with isFinishing
	 * before a late bitmap is shown.
	 */
	private Activity mCurrentActivity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before initViews, because the logged-in path of initViews calls setProfileImage,
		// which reads it.
		mSettingManager = SettingManager.getInstance(this);

		// requestWindowFeature inside initActionBar must run before setContentView, and initViews
		// needs the inflated layout for findViewById.
		initActionBar();
		setContentView(R.layout.activity_setting);
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	private void initViews() {


		mProfileImage = (ImageView) findViewById(R.id.setting_ProfileImage);
		mTextScreenName = (TextView) findViewById(R.id.setting_userNameText);
		mBtnChangeProfile = (Button) findViewById(R.id.button_edit_profile);

		mLoginFacebookButton = (Button) findViewById(R.id.login_facebookButton);
		mLoginTwitterButton = (Button) findViewById(R.id.login_twitterButton);
		mBtnLogin = (Button) findViewById(R.id.button_login);
		mBtnSignup = (Button) findViewById(R.id.button_signup);

		findViewById(R.id.textView_userpolicy).setOnClickListener(this);
		findViewById(R.id.textView_copyrights).setOnClickListener(this);

		// Logged-in path: only the profile views get listeners, and they go to mButtonClick rather
		// than to this activity's onClick.
		if (ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
			mLoginFacebookButton.setVisibility(View.GONE);
			mLoginTwitterButton.setVisibility(View.GONE);
			mBtnLogin.setVisibility(View.GONE);
			mBtnSignup.setVisibility(View.GONE);
			mProfileImage.setVisibility(View.VISIBLE);
			mTextScreenName.setVisibility(View.VISIBLE);
			mBtnChangeProfile.setVisibility(View.VISIBLE);

			mProfileImage.setOnClickListener(mButtonClick);
			mTextScreenName.setOnClickListener(mButtonClick);
			mBtnChangeProfile.setOnClickListener(mButtonClick);

			ParseUser currentUser = ParseUser.getCurrentUser();
			// Shows whatever screenName the user object holds; both signup paths store one before
			// the first display.
			mTextScreenName.setText(currentUser.getString("screenName"));
			// The image loads asynchronously, so the view is briefly blank.
			setProfileImage();
		} else {
			mLoginFacebookButton.setVisibility(View.VISIBLE);
			mLoginTwitterButton.setVisibility(View.VISIBLE);
			mBtnLogin.setVisibility(View.VISIBLE);
			mBtnSignup.setVisibility(View.VISIBLE);
			mProfileImage.setVisibility(View.GONE);
			mTextScreenName.setVisibility(View.GONE);
			mBtnChangeProfile.setVisibility(View.GONE);

			mLoginFacebookButton.setOnClickListener(this);
			mLoginTwitterButton.setOnClickListener(this);
			mBtnLogin.setOnClickListener(this);
			mBtnSignup.setOnClickListener(this);
		}
	}

	/**
	 * The progress dialog only covers a fixed one-second pause. ParseUser.logOut has already
	 * returned when the delayed dismiss fires, and onDismiss then calls initViews to show the
	 * logged-out layout.
	 */
	private void logOut() {
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				initViews();
			}
		});
		dialog.show();
		ParseUser.logOut();
		Logger.d("User logout");
		// The cached favors belong to the previous user, so they are replaced with an empty map.
		DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
		// Same static flag that onClick raises when a login or signup flow starts.
		ActivityMain.sRefreshFlag = true;
		//とりあえず表示時間を1秒
		(new Handler()).postDelayed(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 1000);
	}

	//===================================================
	//ActionBar用のメソッドオーバーライド
	//===================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the edit screen refreshes the name and image; a cancel leaves them
		// as they are. Any other request code is passed to
		// ParseFacebookUtils.finishAuthentication, which completes a Facebook login started by
		// ParseFacebookUtils.logIn in doOAuthLogin.
		if (requestCode == REQUEST_EDIT_PROFILE) {
			if (resultCode == RESULT_OK) {
				ParseUser currentUser = ParseUser.getCurrentUser();
				mTextScreenName.setText(currentUser.getString("screenName"));

				setProfileImage();
			}
		} else {
			//Facebook Singleton
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		}
	}

	/**
	 * Enables Up navigation; the resulting android.R.id.home selection is handled in
	 * onOptionsItemSelected by finish().
	 */
	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		actionbar.setSubtitle(R.string.menu_others_setting);
		final ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.titlebar));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}

	/**
	 * Builds one always-shown overflow submenu holding edit profile, logout and app info.
	 * Visibility of the first two is not decided here but each time the submenu is selected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mMainMenu = menu;

		// その他
		SubMenu subMenuOthers = menu.addSubMenu(Menu.NONE, MENU_OTHERS, 1, R.string.menu_others);
		MenuItem subMenu1Item = subMenuOthers.getItem();
		subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenuOthers.add(Menu.NONE, MENU_OTHERS_EDITPROFILE, 10, R.string.menu_others_edit_profile).setIcon(
				android.R.drawable.ic_menu_edit);
		subMenuOthers.add(Menu.NONE, MENU_OTHERS_LOGOUT, 11, R.string.menu_others_logout).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		subMenuOthers.add(Menu.NONE, MENU_OTHERS_APPINFO, 12, R.string.menu_others_info).setIcon(
				android.R.drawable.ic_menu_info_details);

		return true;
	}

	/**
	 * Selecting MENU_OTHERS re-checks the session, so logout and edit profile are visible only
	 * while the current user is available.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		if (item.getItemId() == MENU_OTHERS) {
			if (ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
				mMainMenu.findItem(MENU_OTHERS_LOGOUT).setVisible(true);
				mMainMenu.findItem(MENU_OTHERS_EDITPROFILE).setVisible(true);
			} else {
				mMainMenu.findItem(MENU_OTHERS_LOGOUT).setVisible(false);
				mMainMenu.findItem(MENU_OTHERS_EDITPROFILE).setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case MENU_OTHERS_EDITPROFILE:
			startActivityForResult(new Intent(mCurrentActivity, EditMyProfileActivity.class), REQUEST_EDIT_PROFILE);
			break;
		case MENU_OTHERS_LOGOUT:
			logOut();
			break;
		case MENU_OTHERS_APPINFO:
			mGuiHelper.createAppInfoDialog2(R.drawable.ic_launcher, getResources().getStringArray(R.array.app_info_dialog2)).show();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The hardware menu key opens the MENU_OTHERS submenu directly and consumes the event; other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMainMenu.performIdentifierAction(MENU_OTHERS, 0);
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * The login-group buttons are matched by reference and the two text links by view id; no view
	 * matches both blocks. The refresh flag is set as soon as a flow starts, before its outcome is
	 * known.
	 */
	@Override
	public void onClick(View v) {
		// The integer selects the provider inside doOAuthLogin, where any value other than 1 or 2
		// throws IllegalStateException.
		if (v == mLoginFacebookButton) {
			// 2: Facebook
			doOAuthLogin(2);
			ActivityMain.sRefreshFlag = true;
		} else if (v == mLoginTwitterButton) {
			// 1: Twitter
			doOAuthLogin(1);
			ActivityMain.sRefreshFlag = true;
		} else if (v == mBtnLogin) {
			doLogin();
			ActivityMain.sRefreshFlag = true;
		} else if (v == mBtnSignup) {
			doSignup();
			ActivityMain.sRefreshFlag = true;
		}

		switch (v.getId()) {
		case R.id.textView_userpolicy:
			callBrowser("http://www.vendor.example/privacy.html");
			break;
		case R.id.textView_copyrights:
			mGuiHelper.createAppInfoDialog2(R.drawable.ic_launcher, getResources().getStringArray(R.array.app_info_dialog2)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * startActivity throws ActivityNotFoundException if no installed app handles ACTION_VIEW for
	 * the URL.
	 */
	private void callBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	//===================================================
	//ここから独自メソッド
	//===================================================

	private void doSignup() {
		// Reuses the login dialog layout and relabels its login button for signup. The dialog
		// stays open on validation or server errors so the user can retry, and closes only after
		// signUpInBackground succeeds.
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.signup);
		dialog.setContentView(R.layout.dialog_login);
		dialog.show();
		final TextView textViewUsername = (TextView) dialog.findViewById(R.id.editText_username);
		final TextView textViewPassword = (TextView) dialog.findViewById(R.id.editText_password);

		final Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		final Button btnSignup = (Button) dialog.findViewById(R.id.button_login);
		btnSignup.setText(R.string.signup);

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnSignup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = textViewUsername.getText().toString().trim();
				String password = textViewPassword.getText().toString().trim();

				// Both fields need at least four characters after trimming; for example "ab c "
				// trims to "ab c", length 4, and passes. The username is checked first, so only
				// one error shows at a time.
				if (username.length() < 4) {
					textViewUsername.setError(getString(R.string.message_four_letters));
				} else if (password.length() < 4) {
					textViewPassword.setError(getString(R.string.message_four_letters));
				} else {
					// On success Parse makes the new user the current user, which uploadImage
					// relies on through ParseUser.getCurrentUser().
					ParseUser user = new ParseUser();
					user.setUsername(username);
					user.setPassword(password);
					user.signUpInBackground(new SignUpCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								uploadImage(); //画像アップロード
								dialog.dismiss();
							} else {
								Logger.e(e.getMessage());
								// A taken username gets its own message; other codes show the raw code and text.
								if (e.getCode() == ParseException.USERNAME_TAKEN) {
									mGuiHelper.raiseToast(getString(R.string.message_id_inavailable));
								} else {
									mGuiHelper.raiseToast("sign up failed code:" + e.getCode() + " " + e.getMessage());
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Gives a freshly signed-up user the launcher icon as profile image. The chain runs upload,
	 * then the local copy, then saving screenName and profileImage on the user. A failed upload
	 * stops the chain before the user is changed.
	 */
	private void uploadImage() {
		// 新規ユーザーにデフォルト画像をプロフィール画像として設定する
		final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		final ParseUser user = ParseUser.getCurrentUser();
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality the compressor accepts.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		final byte[] data = os.toByteArray();
		// Joins the objectId with the current milliseconds, so an objectId "abc" at 1000 ms gives
		// "abc-1000.jpg", and each upload gets a new name.
		final String imageFileName = user.getObjectId() + "-" + Long.toString(System.currentTimeMillis()) + ".jpg";
		final ParseFile parseFile = new ParseFile(imageFileName, data);

		parseFile.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					Logger.e(e.getMessage(), e);
					mGuiHelper.raiseToast("Failed to upload user info, try again");
				} else {
					FileOutputStream out = null;
					try {
						//ローカルストレージにも同じ画像を保存しておく
						out = openFileOutput(imageFileName, Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						// If openFileOutput throws, no name is recorded, yet the user is still
						// updated below, since the catch does not return.
						mSettingManager.setProfileImageName(imageFileName);
						Logger.d("Success save profile image");
					} catch (Exception ef) {
						Logger.e(ef.getMessage(), ef);
						mGuiHelper.raiseToast(ef.getMessage());
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e1) {
							Logger.e(e1.getMessage(), e1);
						}
					}
					Logger.d("Success to upload file");
					//ParseUserに画像の情報を入れる
					user.put("screenName", "no name");
					// Stores the uploaded ParseFile, which setProfileImage later reads with
					// getParseFile("profileImage").
					user.put("profileImage", parseFile);
					user.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								Logger.d("Success to create new User");
								// Switches to the logged-in layout and starts the new account with
								// an empty favors cache.
								initViews();
								DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
							} else {
								Logger.e(e.getMessage());
								mGuiHelper.raiseToast("Failed to Create new User");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Same dialog and four-character checks as doSignup, but calls ParseUser.logInInBackground.
	 * Success reloads the favors through mMyFavorCallback and switches to the logged-in layout.
	 */
	private void doLogin() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.login);
		dialog.setContentView(R.layout.dialog_login);
		dialog.show();
		final TextView textViewUsername = (TextView) dialog.findViewById(R.id.editText_username);
		final TextView textViewPassword = (TextView) dialog.findViewById(R.id.editText_password);

		final Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		final Button btnLogin = (Button) dialog.findViewById(R.id.button_login);
		btnLogin.setText(R.string.login);

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = textViewUsername.getText().toString().trim();
				String password = textViewPassword.getText().toString().trim();

				if (username.length() < 4) {
					textViewUsername.setError(getString(R.string.message_four_letters));
				} else if (password.length() < 4) {
					textViewPassword.setError(getString(R.string.message_four_letters));
				} else {
					ParseUser.logInInBackground(username, password, new LogInCallback() {

						@Override
						public void done(ParseUser user, ParseException e) {
							// The callback tests user rather than e; a null user counts as
							// failure, and e is read for its code.
							if (user != null) {
								//とりあえずユーザーのふぇ設定をMyFavoritesのキャッシュに保存しておく
								// restartLoader: a loader kept from an earlier login would hand back that user's favors.
								getSupportLoaderManager().restartLoader(0, null, mMyFavorCallback);
								initViews();
								dialog.dismiss();
							} else {
								Logger.e(e.getMessage());
								// OBJECT_NOT_FOUND covers a wrong username or password.
								if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
									mGuiHelper.raiseToast(getString(R.string.message_incorrect_id));
								} else {
									mGuiHelper.raiseToast("code :" + e.getCode() + " " + e.getMessage());
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The shared callback always dismisses the progress dialog and rebuilds the views. Its checks
	 * run in a fixed order: an error first, then a null user as a cancel, then isNew routes to the
	 * two-argument doSignup to store a default name and image, and only an existing available user
	 * reloads favors.
	 */
	private void doOAuthLogin(int oauthProvider) {
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		// The back key cannot close this dialog; in this file only the login callback dismisses
		// it.
		dialog.setCancelable(false);
		dialog.show();

		final LogInCallback loginCallback = new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				if (err != null) {
					Logger.e(err.getMessage(), err);
					mGuiHelper.raiseToast("Failed to authrized by oauth provider");
				} else if (user == null) {
					Logger.d("canceled");
					mGuiHelper.raiseToast("canceled by user");
				} else if (user.isNew()) {
					Logger.d("User is new");
					doSignup(
							"no name",
							BitmapFactory
									.decodeResource(ActivitySetting.this.getResources(), R.drawable.ic_launcher));
				} else if (ParseUtilsEx.isAvailableUser(user)) {
					Logger.d("User already login");
					//reload data
					getSupportLoaderManager().restartLoader(0, null, mMyFavorCallback);
				} else {
					Logger.d("User no login yet");
				}
				dialog.dismiss();
				initViews();
			}
		};

		// 1 selects Twitter and 2 Facebook, matching onClick. The Facebook login finishes through
		// onActivityResult.
		switch (oauthProvider) {
		case 1:
			Logger.d("Login provider is Twitter");
			ParseTwitterUtils.logIn(this, loginCallback);
			break;
		case 2:
			Logger.d("Login provider is facebook");
			ParseFacebookUtils.logIn(this, loginCallback);
			break;
		default:
			throw new IllegalStateException("oauthProvider is " + oauthProvider);
		}
	}

	/**
	 * Completes a new OAuth account the way uploadImage completes a password signup, but with the
	 * caller's screen name and bitmap. It relies on ParseUser.getCurrentUser() being the newly
	 * created user when called from the login callback.
	 */
	private void doSignup(final String screenName, final Bitmap profileImage) {
		Logger.d("doSignup() called");
		final ParseUser user = ParseUser.getCurrentUser();
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		profileImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
		final byte[] data = os.toByteArray();
		final String imageFileName = user.getObjectId() + "-" + Long.toString(System.currentTimeMillis()) + ".jpg";
		final ParseFile parseFile = new ParseFile(imageFileName, data);

		parseFile.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					Logger.e(e.getMessage(), e);
					mGuiHelper.raiseToast("Failed to upload user info, try again");
				} else {
					FileOutputStream out = null;
					try {
						//ローカルストレージにも同じ画像を保存しておく
						out = openFileOutput(imageFileName, Context.MODE_PRIVATE);
						profileImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
						mSettingManager.setProfileImageName(imageFileName);
						Logger.d("Success save profile image");
					} catch (Exception ef) {
						Logger.e(ef.getMessage(), ef);
						mGuiHelper.raiseToast(ef.getMessage());
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e1) {
							Logger.e(e1.getMessage(), e1);
						}
					}
					Logger.d("Success to upload file");
					//ParseUserに画像の情報を入れる
					user.put("screenName", screenName);
					user.put("profileImage", parseFile);
					user.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							// This initViews runs again after the one in doOAuthLogin's callback,
							// because this save finishes later and only now has screenName and
							// profileImage set.
							if (e == null) {
								Logger.d("Success to create new User");
								initViews();
								DecoMotionApplication.setMyFavors(new HashMap<String, ParseObject>());
							} else {
								Logger.e("Failed to set screenName!");
								mGuiHelper.raiseToast("Failed to Create new User");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Clears the image, then loads the bitmap off the UI thread. The local file is used when
	 * SettingManager's recorded name equals the user's current ParseFile name; otherwise the file
	 * is downloaded with getData, decoded, rewritten locally and its name recorded. A
	 * ParseException or IOException leaves a null result, which onPostExecute reports with a
	 * toast.
	 */
	private void setProfileImage() {
		//先に未設定
		mProfileImage.setImageBitmap(null);
		//ファイルキャッシュはあるかなぁ
		new AsyncTask<Void, Bitmap, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap result = null;
				ParseUser user = ParseUser.getCurrentUser();
				// A logged-in user without a "profileImage" file has no image to show.
				ParseFile file = user.getParseFile("profileImage");
				if (file == null) {
					return null;
				}
				String oldFileName = mSettingManager.getProfileImageName(); //このファイルがキャッシュ登録されていればそれを使う
				final String currentFileName = file.getName();
				try {
					// A null recorded name, as before any image has been cached, always takes the
					// download branch.
					if (oldFileName != null && oldFileName.equals(currentFileName)) {
						Logger.d("Profile Image cache file is same. Use cache file");
						// A missing file raises FileNotFoundException, which is caught below and
						// yields a null bitmap.
						InputStream input = openFileInput(oldFileName);
						result = BitmapFactory.decodeStream(input);
						input.close();
					} else {
						Logger.d("Profile Image cache file is diffrent, get image from server");
						// getData blocks on the network, which is why this runs in doInBackground.
						byte[] data = file.getData();
						if (data != null) {
							result = BitmapFactory.decodeByteArray(data, 0, data.length);
							//テンポラリに保存しておく
							if (result != null) {
								FileOutputStream out = null;
								try {
									// Named as the server's file, the name compared above on the next show.
									final String imageFileName = currentFileName;
									out = openFileOutput(imageFileName, Context.MODE_PRIVATE);
									result.compress(Bitmap.CompressFormat.JPEG, 100, out);
									Logger.d("Success save profile imnage");
									SettingManager settingManager = SettingManager
											.getInstance(getApplicationContext());
									// The name is recorded after the write, so if openFileOutput
									// throws, the old name stays and the next call downloads
									// again.
									settingManager.setProfileImageName(imageFileName);
								} catch (Exception e1) {
									Logger.e(e1.getMessage(), e1);
								} finally {
									try {
										if (out != null) {
											out.close();
										}
									} catch (IOException e1) {
										Logger.e(e1.getMessage(), e1);
									}
								}
							}
						}
					}
				} catch (ParseException e) {
					Logger.e(e.getMessage(), e);
				} catch (IOException e) {
					Logger.d(e.getMessage(), e);
				}
				return result;
			}

			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					// The task can finish after the activity has started finishing; the bitmap is
					// then dropped.
					if (!mCurrentActivity.isFinishing()) {
						mProfileImage.setImageBitmap(result);
						Logger.d("Get Profile image success");
					}
				} else {
					// A null result also comes from a user with no profileImage or from a missing
					// cache file.
					mGuiHelper.raiseToast("failed to get profile image");
				}
			}

		}.execute();
	}

	/**
	 * Used only by the logged-in views. The name and image open a one-item select dialog that
	 * leads to the edit screen, while the edit button goes there directly. Both paths use
	 * REQUEST_EDIT_PROFILE so onActivityResult refreshes the screen.
	 */
	private OnClickListener mButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mTextScreenName || v == mProfileImage) {
				mGuiHelper.createSelectDialog("",
						new String[] { ActivitySetting.this.getString(R.string.menu_others_edit_profile) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivityForResult(new Intent(mCurrentActivity, EditMyProfileActivity.class),
										REQUEST_EDIT_PROFILE);
							}
						}).show();
			} else if (v == mBtnChangeProfile) {
				startActivityForResult(new Intent(mCurrentActivity, EditMyProfileActivity.class), REQUEST_EDIT_PROFILE);
			}
		}
	};

	/**
	 * Callbacks for loader id 0. Each login restarts the loader, so FetchMyFavorsAsyncTask fetches
	 * the new user's favors rather than returning a previous result.
	 */
	private LoaderCallbacks<Map<String, ParseObject>> mMyFavorCallback = new LoaderCallbacks<Map<String, ParseObject>>() {

		@Override
		public Loader<Map<String, ParseObject>> onCreateLoader(int id, Bundle args) {
			return new FetchMyFavorsAsyncTask(getApplication());
		}

		@Override
		public void onLoadFinished(Loader<Map<String, ParseObject>> loader, Map<String, ParseObject> result) {
			// A null map is treated as a network failure: a toast is shown and the settings screen
			// closes.
			if (result == null) {
				//通信エラー
				mGuiHelper.raiseToast("no internet connection");
				finish();
			} else {
				// A non-null map replaces the app-wide favors cache.
				DecoMotionApplication.setMyFavors(result);
			}
		}

		// Nothing is released here; the map already handed to DecoMotionApplication stays there
		// when the loader resets.
		@Override
		public void onLoaderReset(Loader<Map<String, ParseObject>> loader) {
		}
	};
}
