/*
 * Base class for the draggable decorations. It is an ImageView that acts as its own touch listener
 * and places itself with layout() from mCurrentX, mCurrentY, mWidth and mHeight. invalidate
 * applies mScale and mRotation as view properties. onTouch drags with one finger and pinches or
 * rotates with two. On release it calls setMenu, which opens a QuickAction menu (to front, flip,
 * edit text, delete) only after a short drag. Selection, movement, ordering, deletion and text
 * editing are reported to the owner through customViewCallback. Once the menu opens, mMoved_other
 * sends later touches to a branch that handles only the release, until setMove clears it.
 */
package jp.co.vellato.android.decomotion.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import jp.co.vellato.android.decomotion.R;
import jp.co.vellato.android.extension.Logger;

import lanvatix.products.quickaction.lib.ActionItem;
import lanvatix.products.quickaction.lib.QuickAction;

/**
 * 自カスタムViewの基底クラス
 * 
 */
public class CustomView extends ImageView implements View.OnTouchListener{

	/*
	 * static 変数群
	 */
	//メニューボタンを表示させる移動距離
	public static float click_menu_dist = 10f;
	//定数群置き場
	enum TouchMode {NONE, ONE_POINT, TWO_POINT};
	/**
	 * Selects which optional item setMenu adds: REVERSE adds flip, TEXT adds edit, and NONE adds
	 * neither.
	 */
	public static enum EditMode {NONE, REVERSE, TEXT};

	/*
	 * 公開フィールド
	 */
	//他モーション制御用
	public float mScale = 1f;
	/**
	 * Rotation in degrees, passed to setRotation in invalidate and updated by two-finger moves.
	 */
	public float mRotation;
	/**
	 * Holds 1 or -1. The flip item negates it, and setImageDrawable reapplies it to each new
	 * drawable.
	 */
	public int mReverse = 1;//鏡
	
	/**
	 * When true, onTouch ignores everything except the release events.
	 */
	protected boolean mMoved_other = false;

	/*
	 * 内部フィールド
	 */
	private Context mContext;

	private EditMode mEditMode = EditMode.NONE;
	protected TouchMode mTouchMode = TouchMode.NONE;
	/**
	 * Raw screen coordinates of the last one-finger event, used to compute drag deltas.
	 */
	protected PointF mPointPrevious = new PointF();
	//タッチ移動座標 スケール用
	protected float mOldDist = 0f;
	/**
	 * Holds the ratio of the latest pinch step only, not the total zoom.
	 */
	protected float mZoomRatio = 1.0f;
	//回転用
	protected float mRotationPrevious;
	/**
	 * Finger line from the previous two-finger event, compared with the current line to get the
	 * rotation step.
	 */
	protected Line mLinePrevious;
	//View位置。CustomViewのレイアウト保管用
	public float mCurrentX;
	public float mCurrentY;
	/**
	 * Drawable size in pixels. It stays 0 until an image is set, so layout gives a zero-size view
	 * before that.
	 */
	public int mWidth;
	public int mHeight;
	//EventLisner用
	protected float mPointDist = 0.0f;
	//TouchEvent
	protected customViewCallback mCallback = null;
	
	/*
	 * CustomView から呼ばれる
	 */
	public interface customViewCallback{
		/**
		 * モーションが選択された際に呼ばれる
		 * 
		 * @param 自分自身を渡してあげる(Line計算のため)
		 * @param 選択されているか選択判定
		 */
		public void selected(View v, boolean flg);

		/**
		 * タッチされているかの状況
		 * 
		 * @param 自分自身を渡してあげる
		 * @param 状況
		 */
		public void setMoved(View v, boolean isMoving);
		
		public void changedOrder();

		/**
		 * 削除ボタンが押された際に呼ばれる
		 * 
		 * @param 自分自身を渡してあげる
		 */
		public void deleteView(View v);

		/**
		 * テキストを編集するViewを呼びだす
		 * CustomViewでは処理しない
		 * 
		 * @param 編集テキストの文字・装飾
		 * @param どのテキストエディタを呼び出してほしいか
		 */
		public void editText(TextData td, int mode);


	}

