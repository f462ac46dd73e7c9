/*
 * Records a burst of fifteen portrait JPEG frames from the camera preview, then opens the
 * decoration screen. While the preview area is held down, each capture asks for one preview frame.
 * The frame callback turns the NV21 bytes into a 300x400 RGBA bitmap and hands the JPEG write to a
 * new thread. When that thread is done, it either restarts the preview and queues the next
 * capture, or, after frame fifteen, closes the camera and moves on. The camera, sound pool and
 * handler are opened in onResume and dropped in onPause.
 */
package jp.co.vellato.android.decomotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.decomotion.widget.SodaCameraPreview;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as its own touch listener for the preview container, so holding a finger there drives the
 * capture loop.
 */
public class ActivityCamera extends SherlockActivity implements View.OnTouchListener {
    private static final int MENU_CAMERA_FOCUS = 0;
    private static final int MENU_CAMERA_DIRECTION = 1;

    /**
     * Used as the Intent context from the save thread, where a bare this would refer to the
     * anonymous Runnable.
     */
    private Activity mCurrentActivity = this;

    private SettingManager mSettingManager;
    private GuiHelper mGuiHelper = new GuiHelper(this);

    private int mSoundId;
    private TextView mRecIcon;
    private SoundPool mSoundPool = null;
    /**
     * Reused for every frame: the NV21 input, the landscape colour image and the rotated portrait
     * image that fills mBitmap.
     */
    private Mat mYuv;
    private Mat mMatDstHorizontal;
    private Mat mMatDstVertical;
    private ProgressBar mProgressBar;
    private Bitmap mBitmap;
    /**
     * Holds the fixed JPEG targets 0.jpg to 14.jpg, picked by frame index minus one.
     */
    private File[] mTmpFiles;
    private SodaCameraPreview mPreview;
    private Menu mMainMenu;
    private Handler mHandler;
    private FrameLayout mCameraContainer;
    /**
     * Set on the first press and never cleared here, so later presses continue the burst instead
     * of restarting it at frame 1.
     */
    private boolean isTakingPhoto = false;
    /**
     * One-based number of the frame being captured; it runs from 1 to 15.
     */
    private int mIndexPicture;
    /**
     * True from the frame request until the save thread has restarted the preview, so only one
     * frame is ever in flight.
     */
    private boolean isTakingFrame = false;

    private Runnable mTaskTakePicture = new Runnable() {
        public void run() {
            // The guard stops a second touch or post from asking for a new frame while the
            // previous one is still being converted and saved, or while no camera is open.
            if (isTakingFrame || mPreview == null)
                return;
            
            isTakingFrame = true;

            // Drops any further queued copies of this task, for example from a touch and a
            // save-thread post landing together.
            mHandler.removeCallbacks(mTaskTakePicture);

            mPreview.setOneShotPreviewCallback(mOneShotPreviewCallback);

            mSoundPool.play(mSoundId, 0.4f, 0.4f, 1, 0, 1.0f);

            // The bar shows the one-based index of the frame now being taken, so it reaches 15 on
            // the last one.
            mProgressBar.setProgress(mIndexPicture);

            Animation anim = AnimationUtils.loadAnimation(
                    ActivityCamera.this, R.anim.camera_anim);
            // Fill-after keeps the record icon in the animation's end state rather than snapping
            // back to full alpha.
            anim.setFillAfter(true);
            mRecIcon.setAlpha(1.f);
            mRecIcon.startAnimation(anim);
        }
    };

