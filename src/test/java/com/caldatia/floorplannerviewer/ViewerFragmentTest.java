/*
 * Exercises the 3D viewer's touch handling and the OkHttpDownloader inside a DesignViewerActivity
 * for project 101, which setup switches to 3D. Gestures are built as MotionEvents and dispatched
 * straight to the RendererSurfaceView. Their effect is read from the overview camera controller,
 * reached by reflection, and from the renderer's needsRender flag, which a manual onDrawFrame
 * clears before a step. The downloader test blocks on a future that OkHttp's callback fills.
 */
package com.caldatia.floorplannerviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import com.caldatia.FPContext;
import com.caldatia.floorplanfinder.DesignViewerActivity;
import com.caldatia.floorplanfinder.R;
import com.caldatia.floorplannerviewer.renderer.OverviewCameraController;
import com.caldatia.floorplannerviewer.renderer.RendererSurfaceView;
import com.caldatia.floorplannerviewer.util.OkHttpDownloader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch in the 3D view, and the downloader, in the viewer as the app shows it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerFragmentTest {
    private DesignViewerActivity mActivity;
    private FPViewerFragment mFragment;
    private RendererSurfaceView mSurface;
    /**
     * Event time, raised by 20 ms for each event, so every event is later than the one before.
     */
    private long mTime;

    @Before
    public void start() {
        FPContext.getSharedContext(RuntimeEnvironment.getApplication()).logout();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesignViewerActivity.class)
                .setData(Uri.parse("caldatia://project/101"));
        mActivity = Robolectric.buildActivity(DesignViewerActivity.class, intent).setup().get();
        mFragment = (FPViewerFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.viewer);
        // The 3D mode is set directly so that the surface, child 1, receives touches.
        mFragment.setViewMode(FPViewerFragment.ViewMode.Mode3D);
        mSurface = (RendererSurfaceView) ((ViewGroup) mFragment.getView()).getChildAt(1);
    }

    /** Dispatches one event with a finger at each x, y pair. */
    private void touch(int action, float... xy) {
        // Two floats per finger: touch(ACTION_MOVE, 100, 250, 300, 250) makes two pointers with
        // ids 0 and 1.
        PointerProperties[] properties = new PointerProperties[xy.length / 2];
        PointerCoords[] coords = new PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        mTime += 20;
        // Every event shares down time 0 and only the event time advances. Dispatching through
        // dispatchTouchEvent lets the surface handle it as touchscreen input.
        mSurface.dispatchTouchEvent(MotionEvent.obtain(0, mTime, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed above the action bits, 5 | 1 << 8 = 261: the
     * second finger goes down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void twoFingersPanOneRotatesAndTiltsAPinchZoomsATapPicksAWalkthroughDragMoves() throws Exception {
        // The controller is private, so reflection is used to read the camera's distance, rotation
        // and tilt.
        Field field = RendererSurfaceView.class.getDeclaredField("mOverviewController");
        field.setAccessible(true);
        OverviewCameraController camera = (OverviewCameraController) field.get(mSurface);

        // Two fingers moving together: only the offset (which has no getter) changes.
        mSurface.mRenderer.onDrawFrame(null);
        assertFalse(mSurface.mRenderer.needsRender());
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(SECOND_DOWN, 100, 200, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 250, 300, 250);
        touch(MotionEvent.ACTION_UP, 100, 250, 300, 250);
        assertTrue(mSurface.mRenderer.needsRender());
        // Distance 20, rotation 0 and tilt 45 are all unchanged by the pan.
        assertEquals(20, camera.getViewDistance(), 0.001);
        assertEquals(0, camera.getViewRotation(), 0.001);
        assertEquals(45, camera.getViewTilt(), 0.001);

        // A finger moving 40 px left and 20 px up turns rotation from 0 to 356, a 4-degree turn
        // wrapped into 0 to 360, and lowers tilt from 45 to 35.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 80);
        touch(MotionEvent.ACTION_UP, 60, 80);
        assertEquals(356, camera.getViewRotation(), 0.001);
        assertEquals(35, camera.getViewTilt(), 0.001);

        // Fingers spreading from 200 to 400 pixels apart zoom in.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(SECOND_DOWN, 100, 200, 300, 200);
        // The fingers' spacing grows from 200 to 300, then to 400.
        touch(MotionEvent.ACTION_MOVE, 50, 200, 350, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 200, 400, 200);
        touch(MotionEvent.ACTION_UP, 0, 200, 400, 200);
        // A shorter view distance means zoomed in.
        assertTrue(camera.getViewDistance() < 20);

        // A view no larger than 720 px on its shorter side is drawn, and picked, at full size,
        // even after a larger layout had scaled the surface down.
        Field scale = RendererSurfaceView.class.getDeclaredField("resolutionScale");
        scale.setAccessible(true);
        mSurface.layout(0, 0, 1080, 1920);
        // A 1080 by 1920 layout has a shorter side of 1080, so the scale is 720 / 1080, about
        // 0.667.
        assertEquals(720 / 1080f, scale.getFloat(mSurface), 0.001);
        mSurface.layout(0, 0, 600, 800);
        // A 600 by 800 layout has a shorter side of 600, which is at most 720, so the scale is
        // back to 1.
        assertEquals(1, scale.getFloat(mSurface), 0.001);

        // A tap picks, which needs a new frame.
        mSurface.mRenderer.onDrawFrame(null);
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertTrue(mSurface.mRenderer.needsRender());

        // In Walkthrough a drag moves the camera.
        mFragment.set3DCameraMode(FPViewerFragment.CameraMode.Walkthrough);
        mSurface.mRenderer.onDrawFrame(null);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 80);
        touch(MotionEvent.ACTION_UP, 60, 80);
        assertTrue(mSurface.mRenderer.needsRender());
    }

    @Test
    public void downloaderHandsTheResponseOver() throws Exception {
        OkHttpDownloader downloader = new OkHttpDownloader(mActivity);
        CompletableFuture<String> body = new CompletableFuture<>();
        // A real request whose callback runs on OkHttp's own thread.
        downloader.get("https://service.example/api/v2/projects/101.fml", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failing the future makes get throw at once instead of waiting out the timeout.
                body.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                body.complete(response.body().string());
            }
        });
        // The test thread blocks for up to 15 s without running the main looper, so the callback
        // must fill the future from its own thread; the body holds the floor name First floor.
        assertTrue(body.get(15, TimeUnit.SECONDS).contains("\"First floor\""));
    }
}
