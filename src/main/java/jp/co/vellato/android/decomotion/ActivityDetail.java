package jp.co.vellato.android.decomotion;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.parse.ParseObject;

import jp.co.vellato.android.decomotion.widget.GifView;

/**
 * 選択中の投稿 (DecoMotionApplication.getSelectedPictureImage) の詳細画面。
 * いいねとコメントは FragmentLike と FragmentComment が表示する
 */
public class ActivityDetail extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.activity_detail);

		// The GIF is shown from the lists' cache, where it is kept under the post's objectId.
		ParseObject pictureImage = DecoMotionApplication.getSelectedPictureImage();
		GifView gifView = (GifView) findViewById(R.id.gifView);
		String path = DecoMotionApplication.sImageCache.getImagePath(pictureImage.getObjectId());
		if (path != null) {
			gifView.setFilepath(path);
		} else {
			gifView.setVisibility(View.GONE);
		}

		// Restored fragments are re-attached by the fragment manager itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container_like, new FragmentLike())
					.add(R.id.container_comment, new FragmentComment())
					.commit();
		}
	}

	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.titlebar));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
