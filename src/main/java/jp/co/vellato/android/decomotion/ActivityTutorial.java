package jp.co.vellato.android.decomotion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

/**
 * チュートリアルのActivityクラスです
 *
 */
public class ActivityTutorial extends FragmentActivity {

    /** 各ページの画像。ページ数もこれで決まり、最後のページに開始・ログインボタンが出る */
    private static final int[] IMAGE_RIDS = {
        R.drawable.tutorial_0,
        R.drawable.tutorial_1,
        R.drawable.tutorial_2,
        R.drawable.tutorial_3,
        R.drawable.tutorial_4,
    };

    public class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentTutorial.newInstance(position, IMAGE_RIDS[position]);
        }

        @Override
        public int getCount() {
            return IMAGE_RIDS.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages fill the screen without a title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
    }
}
