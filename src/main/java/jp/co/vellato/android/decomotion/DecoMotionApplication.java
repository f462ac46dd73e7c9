package jp.co.vellato.android.decomotion;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

import org.opencv.android.OpenCVLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.co.vellato.android.decomotion.util.ImageCache;
import jp.co.vellato.android.extension.Logger;

/**
 * アプリ全体で共有する状態 (Parse, OpenCV, GIF キャッシュ, お気に入り, 選択中の投稿) を持つ Application
 */
public class DecoMotionApplication extends Application {
	/** ダウンロードした GIF のキャッシュ。キーは投稿の objectId */
	public static ImageCache sImageCache;

	/** ログイン中ユーザーのお気に入り。キーは投稿の objectId。取得前は null */
	private static Map<String, ParseObject> sMyFavors = null;

	/** 詳細画面に渡す選択中の投稿 */
	private static ParseObject sSelectedPictureImage = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		if (!OpenCVLoader.initDebug()) {
			Logger.e("OpenCV load failed");
		}

		// The cache folder survives restarts, so the map is rebuilt from the files found there.
		File cacheDir = new File(getCacheDir(), "gif");
		sImageCache = new ImageCache(cacheDir.getAbsolutePath(), true);
	}

	public static void setMyFavors(Map<String, ParseObject> myFavors) {
		sMyFavors = myFavors;
	}

	public static Map<String, ParseObject> getMyFavors() {
		return sMyFavors;
	}

	public static void setParseObject(ParseObject pictureImage) {
		sSelectedPictureImage = pictureImage;
	}

	public static ParseObject getSelectedPictureImage() {
		return sSelectedPictureImage;
	}

	/**
	 * ストリームを最後まで読んでバイト列にする。ストリームは閉じない
	 */
	public static byte[] toBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
