/*
 * Drives the native walkthrough camera from the rotation vector sensor and from position calls.
 * After startSensors registers this listener, each reading becomes a 4x4 rotation matrix for the
 * native side. The display rotation is sent in degrees, once at construction and again by
 * updateDeviceRotation. setPosition and movePlanar forward x and z coordinates.
 */
package com.caldatia.floorplannerviewer.renderer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

public class WalkthroughCameraController implements CameraController, SensorEventListener {
    private final long ptr;

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Reused for every reading. With 16 floats, getRotationMatrixFromVector fills a 4x4 matrix
     * instead of a 3x3 one.
     */
    private float[] orientation = new float[16];

    public WalkthroughCameraController(Context context) {
        ptr = alloc();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        updateDeviceRotation(context);
    }

    @Override
    protected void finalize() throws Throwable {
        delete(ptr);
        super.finalize();
    }

    /**
     * Asks for one reading every 10000 microseconds, about 100 per second. The system treats this
     * rate only as a hint.
     */
    public void startSensors() {
        // Sampling period in microseconds
        sensorManager.registerListener(this, sensor, 10000);
    }

    public void stopSensors() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Exceptions are printed and not rethrown, so a failed conversion or native call loses
        // only that reading.
        try {
            SensorManager.getRotationMatrixFromVector(orientation, event.values);
            setOrientationMatrix(ptr, orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setPosition(float x, float z) {
        setPosition(ptr, x, z);
    }

    public void movePlanar(float x, float z) {
        movePlanar(ptr, x, z);
    }

    public void updateDeviceRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Turns the Surface constants into degrees. Any value it doesn't recognise falls to the
        // default branch and is sent as 0.
        switch (rotation) {
            case Surface.ROTATION_0:
            default:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }

        setDeviceRotation(ptr, rotation);
    }

    private native long alloc();

    private native void delete(long ptr);

    private native void setOrientationMatrix(long ptr, float[] matrix);

    private native void setDeviceRotation(long ptr, int rotation);

    private native void setPosition(long ptr, float x, float z);

    private native void movePlanar(long ptr, float x, float z);
}
