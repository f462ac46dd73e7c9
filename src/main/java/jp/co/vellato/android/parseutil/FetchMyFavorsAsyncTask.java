/*
 * Loads the current user's favor map on a loader worker thread through ParseUtilsEx.getMyFavors,
 * delivering null when the query throws.
 */
package jp.co.vellato.android.parseutil;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Map;

import jp.co.vellato.android.extension.Logger;

public class FetchMyFavorsAsyncTask extends
		AsyncTaskLoader<Map<String, ParseObject>> {

	public FetchMyFavorsAsyncTask(Context context) {
		super(context);
	}

	@Override
	public Map<String, ParseObject> loadInBackground() {
		Map<String, ParseObject> result = null;
		try {
			result = ParseUtilsEx.getMyFavors();
		} catch (ParseException e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onStartLoading() {
		// forceLoad runs on every start, so each start re-queries instead of reusing an earlier
		// result.
		forceLoad();
	}

}
