/*
 * Robolectric tests of SensorInterface's accelerometer, gravity and gyroscope links. The shadow
 * records the three update calls in NativeCalls instead of passing them to native code. Tests add
 * sensors to Robolectric's SensorManager, connect through the static connect methods, push events
 * to the listeners, and compare the recorded values. Disconnecting and then reconnecting must stop
 * the calls and then bring them back.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.renroto.testing.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorInterfaceTest.ShadowSensorInterface.class)
public class SensorInterfaceTest {
	@Implements(SensorInterface.class)
	public static class ShadowSensorInterface {
		/**
		 * Each replaced update method stores its three floats as text, for example
		 * "updateGravitySensorValues(-1.0, 2.0, -0.5)".
		 */
		@Implementation
		protected void updateAccelerometerSensorValues(float x, float y, float z) {
			NativeCalls.add("updateAccelerometerSensorValues", x, y, z);
		}

		@Implementation
		protected void updateGravitySensorValues(float x, float y, float z) {
			NativeCalls.add("updateGravitySensorValues", x, y, z);
		}

		@Implementation
		protected void updateGyroscopeSensorValues(float x, float y, float z) {
			NativeCalls.add("updateGyroscopeSensorValues", x, y, z);
		}
	}

	/**
	 * Standard gravity in m/s²; inputs are given as multiples of it so the scaled results come out
	 * as round numbers.
	 */
	private static final float G = 9.81f;

	private final ShadowSensorManager sensors = shadowOf((SensorManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

	@Before
	public void setUp() {
		Statics.initManager();
		// Clears the shared instance left behind by an earlier test in the same JVM.
		SensorInterface.instance = null;
		NativeCalls.clear();
	}

	@Test
	public void deviceWithoutTheSensorsGivesFalse() {
		// No sensor has been added here, so each connect method returns false.
		assertFalse(SensorInterface.connectAccelerometerSensor());
		assertFalse(SensorInterface.connectGravitySensor());
		assertFalse(SensorInterface.connectGyroscopeSensor());
	}

	@Test
	public void connectedSensorsSendScaledEventsUntilDisconnected() {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		Sensor gravity = add(Sensor.TYPE_GRAVITY);
		Sensor gyroscope = add(Sensor.TYPE_GYROSCOPE);
		connectAllAndCheckScaledEvents(accelerometer, gravity, gyroscope);

		SensorInterface.disconnectAccelerometerSensor();
		SensorInterface.disconnectGravitySensor();
		SensorInterface.disconnectGyroscopeSensor();
		// Clears the calls from the first round, so the count below covers only events sent after
		// disconnecting.
		NativeCalls.clear();
		send(accelerometer, G, G, G);
		send(gravity, G, G, G);
		send(gyroscope, 1f, 1f, 1f);
		assertEquals(0, NativeCalls.all().size());

		// A second connect after disconnecting has to work again and give the same scaled values.
		connectAllAndCheckScaledEvents(accelerometer, gravity, gyroscope);
	}

	/** Connects the three sensors and checks that each one's event reaches native code, scaled. */
	private void connectAllAndCheckScaledEvents(Sensor accelerometer, Sensor gravity, Sensor gyroscope) {
		assertTrue(SensorInterface.connectAccelerometerSensor());
		assertTrue(SensorInterface.connectGravitySensor());
		assertTrue(SensorInterface.connectGyroscopeSensor());
		// The accelerometer input (G, -2G, G/2) is expected as (2, 1, -0.5), which fits x = -y/G,
		// y = x/G and z = -z/G.
		send(accelerometer, G, -2 * G, G / 2);
		// Gravity gets the same input but is expected as (-1, 2, -0.5), which fits each axis
		// divided by G and negated.
		send(gravity, G, -2 * G, G / 2);
		// The gyroscope values are expected unchanged.
		send(gyroscope, 0.25f, 0.5f, -1f);
		assertEquals(Arrays.asList("updateAccelerometerSensorValues(2.0, 1.0, -0.5)",
				"updateGravitySensorValues(-1.0, 2.0, -0.5)",
				"updateGyroscopeSensorValues(0.25, 0.5, -1.0)"), NativeCalls.all());
	}

	private Sensor add(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// Registering the sensor with the shadow manager is what lets the connect methods find a
		// sensor of this type.
		sensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float x, float y, float z) {
		// Delivers the event only to the listeners registered for this sensor; if none are
		// connected, nothing is recorded.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { x, y, z }).build(), sensor);
	}
}
