/*
 * Shows a floorplan on an OpenGL ES 2 surface through FloorplanRenderer and turns touch input into
 * camera changes. Both camera controllers live as long as the view, and the camera mode decides
 * which one the renderer uses and whether the walkthrough sensors run. While the view is resumed,
 * a handler loop asks the renderer about every 33 ms whether a frame is needed, and a frame is
 * drawn only then. Overview mode zooms with pinches and rotates, tilts or pans with drags,
 * walkthrough mode moves with drags, and taps go to the renderer's pick.
 */
package com.caldatia.floorplannerviewer.renderer;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.caldatia.floorplannerviewer.FPViewerFragment;
import com.caldatia.floorplannerviewer.Project;
import com.caldatia.floorplannerviewer.util.OkHttpDownloader;

public class RendererSurfaceView extends GLSurfaceView {
    /**
     * The renderer associated with this surface.
     */
    public final FloorplanRenderer mRenderer;
    /**
     * Current camera mode.
     */
    private FPViewerFragment.CameraMode mCameraMode;
    /**
     * The actual CameraControllers that drive the view.
     */
    private OverviewCameraController mOverviewController;
    private WalkthroughCameraController mWalkthroughController;
    /**
     * Touch gesture handlers.
     */
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Whether the user is currently panning the Design.
     */
    private boolean mIsDragging = false;
    /**
     * Whether the user is currently zooming in on the Design.
     */
    private boolean mIsZooming;
    /**
     * Ratio of the surface buffer size to the view size, set in onLayout. Tap coordinates are
     * multiplied by it to match the buffer the renderer draws into.
     */
    private float resolutionScale = 1.0f;


    /**
     * True between onResume and onPause. The polling runnable re-posts itself only while this
     * holds, so clearing it ends the loop at the next run.
     */
    private boolean active = false;
    private Handler mHandler = null;
    private Runnable requestRenderRunnable = new Runnable() {
        @Override
        public void run() {
            if (active) {
                if (mRenderer.needsRender()) requestRender();
                // With RENDERMODE_WHEN_DIRTY a frame is drawn only when requestRender is called,
                // so this poll is what drives redraws.
                mHandler.postDelayed(this, 33);
            }
        }
    };

