/*
 * Hosts a floor-plan viewer that shows a project in a WebView page for 2D and in a native-backed
 * surface view for 3D, switching between them by visibility. loadProject waits for the page's
 * first finished load, downloads the project text, parses it into a Project for the 3D side and
 * the floor list, then passes the same text to the page's script. Two flags track readiness: the
 * page reports 2D through about: URLs caught by the WebViewClient, and 3D is marked once parsing
 * finishes. When both flags are set, the single pending load runnable opens the first design of
 * the first floor. Pending runnables and flags are swapped under the fragment's monitor and run
 * outside it.
 */
package com.caldatia.floorplannerviewer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.caldatia.floorplannerviewer.renderer.RendererSurfaceView;
import com.caldatia.floorplannerviewer.util.OkHttpDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FPViewerFragment extends Fragment {

    private static final String TAG = FPViewerFragment.class.getSimpleName();

    static {
        // Loads the native library for the whole class, so Project's native methods can be bound
        // before any Project is built.
        System.loadLibrary("fpviewer");
    }

    private WebView mWebView;
    private RendererSurfaceView mRendererView;
    private OkHttpDownloader mDownloader;

    /**
     * Set by the page's first finished load and cleared with the view; guards execOnInitialized
     * and didFinishInitialize.
     */
    private boolean mInitialized = false;
    /**
     * At most one runnable waits here; a later execOnInitialized call before the page is ready
     * replaces the earlier one.
     */
    private Runnable mInitializedHandler = null;
    /**
     * The one runnable that waits for both 2D and 3D loads. It is cleared when taken or when a new
     * load starts.
     */
    private Runnable mProjectLoadedHandler = null;
    private boolean mProjectLoaded2d;
    private boolean mProjectLoaded3d;
    private ViewMode mViewMode = ViewMode.Mode2D;
    private int mWallsSection = 0;
    private boolean mShowGrid = false;
    private boolean mShowLabels = true;
    private boolean mShowObjects = true;
    private boolean mDimensionsAutoVisible = true;
    private boolean mDimensionsVisible = true;
    private boolean mUseMetric = true;

    private OnErrorListener mErrorHandler;
    private ProjectLoadedHandler mExternalProjectLoadedHandler;


    public enum ErrorType {
        ProjectLoading,
        GetFloors,
        ProjectDownload,
    }

    /**
     * Interface definition for a callback to be invoked when an error occurred.
     */
    public interface OnErrorListener {
        /**
         * Called when an error occurred.
         */
        void onError(FPViewerFragment view, ErrorType type, Exception exception);
    }

    /**
     * Interface definition for a callback to be invoked when a project
     * has been loaded into the viewer.
     */
    public interface ProjectLoadedHandler {
        /**
         * Called when a project has been loaded into the viewer.
         */
        void onProjectLoaded(FPViewerFragment view);

        /**
         * Called when the 2d or 3d view has been prepared to be switched to
         * and used.
         */
        void onViewPrepared(FPViewerFragment view, ViewMode viewMode);
    }

    public enum ViewMode {
        Mode2D,
        Mode3D,
    }

    public enum CameraMode {
        Overview,
        Walkthrough,
    }

    public enum RenderStyle {
        /**
         * Default render style.
         */
        Textured,
        Sketch,
        MetallicRoughness,
        MetallicRoughnessFactor,
        Normal,
    }

    /**
     * Interface definition for a callback to be invoked with a collection of
     * floors received from a given project.
     */
    public interface GetFloorsHandler {
        void onReceiveFloors(List<Floor> floors);
    }

    public FPViewerFragment() {
        // A retained fragment keeps its fields and downloader across configuration changes; only
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDownloader = new OkHttpDownloader(getContext());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mDownloader.destroy();
        mDownloader = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout res = new FrameLayout(getContext());

        mWebView = new WebView(getContext());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page script signals events by navigating to these about: URLs. Any other URL
                // is ignored and also blocked from loading.
                switch (url) {
                    case "about:projectLoadFailed":
                        reportError(ErrorType.ProjectLoading, null);
                        break;
                    case "about:projectLoaded":
                        didFinishLoad2d();
                        break;
                    case "about:render2dReady":
                        if (mExternalProjectLoadedHandler != null) {
                            mExternalProjectLoadedHandler.onViewPrepared(FPViewerFragment.this, ViewMode.Mode2D);
                        }
                        break;
                }

                // Keep the WebView from loading the URL itself.
                return true;
            }

            // Fires for each finished page load. The theme is pushed every time, but
            // didFinishInitialize acts only once per view because of mInitialized.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateThemeSettings();
                didFinishInitialize();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        res.addView(mWebView);
        // Loading this asset page starts the chain that ends in onPageFinished, which marks the
        // fragment initialized.
        mWebView.loadUrl("file:///android_asset/com.caldatia.floorplannerviewer/main.htm");

        // The 3D view shares the fragment's downloader and starts hidden, because the initial mode
        // is 2D.
        mRendererView = new RendererSurfaceView(getContext(), mDownloader);
        mRendererView.setVisibility(View.GONE);
        res.addView(mRendererView);
        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page goes with the view and is destroyed. A retained fragment builds a new one after
        // a configuration change, and loadProject waits for that page and its 2D load.
        mInitialized = false;
        mProjectLoaded2d = false;
        // Runs after mInitialized is cleared, so a loadProject call made before the new page
        // finishes is queued and not sent to a destroyed WebView.
        mWebView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mRendererView.onPause();
        // The renderer is told directly that its surface is gone. onResume then only resumes the
        // view.
        mRendererView.mRenderer.onSurfaceDestroyed();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRendererView.onResume();
        mWebView.onResume();
    }

    public boolean isRenderStyleSketchSupported() {
        ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x30000 means OpenGL ES 3.0 or newer.
        return info.reqGlEsVersion >= 0x30000;
    }

    /**
     * Gets the current view mode.
     */
    public ViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Sets the current view mode.
     * @param value New value
     */
    public void setViewMode(ViewMode value) {
        // A repeat of the current mode returns early, so onViewPrepared fires only on a real
        // switch. The 2D prepared event also comes from about:render2dReady.
        if (value == mViewMode) {
            return;
        }

        mViewMode = value;
        switch (value) {
            case Mode2D:
                mRendererView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                if (mExternalProjectLoadedHandler != null) {
                    mExternalProjectLoadedHandler.onViewPrepared(this, ViewMode.Mode2D);
                }
                break;
            case Mode3D:
                mRendererView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);

                if (mExternalProjectLoadedHandler != null) {
                    mExternalProjectLoadedHandler.onViewPrepared(this, ViewMode.Mode3D);
                }
                break;
        }
    }

    public void set3DCameraMode(CameraMode value)
    {
        mRendererView.setCameraMode(value);
    }

    public CameraMode get3DCameraMode()
    {
        return mRendererView.getCameraMode();
    }

    public void set3DRenderStyle(RenderStyle value)
    {
        // The renderer takes styles as integers 0 to 4 in enum declaration order; get3DRenderStyle
        // maps them back the same way.
        switch (value) {
            case Textured: mRendererView.mRenderer.setRenderStyle(0); break;
            case Sketch: mRendererView.mRenderer.setRenderStyle(1); break;
            case MetallicRoughness: mRendererView.mRenderer.setRenderStyle(2); break;
            case MetallicRoughnessFactor: mRendererView.mRenderer.setRenderStyle(3); break;
            case Normal: mRendererView.mRenderer.setRenderStyle(4); break;
        }
    }

    public RenderStyle get3DRenderStyle()
    {
        switch (mRendererView.mRenderer.getRenderStyle()) {
            case 0: return RenderStyle.Textured;
            case 1: return RenderStyle.Sketch;
            case 2: return RenderStyle.MetallicRoughness;
            case 3: return RenderStyle.MetallicRoughnessFactor;
            case 4: return RenderStyle.Normal;
        }
        // Any integer outside 0 to 4 is reported as the default Textured style.
        return RenderStyle.Textured;
    }

    /**
     * Register a callback to be invoked when an error occurred.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorHandler = listener;
    }

    /**
     * Register a callback to be invoked when a project has been loaded and when a view has been
     * prepared.
     */
    public void setProjectLoadedHandler(ProjectLoadedHandler handler) {
        mExternalProjectLoadedHandler = handler;
    }

    /**
     * Calls the dispatcher with the given error.
     */
    private void reportError(ErrorType type, Exception exception) {
        if (mErrorHandler != null) {
            mErrorHandler.onError(this, type, exception);
        }
    }

    private void updateThemeSettings() {
        JSONObject json;
        try {
            json = new JSONObject()
                    .put("ui", new JSONObject()
                            .put("rotate3d", false))
                    .put("engine", new JSONObject()
                            .put("wallSectionHeight", mWallsSection)
                            .put("engineAutoDims", mDimensionsAutoVisible)
                            .put("showDims", mDimensionsVisible)
                            .put("showGrid", mShowGrid)
                            .put("showLabels", mShowLabels)
                            .put("showObjects", mShowObjects)
                            .put("useMetric", mUseMetric)
                    );
        } catch (JSONException e) {
            // Only literal keys and primitive values are put, so a JSONException here is treated
            // as unrecoverable and rethrown as an Error.
            throw new Error("JSONException: " + e.getMessage(), e);
        }
        // Assigns a global theme object in the page. It runs after each page load, so flags
        // changed later reach the page only on the next load.
        mWebView.loadUrl("javascript:theme = " + json.toString() + ";");
    }

    public void setBackgroundGradient3D(int[] color) {
        if (mRendererView != null) {
            // Does nothing until onCreateView has built the renderer view; the false flag is
            // passed through unchanged.
            mRendererView.mRenderer.setBackgroundGradient(color, false);
        }
    }

    /**
     * Replaced by each successful download. Stays null until the first one, so getFloors returns
     * an empty list before then.
     */
    Project project;

    List<Floor> getFloors() {
        // Copies the floors into a new list and wraps it unmodifiable, so callers never get null
        // and cannot change the fragment's list.
        List<Floor> res = new ArrayList<>();
        if (project != null) {
            for (Floor floor : project.getFloors()) {
                res.add(floor);
            }
        }

        return Collections.unmodifiableList(res);
    }

    /**
     * Gets collection of floors in the loaded project.
     */
    @Deprecated
    public void getFloors(GetFloorsHandler handler) {
        if (handler != null) {
            handler.onReceiveFloors(getFloors());
        }
    }

    private void didFinishInitialize() {
        // Checked before locking, so later page loads on the same view return without running
        // anything.
        if (mInitialized) {
            return;
        }

        Runnable handler = null;
        // The flag is set and the pending runnable taken in one locked step. A concurrent
        // execOnInitialized then either sees the flag or leaves its runnable to be taken here,
        // never both.
        synchronized (this) {
            mInitialized = true;
            handler = mInitializedHandler;
            mInitializedHandler = null;
        }
        if (handler != null) {
            handler.run();
        }
    }

    private void didFinishLoad2d() {
        Runnable handler = null;
        synchronized (this) {
            mProjectLoaded2d = true;
            // Whichever of didFinishLoad2d and didFinishLoad3d comes second takes the pending
            // runnable. It then runs on that caller's thread: the WebView thread for 2D, the
            // download callback thread for 3D.
            if (mProjectLoaded2d && mProjectLoaded3d) {
                handler = mProjectLoadedHandler;
                mProjectLoadedHandler = null;
            }
        }
        if (handler != null) {
            handler.run();
        }
    }

    private void didFinishLoad3d() {
        Runnable handler = null;
        synchronized (this) {
            mProjectLoaded3d = true;
            if (mProjectLoaded2d && mProjectLoaded3d) {
                handler = mProjectLoadedHandler;
                mProjectLoadedHandler = null;
            }
        }
        if (handler != null) {
            handler.run();
        }
    }

    private void execOnInitialized(Runnable runnable) {
        Runnable handler = runnable;
        synchronized (this) {
            // If the page is not ready, the runnable is stored and later run by
            // didFinishInitialize. Otherwise it runs at once on the caller's thread, outside the
            // lock.
            if (!mInitialized) {
                mInitializedHandler = runnable;
                handler = null;
            }
        }
        if (handler != null) {
            handler.run();
        }
    }

    private void execOnLoaded(Runnable runnable) {
        Runnable handler = runnable;
        synchronized (this) {
            // Needs both flags. After a new loadProject has reset them, a runnable registered here
            // waits for both the 2D and 3D signals again.
            if (!mProjectLoaded2d || !mProjectLoaded3d) {
                mProjectLoadedHandler = runnable;
                handler = null;
            }
        }
        if (handler != null) {
            handler.run();
        }
    }

    /**
     * Loads the project data from the given URL.
     */
    public void loadProject(final String url) {
        execOnInitialized(new Runnable() {
            @Override
            public void run() {
                synchronized (FPViewerFragment.this) {
                    // Clears readiness from any previous project, so the first-design runnable
                    // registered below waits for this download's own 2D and 3D completions.
                    mProjectLoaded2d = false;
                    mProjectLoaded3d = false;
                    mProjectLoadedHandler = null;
                }

                // onDestroy nulls the downloader, so a call queued until after destruction ends
                // here without downloading.
                if (mDownloader == null) {
                    return;
                }
                mDownloader.get(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "Download failed");
                        reportError(ErrorType.ProjectDownload, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            // A non-success status is reported as ProjectDownload with a null
                            // exception, after the response is closed.
                            onFailure(call, null);
                            return;
                        }
                        Log.d(TAG, "Download complete");
                        // Registered before parsing, so it is pending when didFinishLoad3d sets
                        // the 3D flag. It waits for the page's 2D result before opening floor 0,
                        // design 0, and does nothing if the project has no floors or the first
                        // floor has no designs.
                        FPViewerFragment.this.execOnLoaded(new Runnable() {
                            @Override
                            public void run() {
                                List<Floor> floors = getFloors();
                                if (floors == null || floors.isEmpty()) {
                                    return;
                                }
                                List<Design> designs = floors.get(0).getDesigns();
                                if (designs == null || designs.isEmpty()) {
                                    return;
                                }
                                Design firstDesign = designs.get(0);
                                loadDesign(firstDesign);
                            }
                        });
                        // Reads the body on the callback thread and parses it before 3D is marked
                        // loaded. A connection lost while reading counts as a failed download.
                        final String fmlSource;
                        try {
                            fmlSource = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        // Replaces the previous project. Its native memory is released only by
                        // finalize once the old object is collected.
                        project = new Project(fmlSource);

                        if (mExternalProjectLoadedHandler != null) {
                            mExternalProjectLoadedHandler.onProjectLoaded(FPViewerFragment.this);
                        }

                        // Marked before the text is posted to the page, so the 3D flag is normally
                        // set first and the 2D flag later releases the first-design runnable.
                        didFinishLoad3d();

                        // WebView calls must run on its own thread, so the load is posted there
                        // from the download callback.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                            JSONObject json = new JSONObject();

                            try {
                                // Wrapping the text in a JSON object escapes quotes and newlines,
                                // so it can be placed in a JavaScript call as an object literal.
                                json.put("fml", fmlSource);
                            } catch (JSONException e) {
                                throw new Error("JSONException: " + e.getMessage(), e);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mWebView.evaluateJavascript("fpViewerAndroid.loadProject(" + json.toString() + ")", null);
                            } else {
                                // javascript: URLs are percent-decoded before they run, so each %
                                // is escaped as %25. A literal 50% therefore reaches the script
                                // unchanged.
                                mWebView.loadUrl("javascript:fpViewerAndroid.loadProject(" + json.toString().replace("%", "%25") + ")");
                            }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Loads a design into both the 2D and 3D view.
     */
    public void loadDesign(Design design) {
        // The 3D view is updated only if the current project knows the ID; the 2D page gets the ID
        // in either case.
        if (project != null) {
            Project.Design pd = project.findDesign(design.getId());
            if (pd != null) {
                mRendererView.setDesign(pd);
            }
        }

        final int designId = design.getId();

        // Posting moves the call to the WebView's thread, because loadDesign is also reached from
        // the download callback thread through the pending load runnable.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
            mWebView.loadUrl("javascript:fpViewerAndroid.loadDesign(" + Integer.toString(designId) + ")");
            }
        });
    }
}
