/*
 * Models a picture with fields for both server responses and local storage: server data comes from
 * JSON, and the server id and local filename come from database rows. Three factory overloads
 * build from a JSON object, and two of them call the base one and then attach either a favor found
 * by server id or a local filename. The date getters turn the stored GMT timestamp strings into
 * display strings in the device time zone.
 */
package jp.co.vellato.android.decomotion.model;

import android.net.ParseException;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 若干汚いが、サーバ用のフィールドと端末保存用のフィールドが共有されている。
 *
 */
public class PictureImage {

	//サーバ取得用フィールド
    private int mId;
    private String mTitle;
    private String mContentsPath;
    private String mCreatedAt;
    private String mUpdatedAt;
    private int mContentsSize;
    private String mContentType;
    private int mFavorCount;
    private String mShareKey;
    private User mUser;
    private Favor mFavor;

    //端末側保存用フィールド
    private int mServerId;
	private String mLocalFilename;

    public PictureImage() {}

    /**
     * Used for rows read from the local database, where the id is that row's id.
     */
    public PictureImage(int id) {
    	mId = id;
    }

    public String getContentsPath() {
        return mContentsPath;
    }

    public void setContentsPath(String mContentsPath) {
        this.mContentsPath = mContentsPath;
    }

    public final int getId() {
        return mId;
    }

    public final void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Returns the converted string rather than the stored one.
     */
    public String getCreatedAt() {
        return formatDate(mCreatedAt);
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getUpdatedAt() {
        return formatDate(mUpdatedAt);
    }

    public void setUpdatedAt(String updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

	public int getContentsSize() {
		return mContentsSize;
	}

	public void setContentsSize(int mContentsSize) {
		this.mContentsSize = mContentsSize;
	}

	public String getContentTYpe() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		this.mContentType = contentType;
	}

	public int getFavorCount() {
		return mFavorCount;
	}

	public void setFavorCount(int mFavorCount) {
		this.mFavorCount = mFavorCount;
	}

	public String getShareKey() {
		return mShareKey;
	}

	public void setShareKey(String shareKey) {
		this.mShareKey = shareKey;
	}

	public Favor getFavor() {
		return mFavor;
	}

	public void setFavor(Favor favor) {
		this.mFavor = favor;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		this.mUser = user;
	}
	
    public String getLocalFilename() {
		return mLocalFilename;
	}

	public void setLocalFilename(String localFilename) {
		this.mLocalFilename = localFilename;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setServerId(int serverId) {
		this.mServerId = serverId;
	}
	
	public static PictureImage createPictureImage(JSONObject json) throws JSONException {
		if(json == null) {
			return null;
		}

		PictureImage pi = new PictureImage();
		// The JSON "id" goes into the server id, so mId stays 0 on objects built here.
		pi.setServerId(json.getInt("id"));
		pi.setTitle(json.getString("title"));
        pi.setContentsPath(json.getString("content_url"));
        pi.setContentsSize(json.getInt("content_file_size"));
        pi.setUpdatedAt(json.getString("updated_at"));
        pi.setCreatedAt(json.getString("created_at"));
        pi.setContentType(json.getString("content_content_type"));
        pi.setFavorCount(json.getInt("favor_count"));
        pi.setShareKey(json.getString("share_key"));

        // The favor is cleared here; the overload that takes a favor array sets it afterwards.
        pi.setFavor(null);
        
        // The user is optional, but if the object is present it must have both "name" and "image".
        if(json.has("user")) {
            JSONObject userJson = json.getJSONObject("user");
            User user = new User(userJson.getString("name"), userJson.getString("image"));
            pi.setUser(user);
        }else {
            pi.setUser(null);
        }

        return pi;
	}

	public static PictureImage createPictureImage(JSONObject json, SparseArray<Favor> myFavorArray) throws JSONException {
		if(json == null) {
			return null;
		}

		PictureImage pi = createPictureImage(json);
		// SparseArray.get returns null when this server id has no favor, so the picture is left
		// without one.
		Favor favor = myFavorArray.get(pi.getServerId());
		pi.setFavor(favor);
		return pi;
	}

	public static PictureImage createPictureImage(JSONObject json, String localFilename) throws JSONException {
		if(json == null) {
			return null;
		}

		PictureImage pi = createPictureImage(json);
		pi.setLocalFilename(localFilename);

		return pi;
	}

	/**
	 * GMTの日時文字列を端末のタイムゾーンの表示用文字列に変換する。
	 *
	 * @param date yyyy-MM-dd'T'HH:mm:ss 形式 (GMT)
	 * @return formated string yyyy/MM/dd HH:mm:ss (端末のタイムゾーン)、解析失敗時は空文字
	 */
	private synchronized static String formatDate(String date) {
		// Null input returns null, which is distinct from the empty string returned when parsing
		// fails.
		if(date == null) {
			return null;
		}

		String pattern = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// The input is read as GMT, so 00:00:00 in the input is shown as 09:00:00 on a device set
		// to GMT+9.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Stays empty if either parse exception is caught.
		String ret = "";
		try {
			Date pdate = sdf.parse(date);

			pattern = "yyyy/MM/dd HH:mm:ss";
			// A separate formatter produces the display pattern in the device's default zone.
			sdf = new SimpleDateFormat(pattern);
			sdf.setTimeZone(TimeZone.getDefault());
			ret = sdf.format(pdate);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return ret;
	}

}
