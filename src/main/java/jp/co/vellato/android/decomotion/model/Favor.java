/*
 * Holds an immutable favor that links a user to a picture, keeping its timestamps as the strings
 * received.
 */
package jp.co.vellato.android.decomotion.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Favor {
	private int mId;
	private String mCreatedAt;
	private int mPictureImageId;
	private String mUpdatedAt;
	private int mUserId;
	
	public Favor(int id, String createdAt, int pictureImageId, String updatedAt, int userId) {
		mId = id;
		mCreatedAt = createdAt;
		mPictureImageId = pictureImageId;
		mUpdatedAt = updatedAt;
		mUserId = userId;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getCreatedAt() {
		return mCreatedAt;
	}

	public int getPictureImageId() {
		return mPictureImageId;
	}
	
	public String getUpdatedAt() {
		return mUpdatedAt;
	}
	public int getUserId() {
		return mUserId;
	}
	
	/**
	 * All five keys must be present with matching types; a missing or mistyped key throws
	 * JSONException instead of returning a partial Favor.
	 */
	public static Favor createFavor(JSONObject json) throws JSONException {
		return new Favor(json.getInt("id"),
				json.getString("created_at"),
				json.getInt("picture_image_id"),
				json.getString("updated_at"),
				json.getInt("user_id"));
	}
}
