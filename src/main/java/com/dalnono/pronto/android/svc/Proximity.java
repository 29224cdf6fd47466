/*
 * Reports near and far changes of the default proximity sensor through
 * Core.broadcastProximityChanged, but only between setLock, which registers this listener, and
 * releaseLock, which unregisters it; locked and isClose carry that state between calls.
 */
package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Listens to the proximity sensor while locked; near/far goes to Core.broadcastProximityChanged. */
public class Proximity implements SensorEventListener {
    private static final float NEAR_DISTANCE = 5f; // cm

    private final SensorManager theManager;
    private final Sensor theSensor;
    private boolean locked = false;
    private boolean isClose = false;

    public Proximity(Core core) {
        theManager = (SensorManager) core.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no proximity sensor, theSensor stays null and setLock does
        // nothing.
        theSensor = (theManager == null) ? null : theManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void setLock() {
        if (theSensor != null && !locked) {
            // locked takes registerListener's result, so a failed registration leaves releaseLock
            // a no-op, and a second setLock never registers twice.
            locked = theManager.registerListener(this, theSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void releaseLock() {
        if (locked) {
            theManager.unregisterListener(this);
            locked = false;
            // A near state is turned back to far on release, so listeners are not left in the near
            // state.
            if (isClose) {
                isClose = false;
                Core.broadcastProximityChanged(false);
            }
        }
    }

    public void close() {
        releaseLock();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        float range = theSensor.getMaximumRange();
        // Near needs a reading under 5 cm and, when the sensor reports a positive range, under
        // that range too: with a 5 cm maximum range, 0 is near and 5 is far.
        boolean close = distance < NEAR_DISTANCE && (range <= 0 || distance < range);
        if (close != isClose) {
            isClose = close;
            Core.broadcastProximityChanged(close);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
