/*
 * Listens to either the device's orientation sensor or its rotation-vector sensor, picked once in
 * the constructor by the mode string, and passes each event to a ReadingListener as
 * azimuth,pitch,roll text. Readings arrive only between start, which registers at the fastest
 * rate, and stop, which unregisters; the mode decides how each event's angles are computed.
 */
package kr.co.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationSensor implements SensorEventListener {
    private ReadingListener listener;
    private String mode = "ORIENTATION";

    final class OrientationData {
        public float azimuth = 0.0f;
        public float pitch = 0.0f;
        public float roll = 0.0f;

        @Override
        public String toString() {
            // Listeners receive the three angles joined by commas, in azimuth, pitch, roll order.
            return this.azimuth +","+this.pitch+","+this.roll;
        }
    }

    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * These buffers are overwritten on each rotation-vector event; the 16 entries let
     * getRotationMatrixFromVector fill a 4x4 matrix.
     */
    private float[] rotationMatrix=new float[16];
    private float[] orientationAngles = new float[3];

    public OrientationSensor(Context context, String mode, ReadingListener listener) {
        this.listener = listener;
        this.mode = mode;

        int sensorType = (mode.equals("ORIENTATION")) ? Sensor.TYPE_ORIENTATION : Sensor.TYPE_ROTATION_VECTOR;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // If the device lacks the chosen sensor, sensor stays null and start registers nothing, so
        // no readings arrive.
        if(this.sensorManager.getDefaultSensor(sensorType) != null) {
            this.sensor = this.sensorManager.getDefaultSensor(sensorType);
        }
    }

    public final void start() {
        if(sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public final void stop() {
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        OrientationData data = new OrientationData();
        if(mode.equals("ORIENTATION")) {
            // Each axis is truncated to whole degrees, scaled by its range and cut to two
            // decimals; for example an azimuth of 90.7 becomes 90/360 = 0.25.
            data.azimuth = ((int) ((int)event.values[0] / 360.0f * 100)) / 100.0f;
            // Pitch is scaled by 90 and negated, so 45 degrees gives -0.5; roll is scaled by 180.
            data.pitch = ((int) ((int) event.values[1] / 90.0f * 100) / 100.0f) * -1.0f;
            data.roll = ((int) ((int) event.values[2] / 180.0f * 100) / 100.0f);
        } else if(mode.equals("ROTATION_VECTOR")) {
            SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values);
            // getOrientation gives signed radians; after converting to degrees, adding 360 and
            // taking the remainder maps each angle into 0..360, so -90 becomes 270.
            data.azimuth = (float) (Math.toDegrees(SensorManager.getOrientation (this.rotationMatrix, this.orientationAngles)[0])+360)%360;
            data.pitch = (float) (Math.toDegrees(SensorManager.getOrientation (this.rotationMatrix, this.orientationAngles)[1])+360)%360;
            data.roll = (float) (Math.toDegrees(SensorManager.getOrientation (this.rotationMatrix, this.orientationAngles)[2])+360)%360;
        }

        if(listener != null) {
            listener.onReading(this.mode, data.toString());
        }
    }
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
