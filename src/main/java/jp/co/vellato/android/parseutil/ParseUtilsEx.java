/*
 * Wraps Parse backend work for pictures, comments and favors: class and column names, a user
 * check, a blocking favor query and background writes. The map from getMyFavors, keyed by picture
 * objectId with the Favor object as value, is shared state that addFavor fills and removeFavor
 * reads and empties, so removeFavor needs that map loaded first. Each write method runs on an
 * AsyncTask, adjusts a counter column on the picture, saves, and passes any ParseException to the
 * SaveCallback. getMyFavors and getMyProfileImage block on the network, so they belong on a worker
 * thread.
 */
package jp.co.vellato.android.parseutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

public class ParseUtilsEx {
	/**
	 * These strings must match the backend's class and column names; changing one breaks every
	 * query and put that uses it.
	 */
	public static class Consts {
		public static final String PICTURE_CLASS = "PictureImage";

		public static final String PICTURE_OBJECT_ID = "objectID";

		public static final String PICTURE_AUTHOR = "author";

		public static final String PICTURE_IMAGE = "image";

		public static final String PICTURE_CREATEDAT = "createdAt";

		public static final String PICTURE_COMMENT = "commentCount";

		public static final String PICTURE_FAVOR = "favor";

		public static final String COMMENT_POST = "picture";

		public static final String COMMENT_AUTHOR = "author";

		public static final String COMMENT_DETAIL = "detail";

		public static final String COMMENT_CLASS = "Comment";

		public static final String FAVOR_CLASS = "Favor";

		public static final String FAVOR_USER = "user";

		public static final String FAVOR_PICTURE = "picture";

		public static final String FAVOR_CREATEDAT = "createdAt";

		public static final String USER_PROFILE_IMAGE = "profileImage";
		
		public static final String USER_SCREEN_NAME = "screenName";


	}

	/**
	 * Caps the favor query, so a user with more favors gets a truncated map.
	 */
	public static final int MAX_FAVOR_COUNT = 200;

	public static final int MAX_COMMENT_COUNT = 200;

	/**
	 * True only for a non-null user with a non-empty screenName; a user whose screenName is ""
	 * gets false.
	 */
	public static boolean isAvailableUser(ParseUser user) {
		boolean ret = false;
		if (user != null) {
			if (user.has(Consts.USER_SCREEN_NAME) && !TextUtils.isEmpty(user.getString(Consts.USER_SCREEN_NAME))) {
				Logger.d("isAvailableUser() screenName is " + user.getString(Consts.USER_SCREEN_NAME));
				ret = true;
			} else {
				Logger.d("isAvailableUser() screenName is null or empty");
			}
		}
		return ret;
	}

