package jp.co.vellato.android.extension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers.
 */
public class DateTimeEx {

	/**
	 * @param pattern SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss"
	 * @return the present local time in that pattern (ASCII digits)
	 */
	public static String getPresentDateTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
