/*
 * Turns device tilt into four key states: accelerometer and magnetic readings are combined into
 * pitch and roll in degrees, and each reading sends keys 21 to 24 to the owner with a pressed
 * flag. start registers both sensors and stop unregisters them. listening becomes true only when
 * both registrations succeed, and readings are ignored while it is false or while the owner's
 * keyboardView is null.
 */
package com.belvotor.gamekeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

//Listener for Tilt Sensor
public final class TiltSensorListener implements SensorEventListener {
	
  private SensorManager sensorManager = null;
  private boolean listening = false;
  float[] rotationMatrix = new float[16];
  float[] inclinationMatrix = new float[16];
  float[] mGeomagnetic = null;
  float[] mGravity = null;
  float[] mOrientation = new float[3];
  private KeyboardController owner;
  private Context context;
  public TiltSensorListener(KeyboardController owner) {
    this.owner = owner;
    context = owner.getContext();
  }
  
  public final void start() {
    if (!listening) {
      // Listen for sensors if it hasn't already started.
      if (sensorManager == null) sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        // If either registration reports failure, a toast is shown and every registration of this
        // listener is undone, so listening stays false and start can be called again.
        if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL) ||
            !sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)) {
          Toast.makeText(context, "Cannot detect Accelerometer", Toast.LENGTH_SHORT).show();
          sensorManager.unregisterListener(this);
        } else {
          listening = true;
        }
      }
    }
  }
  
  public final void stop() {
    if (listening) {
      sensorManager.unregisterListener(this);
      listening = false;
    }
  }
  
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public final void onSensorChanged(SensorEvent event) {
    boolean knownSensor = false;
    switch(event.sensor.getType()) {
      // Values are copied because the framework may reuse the event's arrays. Events of other
      // types leave knownSensor false.
      case Sensor.TYPE_ACCELEROMETER: mGravity = event.values.clone(); knownSensor = true; break;
      case Sensor.TYPE_MAGNETIC_FIELD: mGeomagnetic = event.values.clone(); knownSensor = true; break;
    }
    // Orientation needs both readings, so nothing is sent until each sensor has delivered at least
    // once.
    if (knownSensor && mGravity != null && mGeomagnetic != null && listening && owner.keyboardView != null) {
      boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, mGravity, mGeomagnetic);

      if (success) 
      {
        SensorManager.getOrientation(rotationMatrix, mOrientation);
        float pitch = mOrientation[1] * (180/(float)Math.PI);
        float roll = -mOrientation[2] * (180/(float)Math.PI);
        // In landscape, the sign of roll decides whether pitch or roll flips sign; in any other
        // orientation the two swap.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          if (-roll > 0) { pitch = -pitch; }
          else { roll = -roll; }
        }
        else
        {
          float temp = pitch; pitch = roll; roll = temp;
        }
        float calibratedTilt = -(pitch - 0);
        // Roll is offset by 30 degrees, and both angles have a 10-degree band. For example, roll
        // -45 gives shift -(-45+30) = 15, pressing 22, and pitch 12 gives tilt -12, pressing 23.
        float calibratedShift = -(roll - -30);
        // All four keys are sent on every reading, pressed or not, so a key is released as soon as
        // its angle returns inside the band.
        owner.sendKey(23, calibratedTilt <= -10, false) ;
        owner.sendKey(24, calibratedTilt >= 10, false) ;
        owner.sendKey(21, calibratedShift <= -10, false) ;
        owner.sendKey(22, calibratedShift >= 10, false) ;
      }
    }
  }
}
