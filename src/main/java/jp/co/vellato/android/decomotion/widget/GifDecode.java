package jp.co.vellato.android.decomotion.widget;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;

/**
 * Reads a GIF file and hands out its frames, fully composed, in order.
 * The decoding itself is done by Glide's StandardGifDecoder.
 */
public class GifDecode {

	private int mFrameCount = 0;

	private final StandardGifDecoder mDecoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	});

	/**
	 * Reads the file; the next call of next() returns its first frame.
	 *
	 * @return a GifDecoder.STATUS_* value; a file that cannot be read or parsed has no frames
	 */
	public int read(String path) {
		mFrameCount = 0;
		byte[] data;
		try {
			data = FileEx.readByteArray(new File(path));
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
			return GifDecoder.STATUS_OPEN_ERROR;
		}
		int status = mDecoder.read(data);
		if (status == GifDecoder.STATUS_OK || status == GifDecoder.STATUS_PARTIAL_DECODE) {
			mFrameCount = mDecoder.getFrameCount();
		}
		return status;
	}

	public int getFrameCount() {
		return mFrameCount;
	}

	/**
	 * @return the next frame (after the last, the first again), null without frames
	 */
	public Bitmap next() {
		if (getFrameCount() == 0) {
			return null;
		}
		mDecoder.advance();
		return mDecoder.getNextFrame();
	}
}
