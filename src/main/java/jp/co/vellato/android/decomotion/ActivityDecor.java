/*
 * Lets the user decorate a looping 15-frame animation, built from the JPEG frames 0.jpg to 14.jpg
 * in the app files directory, with animated stamps, plain text and speech balloons. It then merges
 * every frame with those layers into an animated GIF that is saved to the files directory and
 * recorded through LocalStorageConnector. The bottom buttons start the stamp-select or text-input
 * activities for a result, and onActivityResult turns each result into a CustomView added to both
 * mStampContainer and mCustomViewList. mCallback keeps only one layer selected and removes deleted
 * layers from both places. onWindowFocusChanged must run before any layer is added or merged,
 * because it fixes the view size, mViewRatio and the background AnimationDrawable that the later
 * steps cast and scale against.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.vellato.android.decomotion.database.LocalStorageConnector;
import jp.co.vellato.android.decomotion.model.PictureImage;
import jp.co.vellato.android.decomotion.widget.CustomTextView;
import jp.co.vellato.android.decomotion.widget.CustomView;
import jp.co.vellato.android.decomotion.widget.TextBalloonView;
import jp.co.vellato.android.decomotion.widget.TextData;
import jp.co.vellato.android.extension.DateTimeEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.GifEncoder;

public class ActivityDecor extends SherlockActivity {
	/**
	 * Extra key for the int array returned by stamp selection: index 0 is the category and index 1
	 * the position in the AppConfig tables.
	 */
	public static final String EXTRAKEY_SELECT_STAMP = "SelectStamp";
	/**
	 * Extra key for the Serializable TextData that is sent to both text input screens and read
	 * back in onActivityResult.
	 */
	public static final String EXTRAKEY_TEXT_DATA = "TextData";
	/**
	 * Passed to inputText to choose ActivityTextInput (0) or ActivityTextBalloonInput (1).
	 */
	public static final int TEXT_MODE_NORMAL = 0;
	public static final int TEXT_MODE_BALLOON = 1;
	
    /**
     * Request codes that onActivityResult uses to tell a text result from a stamp result.
     */
    private static final int ACTION_SETTEXT = 1;
    private static final int ACTION_SETSTAMP = 2;
    
	private static final int MENU_MERGE = 0;

	/**
	 * onCreate converts this to pixels and stores it in the static CustomView.click_menu_dist,
	 * which every CustomView instance shares.
	 */
	private static final int CLICK_DIST_DP = 15;

	private ImageView mImageView;
	private SettingManager mSettingManager;

	/**
	 * Set once in onWindowFocusChanged and read by addText and MergeLayerTask.
	 */
	private int mViewWidth, mViewHeight;
	/**
	 * Converts screen pixels to frame-bitmap coordinates, as 300 divided by the container width; a
	 * 600 px container gives 0.5, so a layer at x=200 is drawn near x=100.
	 */
	private float mViewRatio;
	/**
	 * Holds every layer view, including each balloon's base and pointer views; its child order is
	 * the drawing order on screen and in the merged GIF.
	 */
	private ViewGroup mStampContainer;

	/**
	 * Fifteen frame files, one for each animation frame and GIF frame, named 0.jpg to 14.jpg.
	 */
	private File[] mTmpFiles; // 一時保存ファイル
	
	private GuiHelper mGuiHelper = new GuiHelper(this);
	private Activity mCurrentActivity = this;

	/**
	 * Makes the sizing and background setup in onWindowFocusChanged run only once, even though
	 * focus can be gained many times.
	 */
	private boolean mGetBaseImageFlag = false;

	/**
	 * Only the selectable layers are listed here; a balloon's base and pointer views live only in
	 * mStampContainer.
	 */
	private ArrayList<CustomView> mCustomViewList = new ArrayList<CustomView>(); 
	/**
	 * ボタンイベントリスナ
	 */
	private View.OnClickListener mButonClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			final Animation anim = AnimationUtils.loadAnimation(mCurrentActivity, R.anim.menu_push);
			switch(v.getId()){
			case R.id.button_addStamp:
				findViewById(R.id.button_addStamp).startAnimation(anim);
				showStampActivity();
				break;
			case R.id.button_addBalloon:
				findViewById(R.id.button_addBalloon).startAnimation(anim);
				inputText(null,TEXT_MODE_BALLOON);
				break;
			case R.id.button_addText:
				findViewById(R.id.button_addText).startAnimation(anim);
				inputText(null,TEXT_MODE_NORMAL);
				break;
			}
		}
	};
	/**
	 * ビューのコールバック
	 */
	private CustomView.customViewCallback mCallback = new CustomView.customViewCallback(){
		@Override
		public void selected(View view, boolean selected) {
			// When one view becomes selected, all others are cleared; inputText passes a null
			// view, which equals none of them, so every layer is deselected.
			if(selected==true){
				for(CustomView customView:mCustomViewList){
					if(customView.equals(view)==false){
						customView.setSelected(false);
					}
				}
			}
		}

		@Override
		public void changedOrder() {
			mStampContainer.invalidate();
		}

		@Override
		public void deleteView(View view) {
			// 吹き出しの場合は３つのviewを削除
			if(view.getClass().equals(TextBalloonView.class)){
				mStampContainer.removeView(((TextBalloonView)view).getBaseView());
				mStampContainer.removeView(((TextBalloonView)view).getPointerView());
			}
			mStampContainer.removeView(view);
			mCustomViewList.remove(view);
		}

		@Override
		public void setMoved(View view, boolean selected) {
			// The touched view gets false, and every other view gets the passed flag.
			for(CustomView customView:mCustomViewList){
				if(customView.equals(view)==true){
					customView.setMove(false);
				}else{
					customView.setMove(selected);
				}
			}
		}
		
		@Override
		public void editText(TextData data,int mode){
			inputText(data,mode);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 設定・表示用インスタンス
		mSettingManager = SettingManager.getInstance(this);
		// Fifteen files, matching the frame loops in onWindowFocusChanged, addStamp and
		// MergeLayerTask.
		mTmpFiles = new File[15];
		for(int i = 0; i < mTmpFiles.length; i++){
			mTmpFiles[i] = new File(getFilesDir(), i+".jpg");
		}

		CustomView.click_menu_dist = mGuiHelper.getPixelFromDip(this, CLICK_DIST_DP);
		// setContentViewの前にやらないと死ぬ
		initActionBar();

		setContentView(R.layout.activity_decor);

		initViews();
		// 引数にアクションと結果入れてる引数は拡張して追加可能
		EasyTracker.getTracker().sendEvent("-", "take_picture", "-", null);
	}

	/**
	 * レイアウト初期化
	 */
	private void initViews(){
		mStampContainer = (ViewGroup)findViewById(R.id.stampContainer);
		mStampContainer.setOnClickListener(mButonClick);
		// 下のメニューのイベント
		findViewById(R.id.page1).findViewById(R.id.button_addStamp).setOnClickListener(mButonClick);
		findViewById(R.id.page1).findViewById(R.id.button_addBalloon).setOnClickListener(mButonClick);
		findViewById(R.id.page1).findViewById(R.id.button_addText).setOnClickListener(mButonClick);
		// メインシネマグラフに反映されたいわゆるキャンバス
		mImageView = (ImageView)findViewById(R.id.imageView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * GoogleAnalyticsトラッキング
	 */
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * このメソッドで最初にが広げておく
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on the first focus gain, when the container already has its laid-out width.
		if(hasFocus && !mGetBaseImageFlag) {
			mGetBaseImageFlag=true;

			View container = findViewById(R.id.container);
			float baseWidth = (float)container.getWidth();
			// Forces a 3:4 portrait area: a width of 720 gives a height of 960.
			int height = (int)(baseWidth*4/3);
			container.getLayoutParams().height=height;
			container.requestLayout();

			mViewWidth = container.getWidth();
			mViewHeight = container.getHeight();
			mViewRatio= 300.0f/baseWidth;

			AnimationDrawable animDrawable = new AnimationDrawable();
			animDrawable.setOneShot(false);
			// Frame numbers 1 to 15 map to files 0 to 14; at 100 ms each, the background loops
			// every 1.5 s.
			for(int i = 1; i <= 15; i++){
				BitmapDrawable drawable = new BitmapDrawable(getResources(), mTmpFiles[i-1].getAbsolutePath());
				animDrawable.addFrame(drawable, 100);
			}
			mImageView.setImageDrawable(animDrawable);
			animDrawable.start();
		}
	}

	/**
	 * 	物理キーの「戻る」を除けばあとはもぬける
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only the BACK key-down is consumed, and it shows a confirmation; on OK the activity
		// finishes and the main screen opens.
		if(e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mGuiHelper.createAlertDialogWithTwoButtons(
					"", 
					getString(R.string.sure_back),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityDecor.this.finish();
							showMainActivity();
						}							
					},
					getString(android.R.string.ok)).show();
			return true;
		}else{
			return super.dispatchKeyEvent(e);
		}
	}

	/**
	 * スタンプ選択画面へ
	 */
	private void showStampActivity(){
		Intent intent = new Intent(this, ActivityStampSelect.class);
		startActivityForResult(intent, ACTION_SETSTAMP);
	}

	/**
	 * category and position select a row in AppConfig.DRAWABLE_INDEXS and AppConfig.DRAWABLE_RIDS.
	 */
	private void addStamp(int category,int position){
		CustomView customView = new CustomView(mCurrentActivity,mCallback);
		
		AnimationDrawable drawable = new AnimationDrawable();
		drawable.setOneShot(false);
		
		Drawable bmDraw;
		int rid;
		for(int i = 0; i < 15; i++){
			// For each of the 15 frames, this gives an index into the stamp's resource row, or -1
			// for an empty frame.
			final int index = AppConfig.DRAWABLE_INDEXS[category][position][i];
			if(index==-1){
				// null指定の場合の処理
				if(i==0){
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(getResources(), AppConfig.DRAWABLE_RIDS[category][position][0], opts);
					int w = opts.outWidth, h = opts.outHeight;
					Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
					Canvas canvas = new Canvas(bm);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					bmDraw = new BitmapDrawable(getResources(),bm);
				}else{
					// Later empty frames are ColorDrawables; MergeLayerTask draws only
					// BitmapDrawable frames, so these add nothing to the GIF.
					bmDraw = new ColorDrawable(Color.TRANSPARENT);
				}
			}else{
				rid = AppConfig.DRAWABLE_RIDS[category][position][index];
				bmDraw = getResources().getDrawable(rid);
			}
			drawable.addFrame(bmDraw, 100);
		}
		customView.setImageDrawable(drawable);
		customView.setEditMode(CustomView.EditMode.REVERSE);
		
		mStampContainer.addView(customView);
		mCustomViewList.add(customView);
		// ついでにアニメーションリセット
		animationReset();
	}
	
	/**
	 * アニメーションを途中で追加するとストップするので
	 * アニメーションスタート
	 */
	private void animationReset(){
		((AnimationDrawable) mImageView.getDrawable()).stop();
		((AnimationDrawable) mImageView.getDrawable()).start();
		for(CustomView customView:mCustomViewList){
			Drawable d = customView.getDrawable();
			// The exact class is compared, so text layers, whose drawables are not
			// AnimationDrawable, are left as they are.
			if(d.getClass().equals(AnimationDrawable.class)){
				((AnimationDrawable)d).stop();
				((AnimationDrawable)d).start();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ACTION_SETTEXT && resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if(b != null) {
				TextData textData = (TextData)b.getSerializable(EXTRAKEY_TEXT_DATA);
				Logger.d(textData.getText());
				addText(textData);
			}
		}
		if(requestCode == ACTION_SETSTAMP && resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if(b != null) {
				// Index 0 is the category and index 1 the position, as passed on to addStamp.
				int[] stampid = b.getIntArray(EXTRAKEY_SELECT_STAMP);
				Logger.d("Category:"+stampid[0]+", StampID:"+stampid[1]);
				addStamp(stampid[0],stampid[1]);
			}
		}
	}
	
	/**
	 * テキストの追加
	 * @param tdata
	 */
	private void addText(TextData tdata){
		
		// データがある時だけ処理する
		if(tdata.getText().equals("")==false){
			// バルーンが選ばれた時
			if(tdata.getBalloonBaseType() != TextData.TYPE_NODECIDED){
				TextBalloonView customView = null;
				// 選択されている物があるか
				for(CustomView v:mCustomViewList){
					if(v.isSelected()==true){
						// 自分と違うやつは削除
						if(v.getClass().equals(TextBalloonView.class)==true){
							customView=(TextBalloonView)v;
						}else{
							mCallback.deleteView(v);
						}
					}
				}
				// なかったら追加
				if(customView == null){
					customView = new TextBalloonView(mCurrentActivity,mCallback);
					// The base and pointer are added before the balloon, so they sit beneath it in
					// the container and in the merged GIF.
					mStampContainer.addView(customView.getBaseView());
					mStampContainer.addView(customView.getPointerView());
					mStampContainer.addView(customView);
					mCustomViewList.add(customView);
				}
				// The text size is scaled from 96 at a 720 px width: a 540 px container gives 72.
				customView.setText(tdata,(96)*(mViewWidth/720f));
			}else{
				// バルーンが選ばれていない
				CustomTextView customView = null;
				// 選択されている物があるか
				for(CustomView v:mCustomViewList){
					if(v.isSelected()==true){
						// 自分と違うやつは削除
						if(v.getClass().equals(CustomTextView.class)==true){
							// A selected plain-text view is reused, and a selected stamp or
							// balloon is deleted, as in the balloon branch.
							customView=(CustomTextView)v;
						}else{
							mCallback.deleteView(v);
						}
					}
				}
				if(customView == null){
					customView = new CustomTextView(mCurrentActivity,mCallback);
					mStampContainer.addView(customView);
					mCustomViewList.add(customView);
				}
				String text = tdata.getText();
				customView.setText(text,tdata.getPaint());
				Logger.d("create text:"+text);			
			}
		}
	}
	/**
	 * テキスト入力画面へ
	 * @param data 装飾情報、nullも可(nullの場合新しく新規入力)
	 * @param mode 装飾モード
	 */
	public void inputText(TextData data,int mode){
		// With null data every layer is first deselected, so addText creates a new view; non-null
		// data is the selected layer's text, which addText then edits in place.
		Logger.d("Go to Text Input");
		Intent intent = null;
		// mode picks which input activity receives the TextData.
		if(mode==TEXT_MODE_NORMAL){
			intent = new Intent(this, ActivityTextInput.class);
		}else if(mode==TEXT_MODE_BALLOON){
			intent = new Intent(this, ActivityTextBalloonInput.class);
		}
		// テキストデータのパラメータ渡し
		if(data==null){
			// データがない場合
			mCallback.selected(null, true);
			intent.putExtra(EXTRAKEY_TEXT_DATA, new TextData());
		}else{
			intent.putExtra(EXTRAKEY_TEXT_DATA, data);
		}
		startActivityForResult(intent, ACTION_SETTEXT);
	}

	private void initActionBar() {
		// Must come before setContentView, which onCreate keeps.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.titlebar));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}


	/**
	 * 実際のオプションメニュー作成
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// The single save item is always shown in the bar with its text.
		menu.add(Menu.NONE, MENU_MERGE, Menu.NONE, R.string.menu_share_save).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	/**
	 * オプションメニューを押されたときの処理
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The up button asks for the same confirmation as the BACK key.
		case android.R.id.home:
			mGuiHelper.createAlertDialogWithTwoButtons(
					"",
					getString(R.string.sure_back),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityDecor.this.finish();
							showMainActivity();
						}
					}, getString(android.R.string.ok)).show();
			break;
		case MENU_MERGE:
			// The progress dialog cannot be cancelled and covers the screen while the task runs.
			new MergeLayerTask(this).execute();
			break;
		}
		return true;
	}

	/**
	 * バックボタンを押された時とかもメインアクティビティへ
	 */
	@Override
	public void onBackPressed() {
		// super finishes the activity; the main screen is then started.
		super.onBackPressed();
		showMainActivity();
	}

	/**
	 * ギャラリーアクティビティへ
	 */
	private void showMainActivity() {
		Intent intent = new Intent(this, ActivityMain.class);
		startActivity(intent);
	}

	/**
	 * 画像保存メインクラス
	 */
	public class MergeLayerTask extends AsyncTask<Void, Integer, Void> {
		private Context context;
		/**
		 * Created on the UI thread in onPreExecute and dismissed in either onCancelled or
		 * onPostExecute.
		 */
		private ProgressDialog dialog;
		
		public MergeLayerTask(Context context){
			this.context=context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setTitle(R.string.processing);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			// The maximum of 15 matches publishProgress(i+1) for frames 0 to 14.
			dialog.setMax(15);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override // ここはマルチスレッド
		protected Void doInBackground(Void... params) {
			// ここでGif生成
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GifEncoder enc = new GifEncoder();
			// Repeat 0 and a 100 ms delay make the GIF loop like the on-screen animation.
			enc.setRepeat(0);
			enc.setQuality(100);
			enc.setDelay(100);
			enc.start(bos);
			// One paint is shared by every layer drawn on every frame.
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			
			// 画像数分読み取り
			// ついでにすべての項目拡大
			for (int i = 0; i < 15; i++) {
				// 背景生成
				Bitmap bm = BitmapFactory.decodeFile(mTmpFiles[i].getAbsolutePath()).copy(Bitmap.Config.RGB_565, true);
				// decodeFile returns an immutable bitmap, so this draws on a mutable RGB_565 copy;
				// Canvas needs a mutable bitmap.
				Canvas canvas = new Canvas(bm);
				
				// StampContainerに貼られたスタンプをキャンバスに描画
				for(int j = 0; j < mStampContainer.getChildCount(); j++){
					View view = mStampContainer.getChildAt(j);
					String className = view.getClass().getSimpleName();
					Logger.d("className:"+className);
					// The simple class name is matched exactly; a balloon's base and pointer views
					// are drawn through their TextBalloonView.
					if(className.equals("CustomView")||
							className.equals("CustomTextView")){
						
						// テキストとの実装がかぶるのでCusromViewとしておく
						CustomView v = (CustomView)view;
						// Places the scaled layer so its scaled centre is at x2: with ratio 0.5,
						// mCurrentX 200 and mWidth 100, x = 100 - 25 = 75 and x2 = 125.
						float x = v.mCurrentX*mViewRatio - (v.mWidth - v.mWidth*mViewRatio)/2f;
						float y = v.mCurrentY*mViewRatio - (v.mHeight - v.mHeight*mViewRatio)/2f;
						float x2 = (v.mCurrentX + v.mWidth/2f)*mViewRatio;
						float y2 = (v.mCurrentY + v.mHeight/2f)*mViewRatio;

						Matrix matrix = new Matrix();
						matrix.setTranslate(x, y);
						// Scale and rotation pivot on (x2, y2); mReverse multiplies only the x
						// scale, so a negative value mirrors the layer about x2.
						matrix.postScale(v.mScale*mViewRatio*v.mReverse, v.mScale*mViewRatio, x2, y2);
						matrix.postRotate(v.mRotation, x2, y2);
						
						
						Drawable d = v.getDrawable();
						// A stamp contributes frame i of its animation to GIF frame i, and only
						// when that frame is a BitmapDrawable.
						if(d.getClass().equals(AnimationDrawable.class)){
							// アニメーションは１枚だけ張り付ける
							if(((AnimationDrawable)d).getFrame(i).getClass().equals(BitmapDrawable.class)){
								canvas.drawBitmap(((BitmapDrawable)((AnimationDrawable)d).getFrame(i)).getBitmap(),
										matrix, paint);
							}
						}else{
							// Non-animated layers, such as plain text, are drawn as a snapshot of
							// the view.
							Bitmap bitmap = mGuiHelper.saveBitmapFromImageView(v);
							canvas.drawBitmap(bitmap, matrix, paint);
						}
					}else if(className.equals("TextBalloonView")){
						
						TextBalloonView v = (TextBalloonView)view;
						// アニメーション用
						float sin = (float)Math.sin(i/15.0f*2f*Math.PI);
						float cos = (float)Math.cos(i/15.0f*2f*Math.PI);						
						// 吹き出しの根元
						ImageView iview = (ImageView)v.getBaseView();
						// 入力画像の取得位置
						final Rect src = new Rect(0,0,iview.getWidth(),iview.getHeight());
						// 出力画像の箇所
						final RectF dst = new RectF(0,0,iview.getWidth()*mViewRatio,iview.getHeight()*mViewRatio);
						
						// A copy of the image matrix, so the postScale below changes neither the
						// balloon on screen nor the later frames. size[2] and size[5] are read
						// first, so the pivot uses the translation from before that change.
						Matrix matrix = new Matrix(iview.getImageMatrix());
						final float[] size = new float[9];
						matrix.getValues(size);
						
						// The base is first drawn at screen size into a fresh ARGB_8888 scratch
						// bitmap using its image matrix; then the view-sized area is scaled down
						// by mViewRatio onto the frame at the origin.
						Bitmap b = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
						Bitmap bitmap = mGuiHelper.saveBitmapFromImageView(iview);
						// 元画像と同じ幅になるのでぬの大きさにしておく
						// 吹き出しの根元に加工分なんかの空白がついちゃうからその部分も計算
						
						matrix.postScale(1f+0.01f*sin,1f+0.01f*cos,
								size[2]+4.0f+v.getBalloonX()/2*mViewRatio, size[5]+4.0f+v.getBalloonY()/2*mViewRatio);
						// The scratch canvas receives the wobbling base before it is copied onto
						// the frame.
						Canvas c = new Canvas(b);
						c.drawBitmap(bitmap, matrix, paint);
						canvas.drawBitmap(b, src, dst, paint);
						
						
						// 吹き出しのポインタ
						iview = (ImageView)v.getPointerView();
						
						// 入力画像の取得位置
						final Rect src1 = new Rect(0,0,iview.getWidth(),iview.getHeight());
						// 出力画像の箇所
						final RectF dst1 = new RectF(0,0,iview.getWidth()*mViewRatio,iview.getHeight()*mViewRatio);
						
						// The pointer uses its live image matrix with no wobble; it is only read,
						// never changed.
						matrix = iview.getImageMatrix();
						
						b = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
						bitmap = mGuiHelper.saveBitmapFromImageView(iview);
						c = new Canvas(b);
						c.drawBitmap(bitmap, matrix, paint);
						canvas.drawBitmap(b, src1, dst1, paint);

						// Scaleだと画像の大きさ(width,height)が削られてないから変換してなかった。。。
						float x = v.mCurrentX*mViewRatio - (v.mWidth - v.mWidth*mViewRatio)/2f;
						float y = v.mCurrentY*mViewRatio - (v.mHeight - v.mHeight*mViewRatio)/2f;
						float x2 = (v.mCurrentX + v.mWidth/2f)*mViewRatio;
						float y2 = (v.mCurrentY + v.mHeight/2f)*mViewRatio;
						
						Logger.d("Currentx:"+v.mCurrentX+" Currentx:"+v.mCurrentY+" x:"+x+" y:"+y+" x2:"+x2+" y2:"+y2+" ratio:"+mViewRatio);
						Logger.d("x:"+x+" y:"+y+" x2:"+x2+" y2:"+y2+" ratio:"+mViewRatio);
						Matrix matrix2 = new Matrix();
						matrix2.setTranslate(x, y);
						matrix2.postScale(v.mScale*mViewRatio*(1f+0.02f*sin), v.mScale*mViewRatio*(1f+0.02f*cos), x2, y2);
						matrix2.postRotate(v.mRotation, x2, y2);
						
						bitmap = mGuiHelper.saveBitmapFromImageView(v);
						canvas.drawBitmap(bitmap, matrix2, paint);
					}
				}
				
				// One GIF frame per background frame; the progress bar steps from 1 to 15.
				enc.addFrame(bm);
				publishProgress(i+1);
			}

			try {
				// The GIF is built in memory and written to disk only after the encoder finishes.
				enc.finish();
				bos.close();
				final File dir = mCurrentActivity.getFilesDir();
				// 保存ファイル名の作成
				final String filename = "dm_"+DateTimeEx.getPresentDateTime("yyyyMMddHHmmss")+".gif";
				final File file = new File(dir, filename);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(bos.toByteArray());
				} finally {
					fos.close();
				}

				// The database record carries only the filename; title, path and date are stored
				// empty.
				PictureImage pictureImage = new PictureImage();
				// 属性へデータ追加
				// file
				pictureImage.setLocalFilename(filename);
				// title
				pictureImage.setTitle("");
				// path
				pictureImage.setContentsPath("");
				// date
				pictureImage.setCreatedAt("");
				LocalStorageConnector dbConnector =
					LocalStorageConnector.getInstance(mCurrentActivity);
				dbConnector.createPictureImage(pictureImage);
			} catch (IOException e) {
				mGuiHelper.raiseToast(e.getMessage());
				e.printStackTrace();
				// Nothing was saved: onCancelled runs instead of onPostExecute, and the
				// decoration stays open.
				cancel(false);
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			// On cancel only the dialog closes, and the activity stays on screen.
			dialog.dismiss();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// プログレスバーの進捗更新
			dialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// タブインデックスを最後に
			mSettingManager.setGalleyTabIndex(ActivityMain.TAB_MYPAGE);
			// リフレッシュフラグを立てる
			ActivityMain.sRefreshFlag=true;
			// The decoration screen closes before the main activity is started.
			finish();
			showMainActivity();
			EasyTracker.getTracker().sendEvent("-", "save_picture", "-", null);
		}
	}
}