    public RendererSurfaceView(Context context, OkHttpDownloader downloader) {
        super(context);
        // GLSurfaceView needs the context version and config chooser set before setRenderer, and
        // setRenderMode after it. The chooser asks for 8-bit RGBA, a 16-bit depth buffer and an
        // 8-bit stencil buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        mRenderer = new FloorplanRenderer(downloader);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Create the camera controllers.
        mOverviewController = new OverviewCameraController();
        mWalkthroughController = new WalkthroughCameraController(context);
        // Must come after both controllers exist, because the Overview branch calls stopSensors on
        // the walkthrough controller.
        setCameraMode(FPViewerFragment.CameraMode.Overview);

        // Create the touch gesture handlers.
        mGestureDetector = new GestureDetector(context, new GestureDetectorListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If we are rendering larger than 720p, scale down for smooth rendering
        final int targetRes = 720;
        // The shorter side is capped at 720 pixels and the longer side is scaled by the same
        // ratio. For example, a 1080x1920 view gets a scale of 0.667 and a 720x1280 buffer, while
        // a 600x1000 view keeps its size.
        int width = this.getWidth();
        int height = this.getHeight();
        if (width < height) {
            if (width > targetRes) {
                resolutionScale = (float) targetRes / width;
                getHolder().setFixedSize(targetRes, (int) (resolutionScale * height));
            } else {
                resolutionScale = 1.0f;
                getHolder().setFixedSize(width, height);
            }
        } else {
            if (height > targetRes) {
                resolutionScale = (float) targetRes / height;
                getHolder().setFixedSize((int) (resolutionScale * width), targetRes);
            } else {
                resolutionScale = 1.0f;
                getHolder().setFixedSize(width, height);
            }
        }
    }

    public void setCameraMode(FPViewerFragment.CameraMode cameraMode) {
        mCameraMode = cameraMode;
        switch (cameraMode) {
            case Overview:
                // Sensors are stopped when leaving walkthrough mode and started only after the
                // walkthrough controller is installed.
                mWalkthroughController.stopSensors();
                mRenderer.setCameraController(mOverviewController);
                break;
            case Walkthrough:
                mRenderer.setCameraController(mWalkthroughController);
                mWalkthroughController.startSensors();
                break;
        }
    }

    public FPViewerFragment.CameraMode getCameraMode() {
        return mCameraMode;
    }

    /**
     * Override of the touch event handling of the view. Simply just
     * dispatches the touch events to the scale/gesture detectors.
     *
     * @see android.view.SurfaceView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first. ACTION_UP means the last
        // finger has lifted, and clearing mIsDragging then lets the next pinch zoom. Returning
        // true keeps the rest of each gesture coming.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) mIsDragging = false;
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Counts as visible only when both the reported visibility and this view's own visibility
        // are VISIBLE. Any other state stops the sensors.
        boolean visible = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
        if (visible) {
            if (mCameraMode == FPViewerFragment.CameraMode.Walkthrough) {
                mWalkthroughController.startSensors();
            }
        } else {
            mWalkthroughController.stopSensors();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWalkthroughController.stopSensors();
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Handler is made on each resume and the poll starts right away. onPause only clears
        // active, so the old loop ends by itself.
        mHandler = new Handler();
        if (mCameraMode == FPViewerFragment.CameraMode.Walkthrough) {
            mWalkthroughController.startSensors();
        }
        active = true;
        mHandler.post(requestRenderRunnable);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWalkthroughController.updateDeviceRotation(getContext());
    }

    /**
     * Set the Design that should be rendered.
     *
     * @param design The design to render.
     */
    public void setDesign(Project.Design design) {
        mRenderer.setDesign(design);
        // Fits the overview camera to the new design and puts the walkthrough camera at the
        // negated first and third components of the floor centre, used as x and z.
        mOverviewController.fitFloorplan(mRenderer);
        float[] center = mRenderer.getCenter();
        mWalkthroughController.setPosition(-center[0], -center[2]);
    }

    /**
     * Touch event listeners.
     */
    private class ScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float distance = mOverviewController.getViewDistance();
            // A factor above 1 (fingers spreading) lowers the distance, scaled by the distance but
            // by at least 1. For example, distance 10 with factor 1.1 gives 9, and distance 0.5
            // with factor 1.1 gives 0.4.
            mOverviewController.setViewDistance(distance - Math.max(1, distance) * (detector.getScaleFactor() - 1));
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Zooming is only supported in the overview camera, and shouldn't be allowed when using
            // two fingers to pan either.
            if (mCameraMode != FPViewerFragment.CameraMode.Walkthrough && !mIsDragging) {
                mIsZooming = true;
                return super.onScaleBegin(detector);
            }

            // Returning false makes the detector skip this pinch, so onScale isn't called for it.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsZooming = false;
            super.onScaleEnd(detector);
        }
    }

    private class GestureDetectorListener
            extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (mCameraMode == FPViewerFragment.CameraMode.Overview) {
                // Use two-fingers to pan in overview mode, otherwise rotate
                if (e2.getPointerCount() > 1) {
                    float density = getResources().getDisplayMetrics().density;
                    // A step over 5 dp, which is 10 pixels at density 2, marks a pan, so
                    // onScaleBegin refuses zooming until ACTION_UP.
                    if (Math.abs(distanceX) + Math.abs(distanceY) > 5.0f * density)
                        mIsDragging = true;
                    final float viewDistance = mOverviewController.getViewDistance();
                    // The pan step grows with distance. At distance 10 and density 2, scale is
                    // 2.5/640, so a 100-pixel scroll moves about 0.39 units. Negating makes the
                    // offset follow the fingers, since scroll distances run from new to old
                    // position.
                    final float len = 0.1f * viewDistance + 0.25f;
                    float scale = (len * density) / 640.0f;
                    mOverviewController.translateOffset(-distanceX * scale, -distanceY * scale);
                } else {
                    // Rotate
                    mOverviewController.setViewRotation(
                            mOverviewController.getViewRotation() - 0.1f * distanceX);
                    // A 10-pixel scroll on both axes subtracts 1 degree of rotation and 5 degrees
                    // of tilt.
                    mOverviewController.setViewTilt(
                            mOverviewController.getViewTilt() - 0.5f * distanceY);
                }
            } else {
                float density = getResources().getDisplayMetrics().density;
                // Unlike overview panning, the scale ignores distance and the values aren't
                // negated. At density 2, a 64-pixel scroll moves 0.1 units.
                float scale = (0.5f * density) / 640.0f;
                mWalkthroughController.movePlanar(distanceX * scale, distanceY * scale);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // At a scale of 0.667, a tap at x = 540 picks at x = 360 in the buffer.
            mRenderer.pick(resolutionScale * e.getX(), resolutionScale * e.getY());
            return true;
        }
    }
}
