/*
 * Turns sensor callbacks into the OrientationManager's pitch, heading and accuracy flag, then
 * notifies it. Each rotation-vector event goes through rotation matrix, axis remap and orientation
 * angles, using buffers owned by the manager and reused on every event. Magnetometer accuracy
 * reports set the inaccurate flag.
 */
package com.jalnenor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalnenor.geo.Geodesy;

class HeadingSensorListener implements SensorEventListener {
    final OrientationManager owner;

    HeadingSensorListener(final OrientationManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy changes are reported; rotation-vector accuracy is ignored.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Any status below HIGH, such as MEDIUM or LOW, marks the heading inaccurate.
            owner.inaccurate = (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            owner.notifyAccuracyChanged();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The owner's rotationMatrix is overwritten in place on each event, so no array is
            // allocated per sample.
            SensorManager.getRotationMatrixFromVector(owner.rotationMatrix, event.values);
            // Remaps the axes so that azimuth and pitch are measured for the device held upright
            // rather than lying flat.
            SensorManager.remapCoordinateSystem(owner.rotationMatrix,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z, owner.rotationMatrix);
            SensorManager.getOrientation(owner.rotationMatrix, owner.orientationAngles);

            // getOrientation fills azimuth, pitch and roll in radians, in that order; roll is not
            // used here.
            owner.pitch = (float) Math.toDegrees(owner.orientationAngles[1]);
            float azimuth = (float) Math.toDegrees(owner.orientationAngles[0]);
            // Declination is added in degrees, the result is normalized to 0–360, and then 6 is
            // subtracted. A normalized 3 therefore yields -3.
            owner.heading = Geodesy.normalizeAngle(owner.applyDeclination(azimuth), 360f) - 6f;

            owner.notifyOrientationChanged();
        }
    }
}
