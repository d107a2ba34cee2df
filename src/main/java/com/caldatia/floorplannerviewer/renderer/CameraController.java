package com.caldatia.floorplannerviewer.renderer;

/**
 * Interface to be implemented by the camera controllers. This implementation is needed so that
 * these classes can be passed along to the JNI side.
 */
public interface CameraController {
}
