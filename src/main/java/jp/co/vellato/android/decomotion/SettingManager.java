/*
 * Keeps app settings in a private SharedPreferences file named "setting" behind one lazily created
 * instance. Each getter reads one key with a fixed default, and each setter writes that key and
 * commits before returning. Camera availability is stored as one of three int states, with zero
 * meaning not checked yet, while the chosen camera is stored as a back or front id.
 */
package jp.co.vellato.android.decomotion;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {
	private String PREF_NAME = "setting";
	private SharedPreferences mPref;
	/**
	 * Built on the first getInstance call and reused afterwards, so contexts passed to later calls
	 * are ignored.
	 */
	private static SettingManager mInstance = null;
	
	public static final int CAMERA_NOT_CHECKED_YET = 0;
	public static final int CAMERA_AVAILABLE = 1;
	public static final int CAMERA_NOT_AVAILABLE = 2;
	
	public static final int CAMERA_BACK = 0;
	public static final int CAMERA_FRONT = 1;
	
	private SettingManager(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static SettingManager getInstance(Context context) {
		if(mInstance == null) {
			// Passing the application context means the instance keeps no reference to the
			// caller's own context.
			mInstance = new SettingManager(context.getApplicationContext());
		}
		return mInstance;
	}

	// 後ろのカメラが利用可能かどうかを返す
	protected int isAvailableBackCamera() {
		// Until a setter stores one of the three states, this reads as CAMERA_NOT_CHECKED_YET.
		return mPref.getInt("available_back_camera", CAMERA_NOT_CHECKED_YET);
	}

	protected synchronized void setAvailableBackCamera(int isAvailable) {
		// commit writes synchronously, so the value is stored once this returns.
		mPref.edit().putInt("available_back_camera", isAvailable).commit();
	}
	
	// 前のカメラが利用可能かどうかを返す
	protected int isAvailableFrontCamera() {
		return mPref.getInt("available_front_camera", CAMERA_NOT_CHECKED_YET);
	}
	
	protected synchronized void setAvailableFrontCamera(int isAvailable) {
		mPref.edit().putInt("available_front_camera", isAvailable).commit();
	}
	
	/**
	 * @return camera id
	 * 初期値はCAMERA_BACK、設定後は最終ユーザ設定値
	 */
	public int getCameraId() {
		return mPref.getInt("camera_id", CAMERA_BACK);
	}
	
	public synchronized void setCameraId(int cameraId) {
		mPref.edit().putInt("camera_id", cameraId).commit();
	}
	
	public boolean isFirstLaunch() {
		// Reads true until setFirstLaunch(false) has been stored.
		return mPref.getBoolean("first_launch", true);
	}
	
	public synchronized void setFirstLaunch(boolean isFirst) {
		mPref.edit().putBoolean("first_launch", isFirst).commit();
	}
	
	public synchronized void setProfileImageName(String fileName) {
		mPref.edit().putString("profile_imageName",fileName).commit();
	}
	
	public String getProfileImageName() {
		return mPref.getString("profile_imageName", null);
	}
	
	public int getGalleryTabIndex() {
		// Defaults to 2, the highest index the setter accepts.
		return mPref.getInt("gallery_tab_index", 2);
	}
	
	public synchronized void setGalleyTabIndex(int index) {
		// An out-of-range index throws before anything is written; for example, 3 leaves the
		// stored value unchanged.
		if(index < 0 || index > 2) 
			throw new IllegalArgumentException("tab index must be 0 to 2");
		
		mPref.edit().putInt("gallery_tab_index", index).commit();
	}
	
	public int getSavedCount() {
		return mPref.getInt("gif_saved_count", 0);
	}
	
	public synchronized void setSavedCount(int count) {
		mPref.edit().putInt("gif_saved_count", count).commit();
	}
	
	public int getEventDisplay() {
		return mPref.getInt("event_display_number", 0);
	}
	
	public synchronized void setEventDisplay(int count) {
		mPref.edit().putInt("event_display_number", count).commit();
	}
}