	/**
	 * コンストラクタ。Viewにイベント登録と基本的な初期化
	 */
	public CustomView(Context context, customViewCallback callback) {
		super(context);
		this.mContext = context;
		// The callback must be assigned before setSelected(true) below, because setSelected calls
		// it.
		this.mCallback = callback;
		
		// Default top-left position in the parent until the first touch or an outside write
		// changes it.
		mCurrentX = 100f;
		mCurrentY = 200f;
		mWidth = mHeight = 0;
		
		// MATRIX scale type makes ImageView draw with the matrix that reverse installs.
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(this);
		setSelected(true);
		setLongClickable(false);
		
	}
	
	/**
	 * 動作移動の制御用
	 * 
	 * @param flg
	 */
	public void setMove(boolean flg){
		mMoved_other = flg;
	}

	/**
	 * EditMode(左右フリップ、テキスト編集など)を登録する
	 * 
	 * @param mode
	 */
	public void setEditMode(EditMode mode){
		mEditMode = mode;
	}
	
	/**
	 * リソースメッセージと結び付けるためにType判定を行う
	 * 
	 * @return テキストでない場合は-1
	 */
	public int getTextMode(){
		// setMenu treats 1 as a view that has separate base and pointer views. Text views return
		// 0, and all others return -1.
		return -1;
	}
	
	protected String getText(){
		return null;
	}
	
	protected Paint getPaint(){
		return null;
	}
	
	/**
	 * Returns null here. It is only used when getTextMode returns 1, so a subclass returning 1
	 * must override this and getPointerView.
	 */
	protected View getBaseView(){
		return null;
	}

	protected View getPointerView(){
		return null;
	}
	

