package jp.co.vellato.android.decomotion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * スタンプ選択画面の 1 カテゴリ分の一覧を表示する Fragment
 */
public class FragmentStamp extends Fragment {

    /** 表示するカテゴリ (ActivityStampSelect.CATEGORY の引数) */
    private int mCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCategory = getArguments().getInt(ActivityStampSelect.CATEGORY);

        View v = inflater.inflate(R.layout.fragment_stamp, container, false);
        GridView grid = (GridView) v.findViewById(R.id.gridView_stamp);
        grid.setAdapter(new StampAdapter(inflater));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ActivityStampSelect) getActivity()).setStamp(mCategory, position);
            }
        });
        return v;
    }

    /**
     * 各スタンプの最初のコマを並べる Adapter
     */
    private class StampAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public StampAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return AppConfig.DRAWABLE_RIDS[mCategory].length;
        }

        @Override
        public Object getItem(int position) {
            return AppConfig.DRAWABLE_RIDS[mCategory][position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_stamp, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_stamp);
            imageView.setImageResource(AppConfig.DRAWABLE_RIDS[mCategory][position][0]);
            return convertView;
        }
    }
}
