package jp.co.vellato.android.extension;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class SystemUtil {

	private Context mContext;

	public SystemUtil(Context context) {
		mContext = context;
	}

	/**
	 * @return the versionName of the manifest, "" if it cannot be read
	 */
	public String getVersion() {
		try {
			String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			// versionName can be null when the manifest sets none; callers always get a string.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is logged, and callers see it as an empty version.
			Logger.e(e.getMessage(), e);
			return "";
		}
	}
}
