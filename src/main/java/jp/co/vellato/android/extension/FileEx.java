package jp.co.vellato.android.extension;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileEx {

	/**
	 * Writes the bitmap as a JPEG file of the given quality (0-100).
	 */
	public static boolean writeBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads the whole file.
	 */
	public static byte[] readByteArray(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = fis.read(data, read, data.length - read);
				if (n < 0) {
					throw new IOException("unexpected end of " + file);
				}
				read += n;
			}
			return data;
		} finally {
			fis.close();
		}
	}

	/**
	 * Writes the data to the file, replacing its content.
	 */
	public static void writeByteArray(byte[] data, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}
}
