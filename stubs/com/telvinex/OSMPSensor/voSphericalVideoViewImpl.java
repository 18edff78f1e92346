// Stand-in for the OSMP player SDK's head tracking sensor helper (the SDK is not served).
package com.telvinex.OSMPSensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tracks the device orientation with the rotation vector sensor: the last rotation as a 4x4
 * row-major matrix and the heading (azimuth) in degrees.
 */
public class voSphericalVideoViewImpl implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final float[] mHeadView = new float[16];
    private final float[] mOrientation = new float[3];
    private float mHeading;
    private boolean mStarted;

    private voSphericalVideoViewImpl(SensorManager sensorManager, Sensor sensor) {
        mSensorManager = sensorManager;
        mSensor = sensor;
        android.opengl.Matrix.setIdentityM(mHeadView, 0);
    }

    /** Null when the device has no rotation vector sensor. */
    public static voSphericalVideoViewImpl createFromContext(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        return (sensor != null) ? new voSphericalVideoViewImpl(sensorManager, sensor) : null;
    }

    public synchronized float[] getLastHeadView() {
        return mHeadView.clone();
    }

    public synchronized float getHeadingDegrees() {
        return mHeading;
    }

    public synchronized void startTracking() {
        mStarted = true;
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public synchronized void stopTracking() {
        mStarted = false;
        mSensorManager.unregisterListener(this);
    }

    public synchronized void pauseTracking() {
        mSensorManager.unregisterListener(this);
    }

    public synchronized void resumeTracking() {
        if (mStarted) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mHeadView, event.values);
        SensorManager.getOrientation(mHeadView, mOrientation);
        mHeading = (float) Math.toDegrees(mOrientation[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
