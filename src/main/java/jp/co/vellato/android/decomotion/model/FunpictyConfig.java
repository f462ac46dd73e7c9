/*
 * Constants for reaching the remote API; the timeout is held as the string "15".
 */
package jp.co.vellato.android.decomotion.model;

public class FunpictyConfig {
	public static final String HOST = "http://www.api-host.example";
	public static final String APP_PATH = "/funpicty";
	public static final String TIME_OUT = "15";
	public static final String RESPONSE_FORMAT = "json";
	public static final int API_VERSION = 1;
}