	public static Map<String, ParseObject> getMyFavors() throws ParseException {

		Map<String, ParseObject> result;
		// Users failing the check get an empty map, not null, so callers need no null check.
		if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
			Logger.w("Not Logined");
			result = new HashMap<String, ParseObject>();
		} else {
			result = new HashMap<String, ParseObject>();
			ParseQuery<ParseObject> q = new ParseQuery<ParseObject>(
					Consts.FAVOR_CLASS);
			q.whereEqualTo(Consts.FAVOR_USER, ParseUser.getCurrentUser());
			// include makes the query also fetch each favor's picture, so getParseObject below
			// yields its objectId directly.
			q.include(Consts.FAVOR_PICTURE);
			q.setLimit(MAX_FAVOR_COUNT);
			List<ParseObject> resultList = q.find();
			for (ParseObject obj : resultList) {
				ParseObject pictureImage = obj.getParseObject(Consts.FAVOR_PICTURE);
				// Favors with no picture are skipped; two favors for one picture leave the later
				// one under that key.
				if(pictureImage != null){
					result.put(pictureImage.getObjectId(), obj);
				}
			}
		}
		return result;
	}

	/**
	 * Order matters: if the comment save fails nothing else runs, but if only the picture save
	 * fails the comment stays saved and commentList is not updated.
	 */
	public static void addCommnet(final ParseObject pictureImage,
			final List<ParseObject> commentList, final String commentText,
			final SaveCallback callback) {
		new AsyncTask<Void, Void, ParseException>() {
			@Override
			protected ParseException doInBackground(Void... params) {
				ParseException e = null;
				try {
					ParseObject comment = new ParseObject(
							ParseUtilsEx.Consts.COMMENT_CLASS);
					comment.put(ParseUtilsEx.Consts.COMMENT_AUTHOR,
							ParseUser.getCurrentUser());
					comment.put(ParseUtilsEx.Consts.COMMENT_POST,
							pictureImage);
					comment.put(ParseUtilsEx.Consts.COMMENT_DETAIL,
							commentText);
					comment.save();

					pictureImage.increment(ParseUtilsEx.Consts.PICTURE_COMMENT);
					pictureImage.save();
					commentList.add(0, comment);

				} catch (ParseException pe) {
					e = pe;
				}
				return e;
			}

			// Runs on the main thread; a null exception means every step succeeded.
			@Override
			protected void onPostExecute(ParseException ex) {
				if (callback != null) {
					callback.done(ex);
				}
			}
		}.execute();
	}

	/**
	 * The delete runs first, so a failed delete leaves the count untouched, while a failed picture
	 * save leaves the comment deleted and only the local count lowered.
	 */
	public static void removeComment(final ParseObject pictureimage,
			final ParseObject deleteComment,
			final SaveCallback callback) {
		new AsyncTask<Void, Void, ParseException>() {
			@Override
			protected ParseException doInBackground(Void... params) {
				ParseException e = null;
				try {
					deleteComment.delete();
					pictureimage.increment(ParseUtilsEx.Consts.PICTURE_COMMENT, -1);
					pictureimage.save();
				} catch (ParseException pe) {
					e = pe;
				}
				return e;
			}

			@Override
			protected void onPostExecute(ParseException ex) {
				if (callback != null) {
					callback.done(ex);
				}
			}
		}.execute();
	}

	public static void addFavor(final ParseObject pictureImage,
			final ParseUser current, final Map<String, ParseObject> myFavors,
			final SaveCallback callback) {

		new AsyncTask<Void, Void, ParseException>() {
			@Override
			protected ParseException doInBackground(Void... params) {
				ParseException e = null;
				try {
					ParseObject favoObject = new ParseObject(ParseUtilsEx.Consts.FAVOR_CLASS);
					favoObject.put(ParseUtilsEx.Consts.FAVOR_USER,
							ParseUser.getCurrentUser());
					favoObject.put(ParseUtilsEx.Consts.FAVOR_PICTURE, pictureImage);
					// Incrementing before the saves lets the catch undo it on any failure, e.g.
					// favor 4 becomes 5 locally and returns to 4.
					pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR);
					favoObject.save();

					pictureImage.save();
					myFavors.put(pictureImage.getObjectId(), favoObject);

				} catch (ParseException pe) {
					// roll back the local favor count
					pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR,
							-1);
					e = pe;
				}
				return e;
			}

			@Override
			protected void onPostExecute(ParseException ex) {
				if (callback != null) {
					callback.done(ex);
				}
			}
		}.execute();
	}

	public static void removeFavor(final ParseObject pictureImage,
			final Map<String, ParseObject> myFavors, final SaveCallback callback) {

		new AsyncTask<Void, Void, ParseException>() {
			@Override
			protected ParseException doInBackground(Void... params) {
				ParseException e = null;
				try {
					// The map must already hold a favor for this picture; the delete assumes the
					// key is present.
					ParseObject favoObject = myFavors
							.get(pictureImage.getObjectId());
					// Lowered before the delete so the catch can restore it whichever step throws,
					// e.g. 5 goes to 4 and back to 5.
					pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR,
							-1);
					favoObject.delete();

					pictureImage.save();
					// Removed only after both server calls succeed, so a failure keeps the picture
					// listed as favored.
					myFavors.remove(pictureImage.getObjectId());

				} catch (ParseException pe) {
					// roll back the local favor count
					pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR);
					e = pe;
				}
				return e;
			}

			@Override
			protected void onPostExecute(ParseException ex) {
				if (callback != null) {
					callback.done(ex);
				}
			}
		}.execute();
	}

	/**
	 * Returns null also when the file has no data or the bytes do not decode as an image.
	 */
	public static final Bitmap getMyProfileImage(ParseUser current)
			throws ParseException {
		ParseFile file = current
				.getParseFile(ParseUtilsEx.Consts.USER_PROFILE_IMAGE);
		// Throws ParseException if the download fails; a user without a profile file gets null.
		if (file == null) {
			return null;
		}
		byte[] imgData = file.getData();

		Bitmap bm = null;
		if (imgData != null) {
			bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		}
		return bm;
	}

}
