/*
 * Runs ActivityCamera under Robolectric with two shadow cameras, feeding NV21 frames through the
 * preview callback and checking saved shots, progress, toasts and what SettingManager records per
 * camera. Nested shadows each replace one Camera method so that opening, surface binding or
 * preview start fails, and @Config switches them on per test. The open helper plays the window
 * system's surface callbacks, which the screen needs before its preview runs. Across the tests a
 * camera's SettingManager value reads 0 when not yet judged, 1 when usable and 2 when unusable,
 * and an unusable camera moves the stored id to the other one.
 */
package jp.co.vellato.android.decomotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.vellato.android.decomotion.widget.SodaCameraPreview;

/** Shooting 15 frames; Robolectric's camera shadow is the device. */
public class CameraTest extends AppTestCase {

    /** A camera whose preview never starts. */
    @Implements(Camera.class)
    public static class ShadowBrokenCamera extends ShadowCamera {
        @Implementation
        protected void startPreview() {
            // Every preview start throws, so no preview size ever succeeds; the message is what
            // the screen's toast must show.
            throw new RuntimeException("preview failed");
        }
    }

    /** A camera whose preview starts at any size but 640x480. */
    @Implements(Camera.class)
    public static class ShadowCameraWithout640 extends ShadowCamera {
        @Implementation
        protected void startPreview() {
            // Only the width is tested, so 640x480 throws while 320x240 goes on to the normal
            // shadow, which then reports previewing.
            if (getParameters().getPreviewSize().width == 640) {
                throw new RuntimeException("640x480 refused");
            }
            super.startPreview();
        }
    }

