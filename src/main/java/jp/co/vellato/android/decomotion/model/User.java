/*
 * Holds a user's name and profile icon path, built either directly or from a JSON string.
 */
package jp.co.vellato.android.decomotion.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private String mUsername;
	private String mProfileIconPath;
	
	public User(String username, String profileIconPath) {
		mUsername = username;
		mProfileIconPath = profileIconPath;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public String getProfileIconPath() {
		return mProfileIconPath;
	}
	
	/**
	 * Malformed text, or a missing "name" or "image" key, throws JSONException.
	 */
	public static User createUser(String jsonStr) throws JSONException {
		JSONObject obj = new JSONObject(jsonStr);
		String username = obj.getString("name");
		String imagePath = obj.getString("image");
		return new User(username, imagePath);
	}
}
