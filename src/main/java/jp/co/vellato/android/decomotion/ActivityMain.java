package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.parse.ParseObject;

import java.io.File;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * メイン画面 (人気・新着・マイページのタブ) の Activity
 */
public class ActivityMain extends SherlockFragmentActivity implements ActionBar.TabListener {
	/** true の時、次の onResume で一覧を読み込み直す */
	public static boolean sRefreshFlag = false;

	private static final int TAB_POPULAR = 0;
	private static final int TAB_RECENT = 1;
	static final int TAB_MYPAGE = 2;

	private static final int MENU_CAMERA = 0;
	private static final int MENU_SETTING = 1;

	private static final String TAG_TAB = "tab";

	private static final String[] PACKAGES = {
		"com.facebook.katana",
		"com.twitter.android",
		"jp.naver.line.android",
		"com.google.android.apps.plus",
	};

	private SettingManager mSettingManager;
	/** タブごとの Fragment。未作成のタブは null */
	private Fragment[] mFragments = new Fragment[3];
	private int mTabIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingManager = SettingManager.getInstance(this);

		initActionBar();
		setContentView(R.layout.activity_main);

		// The tabs below build fresh lists, so a pending refresh is already served.
		sRefreshFlag = false;
		initTabs();

		if (mSettingManager.isFirstLaunch()) {
			startActivity(new Intent(this, ActivityTutorial.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sRefreshFlag) {
			sRefreshFlag = false;
			refreshLists();
		}
	}

	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.titlebar));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	private void initTabs() {
		ActionBar actionbar = getSupportActionBar();
		int[] titles = { R.string.tab_popular, R.string.tab_recent, R.string.tab_mypage };
		mTabIndex = mSettingManager.getGalleryTabIndex();
		// Only the saved tab is added as selected, so no other tab is created or saved on the way.
		for (int i = 0; i < titles.length; i++) {
			// After a re-creation the fragment manager already holds the restored tab fragments.
			mFragments[i] = getSupportFragmentManager().findFragmentByTag(TAG_TAB + i);
			ActionBar.Tab tab = actionbar.newTab().setText(titles[i]).setTabListener(this);
			actionbar.addTab(tab, i == mTabIndex);
		}
	}

	/**
	 * タブ位置の Fragment を作る。人気・新着は tab_type で並び順を切り替える
	 */
	private Fragment createFragment(int index) {
		if (index == TAB_MYPAGE) {
			return new FragmentMypage();
		}
		Fragment f = new FragmentPopular();
		Bundle b = new Bundle();
		b.putString("tab_type", index == TAB_POPULAR ? "popular" : "recent");
		f.setArguments(b);
		return f;
	}

	/**
	 * すべてのタブの Fragment を捨て、選択中のタブを作り直す
	 */
	private void refreshLists() {
		Logger.d("refresh lists");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			if (mFragments[i] != null) {
				ft.remove(mFragments[i]);
				mFragments[i] = null;
			}
		}
		mFragments[mTabIndex] = createFragment(mTabIndex);
		ft.add(R.id.fragment_container, mFragments[mTabIndex], TAG_TAB + mTabIndex);
		ft.commit();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mTabIndex = tab.getPosition();
		mSettingManager.setGalleyTabIndex(mTabIndex);
		// Hidden fragments keep their views, so a tab comes back on the page it was left at.
		if (mFragments[mTabIndex] == null) {
			mFragments[mTabIndex] = createFragment(mTabIndex);
			ft.add(R.id.fragment_container, mFragments[mTabIndex], TAG_TAB + mTabIndex);
		} else {
			ft.show(mFragments[mTabIndex]);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment f = mFragments[tab.getPosition()];
		if (f != null) {
			ft.hide(f);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_CAMERA, Menu.NONE, R.string.menu_camera)
				.setIcon(android.R.drawable.ic_menu_camera)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.menu_others_setting)
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_CAMERA:
			startActivity(new Intent(this, ActivityCamera.class));
			// The camera and decor screens open a new main screen when they close.
			finish();
			break;
		case MENU_SETTING:
			startActivity(new Intent(this, ActivitySetting.class));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 投稿の GIF (キャッシュ済みのファイル) を共有する
	 *
	 * @param activity 呼び出し元
	 * @param pictureImage 共有する投稿
	 * @param target 0: Facebook, 1: Twitter, 2: LINE, 3: Google+, 4: メール (アプリ選択)
	 */
	public static void pressShareImage(Activity activity, ParseObject pictureImage, int target) {
		// The lists cache each GIF under the post's objectId.
		String path = DecoMotionApplication.sImageCache.getImagePath(pictureImage.getObjectId());
		if (path == null) {
			new GuiHelper(activity).raiseToast(activity.getString(R.string.message_share_not_ready));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/gif");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (target >= 0 && target < PACKAGES.length) {
			intent.setPackage(PACKAGES[target]);
		} else {
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
			intent = Intent.createChooser(intent, activity.getString(R.string.choose_app));
		}
		activity.startActivity(intent);
	}
}