    /** A camera that cannot show its preview on the surface. */
    @Implements(Camera.class)
    public static class ShadowSurfacelessCamera extends ShadowCamera {
        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // The shadow method declares no checked exception, so raise passes the IOException
            // through without a throws clause, and the screen sees the same exception type a real
            // camera throws.
            CameraTest.<RuntimeException>raise(new IOException("no surface"));
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            // The static open is shadowed, so the failure comes at opening, before any surface or
            // preview exists.
            throw new RuntimeException("camera in use");
        }
    }

    /** Throws the checked IOException that Camera.setPreviewDisplay declares. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        // T is erased, so the cast checks nothing at run time and t is thrown as it is; a caller
        // choosing T = RuntimeException needs no throws clause even for a checked t.
        throw (T) t;
    }

    private SettingManager mSettings;

    @Before
    public void cameras() {
        mSettings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        // Registers a back camera (facing 0) as id 0 and a front camera (facing 1) as id 1, so
        // each id equals its facing.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** 640x480 NV21 frame: dark grey with a red 160x120 block in the top-left corner. */
    private static byte[] frame() {
        // NV21 layout: 640*480 luma bytes, then one V,U byte pair per 2x2 pixel block, 460800
        // bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean red = x < 160 && y < 120;
                nv21[y * 640 + x] = (byte) (red ? 82 : 40);
                // For pixel (161, 3): 307200 + 1*640 + 80*2 = 308000. The four pixels of a block
                // write the same pair, and the red block's edges at 160 and 120 are even, so no
                // block mixes red and grey.
                int vu = 640 * 480 + y / 2 * 640 + x / 2 * 2;
                // Chroma 128 is neutral, which keeps the background grey; the red block's V and U
                // are pushed away from it.
                nv21[vu] = (byte) (red ? 240 : 128);
                nv21[vu + 1] = (byte) (red ? 90 : 128);
            }
        }
        return nv21;
    }

    private static ActivityCamera open() {
        return open(Robolectric.buildActivity(ActivityCamera.class).setup());
    }

    /** Shows the camera screen and lets the surface come up, as the window system does. */
    private static ActivityCamera open(ActivityController<ActivityCamera> controller) {
        ActivityCamera activity = controller.get();
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.layout);
        // The preview view is the layout's first child; the tests reach its camera through its
        // mCamera field.
        SodaCameraPreview preview = (SodaCameraPreview) container.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(null);
            // the first change resizes the view to the preview's shape, the next one starts the preview
            callback.surfaceChanged(null, 0, container.getWidth(), container.getHeight());
            callback.surfaceChanged(null, 0, preview.getLayoutParams().width, preview.getLayoutParams().height);
        }
        return activity;
    }

    @Test
    public void holdingShoots15UprightFramesThenOpensDecor() throws Exception {
        byte[] nv21 = frame();
        // the red block (sensor's top-left) lands top-right on the back camera, bottom-right
        // (turned and mirrored) on the front one
        int[][] redAt = {{290, 10}, {290, 390}};
        // The whole shot runs once per camera; setCameraId picks which one the screen opens.
        for (int id = 0; id < 2; id++) {
            mSettings.setCameraId(id);
            final ActivityCamera activity = open();
            FrameLayout container = (FrameLayout) activity.findViewById(R.id.layout);
            Camera camera = ReflectionHelpers.getField(container.getChildAt(0), "mCamera");
            // Both cameras must preview at 640 wide, and the opened camera must be recorded as
            // usable (1).
            assertEquals(640, camera.getParameters().getPreviewSize().width);
            assertEquals(1, id == 0 ? mSettings.isAvailableBackCamera() : mSettings.isAvailableFrontCamera());
            final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
            // A touch down anywhere on the layout starts shooting.
            container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
            for (int i = 1; i <= 15; i++) {
                final int n = i;
                // Each frame is fed only after the progress bar shows its number, so progress n
                // means the screen is waiting for frame n and the test stays in step with it.
                Screens.waitFor(() -> progress.getProgress() == n);
                if (i == 8) {
                    // Saved after seven frames, to show the screen while it is shooting.
                    Screens.save(activity, "camera_shooting_" + id);
                }
                shadowOf(camera).invokePreviewCallback(nv21);
            }
            Screens.waitFor(() -> activity.isFinishing());
            // After the fifteenth frame the screen must release the camera and start the decor
            // screen.
            assertTrue(shadowOf(camera).isReleased());
            assertEquals(ActivityDecor.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            for (int i = 0; i < 15; i++) {
                // Frames are stored as 0.jpg to 14.jpg in the files directory, each 300x400
                // portrait from the 640x480 landscape frame.
                Bitmap jpeg = BitmapFactory.decodeFile(new File(activity.getFilesDir(), i + ".jpg").getPath());
                assertEquals(300, jpeg.getWidth());
                assertEquals(400, jpeg.getHeight());
                int red = jpeg.getPixel(redAt[id][0], redAt[id][1]);
                // The opposite corner: back red at (290, 10) pairs with grey at (10, 390), front
                // red at (290, 390) with grey at (10, 10).
                int grey = jpeg.getPixel(300 - redAt[id][0], 400 - redAt[id][1]);
                assertTrue(Color.red(red) > 200 && Color.blue(red) < 60 && Color.green(red) < 60);
                // Grey passes with low red and red within 10 of blue, which neutral chroma gives.
                assertTrue(Color.red(grey) < 60 && Math.abs(Color.red(grey) - Color.blue(grey)) < 10);
            }
        }
    }

    @Test
    public void unusablePreviewSizeMarksCameraAndSwitchesToTheOther() throws Exception {
        // The test configures the shadow parameters through its own open and release, before the
        // screen opens camera 0, and expects the screen to see them.
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // Sets up the supported preview sizes with 1280x720 among them, a size the screen is
        // expected to refuse.
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(1280, 720);
        camera.release();

        ActivityCamera activity = open();
        // Idling runs the posted work that judges the camera and switches to the other one.
        shadowOf(Looper.getMainLooper()).idle();
        // The back camera is marked 2, the front stays 0 and the stored id moves to 1, so the next
        // opening uses the front camera.
        assertEquals(2, mSettings.isAvailableBackCamera());
        assertEquals(0, mSettings.isAvailableFrontCamera());
        assertEquals(1, mSettings.getCameraId());
        assertTrue(activity.isFinishing());
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowCameraWithout640.class)
    public void refused640x480FallsBackTo320x240() throws Exception {
        ActivityCamera activity = open();
        Camera camera = ReflectionHelpers.getField(((FrameLayout) activity.findViewById(R.id.layout)).getChildAt(0), "mCamera");
        // After 640x480 fails the screen must retry at 320x240, and the back camera then counts as
        // usable.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mSettings.isAvailableBackCamera());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowBrokenCamera.class)
    public void previewThatNeverStartsReportsOnlyTheError() throws Exception {
        ActivityCamera activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The exception's own message becomes the toast text.
        assertEquals("preview failed", ShadowToast.getTextOfLatestToast());
        // no preview was ready, so no camera was judged or switched
        assertEquals(0, mSettings.isAvailableBackCamera());
        assertEquals(0, mSettings.getCameraId());
    }

    @Test
    @Config(shadows = ShadowSurfacelessCamera.class)
    public void surfaceThatFailsClosesTheScreen() throws Exception {
        ActivityCamera activity = open();
        // The screen closes within open()'s surface callbacks, with no idle needed.
        assertTrue(activity.isFinishing());
        assertEquals("no surface", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mSettings.isAvailableBackCamera());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraToastsAndATouchTakesNothing() throws Exception {
        // Built without open(): with no camera there is no preview to give surface callbacks to.
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertEquals("camera in use", ShadowToast.getTextOfLatestToast());
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.layout);
        container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Progress staying 0 shows the touch started no shot.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void homeMidShotSavesTheFrameAndShootingGoesOnAfter() throws Exception {
        mSettings.setCameraId(0);
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        final ActivityCamera activity = open(controller);
        // the first frame's file is a pipe, so its save waits until the test reads it
        File first = new File(activity.getFilesDir(), "0.jpg");
        // Any old 0.jpg is removed first, since mkfifo fails on an existing path; exit code 0
        // confirms the named pipe was made.
        assertTrue(first.delete() || !first.exists());
        assertEquals(0, new ProcessBuilder("mkfifo", first.getPath()).start().waitFor());
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.layout);
        Camera camera = ReflectionHelpers.getField(container.getChildAt(0), "mCamera");
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        Screens.waitFor(() -> progress.getProgress() == 1);
        // The frame's save opens the pipe for writing and blocks until the reader below opens it,
        // so the pause lands while this frame is being saved.
        shadowOf(camera).invokePreviewCallback(frame());
        controller.pause();
        FileInputStream in = new FileInputStream(first);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until end of stream, which comes when the save closes the pipe; the bytes must
        // form a whole 300-wide JPEG.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        byte[] jpeg = out.toByteArray();
        // isTakingFrame must go back to false once the blocked save has ended.
        Screens.waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "isTakingFrame"));
        assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // After resume the surface callbacks are needed again, so open replays them before the
        // next touch.
        open(controller.resume());
        container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Progress 2 shows shooting goes on after the saved first frame instead of starting over.
        Screens.waitFor(() -> progress.getProgress() == 2);
    }
}
