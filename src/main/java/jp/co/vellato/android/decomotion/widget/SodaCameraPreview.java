/*
 * Shows a live camera preview in a SurfaceView and sizes the view to the preview's aspect ratio.
 * The constructor opens the camera and records its supported sizes. When the surface changes, the
 * view picks fixed 4:3 preview and picture sizes and resizes itself. A resize makes the system
 * call surfaceChanged again, and that second call applies the camera parameters and starts the
 * preview. If the preview fails to start, the failing preview size is dropped and the whole step
 * is retried. Results reach the caller through PreviewReadyCallback, and once closeCamera has
 * released the camera most methods do nothing.
 */
package jp.co.vellato.android.decomotion.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import jp.co.vellato.android.extension.Logger;

public class SodaCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * onPreviewReady gets the scaled view size, not the camera's preview size. onError gets either
     * the IOException from attaching the display or the exception from the last failed preview
     * start.
     */
    public interface PreviewReadyCallback {
        public void onPreviewReady(int width, int height);
        public void onError(Exception e);
    }

    private SurfaceHolder mHolder;
    /**
     * Set to null by closeCamera; only the constructor opens a camera, so a closed instance cannot
     * be reused.
     */
    private Camera mCamera;
    /**
     * Set by adjustSurfaceLayoutSize and passed to onPreviewReady.
     */
    private int mLayoutWidth;
    private int mLayoutHeight;
    private int mCenterPosY;

    protected Activity mActivity;
    protected Size mPreviewSize;

    /**
     * Is 1 during the system's own surfaceChanged call and higher during retries that
     * doSurfaceChanged starts itself.
     */
    private int mSurfaceChangedCallDepth = 0;
    private int mCameraId;

    /**
     * Read once in the constructor; a preview size is removed from this list each time it fails to
     * start.
     */
    protected List<Size> mPreviewSizeList;
    protected List<Size> mPictureSizeList;

    // A negative value means no center position has been set
    private int mCenterPosX = -1;

    PreviewReadyCallback mPreviewReadyCallback = null;

    private static final String CAMERA_PARAM_ORIENTATION = "orientation";
    private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    private static final String CAMERA_PARAM_PORTRAIT = "portrait";

    /**
     * Stays true from a layout change until the surfaceChanged call that the change triggers, so
     * that call skips size selection and goes straight to configuring.
     */
    protected boolean mSurfaceConfiguring = false;
    protected Size mPictureSize;

    @SuppressWarnings("deprecation")
    public SodaCameraPreview(Activity activity, int cameraId) throws RuntimeException {
        super(activity);
        mActivity = activity;
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mCameraId = cameraId;
        mCamera = Camera.open(mCameraId);

        Parameters cameraParams = mCamera.getParameters();
        mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
        mPictureSizeList = cameraParams.getSupportedPictureSizes();
    }

    /**
     * Reports whether either of the sizes that determinePreviewSize2 prefers is supported.
     */
    public boolean isAvailablePreviewSize() {
    	boolean f = false;
    	for(Size s : mPreviewSizeList) {
    		if(s.width == 640 && s.height == 480) {
    			f = true;
    			break;
    		}else if(s.width == 320 && s.height == 240) {
    			f = true;
    			break;
    		}
    	}
    	return f;
    }

    /**
     * Each supported size is checked against all four sizes, so their order in the list does not
     * affect the result. These are the same four sizes that determinePictureSize2 tries.
     */
    public boolean isAvailablePictureSize() {
    	boolean f = false;
    	for(Size s : mPictureSizeList) {
    		if(s.width == 640 && s.height == 480) {
    			f = true;
    			break;
    		}else if(s.width == 800 && s.height == 600) {
    			f = true;
    			break;
    		}else if(s.width == 1280 && s.height == 960) {
    			f = true;
    			break;
    		}else if(s.width == 1600 && s.height == 1200) {
    			f = true;
    			break;
    		}
    	}
    	return f;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // Releases the camera so it is not held while no preview surface is attached, and
            // reports the failure; the surface changes that follow find no camera and do nothing.
            closeCamera();
            if (null != mPreviewReadyCallback) {
                mPreviewReadyCallback.onError(e);
            }
        }
    }

    /**
     * Does nothing once the camera is gone, for example after surfaceCreated failed. The counter
     * around the call tells doSurfaceChanged whether it runs on the outermost call.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null == mCamera) {
            return;
        }
        mSurfaceChangedCallDepth++;
        doSurfaceChanged(width, height);
        mSurfaceChangedCallDepth--;
    }

    private void doSurfaceChanged(int width, int height) {
        // The preview is stopped first so the preview size and other camera parameters can be
        // changed.
        mCamera.stopPreview();

        Camera.Parameters cameraParams = mCamera.getParameters();
        boolean portrait = isPortrait();

        if (!mSurfaceConfiguring) {
            Size pictureSize = determinePictureSize2(portrait);
            if (pictureSize == null) {
            	return;
            }
            Size previewSize = determinePreviewSize2();
            if (previewSize == null) {
            	return;
            }
            Logger.d(this.getClass().getSimpleName() + " doSurfaceChanged w:" + width +", h:" + height);
            mPreviewSize = previewSize;
            mPictureSize = pictureSize;
            // On the outermost call, a layout change ends the work here. The new layout parameters
            // cause another surfaceChanged call, and that call configures the camera for the
            // resized surface. On a retry, the code goes on to configure the camera at once.
            mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, portrait, width, height);
            if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
                return;
            }
        }
        configureCameraParameters(cameraParams, portrait);
        // Clearing the flag makes the next surface change pick the sizes again.
        mSurfaceConfiguring = false;

        try {
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.d(this.getClass().getSimpleName() + " Failed to start preview: " + e.getMessage());

            // Remove failed size
            mPreviewSizeList.remove(mPreviewSize);
            mPreviewSize = null;

            // Try to find an alternative size
            if (mPreviewSizeList.size() > 0) {
                // The holder argument is not used by surfaceChanged. This nested call raises the
                // depth above 1.
                surfaceChanged(null, 0, width, height);
            } else {
                Logger.d(this.getClass().getSimpleName() + " Gave up starting preview");
                if (null != mPreviewReadyCallback) {
                    mPreviewReadyCallback.onError(e);
                }
            }
            // The retry has reported its own outcome, and a preview that never started is no
            // success to report.
            return;
        }

        if (null != mPreviewReadyCallback) {
        	// Reached only after the preview has started.
        	mPreviewReadyCallback.onPreviewReady(mLayoutWidth, mLayoutHeight);
        }
    }

    /**
     * 640x480 first, then 320x240, the two sizes isAvailablePreviewSize accepts; else the first
     * supported size, which isAvailablePreviewSize then reports as unusable.
     */
    protected Size determinePreviewSize2() {
    	for(Size s : mPreviewSizeList) {
    		if(s.width == 640 && s.height == 480) {
    			return s;
    		}
    	}
    	for(Size s : mPreviewSizeList) {
    		if(s.width == 320 && s.height == 240) {
    			return s;
    		}
    	}
    	return mPreviewSizeList.get(0);
    }

    /**
     * The portrait argument does not affect which size is chosen. The order is 640x480, 800x600,
     * 1280x960 and then 1600x1200; if none is supported, the first supported size is used.
     */
    protected Size determinePictureSize2(boolean portrait) {
    	for(Size s : mPictureSizeList) {
    		if(s.width == 640 && s.height == 480) {
    			return s;
    		}
    	}
    	for(Size s : mPictureSizeList) {
    		if(s.width == 800 && s.height == 600) {
    			return s;
    		}
    	}
    	for(Size s : mPictureSizeList) {
    		if(s.width == 1280 && s.height == 960) {
    			return s;
    		}
    	}
    	for(Size s : mPictureSizeList) {
    		if(s.width == 1600 && s.height == 1200) {
    			return s;
    		}
    	}
    	return mPictureSizeList.get(0);
    }

    /**
     * Scales the preview size by the smaller of the two available-to-preview ratios, so the result
     * fits inside the available area and keeps the aspect ratio. In portrait the width and height
     * are swapped first. Example: a 640x480 preview in portrait with 1080x1920 available gives
     * factH 3.0 and factW 2.25, so the factor is 2.25 and the layout is 1080x1440. Returns true
     * only when this size differs from the current view size. The cast needs a FrameLayout parent.
     */
    protected boolean adjustSurfaceLayoutSize(
    		Size previewSize,
    		boolean portrait,
    		int availableWidth,
    		int availableHeight) {

        float tmpLayoutHeight, tmpLayoutWidth;

        if (portrait) {
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth = previewSize.width;
        }

        float factH, factW, fact;
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth / tmpLayoutWidth;
        if (factH < factW) {
            fact = factH;
        } else {
            fact = factW;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        boolean layoutChanged;
        mLayoutHeight = (int)(tmpLayoutHeight * fact);
        mLayoutWidth = (int)(tmpLayoutWidth * fact);
        if (mLayoutWidth != this.getWidth() || mLayoutHeight != this.getHeight()) {
            layoutParams.height = mLayoutHeight;
            layoutParams.width = mLayoutWidth;

            // Example: a center of (540, 960) with a 1080x1440 layout gives a top margin of 240
            // and a left margin of 0.
            if (mCenterPosX >= 0) {
                layoutParams.topMargin = mCenterPosY - (mLayoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (mLayoutWidth / 2);
            }
            this.setLayoutParams(layoutParams);
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }
        return layoutChanged;
    }

    /**
     * Applies at the next layout adjustment. A negative x turns centering off.
     */
    public void setCenterPosition(int x, int y) {
        mCenterPosX = x;
        mCenterPosY = y;
    }

    /**
     * Below API 8 the orientation is passed as a string parameter. Otherwise the display angle is
     * (90 minus the rotation in degrees), taken modulo 360. For example, ROTATION_90 gives 0 and
     * ROTATION_270 gives 180.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) {
        if(Build.VERSION.SDK_INT < 8) {
        	if (portrait) {
        		cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
        	} else {
        		cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
        	}
        } else {
            int angle;
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    angle = 90;
                    break;
                case Surface.ROTATION_90:
                    angle = 0;
                    break;
                case Surface.ROTATION_180:
                    angle = 270;
                    break;
                case Surface.ROTATION_270:
                    angle = 180;
                    break;
                default:
                    angle = 90;
                    break;
            }
            Logger.d(this.getClass().getSimpleName() + " configureCameraParameters() angle:"+angle);
            mCamera.setDisplayOrientation(angle);
        }

        // Needs mPreviewSize and mPictureSize, which doSurfaceChanged sets on the call that picks
        // the sizes.
        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
        Logger.d(this.getClass().getSimpleName() + " configureCameraParameters() Picked PictureSize w:" + mPictureSize.width + " h:" + mPictureSize.height + " ratio:" + ((float)mPictureSize.width / (float)mPictureSize.height));
        Logger.d(this.getClass().getSimpleName() + " configureCameraParameters() Picked PreviewSize w:" + mPreviewSize.width + " h:" + mPreviewSize.height + " ratio:" + ((float)mPreviewSize.width / (float)mPreviewSize.height));
        mCamera.setParameters(cameraParams);
    }

    /**
     * The camera is released here, so a surface that is created again has no camera to attach.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	stop();
    }

    /**
     * Stops the preview and then releases the camera; if the camera is already closed, nothing
     * happens.
     */
    public void stop() {
        if (null != mCamera) {
            mCamera.stopPreview();
            closeCamera();
        }
    }

    public boolean isPortrait() {
        return (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void setOneShotPreviewCallback(PreviewCallback callback) {
        if (null != mCamera) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }

    public void autoFocus(AutoFocusCallback cb) {
        if (null != mCamera) {
            mCamera.autoFocus(cb);
        }
    }

    /**
     * getSupportedFlashModes returns null when the camera has no flash, and in that case the
     * method returns false.
     */
    private boolean isEnableSupportFlashMode(String fm, Camera.Parameters p) {
    	boolean e = false;
    	List<String> flashModes = p.getSupportedFlashModes();
    	if(flashModes != null) {
            for (String sm : flashModes) {
            	if(sm.equals(fm)) {
            		e = true;
            		break;
            	}
            }
    	}
    	return e;
    }

    @SuppressWarnings("unused")
	private boolean isEnableSupportSceneMode(String sm, Camera.Parameters p) {
    	boolean e = false;
    	List<String> sceneModes = p.getSupportedSceneModes();
    	if(sceneModes != null) {
            for (String s : sceneModes) {
            	if(s.equals(sm)) {
            		e = true;
            		break;
            	}
            }
    	}
    	return e;
    }

    /**
     * Does nothing when the camera is closed. If attaching the display fails, the camera is
     * released before the IOException is rethrown.
     */
    public void startPreview() throws IOException {
    	if(null != mCamera) {
	        try {
	            mCamera.setPreviewDisplay(mHolder);
	            mCamera.startPreview();
	        } catch (IOException e) {
	            Logger.d(this.getClass().getSimpleName() + " Failed to start Preview");
	            closeCamera();
	            throw e;
	        }
    	}
    }

    public void stopPreview() {
    	if(null != mCamera) {
    		mCamera.stopPreview();
    	}
    }

    /**
     * Setting the field to null makes a second call, and later guarded calls, do nothing.
     */
    public void closeCamera() {
    	if(null != mCamera) {
	        mCamera.release();
        	mCamera = null;
    	}
    }

    public String getFlashMode() {
    	String fm = null;
    	if(mCamera != null) {
    		Camera.Parameters p = mCamera.getParameters();
    		fm = p.getFlashMode();
    	}
    	return fm;
    }

    @SuppressWarnings("deprecation")
	public boolean setFlashMode(String fm) {
    	boolean f = false;
    	if(mCamera != null && fm != null) {
	        Camera.Parameters p = mCamera.getParameters();
	        if(isEnableSupportFlashMode(fm, p)) {
		        p.setFlashMode(fm);
		        mCamera.setParameters(p);
		        f = true;
	        }
    	}
    	return f;
    }

    /**
     * Asks the open camera for its list, so sizes that doSurfaceChanged removed from
     * mPreviewSizeList are still included. Needs an open camera.
     */
    public List<Size> getSupportPreviewSizes() {
        Parameters params = mCamera.getParameters();
        return params.getSupportedPreviewSizes();
    }

    public List<Size> getSupportPictureSizes() {
        Parameters params = mCamera.getParameters();
        return params.getSupportedPictureSizes();
    }

}
