package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Animated GIF (GIF89a) encoder: start(out), addFrame(bitmap) for each frame, finish().
 * Each frame gets its own 256 colour table (median cut over 5-bit-per-channel colours)
 * and is LZW compressed. The logical screen has the first frame's size.
 */
public class GifEncoder {

	private OutputStream mOut;
	private boolean mStarted = false;
	private boolean mFirstFrame = true;
	/** Netscape loop count, 0 = forever, -1 = play once (no loop block). */
	private int mRepeat = -1;
	/** Frame delay in 1/100 s. */
	private int mDelay = 0;
	/** Every mSample-th pixel is counted for the colour tables. */
	private int mSample = 1;

	/**
	 * @param iter number of loops, 0 = forever; a negative value plays once
	 */
	public void setRepeat(int iter) {
		// Every negative value becomes -1, so the single mRepeat >= 0 check decides whether a loop
		// block is written.
		mRepeat = iter < 0 ? -1 : iter;
	}

	/**
	 * @param quality 1 - 100, higher is better: 100 counts every pixel for the colour tables,
	 *            lower values count every 2nd up to every 10th pixel
	 */
	public void setQuality(int quality) {
		// Out-of-range input is clamped first. Quality 100 gives 0 / 10 + 1 = 1, 50 gives 6, and 1
		// gives 99 / 10 + 1 = 10.
		mSample = (100 - Math.max(1, Math.min(100, quality))) / 10 + 1;
	}

