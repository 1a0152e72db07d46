/*
 * Adapts a touch source and the device accelerometer to the Input interface. start() registers
 * this object for accelerometer updates at game rate when the device has that sensor, and stop()
 * removes it. onSensorChanged copies the first three values into volatile fields, so a frame on
 * another thread reads the latest ones. Touch queries pass straight to the touch source.
 */
package evp.android.games.framework.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import evp.android.games.framework.Input;

import java.util.List;

/**
 * Input of a game: the touch source's current batch and the last accelerometer values, which
 * arrive between start() and stop().
 */
public final class AndroidInput implements Input, SensorEventListener
{
	final TouchEventSource touchHandler;
	private final SensorManager sensorManager;
	/**
	 * Written by the sensor callback and read by frames. Each field is volatile on its own, so the
	 * three are not read as one set.
	 */
	private volatile float accelX, accelY, accelZ;

	public AndroidInput(Context context, TouchEventSource touchHandler)
	{
		this.touchHandler = touchHandler;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	final void start()
	{
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing registers and all three values stay 0.
		if ( accelerometer != null )
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	final void stop()
	{
		// Removes this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}

	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		accelX = event.values[0];
		accelY = event.values[1];
		accelZ = event.values[2];
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public final List<TouchEvent> getTouchEvents()
	{
		return touchHandler.getTouchEvents();
	}

	@Override
	public final float getAccelX()
	{
		return accelX;
	}

	@Override
	public final float getAccelY()
	{
		return accelY;
	}

	@Override
	public final float getAccelZ()
	{
		return accelZ;
	}
}
