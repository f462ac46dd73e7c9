/*
 * Reads and writes rows describing saved pictures in the local SQLite table, mapping each row to a
 * PictureImage. Each public method opens the database through the helper, runs one query, insert
 * or delete, and closes the cursor and database before returning. Deleting first loads the row so
 * it can remove the picture's file under the app's files directory, then removes the row. One
 * lazily created instance is shared by all callers.
 */
package jp.co.vellato.android.decomotion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import jp.co.vellato.android.decomotion.model.PictureImage;
import jp.co.vellato.android.decomotion.model.PictureImageCollection;
import jp.co.vellato.android.extension.Logger;

public class LocalStorageConnector {
	private Context mContext;
	private LocalStorageDBHelper mDbHelper;
	/**
	 * Keeps the context and helper from the first getInstance call.
	 */
	private static LocalStorageConnector mInstance;
	
	public static LocalStorageConnector getInstance(Context context) {
		if(mInstance == null) 
			mInstance = new LocalStorageConnector(context);
		
		return mInstance;
	}
	
	private LocalStorageConnector(Context context) {
		mContext = context;
		mDbHelper = new LocalStorageDBHelper(context);
	}
	
	/**
	 * Column indexes are looked up once, then the cursor is walked from before the first row; an
	 * empty cursor yields an empty collection.
	 */
	private PictureImageCollection setImageResult(Cursor c) {
		int indexId = c.getColumnIndex("id");
		int indexServerId = c.getColumnIndex("server_id");
		int indexImageFilePath = c.getColumnIndex("image_filepath");
		int indexTitle = c.getColumnIndex("title");
		int indexLocalFilename = c.getColumnIndex("local_filename");

		PictureImageCollection imageCollection = new PictureImageCollection(c.getCount());
		while(c.moveToNext()) {
			PictureImage pictureImage = new PictureImage(c.getInt(indexId));
			pictureImage.setServerId(c.getInt(indexServerId));
			pictureImage.setContentsPath(c.getString(indexImageFilePath));
			pictureImage.setTitle(c.getString(indexTitle));
			pictureImage.setLocalFilename(c.getString(indexLocalFilename));
			
			imageCollection.add(pictureImage);
		}
		return imageCollection;
	}
	
	/**
	 * Only the first row is read, since queries here select by a single id.
	 */
	private PictureImage setPictureImage(Cursor c) {
		int indexId = c.getColumnIndex("id");
		int indexServerId = c.getColumnIndex("server_id");
		int indexImageFilePath = c.getColumnIndex("image_filepath");
		int indexTitle = c.getColumnIndex("title");
		int indexLocalFilename = c.getColumnIndex("local_filename");
		
		//指定はID1つのみ
		// An id without a row gives null.
		if(!c.moveToFirst()) {
			return null;
		}

		PictureImage pictureImage = new PictureImage(c.getInt(indexId));
		pictureImage.setServerId(c.getInt(indexServerId));
		pictureImage.setContentsPath(c.getString(indexImageFilePath));
		pictureImage.setTitle(c.getString(indexTitle));
		pictureImage.setLocalFilename(c.getString(indexLocalFilename));
		
		return pictureImage;
	}

	
	public PictureImageCollection getPictureImageList() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The ordering is appended to the table name, so the newest rows come first; for example,
		// ids 1, 2 and 3 come back as 3, 2, 1.
		Cursor c = db.query(LocalStorageDBHelper.TABLE_NAME + " order by id desc", null, null, null, null, null, null);
		if(c == null) {
			throw new IllegalStateException("db cursor is null");
		}
		 PictureImageCollection images = setImageResult(c);
		 c.close();
		 if(db != null) {
			 db.close();
		 }
		 
		 return images;
	}
	
	public PictureImage getPictureImage(int id) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// The id is an int, so the selection is plain text such as "id = 7".
		String selection = "id = " + id;
		Cursor c = db.query(LocalStorageDBHelper.TABLE_NAME, null, selection, null, null, null, null);
		if(c == null) {
			throw new IllegalStateException("db cursor is null");
		}
		PictureImage image = setPictureImage(c);

		c.close();
		if(db != null) {
			db.close();
		}
		return image;
	}


	public int createPictureImage(PictureImage pictureImage) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Appending an empty string turns a null title into the text "null", which the not-null
		// title column accepts.
		values.put("title", pictureImage.getTitle() + "");
		values.put("server_id", pictureImage.getServerId());
		values.put("image_filepath", pictureImage.getContentsPath());
		values.put("local_filename", pictureImage.getLocalFilename());
		// insert returns the new row id, or -1 on failure, and that value is returned to the
		// caller.
		int ret = (int) db.insert(LocalStorageDBHelper.TABLE_NAME, null, values);

		if(ret == -1) {
			Logger.d("db insert failed");
		}		
		db.close();
		return ret;
	}
	
	public boolean deletePictureImage(int dbId) {
		// The row is loaded before the delete so that its local filename is still known.
		PictureImage pictureImage = getPictureImage(dbId);
		
		//撮影したファイルを削除
		if(pictureImage != null) {
			// The result of the file delete is not checked, so the row is deleted either way.
			new File(mContext.getFilesDir(), pictureImage.getLocalFilename()).delete();
		}
		
		//レコードを削除
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		String selection = "id = " + dbId;
		int ret = database.delete(LocalStorageDBHelper.TABLE_NAME, selection, null);
		database.close();
		// Returns true only when exactly one row was removed; an unknown id removes none and gives
		// false.
		return (ret == 1);
	}
}