	/**
	 * @param ms delay of each following frame in milliseconds
	 */
	public void setDelay(int ms) {
		// GIF delays are in 10 ms units: 100 ms gives 10, 15 ms rounds to 2, and under 5 ms gives
		// 0.
		mDelay = Math.round(ms / 10.0f);
	}

	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		mOut = os;
		// Reset, so a reused encoder writes a new screen descriptor for its next first frame.
		mFirstFrame = true;
		try {
			writeString("GIF89a");
			mStarted = true;
		} catch (IOException e) {
			mStarted = false;
		}
		return mStarted;
	}

	public boolean addFrame(Bitmap bitmap) {
		if (!mStarted || bitmap == null) {
			return false;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			// The screen descriptor and loop block come once, before the first image, and take
			// that frame's size.
			if (mFirstFrame) {
				writeShort(w);
				writeShort(h);
				mOut.write(0x70); // no global colour table, 8 bit colour resolution
				// Background colour index 0 and pixel aspect ratio 0 (none given).
				mOut.write(0);
				mOut.write(0);
				if (mRepeat >= 0) {
					mOut.write(new byte[] { 0x21, (byte) 0xff, 11 });
					writeString("NETSCAPE2.0");
					// A 3 byte sub-block with id 1, then the little-endian loop count.
					mOut.write(new byte[] { 3, 1 });
					writeShort(mRepeat);
					mOut.write(0);
				}
				mFirstFrame = false;
			}
			// graphic control extension: no disposal, no transparency
			mOut.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
			writeShort(mDelay);
			mOut.write(new byte[] { 0, 0 });
			// image descriptor with a local 256 colour table
			mOut.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(w);
			writeShort(h);
			// Local table flag plus size field 7, that is 2^(7+1) = 256 entries, matching the 768
			// bytes quantize always returns.
			mOut.write(0x87);
			byte[] indexed = new byte[pixels.length];
			// quantize must run before writeLzw, because it is what fills indexed.
			mOut.write(quantize(pixels, indexed));
			writeLzw(indexed);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the trailer. The stream stays open.
	 */
	public boolean finish() {
		if (!mStarted) {
			return false;
		}
		// Cleared before writing, so even a failed trailer ends the session and later addFrame
		// calls return false.
		mStarted = false;
		try {
			mOut.write(0x3b);
			mOut.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fills indexed with palette indices and returns the 256 entry RGB table (768 bytes).
	 */
	private byte[] quantize(int[] pixels, byte[] indexed) {
		// One bucket per 15-bit colour (2^15 = 32768).
		int[] hist = new int[32768];
		// With mSample > 1, some colours are never counted. They still get a table entry in the
		// mapping loop, which visits every pixel.
		for (int i = 0; i < pixels.length; i += mSample) {
			hist[key(pixels[i])]++;
		}
		int n = 0;
		for (int c = 0; c < hist.length; c++) {
			if (hist[c] > 0) n++;
		}
		int[] cols = new int[n];
		n = 0;
		for (int c = 0; c < hist.length; c++) {
			if (hist[c] > 0) cols[n++] = c;
		}
		// median cut: boxes are ranges of cols, {lo, hi, widest channel range, its channel}
		List<int[]> boxes = new ArrayList<int[]>();
		boxes.add(box(cols, 0, n));
		while (boxes.size() < 256) {
			int[] widest = null;
			for (int[] b : boxes) {
				// Only boxes with at least two colours can be split. The box with the widest
				// channel range goes first.
				if (b[1] - b[0] > 1 && (widest == null || b[2] > widest[2])) widest = b;
			}
			// With 256 or fewer distinct colours, the loop stops once every box holds a single
			// colour.
			if (widest == null) break;
			int lo = widest[0], hi = widest[1], shift = widest[3] * 5;
			// The chosen channel's 5-bit value is copied into bits 15-19, so the sort orders by
			// that channel. The low 15 bits keep the colour, and the next loop masks it back out.
			for (int i = lo; i < hi; i++) cols[i] |= ((cols[i] >> shift) & 31) << 15;
			Arrays.sort(cols, lo, hi);
			long total = 0, acc = 0;
			for (int i = lo; i < hi; i++) {
				cols[i] &= 0x7fff;
				total += hist[cols[i]];
			}
			// Split at the first colour where the counted pixels reach half of the box. split
			// stays within lo+1 .. hi-1, so both halves are non-empty.
			int split = lo + 1;
			for (int i = lo; i < hi - 1; i++) {
				acc += hist[cols[i]];
				split = i + 1;
				if (acc * 2 >= total) break;
			}
			boxes.remove(widest);
			boxes.add(box(cols, lo, split));
			boxes.add(box(cols, split, hi));
		}
		byte[] table = new byte[768];
		// pal holds the unsigned means used for matching. Table entries past boxes.size() stay 0.
		int[] pal = new int[boxes.size() * 3];
		for (int b = 0; b < boxes.size(); b++) {
			long r = 0, g = 0, bl = 0, cnt = 0;
			for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
				int c = cols[i], k = hist[c];
				// Each channel is averaged with weights from the pixel counts. For example, 3
				// pixels at 255 and 1 at 0 give 765 / 4 = 191.
				r += k * expand(c >> 10);
				g += k * expand(c >> 5);
				bl += k * expand(c);
				cnt += k;
			}
			for (int j = 0; j < 3; j++) {
				pal[b * 3 + j] = (int) ((j == 0 ? r : j == 1 ? g : bl) / Math.max(1, cnt));
				table[b * 3 + j] = (byte) pal[b * 3 + j];
			}
		}
		// each 5-bit colour goes to its nearest table entry, looked up once
		int[] map = new int[32768];
		Arrays.fill(map, -1);
		for (int i = 0; i < pixels.length; i++) {
			int c = key(pixels[i]);
			if (map[c] < 0) {
				// This is also reached by colours the sampled histogram skipped.
				int r = expand(c >> 10), g = expand(c >> 5), bl = expand(c), best = 0, bestDist = Integer.MAX_VALUE;
				for (int p = 0; p < pal.length; p += 3) {
					int dr = r - pal[p], dg = g - pal[p + 1], db = bl - pal[p + 2];
					int dist = dr * dr + dg * dg + db * db;
					// A strict < keeps the lowest index when distances tie.
					if (dist < bestDist) {
						bestDist = dist;
						best = p / 3;
					}
				}
				map[c] = best;
			}
			// An index is below 256 and fits one byte. Values 128-255 become negative bytes, and
			// writeLzw reads them back with & 0xff.
			indexed[i] = (byte) map[c];
		}
		return table;
	}

	private static int key(int argb) {
		// Keeps the top 5 bits of red (to bits 10-14), green (5-9) and blue (0-4), and drops
		// alpha. For example, 0xFF00FF00 gives 0x3e0.
		return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
	}

	private static int expand(int c5) {
		c5 &= 31;
		// Widens 5 bits to 8 by repeating the high bits: 31 gives 255, 16 gives 132, 0 gives 0.
		return (c5 << 3) | (c5 >> 2);
	}

	private static int[] box(int[] cols, int lo, int hi) {
		int[] min = { 31, 31, 31 }, max = { 0, 0, 0 };
		for (int i = lo; i < hi; i++) {
			for (int ch = 0; ch < 3; ch++) {
				int v = (cols[i] >> (ch * 5)) & 31;
				min[ch] = Math.min(min[ch], v);
				max[ch] = Math.max(max[ch], v);
			}
		}
		int ch = 0;
		for (int j = 1; j < 3; j++) {
			// Channel 0 is blue, 1 green, 2 red. On a tie the lower channel wins.
			if (max[j] - min[j] > max[ch] - min[ch]) ch = j;
		}
		return new int[] { lo, hi, max[ch] - min[ch], ch };
	}

	// LZW (8 bit minimum code size) written in 255 byte sub-blocks

	private static final int HSIZE = 5003;
	/**
	 * At most 4096 - 258 = 3838 entries go into the 5003 slots, so linear probing always finds a
	 * free slot. A key of -1 marks an empty slot.
	 */
	private final int[] mHashKeys = new int[HSIZE];
	private final int[] mHashCodes = new int[HSIZE];
	private final byte[] mBlock = new byte[256];
	private int mBlockLen, mBits, mBitCount, mCodeSize;

	private void writeLzw(byte[] indexed) throws IOException {
		final int clear = 256, eoi = 257;
		// Minimum code size 8, so clear is 256, end is 257, and new codes start at 258.
		mOut.write(8);
		mBlockLen = mBits = mBitCount = 0;
		mCodeSize = 9;
		Arrays.fill(mHashKeys, -1);
		int next = eoi + 1;
		writeCode(clear);
		int prefix = indexed[0] & 0xff;
		for (int i = 1; i < indexed.length; i++) {
			int k = indexed[i] & 0xff;
			// A prefix (12 bits at most) plus the next index gives a unique, non-negative key
			// below 2^20. Times 31 it still fits an int.
			int hkey = (prefix << 8) | k;
			int h = (hkey * 31 + k) % HSIZE;
			while (mHashKeys[h] >= 0 && mHashKeys[h] != hkey) {
				h = (h + 1) % HSIZE;
			}
			if (mHashKeys[h] == hkey) {
				prefix = mHashCodes[h];
				continue;
			}
			writeCode(prefix);
			// The code width grows once next reaches 1 << mCodeSize (512, 1024, 2048). 12 bits is
			// the GIF maximum.
			if (next >= (1 << mCodeSize) && mCodeSize < 12) mCodeSize++;
			if (next < 4096) {
				mHashKeys[h] = hkey;
				mHashCodes[h] = next++;
			} else {
				// The table is full at 4096 codes. A clear code, still written at 12 bits,
				// restarts the table and the width at 9.
				writeCode(clear);
				Arrays.fill(mHashKeys, -1);
				next = eoi + 1;
				mCodeSize = 9;
			}
			prefix = k;
		}
		writeCode(prefix);
		// The same width step as in the loop, so the end code is written at the width the decoder
		// expects.
		if (next >= (1 << mCodeSize) && mCodeSize < 12) mCodeSize++;
		writeCode(eoi);
		// Leftover bits are padded with zeros to a whole byte.
		if (mBitCount > 0) writeByte(mBits & 0xff);
		flushBlock();
		// A zero-length sub-block ends the image data.
		mOut.write(0);
	}

	private void writeCode(int code) throws IOException {
		// Codes are packed least-significant bit first. Under 8 pending bits plus a 12-bit code
		// fit in the int.
		mBits |= code << mBitCount;
		mBitCount += mCodeSize;
		while (mBitCount >= 8) {
			writeByte(mBits & 0xff);
			mBits >>>= 8;
			mBitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		mBlock[mBlockLen++] = (byte) b;
		// 255 is the largest length one GIF sub-block can carry.
		if (mBlockLen == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		if (mBlockLen > 0) {
			mOut.write(mBlockLen);
			mOut.write(mBlock, 0, mBlockLen);
			mBlockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		// Little-endian: 300 is written as 0x2c, 0x01.
		mOut.write(v & 0xff);
		mOut.write((v >> 8) & 0xff);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cut to one byte. Only ASCII strings are passed here.
			mOut.write((byte) s.charAt(i));
		}
	}
}
