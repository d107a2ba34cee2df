package com.caldatia.floorplannerviewer.renderer;

/**
 * Controller that represents the 'overview' camera.
 * <p>
 * This class is used by the RendererSurfaceView, which modifies its state on
 * touch events.
 */
public class OverviewCameraController implements CameraController {
    // Pointer to the native instance of OverviewCameraController
    private final long ptr = alloc();

    // Make sure to also free the native instance on finalize, otherwise
    // we'll leak native memory.
    @Override
    protected void finalize() throws Throwable {
        // The pointer comes from the field initializer, so it is set before any constructor code
        // runs and stays valid until this call.
        delete(ptr);
        super.finalize();
    }

    /**
     * Get the current distance of the camera relative to the floorplan.
     *
     * @return The distance of the camera from the floorplan.
     */
    public float getViewDistance() {
        return getViewDistance(ptr);
    }

    /**
     * Set the distance of the camera from the floorplan.
     *
     * @param viewDistance The distance of the camera from the floorplan.
     */
    public void setViewDistance(float viewDistance) {
        // The pinch handler reads this value and writes back a step proportional to it, so zoom
        // speed scales with distance.
        setViewDistance(ptr, viewDistance);
    }

    /**
     * Get the current tilt of the camera.
     *
     * @return The current tilt angle of the camera (in degrees).
     */
    public float getViewTilt() {
        return getViewTilt(ptr);
    }

    /**
     * Set the tilt of the view.
     *
     * @param viewTilt The tilt angle of the camera, in degrees.
     */
    public void setViewTilt(float viewTilt) {
        // The drag handler subtracts 0.5 degrees per pixel of vertical finger movement.
        setViewTilt(ptr, viewTilt);
    }

    /**
     * Get the current rotation of the camera as it rotates around
     * the render's origin point.
     *
     * @return The rotation angle of the camera (in degrees).
     */
    public float getViewRotation() {
        return getViewRotation(ptr);
    }

    /**
     * Set the horizontal rotation of the view, as it rotates around the model.
     *
     * @param viewRotation The rotation angle of the camera, in degrees.
     */
    public void setViewRotation(float viewRotation) {
        setViewRotation(ptr, viewRotation);
    }

    /**
     * Add the provided coordinate offset to the current camera offset. Used
     * for implementing panning gestures, to move the camera's focus around.
     *
     * @param dx The amount to move in the X-direction.
     * @param dy The amount to move in the Y-direction.
     */
    public void translateOffset(float dx, float dy) {
        // Offsets accumulate. Callers pass deltas already scaled by view distance, so panning
        // covers more ground when zoomed out.
        translateOffset(ptr, dx, dy);
    }

    /**
     * Fit a floor plan such that it occupies the entire view.
     *
     * @param renderer The renderer
     */
    public void fitFloorplan(FloorplanRenderer renderer) {
        // Must run after the renderer has its Design, because the fit depends on the loaded
        // floorplan.
        fitFloorplan(ptr, renderer);
    }

    /* Native methods */

    private native long alloc();

    private native void delete(long ptr);

    private native float getViewDistance(long ptr);

    private native void setViewDistance(long ptr, float viewDistance);

    private native float getViewTilt(long ptr);

    private native void setViewTilt(long ptr, float viewTilt);

    private native float getViewRotation(long ptr);

    private native void setViewRotation(long ptr, float viewRotation);

    private native void translateOffset(long ptr, float dx, float dy);

    private native void fitFloorplan(long ptr, FloorplanRenderer renderer);
}