	protected TextData getTextData(){
		return new TextData();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		//画像サイズのみ読み込む
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, opts);
		mWidth = opts.outWidth;
		mHeight = opts.outHeight;
		
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
		// The flip translation depends on mWidth, so it is rebuilt for the new drawable's width.
		reverse(mReverse);
		invalidate();
	}

	/**
	 * Scale,Rot,Widthを反映させる
	 */
	public void invalidate(){
		super.invalidate();
		
		//スケールと回転の設定を行う
		setScaleX(mScale);
		setScaleY(mScale);
		setRotation(mRotation);
		
		// Sets the bounds directly from the stored position and drawable size. Scale and rotation
		// are view properties that pivot on the centre by default, so they leave these bounds
		// unchanged.
		layout((int)mCurrentX, (int)mCurrentY, (int)mCurrentX + mWidth, (int)mCurrentY + mHeight);
	}

	/**
	 * Viewのサイズ変更時にレイアウトを反映する
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-running layout here pins the view back to the stored position and size after any size
		// change.
		invalidate();
	}


	public void setSelected(boolean selected){
		super.setSelected(selected);
		if(selected){
			// Selecting always notifies the callback, even if the view is already selected.
			int selectedbg = 0x44000044;
			setBackgroundColor(selectedbg);
			mCallback.selected(this, true);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
			mCallback.selected(this, false);
		}
		
	}

	/**
	 * クリックの必要条件を満たしていたらメニューを表示
	 * 
	 * @return 表示の有無を返す
	 */
	public boolean setMenu(){
		boolean isShow = true;
		//移動距離が閾値以上ならメニューを表示しない
		if(mPointDist >= click_menu_dist){
			isShow = false;
		} else {
			// While the menu is open, this flag routes further touches to the release-only branch
			// of onTouch.
			mMoved_other = true;
			Logger.d("Menu Opened Menu : " + mPointDist + ", EditType: " + mEditMode.toString());
			final QuickAction qa = new QuickAction(this);
			qa.setLayoutStyle(1);
			ActionItem actionItem;

			//前面へ移動
			{
				actionItem = new ActionItem();
				actionItem.setTitle(mContext.getString(R.string.to_front));
				actionItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_add));
				actionItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A mode-1 view raises its base view, then its pointer view, then itself,
						// so this view ends up on top of the three.
						if(getTextMode() == 1){
							getBaseView().bringToFront();
							getPointerView().bringToFront();
							CustomView.this.bringToFront();
						} else {
							CustomView.this.bringToFront();
						}
						qa.dismiss();
						mCallback.changedOrder();
					}
				});
				qa.addActionItem(actionItem);
			}
			//Moton用 左右フリップ
			{
				if(mEditMode == EditMode.REVERSE) {
					actionItem = new ActionItem();
					actionItem.setTitle(mContext.getString(R.string.flip));
					actionItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
					actionItem.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
							// The sign alternates between 1 and -1, so tapping flip twice restores
							// the original orientation.
							mReverse *= -1;
							reverse(mReverse);
						}
					});
					qa.addActionItem(actionItem);
				}
			}

			//TextMotion用 テキストの編集
			{
				if(mEditMode == EditMode.TEXT){
					actionItem = new ActionItem();
					actionItem.setTitle(mContext.getString(R.string.edit));
					actionItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
					actionItem.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reselects the view and clears the moving state before the owner
							// opens the editor with the current text, paint and mode.
							setSelected(true);
							qa.dismiss();
							mCallback.setMoved(CustomView.this, false);
							mCallback.editText(getTextData(), getTextMode());
						}
					});
					qa.addActionItem(actionItem);
				}
			}

			//delete用
			{
				actionItem = new ActionItem();
				actionItem.setTitle(mContext.getString(R.string.delete));
				actionItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete));
				actionItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						qa.dismiss();
						// Removal itself is left to the owner. This view only dismisses the menu
						// and reports itself.
						mCallback.deleteView(CustomView.this);
					}
				});
				qa.addActionItem(actionItem);
			}

			qa.show();			
		}

		// Returns false when the drag was too long for a menu.
		return isShow;
	}

	
	/**
	 * 鏡像設定
	 * 
	 * @param rev 1 または -1
	 */
	private void reverse(int rev){
		// A new matrix: the one getImageMatrix returns is the view's own, and setting it back
		// unchanged would not redraw the flip.
		Matrix m = new Matrix();
		// Example with mWidth 200 and rev -1: translate -200, then scale x by -1, so x=0 maps to
		// 200 and x=200 maps to 0, mirroring within the same bounds. With rev 1 the matrix is the
		// identity.
		m.postTranslate(-mWidth / 2 + mWidth * rev / 2, 0);
		m.postScale(rev, 1);
		setImageMatrix(m);
		Logger.d("rev : " + rev);
	}
	
	/*
	 * 以下 Touch処理
	 */

	public boolean onTouch(View view, MotionEvent event) {

		if(!mMoved_other){
			//touch開始時の動作
			if(!isSelected()){
				setSelected(true);
				mCallback.setMoved(this, true);
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			{
				Logger.d("ACTION_DOWN");

				//View上の左上部分が原点。
				mCurrentX = view.getLeft();
				mCurrentY = view.getTop();
				// Raw screen coordinates are used because the view moves under the finger, and
				// view-local coordinates would shift after each layout.
				mPointPrevious.set(event.getRawX(), event.getRawY());
				mTouchMode = TouchMode.ONE_POINT;
				
				//アニメーション
				Animation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(100);
				view.startAnimation(anim);

				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				Logger.d("ACTION_POINTER_DOWN");
				mPointPrevious.set(event.getRawX(), event.getRawY());
				// If the fingers are 10 px apart or less, the mode stays ONE_POINT and the second
				// finger is ignored.
				mOldDist = spacing(event);
				if (mOldDist > 10f) {
					mTouchMode = TouchMode.TWO_POINT;
					// Pointer positions are view-local, so mCurrentX and mCurrentY are added to
					// put the line in parent coordinates.
					mLinePrevious = 
							new Line(
									new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),//point0
									new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));//point1
					Logger.d("create previousLine p1.x:" + mLinePrevious.p1.x + "y:" + mLinePrevious.p1.y);
					
					//二本指操作ではメニューを表示しない
					mPointDist = CustomView.click_menu_dist;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (mTouchMode == TouchMode.ONE_POINT) {
					Logger.d("ACTION_MOVE - ONE_POINT");

					//移動量をmCurrentXYに加算し、移動後の座標とする
					PointF current = new PointF(event.getRawX(), event.getRawY());
					float mx = current.x - mPointPrevious.x;
					float my = current.y - mPointPrevious.y;
					// Example: previous (300, 400), current (310, 395) gives a shift of (10, -5)
					// and adds 100 + 25 = 125 to mPointDist.
					mCurrentX += mx;
					mCurrentY += my;
					
					
					invalidate();
					//ドラッグ時に生じるメニュー表示のための移動距離の記録
					mPointDist += mx * mx + my * my;

					mPointPrevious.set(current.x, current.y);
					break;
					
				} else if (mTouchMode == TouchMode.TWO_POINT) {

					Logger.d("ACTION_MOVE - TWO_POINT");
					
					Logger.d("point0 x:" + event.getX(0) + " y:" + event.getY(0));
					Logger.d("point1 x:" + event.getX(1) + " y:" + event.getY(1));

					//拡大縮小
					float newDist = spacing(event);
					// mOldDist is the spread at the last move, so this move's ratio alone goes into
					// mScale and the scale follows the finger spread.
					float newRatio = newDist / mOldDist;
					// Example: a spread going from 100 to 120 gives a ratio of 1.2, so mScale goes
					// from 1 to 1.2.
					mOldDist = newDist;
					mZoomRatio = newRatio;

					mScale *= mZoomRatio;

					//回転
					Line l = new Line(
							new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),
							new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));
					Logger.d("line p1 x:" + l.p1.x + " y:" + l.p1.y);
					Logger.d("line p2 x:" + l.p2.x + " y:" + l.p2.y);
					float angle1 = l.getAngle();
					Logger.d("angle1:" + angle1);
					angle1 -= mRotation;
					Logger.d("angle1補正:" + angle1 + " mRotation:" + mRotation);

					float angle2 = mLinePrevious.getAngle();
					Logger.d("angle2:" + angle2);
					// Example with mRotation and mRotationPrevious both 0: a previous line angle
					// of 90 and a current one of 80 give diff = 90 - 0 - 80 = 10, so mRotation
					// becomes 10.
					float diff = angle2 - mRotationPrevious - angle1;
					Logger.d("diff(2-1):" + diff);

					mRotationPrevious = mRotation;
					mRotation += diff;
					invalidate();
					
					mLinePrevious = l;
					break;
					
				} else {
					// With no active touch mode, a move is not consumed.
					return false;
				}
				
			}

			// With no break, the release falls through into the ACTION_POINTER_UP block (deselect,
			// report not moving) and then returns true from default.
			case MotionEvent.ACTION_UP:
			{
				Logger.d("distance : " + mPointDist);
				//メニュー表示
				setMenu();
				//初期化
				mPointDist = 0f;

				
			}

			case MotionEvent.ACTION_POINTER_UP:
			{
				// Lifting either finger of a pinch ends the gesture. Moves of the remaining finger
				// then return false until the next ACTION_DOWN.
				mTouchMode = TouchMode.NONE;
				//解除操作
				setSelected(false);
				mCallback.setMoved(this, false);
			}

			default:
				return true;
			}

		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// While the menu is open, only releases are handled: the view becomes long-clickable,
			// is deselected and has its distance reset. mMoved_other is left true here, and all
			// other actions return false.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:{
				mTouchMode = TouchMode.NONE;
				setLongClickable(true);
				//解除操作
				setSelected(false);
				//タッチ距離の初期化
				mPointDist = 0.0f;
				mCallback.setMoved(this, false);
				break;
			}
			
			default:
				return false;
			}

		}
		return true;
	}

	/**
	 * Straight-line distance between pointers 0 and 1 in view-local coordinates. The event must
	 * carry at least two pointers.
	 */
	protected float spacing(MotionEvent evt) {
		float x = evt.getX(0) - evt.getX(1);
		float y = evt.getY(0) - evt.getY(1);
		return (float)Math.sqrt((x * x + y * y));
	}

	/**
	 * 線分、半直線、直線。
	 * 
	 */
	static class Line{

		/**
		 * Lines built without a type are STRAIGHT, so validateIntersect accepts any parameter for
		 * them.
		 */
		public Line(PointF p1, PointF p2){
			this(p1, p2,null);
		}

		public Line(PointF p1, PointF p2, LineType type){
			this.p1 = p1;
			this.p2 = p2;
			this.type = type != null ? type : LineType.STRAIGHT;
		}

		public PointF p1;
		public PointF p2;
		public LineType type;
		static enum LineType{
			STRAIGHT,
			HALF,
			SEGMENT;
		}


		/**
		 * 交点を求める
		 * @param line
		 * @return 交点の座標。交点が求められない場合はnullを返す
		 */
		public PointF getIntersectionPoint(Line line){
			// Example: this line (0,0) to (2,0) and the other line (1,-1) to (1,1) give s = -2 /
			// -4 = 0.5 and t = 2 / 4 = 0.5, so the point is (0,0) + 0.5 × (2,0) = (1,0). Parallel
			// vectors have a zero cross product and return null.
			PointF res = null;
			PointF vector1 = getVector();
			PointF vector2 = line.getVector();

			if(cross(vector1, vector2) != 0){
				float s = cross(vector2, subtract(line.p1, this.p1)) / cross(vector2, vector1);
				float t = cross(vector1, subtract(this.p1, line.p1)) / cross(vector1, vector2);
				if(validateIntersect(s) && line.validateIntersect(t)){
					// A copy of this.p1, so the line's own start point stays where it is.
					res = new PointF(this.p1.x, this.p1.y);
					vector1.x *= s;
					vector1.y *= s;
					res.set(res.x + vector1.x, res.y + vector1.y);
				}
			}
			return res;
		}

		public float getAngle(Line line){
			PointF v1 = getVector();
			PointF v2 = line.getVector();
			
			Logger.d("vector1 x:" + v1.x + " y:"+ v1.y);
			Logger.d("vector2 x:" + v2.x + " y:"+ v2.y);
			
			// Signed angle in radians from this direction to the other, found as atan2(cross,
			// dot). Example: (1,0) to (0,1) gives π/2.
			return (float) Math.atan2(v1.x * v2.y - v1.y * v2.x, v1.x * v2.x + v1.y * v2.y);
		}
		
		/**
		 * p1を根点とした方向ベクトルの角度を取得する
		 * 
		 * @return 角度(度)
		 */
		public float getAngle(){
			PointF v = getVector();
			Logger.d("vector1 x:" + v.x + " y:"+ v.y);
			// The arguments are in (x, y) order, so the angle is measured from the +y axis: (0,1)
			// gives 0, (1,0) gives 90 and (0,-1) gives 180.
			double angle = Math.atan2(v.x, v.y) * (180 / Math.PI);//度に変換
			return (float) angle;
		}
		
		/**
		 * p1を根点とした方向ベクトルを返す
		 * @return p1を根点とした方向ベクトル
		 */
		public PointF getVector(){
			return new PointF(p2.x - p1.x, p2.y - p1.y);
		}

		/**
		 * 引き算。
		 * this.には連動しません。
		 * @param p1
		 * @param p2
		 * @return 減算後の座標
		 */
		public PointF subtract(PointF p1, PointF p2){
			return new PointF(p1.x - p2.x, p1.y - p2.y);
		}

		/**
		 * 外積のz成分を計算
		 * @param p1
		 * @param p2
		 * @return cross
		 */
		private float cross(PointF p1, PointF p2){
			// A zero result means the two vectors are parallel.
			return (p1.x * p2.y - p1.y * p2.x);
		}

		//s or t -> 0.0~1.0
		private boolean validateIntersect(float st){
			// STRAIGHT accepts any parameter. HALF needs st ≥ 0, and SEGMENT needs 0 ≤ st ≤ 1.
			boolean valid = true;
			if(LineType.HALF.equals(type)){
				valid = 0.0f <= st;
			} else if (LineType.SEGMENT.equals(type)){
				valid = (0.0f <= st && st <= 1.0f);
			}
			return valid;
		}

		/**
		 * The arrows show extent: STRAIGHT has arrows at both ends, HALF only past p2, and SEGMENT
		 * none.
		 */
		public String toString(){
			String str = "";
			if(LineType.STRAIGHT.equals(type)){
				str += "---> ";
			}
			str += "(" + p1.x + ", " + p1.y + ")";
			str += " ---> ";
			str += "(" + p2.x + ", " + p2.y + ")";
			if(LineType.STRAIGHT.equals(type) || LineType.HALF.equals(type)){
				str += " --->";
			}
			return str;
		}

	}

}
