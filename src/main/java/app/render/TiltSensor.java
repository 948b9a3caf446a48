/*
 * Keeps tiltX, a sideways tilt measured against the current display orientation. register takes
 * the gravity sensor when the device lists one, otherwise the accelerometer, and listens at game
 * rate; unregister detaches the listener. Accelerometer readings are smoothed toward each new
 * value, while gravity readings replace tiltX directly. In both cases the display rotation picks
 * the axis and sign.
 */
package app.render;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class TiltSensor {

    public float tiltX;
    SensorListener listener;

    void register() {
        GameActivity activity = App.getMainActivity();
        final SensorManager sensorManager = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
        int sensorType = -1;
        // Выбор датчика:
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // Gravity wins wherever it appears in the list, because it overwrites an accelerometer
        // choice; the accelerometer is kept only while no gravity sensor has been seen.
        for (Sensor s : sensors) {
            switch (s.getType()) {
                case Sensor.TYPE_GRAVITY:
                    sensorType = Sensor.TYPE_GRAVITY;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    if (sensorType == -1) {
                        sensorType = Sensor.TYPE_ACCELEROMETER;
                    }
                    break;
            }
        }
        // Получение датчиков и регистрация прослушивателей:
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor != null) {
            listener = new SensorListener();
            sensorManager.registerListener(listener, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }
    void unregister() {
        SensorManager sensorManager = (SensorManager) App.getMainActivity().getSystemService(Activity.SENSOR_SERVICE);
        sensorManager.unregisterListener(listener);

    }

    class SensorListener implements SensorEventListener {
        float smoothing = 0.1f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Low-pass filter with factor 0.1: from 0, repeated ROTATION_0 readings of -5 give
            // tiltX 0.5, then 0.95, and so on toward 5.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Portrait uses the x axis and landscape uses the y axis, with the signs flipped
                // for 180 and 270, so tiltX keeps the same sense relative to the screen.
                switch (((WindowManager) App.getMainActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        tiltX += (-event.values[0] - tiltX) * smoothing;
                        break;
                    case Surface.ROTATION_180:
                        tiltX += (event.values[0] - tiltX) * smoothing;
                        break;
                    case Surface.ROTATION_90:
                        tiltX += (event.values[1] - tiltX) * smoothing;
                        break;
                    case Surface.ROTATION_270:
                        tiltX += (-event.values[1] - tiltX) * smoothing;
                        break;
                }
                return;
            }
            // Gravity readings are already smooth, so they are applied without filtering.
            switch (((WindowManager) App.getMainActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    tiltX = -event.values[0];
                    break;
                case Surface.ROTATION_180:
                    tiltX = event.values[0];
                    break;
                case Surface.ROTATION_90:
                    tiltX = event.values[1];
                    break;
                case Surface.ROTATION_270:
                    tiltX = -event.values[1];
                    break;
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Пока не используется
        }
    };
}
