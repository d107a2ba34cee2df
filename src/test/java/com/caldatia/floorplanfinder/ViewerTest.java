/*
 * Drives DesignViewerActivity and its FPViewerFragment, whose root view holds the 2D WebView at
 * index 0 and the 3D RendererSurfaceView at index 1. The shadow WebView runs no page, so the tests
 * play the page's side by hand. pageLoads reports the page as finished and waits for the project
 * to be passed in by JavaScript, and signal delivers the about: URLs through which the page
 * reports back. A shown design is then seen both as a javascript: loadDesign URL and as the
 * renderer's centre. Menu items are clicked on the activity's options menu after idling, so an
 * invalidated menu is rebuilt first.
 */
package com.caldatia.floorplanfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caldatia.FPContext;
import com.caldatia.floorplannerviewer.FPViewerFragment;
import com.caldatia.floorplannerviewer.renderer.RendererSurfaceView;
import com.jess.ui.TwoWayGridView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Opening a project in DesignViewerActivity, and the viewer's controls it offers. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Kept so that a configuration change can be applied to the same activity.
     */
    private ActivityController<DesignViewerActivity> mController;
    private DesignViewerActivity mViewer;
    private FPViewerFragment mFragment;
    private WebView mWeb;
    private RendererSurfaceView mSurface;

    @Before
    public void start() {
        FPContext.getSharedContext(RuntimeEnvironment.getApplication()).logout();
    }

    private void open(Intent intent) {
        mController = Robolectric.buildActivity(DesignViewerActivity.class, intent).setup();
        viewsOf(mController.get());
    }

    /**
     * Kept apart from open so the views can be looked up again on the activity that a rotation
     * recreates.
     */
    private void viewsOf(DesignViewerActivity viewer) {
        mViewer = viewer;
        mFragment = (FPViewerFragment) mViewer.getSupportFragmentManager().findFragmentById(R.id.viewer);
        ViewGroup root = (ViewGroup) mFragment.getView();
        mWeb = (WebView) root.getChildAt(0);
        mSurface = (RendererSurfaceView) root.getChildAt(1);
    }

    private void open(int projectId) {
        open(new Intent(RuntimeEnvironment.getApplication(), DesignViewerActivity.class)
                .setData(Uri.parse("caldatia://project/" + projectId)));
    }

    /** The page finishes loading, then (once the FML is downloaded) it is given the project. */
    private void pageLoads() {
        // onPageFinished is what starts the project download, so the test calls it itself with the
        // URL the WebView was asked to load.
        shadowOf(mWeb).getWebViewClient().onPageFinished(mWeb, shadowOf(mWeb).getLastLoadedUrl());
        // The downloaded project is handed to the page through the main looper, so the test waits
        // until some JavaScript has been evaluated.
        Idle.until(() -> shadowOf(mWeb).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(mWeb).getLastEvaluatedJavascript().startsWith("fpViewerAndroid.loadProject("));
    }

    private void signal(String url) {
        // The page signals by navigating to an about: URL; passing it to shouldOverrideUrlLoading
        // delivers it as the WebView would.
        shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, url);
        // The condition holds at once, so this only runs the main looper once, delivering the work
        // the signal posted.
        Idle.until(() -> true);
    }

    private void assertShown(int designId, float centreX) {
        assertEquals("javascript:fpViewerAndroid.loadDesign(" + designId + ")", shadowOf(mWeb).getLastLoadedUrl());
        // The x of the renderer's centre tells which design the 3D scene was given.
        assertEquals(centreX, mSurface.mRenderer.getCenter()[0], 0.001);
    }

    private Menu menu() {
        // Idles first so a menu invalidated by the last action is rebuilt before it is read.
        Idle.until(() -> true);
        return shadowOf(mViewer).getOptionsMenu();
    }

    private void click(int itemId) {
        // A true result means a handler consumed the item.
        assertTrue(menu().performIdentifierAction(itemId, 0));
    }

    // The stand-in's project 101 (first of Homes): ground floor with designs 5001 and 5002, first
    // floor with 5003.
    private void openLoaded() {
        open(101);
        pageLoads();
        signal("about:projectLoaded");
    }

    @Test
    public void tappingAHomeOpensItInTheViewerAndARotationKeepsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Homes", main.getTitle().toString());
        TwoWayGridView grid = main.findViewById(R.id.list_projects);
        Idle.until(() -> grid.getAdapter().getCount() > 1);
        // Clicks the first Homes cell, which holds project 101.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DesignViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("caldatia://project/101", started.getDataString());

        open(started);
        // The 2D page is the viewer's own page in the app's assets.
        assertEquals("file:///android_asset/com.caldatia.floorplannerviewer/main.htm", shadowOf(mWeb).getLastLoadedUrl());
        pageLoads();
        // The project given to the page includes its floor names.
        assertTrue(shadowOf(mWeb).getLastEvaluatedJavascript().contains("Ground floor"));
        signal("about:projectLoaded");
        // The first design of the ground floor, 5001, is shown first.
        assertShown(5001, 4.5f);

        // Rotated, the activity is made anew and the retained fragment builds a new 2D page.
        WebView before = mWeb;
        Configuration rotated = new Configuration(mViewer.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, and visible() brings the new one to the
        // visible state before its views are read.
        mController.configurationChange(rotated).visible();
        viewsOf(mController.get());
        // A new WebView means the page load has to be replayed.
        assertNotSame(before, mWeb);
        pageLoads();
        signal("about:projectLoaded");
        assertShown(5001, 4.5f);
        assertTrue(menu().findItem(R.id.action_floors).isVisible());
    }

    @Test
    public void reportsAFailedDownloadAndAnUnreadableProject() throws IOException {
        // The download for project 99999 fails, so no JavaScript is ever evaluated. The test
        // therefore sends only page-finished and waits for a toast instead of using pageLoads.
        open(99999);
        shadowOf(mWeb).getWebViewClient().onPageFinished(mWeb, shadowOf(mWeb).getLastLoadedUrl());
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mViewer.getString(R.string.viewer_error_download), ShadowToast.getTextOfLatestToast());

        // Project 101 downloads correctly, but the page then reports that it could not read it.
        open(101);
        pageLoads();
        signal("about:projectLoadFailed");
        assertEquals(mViewer.getString(R.string.viewer_error_loading), ShadowToast.getTextOfLatestToast());
        // No design load follows a project the page could not read.
        assertFalse(shadowOf(mWeb).getLastLoadedUrl().contains("loadDesign"));

        // A connection lost while the project is read is a failed download too.
        int shown = ShadowToast.shownToastCount();
        // A free loopback port with a backlog of 1; the thread below answers a single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads the request's header lines up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Promises 100 bytes of body but sends only a brace. The socket then closes at
                    // the end of the try block, cutting the body short.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // Calls the fragment's loader directly with a URL on the local server.
            mFragment.loadProject("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/101.fml");
            // The server stays open until the error toast has appeared.
            Idle.until(() -> ShadowToast.shownToastCount() > shown);
        }
        assertEquals(mViewer.getString(R.string.viewer_error_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesViewAndCameraMode() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor is added to the shadow SensorManager before the viewer opens.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        openLoaded();
        assertEquals("3D", menu().findItem(R.id.action_view_mode).getTitle().toString());
        // Walkthrough is hidden while the 2D view is shown.
        assertFalse(menu().findItem(R.id.action_camera_walkthrough).isVisible());

        // Switching to 3D shows the surface, hides the page, makes the item offer 2D and checks
        // the Overview camera.
        click(R.id.action_view_mode);
        assertEquals(View.VISIBLE, mSurface.getVisibility());
        assertEquals(View.GONE, mWeb.getVisibility());
        assertEquals("2D", menu().findItem(R.id.action_view_mode).getTitle().toString());
        assertTrue(menu().findItem(R.id.action_camera_overview).isChecked());

        click(R.id.action_camera_walkthrough);
        assertTrue(menu().findItem(R.id.action_camera_walkthrough).isChecked());
        // In Walkthrough the rotation sensor turns the camera.
        mSurface.mRenderer.onDrawFrame(null);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, 0.5f, 0.866f}).build());
        assertTrue(mSurface.mRenderer.needsRender());

        click(R.id.action_camera_overview);
        // Back in Overview, no listener is left registered with the sensor manager.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        click(R.id.action_view_mode);
        assertEquals(View.VISIBLE, mWeb.getVisibility());
        assertEquals("3D", menu().findItem(R.id.action_view_mode).getTitle().toString());
    }

    @Test
    public void togglesSketchWhereSupportedAndSetsTheGradient() {
        openLoaded();
        click(R.id.action_view_mode);
        // Sketch stays hidden until the device configuration below is set.
        assertFalse(menu().findItem(R.id.action_render_sketch).isVisible());

        ConfigurationInfo gles3 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is OpenGL ES
        // 3.0.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) mViewer.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        // Invalidating makes the activity rebuild its menu, which then reads the new
        // configuration.
        mViewer.invalidateOptionsMenu();
        assertTrue(menu().findItem(R.id.action_render_sketch).isVisible());
        // The item toggles: the first click selects Sketch, the second returns to Textured.
        click(R.id.action_render_sketch);
        assertEquals(FPViewerFragment.RenderStyle.Sketch, mFragment.get3DRenderStyle());
        assertTrue(menu().findItem(R.id.action_render_sketch).isChecked());
        click(R.id.action_render_sketch);
        assertEquals(FPViewerFragment.RenderStyle.Textured, mFragment.get3DRenderStyle());

        // A new background gradient needs a new frame.
        mSurface.mRenderer.onDrawFrame(null);
        // A drawn frame leaves nothing pending, so the true below comes from the gradient alone.
        assertFalse(mSurface.mRenderer.needsRender());
        mFragment.setBackgroundGradient3D(new int[] {0xff202040, 0xff8080c0});
        assertTrue(mSurface.mRenderer.needsRender());
    }

    @Test
    public void loadsAnotherFloorsDesign() {
        openLoaded();
        Menu floors = menu().findItem(R.id.action_floors).getSubMenu();
        // Two floors, with Ground floor at index 0.
        assertEquals(2, floors.size());
        assertEquals("First floor", floors.getItem(1).getTitle().toString());
        assertTrue(floors.performIdentifierAction(floors.getItem(1).getItemId(), 0));
        // Idling delivers the design load that the selection posted.
        Idle.until(() -> true);
        // First floor's design 5003, with a centre x of 3.75.
        assertShown(5003, 3.75f);
    }
}
