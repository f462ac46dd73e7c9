package jp.co.vellato.android.decomotion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

/**
 * File-backed bitmap cache. The map holds key to file path, and each file is named by its key
 * inside the cache directory.
 */
public class ImageCache {

	private ImageMap map;

	/**
	 * <p>
	 * キャッシュディレクトリの再構築を行わない場合に用いる。 <br>
	 * maxEntry = 0 (キャッシュファイルの数を制限しない)を設定します。
	 * </p>
	 * 
	 * @param cachePath キャッシュを保存しておくディレクトリ。
	 */
	public ImageCache(String cachePath) {
		this(cachePath, false);
	}

	/**
	 * @param cachePath キャッシュを保存しておくディレクトリ。
	 * @param maxEntry ディレクトリに作成されるファイル数を制限する場合に指定する。
	 *        0の場合においてはディレクトリを監視しない(ファイル数を制限しない)
	 */
	public ImageCache(String cachePath, int maxEntry) {
		this(cachePath, maxEntry, false);
	}

	/**
	 * maxEntry = 0(作成されるキャッシュファイルの最大数を制限しない)に設定されます。
	 * 
	 * @param cachePath キャッシュディレクトリ
	 * @param reconstraction キャッシュファイルをディレクトリのファイルから<br>
	 *                 再構築する場合 true それ以外は false を指定する。
	 */
	public ImageCache(String cachePath, boolean reconstraction) {
		this(cachePath, 0, reconstraction);
	}

	/**
	 * キャッシュの保存されているディレクトリからキャッシュファイルの復旧を行う場合に<br>
	 * このコンストラクタを用いる。
	 * 
	 * @param cachePath キャッシュが保存されているディレクトリのパス。
	 * @param maxEntry 作成可能なキャッシュファイルの最大数、キャッシュファイルがこの数を超えた場合<br>
	 *        最も古いキャッシュファイルから削除される。                                     <br>
	 *        0を指定した場合にはファイルの作成数を制限しない。負の値は指定できない。              <br>
	 * 
	 * @param reconstraction キャッシュファイルをディレクトリのファイルから<br>
	 *                 再構築する場合 true それ以外は false を指定する。
	 */
	public ImageCache(String cachePath, int maxEntry,
			boolean reconstraction) {
		if (maxEntry < 0) {
			throw new IllegalArgumentException(
					"MaxEntry must be more than 0. at ImageCache#Imagecache");
		}
		map = new ImageMap(cachePath, maxEntry);
		File dir = new File(map.getCacheDir());
		if (!dir.exists()) {
			// mkdir creates one level only, and its result is not checked.
			dir.mkdir();
		} else if (reconstraction) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				reconstructCacheMap(fileList);
			} else {
				Logger.d("File[] is null, may be not found directory path");
			}
		}
	}

	/**
	 * File names become keys, because putImage stores every entry as cacheDir/key.
	 */
	private void reconstructCacheMap(File[] fileList) {
		for (int i = 0; i < fileList.length; i++) {
			this.map.put(fileList[i].getName(), fileList[i].getAbsolutePath());
		}
	}

	public Bitmap getImage(String key) {
		Bitmap bitmap = null;
		String path = this.map.get(key);
		if (path != null) {
			bitmap = BitmapFactory.decodeFile(path);
		} else {
			Logger.d("There is no cache image of " + key
					+ " at ImageCache#getImage");
		}
		return bitmap;
	}

	public String getImagePath(String key) {
		return this.map.get(key);
	}

	/**
	 * Stores the image as a PNG file named by the key.
	 */
	public void putImage(String key, Bitmap image) {
		String path = this.map.getCachePath(key);
		ByteArrayOutputStream byteOut = null;
		FileOutputStream fileOut = null;
		try {
			byteOut = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, byteOut);

			fileOut = new FileOutputStream(path);
			fileOut.write(byteOut.toByteArray(), 0, byteOut
					.toByteArray().length);
			fileOut.flush();
			// Stored only after the write succeeds, so a failed write leaves the map unchanged.
			this.map.put(key, this.map.getCachePath(key));
		} catch (IOException e) {
			e.printStackTrace();
			Logger.d("failed to write image byte data, "
					+ "may be file not found or disk error at ImageCache#putImage");
		} finally {
			try {
				if (byteOut != null) {
					byteOut.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger.d("failed to close file stream at ImageCache#putImage");
			}
		}

	}

	public void putImagePath(String key, String filePath) {
		this.map.put(key, filePath);
	}

	/**
	 * Deletes the file the map holds for the key, which putImagePath may have put elsewhere; an
	 * unmapped key names its file in the cache directory.
	 */
	public boolean deleteImage(String key) {
		boolean ret = false;
		String path = this.map.get(key);
		if (path == null) {
			path = this.map.getCachePath(key);
		}
		File f = new File(path);
		if (f.delete()) {
			this.map.remove(key);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Stores the image as a JPEG file of the given quality. Unlike putImage, IO errors propagate
	 * here; the file is closed either way.
	 */
	public void putOptImage(String key, Bitmap image, int quality)
			throws IOException {
		String path = this.map.getCachePath(key);
		ByteArrayOutputStream byteOut = null;
		FileOutputStream fileOut = null;
		byteOut = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, quality, byteOut);
		fileOut = new FileOutputStream(path);
		try {
			fileOut.write(byteOut.toByteArray(), 0, byteOut
					.toByteArray().length);
			fileOut.flush();
		} finally {
			fileOut.close();
		}
		this.map.put(key, this.map.getCachePath(key));
		if (byteOut != null) {
			byteOut.close();
		}
	}

	public int getSize() {
		return this.map.size();
	}

	/**
	 * Looks on disk as well, at the path the map holds; an entry whose file is gone is removed and
	 * reported as absent.
	 */
	public boolean hasImage(String key) {
		if (this.map.containsKey(key)) {
			File f = new File(this.map.get(key));
			if (f.exists()) {
				return true;
			}
			this.map.remove(key);
		}
		return false;
	}

	public void clearCache() {
		File f = new File(this.map.getCacheDir());
		File[] images = f.listFiles();
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i].isFile()) {
					images[i].delete();
				}
			}
			// The map is cleared only when the directory could be listed.
			this.map.clear();
		}
	}

	public String getCacheDir() {
		return this.map.cacheDir;
	}

	/**
	 * LinkedHashMap in insertion order, so the eldest entry is the first key put. Putting an
	 * existing key again does not refresh its position.
	 */
	private class ImageMap extends LinkedHashMap<String, String> {

		private static final long serialVersionUID = 1L;
		private String cacheDir;
		private int maxEntry = 0;

		ImageMap(String path, int maxEntry) {
			this.cacheDir = path;
			this.maxEntry = maxEntry;
		}

		public String getCacheDir() {
			return this.cacheDir;
		}

		public String getCachePath(String key) {
			return this.cacheDir + File.separator + key;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			boolean ret = false;
			// Checked after each put, so with maxEntry 3 the fourth put drops the first. The entry
			// stays mapped if its file cannot be deleted.
			if (maxEntry > 0 && this.size() > maxEntry) {
				File f = new File(this.getCachePath(eldest.getKey()));
				if (f.delete()) {
					ret = true;
				} else {
					ret = false;
				}
			}
			return ret;
		}
	}
}
