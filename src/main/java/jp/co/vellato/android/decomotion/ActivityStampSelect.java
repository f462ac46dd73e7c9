/*
 * Pages stamp categories in a ViewPager with a tab strip, one FragmentStamp per category index.
 * setStamp returns a chosen category and position with RESULT_OK. A tap on the blank view returns
 * RESULT_CANCELED.
 */
package jp.co.vellato.android.decomotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * スタンプ選択のActivityクラスです
 *
 */
public class ActivityStampSelect extends FragmentActivity {

    /**
     * Bundle key through which each page fragment receives its category index.
     */
    public static final String CATEGORY = "Category_Num";

    /**
     * The page count is the length of AppConfig.DRAWABLE_RIDS. R.array.stamp needs at least that
     * many titles, or getPageTitle indexes past its end.
     */
    private static final int CATEGORY_NUM = AppConfig.DRAWABLE_RIDS.length;

    private String[] mTitleArray = null;

    public class StampPagerAdapter extends FragmentStatePagerAdapter {
        public StampPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A fresh fragment is made per index. The index travels in the arguments bundle, which
            // survives the state adapter destroying and recreating pages.
            Fragment f = new FragmentStamp();
            Bundle b = new Bundle();
            b.putInt(CATEGORY, i);
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            return CATEGORY_NUM;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleArray[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_stamp_tab);

        // Loaded before the adapter is attached, because getPageTitle reads this array.
        mTitleArray = getResources().getStringArray(R.array.stamp);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        PagerTabStrip tab = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        tab.setTabIndicatorColor(getResources().getColor(R.color.titlebar_light));
        tab.setDrawFullUnderline(true);

        pager.setAdapter(new StampPagerAdapter(getSupportFragmentManager()));

        findViewById(R.id.view_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        overridePendingTransition(R.anim.in, R.anim.out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.in, R.anim.out);
    }

    /**
     * Sends {categoryId, position} as an int array under "SelectStamp" and closes. For example,
     * category 2, item 5 gives [2, 5].
     */
    public void setStamp(int categoryId, int position) {

        Intent data = new Intent();
        int[] selectedStamp = new int[]{categoryId, position};
        data.putExtra("SelectStamp", selectedStamp);

        setResult(RESULT_OK, data);
        finish();

    }

}
