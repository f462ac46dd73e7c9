/*
 * Shows an animated GIF. setFilepath starts a background DecodeTask that turns each frame into an
 * AnimationDrawable, and when the task completes the result becomes the image and starts playing.
 * Until a drawable is present, onDraw paints a centred "Processing..." placeholder. changeAnim
 * toggles playback of the decoded animation. A new path cancels the previous task, so one decode
 * is tracked at a time.
 */
package jp.co.vellato.android.decomotion.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.vellato.android.decomotion.R;
import jp.co.vellato.android.extension.Logger;

public class GifView extends ImageView {

	private Paint mPaint;
	private Context mContext;
	private DecodeTask mDecodeTask = null;

	public GifView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		
		// With no drawable set from the start, the placeholder text draws at once.
		setImageDrawable(null);
		
		mPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(30f);
		mPaint.setTypeface(Typeface.MONOSPACE);
		mPaint.setColor(context.getResources().getColor(R.color.flat_white_darker));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(getDrawable() == null){
			// Align.CENTER makes x the centre of the text, and 100 is the baseline y.
			canvas.drawText("Processing...", canvas.getWidth() / 2, 100f, mPaint);
		}
	}
	

	/**
	 * ファイルパスを設定し、デコードを開始する
	 * 
	 * @param filepath
	 */
	public void setFilepath(String filepath){
		if(mDecodeTask!=null){
			// cancel(true) may interrupt the worker, and the frame loop also checks isCancelled.
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
			// stale result never replaces the new decode.
			mDecodeTask.cancel(true);
			mDecodeTask = null;
		}
		mDecodeTask = new DecodeTask();
		mDecodeTask.execute(filepath);

	}

	/**
	 * アニメーションの再生・停止を切り替える
	 * 
	 * @return 再生を開始した場合true
	 */
	public boolean changeAnim(){
		boolean started = false;
		Drawable drawable = getDrawable();
		// A plain BitmapDrawable is skipped, and any other non-null drawable is cast to
		// AnimationDrawable.
		if(drawable != null && !drawable.getClass().getName().equals("android.graphics.drawable.BitmapDrawable")){
			AnimationDrawable anim = (AnimationDrawable) drawable;
			if(anim.isRunning()){
				anim.stop();
			} else {
				anim.start();
				started = true;
			}
		}
		return started;
	}


	private class DecodeTask extends AsyncTask< String, Drawable, AnimationDrawable>{
		@Override
		protected AnimationDrawable doInBackground(String... param) {
			String filePath = param[0];
			GifDecode gifdecode = new GifDecode();
			gifdecode.read(filePath);
			int gifCount = gifdecode.getFrameCount();
			AnimationDrawable anim = new AnimationDrawable();
			// The animation loops, and each frame lasts 100 ms, so 12 frames make a 1.2 s cycle.
			anim.setOneShot(false);
			for (int i = 0; i < gifCount; i++) {

				Drawable drawable = new BitmapDrawable(mContext.getResources(), gifdecode.next());
				anim.addFrame(drawable, 100);
				// The check runs after a frame is added, so a cancelled decode stops after
				// finishing the current frame.
				if(isCancelled()){
					Logger.d("decode cancelled");
					break;
				}
			}
			return anim;
		}

		@Override
		protected void onCancelled() {
			Logger.d("decode cancelled");
		}

		protected void onPostExecute(AnimationDrawable result){
			// Runs on the UI thread, so the drawable can be set and started here, and clearing the
			// field marks that no decode is in flight.
			setImageDrawable(result);
			result.start();
			mDecodeTask = null;
		}
	}

}
