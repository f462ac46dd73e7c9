/*
 * Shows the version text and fade-in animations while a loader fetches a map of string keys to
 * ParseObject values. When the map arrives, it is stored on DecoMotionApplication and ActivityMain
 * opens one second later. A null result shows a toast and closes the screen instead.
 */
package jp.co.vellato.android.decomotion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.Map;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.SystemUtil;
import jp.co.vellato.android.extension.graphics.AnimUtil;
import jp.co.vellato.android.parseutil.FetchMyFavorsAsyncTask;

/**
 * スプラッシュ画面のActivityです
 *
 */
public class ActivitySplash extends FragmentActivity {

    /**
     * Built at construction with this activity. It is used only for the toast shown on a null load
     * result.
     */
    private GuiHelper mGuiHelper = new GuiHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // バージョン名を表示
        String version;
        // Debug builds show a fixed marker instead of the version read through SystemUtil.
        if (AppConfig.DEBUG) {
            version = "debugging...";
        } else {
            version = "Version " + new SystemUtil(this).getVersion();
        }
        TextView tvVersion = (TextView) findViewById(R.id.textView_versionName);
        tvVersion.setText(version);

        // アニメ
        Animation alphaAnimation = AnimUtil.createAlphaAnimation(200, 0.0f, 1.0f);
        tvVersion.setAnimation(alphaAnimation);
        View inageView = findViewById(R.id.imageView_logo);
        inageView.setAnimation(alphaAnimation);

        // The logo layout gets its own animation from a resource and is not started by the start()
        // call below.
        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_logo_in);
        View logoLayout = findViewById(R.id.layout_logo);
        logoLayout.setAnimation(inAnimation);

        alphaAnimation.start();

        // Loader id 0 with no arguments. If the loader manager already holds loader 0, it is
        // reused and onCreateLoader is not called again.
        getSupportLoaderManager().initLoader(0, null, mMyFavorCallback);
    }

    /**
     * MyFav更新用のコールバックです
     */
    private LoaderManager.LoaderCallbacks<Map<String, ParseObject>> mMyFavorCallback = new LoaderManager.LoaderCallbacks<Map<String, ParseObject>>() {
        @Override
        public Loader<Map<String, ParseObject>> onCreateLoader(int id, Bundle args) {
            // Takes the application context, which outlives this activity.
            return new FetchMyFavorsAsyncTask(getApplication());
        }

        @Override
        public void onLoadFinished(Loader<Map<String, ParseObject>> loader, Map<String, ParseObject> result) {
            // Null counts as a failed fetch and leaves without opening the main screen. An empty,
            // non-null map still counts as success.
            if (result == null) {
                mGuiHelper.raiseToast("no internet connection");
                finish();
            } else {
                DecoMotionApplication.setMyFavors(result);
                showNextActivity();
            }
        }

        @Override
        public void onLoaderReset(Loader<Map<String, ParseObject>> loader) {
        }
    };

    /**
     * 1秒後に次の画面を表示する
     */
    private void showNextActivity() {
        // The handler binds to the main thread's looper, where loader callbacks arrive.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(ActivitySplash.this, ActivityMain.class);
                startActivity(intent);
                // Finishing after startActivity keeps the splash out of the back stack.
                finish();
            }
        }, 1000);
    }

}
