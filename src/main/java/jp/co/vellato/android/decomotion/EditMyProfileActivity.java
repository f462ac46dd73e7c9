package jp.co.vellato.android.decomotion;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * ログイン中ユーザーの表示名とプロフィール画像を変更する Activity。保存できたら RESULT_OK で閉じる
 */
public class EditMyProfileActivity extends SherlockActivity implements View.OnClickListener {

	private static final int REQUEST_PICK_IMAGE = 1;
	/** 選んだ画像はこの大きさ (px) 以内に縮めて保存する */
	private static final int PROFILE_IMAGE_SIZE = 200;

	private GuiHelper mGuiHelper = new GuiHelper(this);

	private ImageView mProfileImage;
	private EditText mEditScreenName;
	/** 選び直したプロフィール画像。選んでいなければ null で、画像は変えない */
	private Bitmap mNewProfileImage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.activity_edit_profile);
		initViews();
	}

	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		actionbar.setSubtitle(R.string.menu_others_edit_profile);
		ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.titlebar));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}

	private void initViews() {
		mProfileImage = (ImageView) findViewById(R.id.imageView_profile);
		mEditScreenName = (EditText) findViewById(R.id.editText_screenName);
		mProfileImage.setOnClickListener(this);
		findViewById(R.id.button_change_image).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);

		ParseUser user = ParseUser.getCurrentUser();
		mEditScreenName.setText(user.getString(ParseUtilsEx.Consts.USER_SCREEN_NAME));

		ParseFile file = user.getParseFile(ParseUtilsEx.Consts.USER_PROFILE_IMAGE);
		if (file != null) {
			file.getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					// A newly picked image wins over the stored one arriving later.
					if (e == null && data != null && mNewProfileImage == null) {
						mProfileImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					} else if (e != null) {
						Logger.e(e.getMessage(), e);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_profile:
		case R.id.button_change_image:
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
			break;
		case R.id.button_save:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Bitmap bitmap = null;
			try {
				InputStream is = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
			if (bitmap == null) {
				mGuiHelper.raiseToast(getString(R.string.message_image_unreadable));
				return;
			}
			mNewProfileImage = scale(bitmap, PROFILE_IMAGE_SIZE);
			mProfileImage.setImageBitmap(mNewProfileImage);
		}
	}

	/**
	 * 長い辺が size になるよう縮める。size 以下ならそのまま返す
	 */
	private static Bitmap scale(Bitmap src, int size) {
		int w = src.getWidth();
		int h = src.getHeight();
		if (w <= size && h <= size) {
			return src;
		}
		float ratio = (float) size / Math.max(w, h);
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
	}

	/**
	 * 画像を選び直していればそれを先にアップロードし、表示名と一緒にユーザーを保存する
	 */
	private void save() {
		final String screenName = mEditScreenName.getText().toString().trim();
		// An empty name would make the account count as logged out (ParseUtilsEx.isAvailableUser).
		if (screenName.length() == 0) {
			mEditScreenName.setError(getString(R.string.message_input_screen_name));
			return;
		}

		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		dialog.setCancelable(false);
		dialog.show();

		final ParseUser user = ParseUser.getCurrentUser();
		if (mNewProfileImage == null) {
			saveUser(user, screenName, null, dialog);
			return;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		mNewProfileImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
		// A new name on every upload, as ActivitySetting compares names to detect a changed image.
		final String imageFileName = user.getObjectId() + "-" + Long.toString(System.currentTimeMillis()) + ".jpg";
		final ParseFile parseFile = new ParseFile(imageFileName, os.toByteArray());
		parseFile.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					saveUser(user, screenName, parseFile, dialog);
				} else {
					Logger.e(e.getMessage(), e);
					dialog.dismiss();
					mGuiHelper.raiseToast(getString(R.string.message_profile_save_failed));
				}
			}
		});
	}

	private void saveUser(ParseUser user, String screenName, ParseFile profileImage, final Dialog dialog) {
		user.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, screenName);
		if (profileImage != null) {
			user.put(ParseUtilsEx.Consts.USER_PROFILE_IMAGE, profileImage);
		}
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				dialog.dismiss();
				if (e == null) {
					setResult(RESULT_OK);
					finish();
				} else {
					Logger.e(e.getMessage(), e);
					mGuiHelper.raiseToast(getString(R.string.message_profile_save_failed));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
