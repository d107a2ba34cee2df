package com.caldatia.floorplannerviewer.renderer;

import android.opengl.GLSurfaceView;

import com.caldatia.floorplannerviewer.Project;
import com.caldatia.floorplannerviewer.util.OkHttpDownloader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView.Renderer for rendering a floorplan model, which is set using
 * the setDesign() method.
 */
public class FloorplanRenderer implements GLSurfaceView.Renderer {
    // Pointer to the native instance of this class that we keep around
    private final long ptr;

    /**
     * Constructs a new instance of the FloorplanRenderer, backed by the
     * given OkHttpDownloader.
     */
    public FloorplanRenderer(OkHttpDownloader downloader) {
        // The native instance is created once and is never replaced, so every later call passes
        // the same pointer until finalize frees it.
        ptr = alloc(downloader);
    }

    // Don't forget to cleanup the pointer on the native side.
    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread, so it must not need a current GL context.
        delete(ptr);
        super.finalize();
    }

    /* Renderer methods */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated(ptr);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged(ptr, width, height);
    }

    /**
     * Not part of GLSurfaceView.Renderer, so GLSurfaceView never calls it; only an explicit caller
     * reaches the native side.
     */
    public void onSurfaceDestroyed() {
        onSurfaceDestroyed(ptr);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // GLSurfaceView calls this on its GL thread, and only when a render is requested, because
        // RendererSurfaceView uses RENDERMODE_WHEN_DIRTY.
        render(ptr);
    }

    /**
     * Polled from the UI thread every 33 ms by RendererSurfaceView to decide whether to request a
     * frame.
     */
    public boolean needsRender() {
        return needsRender(ptr);
    }

    public void setCameraController(CameraController cameraController) {
        setCameraController(ptr, cameraController);
    }

    /* Caldatia rendering options */

    /**
     * Set the render style to use for rendering.
     *
     * @param renderStyle The render style.
     */
    public void setRenderStyle(int renderStyle) {
        setRenderStyle(ptr, renderStyle);
    }

    /**
     * Get the render style used for rendering.
     *
     * @return The render style.
     */
    public int getRenderStyle() {
        return getRenderStyle(ptr);
    }

    /**
     * Set the Design that should be rendered.
     *
     * @param design The design to render.
     */
    public void setDesign(Project.Design design) {
        setDesign(ptr, design);
    }

    /**
     * Set the background gradient to be used.
     *
     * @param gradient The colors to use.
     * @param isDark   Whether the background is dark.
     */
    public void setBackgroundGradient(int[] gradient, boolean isDark) {
        setBackgroundGradient(ptr, gradient, isDark);
    }

    /**
     * Pick a location on the screen.
     *
     * @param x The x-coordinate on the screen
     * @param y The y-coordinate on the screen
     */
    public void pick(float x, float y) {
        // Coordinates are surface pixels; RendererSurfaceView scales touch positions by its
        // resolution scale before calling this.
        pick(ptr, x, y);
    }

    /**
     * Get the center point of the current floor.
     */
    public float[] getCenter() {
        // Callers read indices 0 and 2 as the horizontal x and z, so the array must hold at least
        // three values.
        return getCenter(ptr);
    }

    /* Native methods */

    private native long alloc(OkHttpDownloader okhttpDownloader);

    private native void delete(long ptr);

    private native void onSurfaceCreated(long ptr);

    private native void onSurfaceChanged(long ptr, int width, int height);

    private native void onSurfaceDestroyed(long ptr);

    private native void render(long ptr);

    private native boolean needsRender(long ptr);

    private native void setCameraController(long ptr, CameraController cameraController);

    private native void setRenderStyle(long ptr, int renderStyle);

    private native int getRenderStyle(long ptr);

    private native void setDesign(long ptr, Project.Design design);

    private native void setBackgroundGradient(long ptr, int[] gradient, boolean isDark);

    private native void pick(long ptr, float x, float y);

    private native float[] getCenter(long ptr);
}
