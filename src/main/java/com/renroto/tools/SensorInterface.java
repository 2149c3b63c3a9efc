/*
 * Connects the accelerometer, gyroscope and gravity sensors on demand and forwards each reading to
 * native code. A single lazily created instance is the listener for all three. The connect methods
 * share its SensorManager, look up the default sensor of their type and register at game rate, and
 * each matching disconnect method unregisters only its own sensor. onSensorChanged tells readings
 * apart by sensor type and calls the native update method for that type.
 */
package com.renroto.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorInterface implements SensorEventListener
{
	/**
	 * Obtained by the first connect call of any kind and reused by the other two.
	 */
	private SensorManager sensor_manager = null;
	private Sensor accelerometer_sensor = null;
	private Sensor gyroscope_sensor = null;
	private Sensor gravity_sensor = null;

	/**
	 * Each flag is true only between a successful registerListener and the matching disconnect, so
	 * repeated connect or disconnect calls do nothing.
	 */
	private boolean accelerometer_sensor_connected = false;
	private boolean gyroscope_sensor_connected = false;
	private boolean gravity_sensor_connected = false;

	public static SensorInterface instance = null;

	/**
	 * Lazily creates the one instance that every connect and disconnect method uses as the
	 * listener.
	 */
	public static SensorInterface getInstance()
	{
		if (instance == null)
		{
			instance = new SensorInterface();
		}
		return instance;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			Log.e("", "[J] on sensor changed (Accelerometer) : "
					+ event.values[0] + " " + event.values[1] + " "
					+ event.values[2]);

			// x and y axes are swapped, and the resulting y axis is reversed

			float x_accel = event.values[0] / 9.81f * -1.0f;
			// Dividing by 9.81 and negating turns m/s² into units of g with the sign flipped: a
			// reading of 9.81, 0, 0 gives x -1 and y 0, which is sent as 0, 1, 0.
			float y_accel = event.values[1] / 9.81f * -1.0f;
			float z_accel = event.values[2] / 9.81f * -1.0f;

			updateAccelerometerSensorValues(y_accel, -x_accel, z_accel);
		}
		else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{

			Log.e("", "[J] on sensor changed (Gyroscope) : "
					+ event.values[0] + " " + event.values[1] + " "
					+ event.values[2]);

			// Gyroscope rates are passed unscaled, in the sensor's radians per second, with no
			// axis swap.
			updateGyroscopeSensorValues(event.values[0], event.values[1], event.values[2]);
		}
		else if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
		{
			// Gravity gets the same scaling and sign flip as the accelerometer but keeps its axis
			// order: 0, 0, 9.81 is sent as 0, 0, -1.
			updateGravitySensorValues(event.values[0] / 9.81f * -1.0f, event.values[1] / 9.81f * -1.0f, event.values[2] / 9.81f * -1.0f);
		}
	}

	/**
	 * Implemented in native code; each receives the converted values from onSensorChanged.
	 */
	public native void updateAccelerometerSensorValues(float x_accel,
			float y_accel, float z_accel);

	public native void updateGravitySensorValues(float x_grav, float y_grav, float z_grav);

	public native void updateGyroscopeSensorValues(float rotation_around_x_axis,
			float rotation_around_y_axis, float rotation_around_z_axis);

	public static boolean connectAccelerometerSensor()
	{
		Log.e("", "[JAVA] [SensorInterface] connectAccelerometerSensor()");

		// Needs Manager.init to have run, since the context comes from Manager.
		if (getInstance().sensor_manager == null)
		{
			getInstance().sensor_manager = (SensorManager) Manager.getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
			if (getInstance().sensor_manager == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a SensorManager instance");
				return false; // failed to get a SensorManager instance
			}
		}
		if (getInstance().accelerometer_sensor == null)
		{
			getInstance().accelerometer_sensor = getInstance().sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// On a device without this sensor, every call returns false, since the field stays
			// null and the lookup is retried each time.
			if (getInstance().accelerometer_sensor == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a accelerometer Sensor instance on this device");
				return false; // failed to get accelerometer sensor
			}
		}
		if ( ! getInstance().accelerometer_sensor_connected)
		{
			getInstance().accelerometer_sensor_connected = getInstance().sensor_manager.registerListener(
					getInstance(),
					getInstance().accelerometer_sensor,
					SensorManager.SENSOR_DELAY_GAME);

			// If registration fails, the flag stays false, so the next call tries to register
			// again.
			if ( ! getInstance().accelerometer_sensor_connected)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to connect accelerometer sensor");
				return false; // failed to connect accelerometer sensor
			}
		}

		// successfully connected or already connected
		Log.e("", "successfully connected or already connected");
		return true;
	}
	
	public static boolean connectGravitySensor()
	{
		Log.e("", "[JAVA] [SensorInterface] connectGravitySensor()");

		if (getInstance().sensor_manager == null)
		{
			getInstance().sensor_manager = (SensorManager) Manager.getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
			if (getInstance().sensor_manager == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a SensorManager instance");
				return false; // failed to get a SensorManager instance
			}
		}
		if (getInstance().gravity_sensor == null)
		{
			// Same steps as for the accelerometer, with the gravity sensor; a device lacking it
			// makes this return false while the other sensors can still connect.
			getInstance().gravity_sensor = getInstance().sensor_manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			if (getInstance().gravity_sensor == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a gravity Sensor instance on this device");
				return false; // failed to get gravity sensor
			}
		}
		if ( ! getInstance().gravity_sensor_connected)
		{
			getInstance().gravity_sensor_connected = getInstance().sensor_manager.registerListener(
					getInstance(),
					getInstance().gravity_sensor,
					SensorManager.SENSOR_DELAY_GAME);

			if ( ! getInstance().gravity_sensor_connected)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to connect gravity sensor");
				return false; // failed to connect gravity sensor
			}
		}

		// successfully connected or already connected
		Log.e("", "successfully connected or already connected");
		return true;
	}

	public static boolean connectGyroscopeSensor()
	{
		Log.e("", "[JAVA] [SensorInterface] connectGyroscopeSensor()");

		if (getInstance().sensor_manager == null)
		{
			getInstance().sensor_manager = (SensorManager) Manager.getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
			if (getInstance().sensor_manager == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a SensorManager instance");
				return false; // failed to get a SensorManager instance
			}
		}
		if (getInstance().gyroscope_sensor == null)
		{
			// Same steps again for the gyroscope, whose readings reach updateGyroscopeSensorValues
			// unscaled.
			getInstance().gyroscope_sensor = getInstance().sensor_manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (getInstance().gyroscope_sensor == null)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to get a gyroscope Sensor instance on this device");
				return false; // failed to get gyroscope sensor
			}
		}
		if ( ! getInstance().gyroscope_sensor_connected)
		{
			getInstance().gyroscope_sensor_connected = getInstance().sensor_manager.registerListener(
					getInstance(),
					getInstance().gyroscope_sensor,
					SensorManager.SENSOR_DELAY_GAME);

			if ( ! getInstance().gyroscope_sensor_connected)
			{
				Log.e("", "[JAVA] [SensorInterface] failed to connect gyroscope sensor");
				return false; // failed to connect gyroscope sensor
			}
		}

		// successfully connected or already connected
		Log.e("", "successfully connected or already connected");
		return true;
	}

	public static void disconnectAccelerometerSensor()
	{
		// Doing nothing when not connected also covers a null sensor_manager, since the flag can
		// only be true after the manager was obtained.
		if (getInstance().accelerometer_sensor_connected)
		{
			getInstance().sensor_manager.unregisterListener(getInstance(),
					getInstance().accelerometer_sensor);
			getInstance().accelerometer_sensor_connected = false;
		}
	}
	
	public static void disconnectGravitySensor()
	{
		if (getInstance().gravity_sensor_connected)
		{
			getInstance().sensor_manager.unregisterListener(getInstance(),
					getInstance().gravity_sensor);
			getInstance().gravity_sensor_connected = false;
		}
	}

	public static void disconnectGyroscopeSensor()
	{
		if (getInstance().gyroscope_sensor_connected)
		{
			// Only the gyroscope is unregistered; the other sensors keep delivering events to the
			// shared listener.
			getInstance().sensor_manager.unregisterListener(getInstance(),
					getInstance().gyroscope_sensor);
			getInstance().gyroscope_sensor_connected = false;
		}
	}
}
