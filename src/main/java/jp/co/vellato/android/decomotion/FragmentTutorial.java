/*
 * Shows one page of the tutorial pager: an image resource and the entry of the tutorial string
 * array at this page's position. Only position 4 adds a start button and, when no usable user is
 * signed in, a login button; both mark the first launch as done and close the activity, and the
 * login button then opens the settings screen. newInstance sets the fields directly, and
 * onSaveInstanceState and onCreate carry them across recreation.
 */
package jp.co.vellato.android.decomotion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import jp.co.vellato.android.parseutil.ParseUtilsEx;

/** チュートリアルの各ページを表示する Fragment */
public final class FragmentTutorial extends Fragment {
    /** 画像のリソースIDを保存する時のキー */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /** ページの位置を保存する時のキー */
    private static final String KEY_POSITION = "TestFragment:Position";
    
    /** 表示する画像のリソースID */
    private int mImageRid;
    /** 表示するページの位置 */
    private int mPosition;
    
    /**
     * ファクトリメソッド
     * 
     * @param position 作成するパターンを区別する ID
     * @param imageRid Image を指定するための ResourceID
     * @return 生成される FragmentTutorial
     */
    public static FragmentTutorial newInstance(int position, int imageRid) {
        // Fields are set directly instead of through arguments; onSaveInstanceState keeps them for
        // a recreated instance.
        FragmentTutorial fragment = new FragmentTutorial();
        fragment.mPosition = position;
        fragment.mImageRid = imageRid;
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are restored only when the content key is present; an instance fresh from
        // newInstance has no saved state and keeps the values set there.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mImageRid = savedInstanceState.getInt(KEY_CONTENT);
            mPosition = savedInstanceState.getInt(KEY_POSITION);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        
        View btnStart = view.findViewById(R.id.button_start);
        View btnLogin = view.findViewById(R.id.button_login);
        
        // mPosition indexes the tutorial array, so it must be below that array's length.
        String msg = getActivity().getResources().getStringArray(R.array.tutorial)[mPosition];
        
        imageView.setImageResource(mImageRid);
        textView.setText(msg);
        
        // Only position 4 gets the buttons; every other position hides both.
        if(mPosition == 4){
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingManager.getInstance(getActivity()).setFirstLaunch(false);
                    getActivity().finish();
                }
            });
            
            if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){
                btnLogin.setVisibility(View.VISIBLE);
                btnLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingManager.getInstance(getActivity()).setFirstLaunch(false);
                        // finish only schedules the close, so getActivity still returns the
                        // activity on the next line and the settings screen can be started from
                        // it.
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity(), ActivitySetting.class));
                    }
                });
            }else {
                btnLogin.setVisibility(View.GONE);
            }
        }else {
            btnStart.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved under the keys that onCreate checks.
        outState.putInt(KEY_CONTENT, mImageRid);
        outState.putInt(KEY_POSITION, mPosition);
    }
}