    private Camera.PreviewCallback mOneShotPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data, Camera camera) {
            // onPause may clear the fields while the save thread below still runs, so it keeps
            // the preview and handler of this frame.
            final SodaCameraPreview preview = mPreview;
            final Handler handler = mHandler;
            // The 640x480 NV21 buffer is 720 rows of 640 bytes, a 480-row Y plane plus 240 rows of
            // interleaved VU, which matches mYuv.
            mYuv.put(0, 0, data);
            Imgproc.cvtColor(mYuv, mMatDstHorizontal, Imgproc.COLOR_YUV2BGR_NV21, 4);
            // Turns the 640x480 landscape frame into the 300x400 portrait Mat that matToBitmap
            // needs to match mBitmap.
            rotate(mMatDstHorizontal, mMatDstVertical);
            Imgproc.cvtColor(mMatDstVertical, mMatDstVertical, Imgproc.COLOR_BGRA2RGBA, 4);
            Utils.matToBitmap(mMatDstVertical, mBitmap);

            new Thread(new Runnable() {
                public void run() {
                    // Runs off the UI thread so the full-quality JPEG encode and write don't block
                    // the preview or touch handling.
                    saveImage(mBitmap, mIndexPicture);

                    // Frame 15 is the last, because indices 1 to 15 fill all fifteen entries of
                    // mTmpFiles.
                    if (mIndexPicture == 15) {
                        preview.closeCamera();
                        ActivityCamera.this.isCameraInit = false;
                        mPreview = null;
                        ActivityCamera.this.runOnUiThread(new Runnable(){
                            public void run() {
                                mCameraContainer.removeAllViews();
                            }
                        });
                        
                        startActivity(new Intent(mCurrentActivity, ActivityDecor.class));
                        finish();
                    } else {
                        // Advanced before the next post, so the next request writes to the next
                        // file.
                        mIndexPicture++;
                        try {
                        preview.startPreview();
                        } catch (IOException e) {
                            mGuiHelper.raiseToast(e.getMessage());
                            e.printStackTrace();
                        }

                        // The flag is cleared before posting, and not after, so that the posted task
                        // neither returns early on its own guard nor loses it while it captures.
                        isTakingFrame = false;
                        // The pressed state means the finger is still down, so the burst only
                        // keeps going while the user holds the preview.
                        if (mCameraContainer.isPressed()) {
                            handler.post(mTaskTakePicture);
                        }
                    }
                }
            }).start();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingManager = SettingManager.getInstance(this);
        // Fifteen slots give one file per frame of a burst, placed in the app's private files
        // directory.
        mTmpFiles = new File[15];
        for (int i = 0; i < mTmpFiles.length; i++) {
            mTmpFiles[i] = new File(getFilesDir(), i + ".jpg");
        }

        initActionBar();

        setContentView(R.layout.activity_camera);

        initViews();

        // Mat takes rows before columns: 720x640 for the NV21 input, 480x640 for landscape and
        // 400x300 for portrait, the last matching the 300-wide, 400-high bitmap.
        mYuv = new Mat(480 + 240, 640, CvType.CV_8UC1);
        mMatDstHorizontal = new Mat(480, 640, CvType.CV_8UC1);
        mMatDstVertical = new Mat(400, 300, CvType.CV_8UC1);
        mBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);

        mGuiHelper.raiseLongToast(getString(R.string.message_explain));
    };

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    private void initViews() {
        mCameraContainer = (FrameLayout) findViewById(R.id.layout);
        mRecIcon = (TextView) findViewById(R.id.rec_icon);
        mRecIcon.setAlpha(0.f);
        // Clickable, so the view tracks its own pressed state, which the save thread reads to
        // decide whether to continue.
        mCameraContainer.setClickable(true);
        mCameraContainer.setOnTouchListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void startTakePicture() {
        // A new burst always starts at frame 1, which writes to 0.jpg.
        mIndexPicture = 1;

        mHandler.post(mTaskTakePicture);
    }

    /**
     * Maps three corners of the source onto the 300x400 target to rotate a quarter turn and scale
     * by 0.625 on both axes. For the back camera, source point (x, y) lands at (300·(H−y)/H,
     * 400·x/W). With W=640 and H=480, the centre (320, 240) lands at (150, 200).
     */
    private void rotate(Mat srcMat, Mat dstMat) {
        int srcWidth = srcMat.width();
        int srcHeight = srcMat.height();
        int dstWidth = 300;
        int dstHeight = 400;

        if (mSettingManager.getCameraId() == SettingManager.CAMERA_BACK) {
            List<Point> src = new ArrayList<Point>();
            src.add(new Point(0, srcHeight));
            src.add(new Point(srcWidth, srcHeight));
            src.add(new Point(srcWidth, 0));
            List<Point> dst = new ArrayList<Point>();
            dst.add(new Point(0, 0));
            dst.add(new Point(0, dstHeight));
            dst.add(new Point(dstWidth, dstHeight));
            Mat affine = Imgproc.getAffineTransform(new MatOfPoint2f(src.toArray(new Point[0])), new MatOfPoint2f(dst.toArray(new Point[0])));
            Imgproc.warpAffine(srcMat, dstMat, affine, dstMat.size());
        } else {
            // For the front camera the warp sends (x, y) to (300·y/H, 400−400·x/W), and the flip
            // around the vertical axis then changes x' to 300−x'. The result is the back-camera
            // image mirrored top to bottom.
            List<Point> src = new ArrayList<Point>();
            src.add(new Point(0, srcHeight));
            src.add(new Point(srcWidth, srcHeight));
            src.add(new Point(srcWidth, 0));
            List<Point> dst = new ArrayList<Point>();
            dst.add(new Point(dstWidth, dstHeight));
            dst.add(new Point(dstWidth, 0));
            dst.add(new Point(0, 0));

            Mat affine = Imgproc.getAffineTransform(new MatOfPoint2f(src.toArray(new Point[0])), new MatOfPoint2f(dst.toArray(new Point[0])));
            Imgproc.warpAffine(srcMat, dstMat, affine, dstMat.size());
            Core.flip(dstMat, dstMat, 1);
        }
    }

    private void saveImage(Bitmap bm, int indexPicture) {
        try {
            // The index is one-based, so frame 1 goes to mTmpFiles[0]. A failed write shows a
            // toast and the burst still goes on.
            FileEx.writeBitmapAsJpeg(bm, mTmpFiles[indexPicture - 1]
                    .getAbsolutePath(), 100);
        } catch (FileNotFoundException e) {
            mGuiHelper.raiseToast(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            mGuiHelper.raiseToast(e.getMessage());
            e.printStackTrace();
        }
    }

    private void initActionBar() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setLogo(R.drawable.logo_app);
        actionbar.setTitle("");
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(
                R.color.titlebar));
        actionbar.setBackgroundDrawable(drawable);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mMainMenu = menu;

        menu.add(0, MENU_CAMERA_FOCUS, 0, "focus")
                .setIcon(R.drawable.ic_focus)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Created hidden and disabled; it only appears once setCameraDirectionButtonStatus finds a
        // usable second camera.
        menu.add(0, MENU_CAMERA_DIRECTION, 1, "direction")
                .setIcon(R.drawable.tool_icon_direction_back).setEnabled(false)
                .setVisible(false)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case MENU_CAMERA_FOCUS:
            if (mPreview != null) {
                mPreview.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            mGuiHelper.raiseToast(getString(R.string.focus_completed));
                        }
                    }
                });
            }
            break;
        case MENU_CAMERA_DIRECTION:
            changeDirection();
            break;
        // Home and back both leave this screen and start ActivityMain. onOptionsItemSelected
        // reports every item as handled.
        case android.R.id.home:
        	finish();
        	showMainActivity();
            break;
        default:
        	break;
        }
        return true;
    }

    private void showMainActivity() {
    	Intent intent = new Intent(this,  ActivityMain.class);
    	startActivity(intent);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        showMainActivity();
    }

    /**
     * Flips the stored camera choice first, so the preview rebuilt by startCamera opens the other
     * camera.
     */
    private void changeDirection() {
        if (mSettingManager.getCameraId() == SettingManager.CAMERA_BACK) {
            mSettingManager.setCameraId(SettingManager.CAMERA_FRONT);
        } else {
            mSettingManager.setCameraId(SettingManager.CAMERA_BACK);
        }
        if (mPreview != null) {
            // The toggle stays disabled until the new preview is ready and the delayed status
            // check turns it back on, which blocks repeated switches mid-reopen.
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
            mPreview.closeCamera();
            // Must be cleared before startCamera, whose guard would otherwise return without
            // opening the new camera.
            isCameraInit = false;
            mPreview = null;
            startCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mGuiHelper.setBackLightAlwaysOn(true);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Recreated on every resume because onPause releases it. A single stream is enough for the
        // one shutter sound.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundId = mSoundPool.load(this, R.raw.shutter, 1);

        // Also recreated here because onPause sets it to null. Posts from the save thread use the
        // copy taken when the frame arrived.
        mHandler = new Handler(); 

        startCamera();
    }

   public void startCamera() {
       // isCameraInit is set only once a preview has reported ready, and it is cleared wherever
       // the camera is closed.
       if (isCameraInit) return;
       
        mCameraContainer.removeAllViews();
        try {
            mPreview = new SodaCameraPreview(this, mSettingManager.getCameraId());
            mCameraContainer.addView(mPreview);
            mPreview.setOnPreviewReady(mPreviewReadyCallback);
        } catch (RuntimeException e) {
            Logger.e(getClass().getSimpleName()
                            + " startCamera() RuntimeException", e);
           mGuiHelper.raiseToast(e.getMessage());
        }
    }

    /**
     * True from onPreviewReady until the camera is closed, which keeps startCamera from opening a
     * second preview.
     */
    private boolean isCameraInit = false;
    private SodaCameraPreview.PreviewReadyCallback mPreviewReadyCallback = new SodaCameraPreview.PreviewReadyCallback() {
        public void onPreviewReady(int layoutWidth, int layoutHeight) {
            isCameraInit = true;
            // The first time each facing is opened, its preview-size support is recorded. If it
            // fails, the stored choice switches to the other facing and the activity closes.
            if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (mSettingManager.isAvailableBackCamera() == SettingManager.CAMERA_NOT_CHECKED_YET) {
                    if (mPreview.isAvailablePreviewSize()) {
                        mSettingManager
                                .setAvailableBackCamera(SettingManager.CAMERA_AVAILABLE);
                    } else {
                        mSettingManager
                                .setAvailableBackCamera(SettingManager.CAMERA_NOT_AVAILABLE);
                        mGuiHelper.raiseToast("ERROR");
                        mSettingManager
                                .setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        finish();
                    }
                }
            }

            else if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (mSettingManager.isAvailableFrontCamera() == SettingManager.CAMERA_NOT_CHECKED_YET) {
                    if (mPreview.isAvailablePreviewSize()) {
                        mSettingManager
                                .setAvailableFrontCamera(SettingManager.CAMERA_AVAILABLE);
                    } else {
                        mSettingManager
                                .setAvailableFrontCamera(SettingManager.CAMERA_NOT_AVAILABLE);
                        mGuiHelper.raiseToast("ERROR");
                        mSettingManager
                                .setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                        finish();
                    }
                }
            }
            // Waits one second before updating the direction button, and skips the update if the
            // camera has since been closed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mPreview != null) {
                        setCameraDirectionButtonStatus();
                    }
                }
            }, 1000);
        }

        public void onError(Exception exception) {
           mGuiHelper.raiseToast(exception.getMessage());
            finish();
        }
    };

    private void setCameraDirectionButtonStatus() {
        // Camera.getNumberOfCameras was added after this release, so the toggle stays hidden
        // there.
        if (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO)
            return;

        if (mMainMenu == null)
            return;

        // The toggle shows only when there is more than one camera and the front one hasn't been
        // marked unusable; not-yet-checked counts as usable.
        if (Camera.getNumberOfCameras() > 1
                && mSettingManager.isAvailableFrontCamera() != SettingManager.CAMERA_NOT_AVAILABLE) {
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(true);
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(true);
            if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(
                        R.drawable.tool_icon_direction_back);
            } else {
                mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(
                        R.drawable.tool_icon_direction_front);
            }
        } else {
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
            mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Closing the camera here means the next onResume reopens it through startCamera.
        closeCamera();

        mSoundPool.release();
        mSoundPool = null;

        // Removes a pending capture before the handler is dropped, so no capture runs against a
        // closed camera.
        mHandler.removeCallbacks(mTaskTakePicture);
        mHandler = null;

        mGuiHelper.setBackLightAlwaysOn(false);
    }

    private void closeCamera() {
        if (mPreview != null) {
            mPreview.closeCamera();
            mCameraContainer.removeAllViews();
            mPreview = null;
            isCameraInit = false;
        }
    }

    /**
     * A press while a frame is in flight is ignored; it is the save thread that continues while
     * the container stays pressed.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isTakingFrame) {
                if (isTakingPhoto) {
                    mHandler.post(mTaskTakePicture);
                } else {
                    isTakingPhoto = true;
                    startTakePicture();
                }
            }
        }

        // Returning false lets the clickable container handle the event, which sets and clears the
        // pressed state the capture loop checks.
        return false;
    }
}
