/*
 * Tests IVRecordingData directly on a Robolectric activity with an accelerometer added. Each test
 * starts as IVRecorder starts a chunk, with ResetData and an aspect ratio of 1, drives the
 * handlers and reads the lists back from CompileDataForUpload. Private handlers are reached by
 * reflection through Call.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class IVRecordingDataTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;
	private SensorManager sensors;
	private IVRecordingData data;

	@Before
	public void SetUp() {
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer gives IVRecordingData a sensor to register for, which the last test
		// counts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		data = new IVRecordingData(activity);
		data.ResetData();
		data.SetRecordingAspectRatio(1f);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> Compiled(String key) {
		return (List<Map<String, Object>>) data.CompileDataForUpload().get(key);
	}

	/**
	 * The recording time is set first so that the touch is stamped with it.
	 */
	private void Touch(int pointer, float x, float y, int action, long time) {
		data.SetRecordingTime(time);
		data.HandleOnTouchEvent(new IVTouchEvent(pointer, x, y), action);
	}

	private void Call(String method, Class<?> type, Object value) throws Exception {
		// getDeclaredMethod with setAccessible reaches the handlers that are not visible to the
		// test.
		Method handler = IVRecordingData.class.getDeclaredMethod(method, type);
		handler.setAccessible(true);
		handler.invoke(data, value);
	}

	@Test
	public void TouchesAreSampledEvery100msAndFinishedTouchesGetNewIds() {
		View decor = activity.getWindow().getDecorView();
		Touch(0, 0, 0, MotionEvent.ACTION_DOWN, 1000);
		// Only 50 ms after the down, so per the assertions this move adds no sample.
		Touch(0, decor.getWidth() / 2f, 10, MotionEvent.ACTION_MOVE, 1050);
		// Twice the decor height is stored as y = 1, half the width as x = 0.5, at t = 150 from
		// the touch's start.
		Touch(0, decor.getWidth() / 2f, decor.getHeight() * 2f, MotionEvent.ACTION_MOVE, 1150);
		// x = -5 is stored as 0, and the up adds a third sample at t = 170.
		Touch(0, -5, 0, MotionEvent.ACTION_UP, 1170);
		Touch(0, 0, 0, MotionEvent.ACTION_DOWN, 2000);

		List<Map<String, Object>> touches = Compiled("touches");
		assertEquals(2, touches.size());
		// Per the assertions, the finished touch gets the id "01170", while the new down on
		// pointer 0 keeps "0".
		assertEquals("01170", touches.get(0).get("id"));
		assertEquals(1000L, touches.get(0).get("start"));
		assertEquals(1170L, touches.get(0).get("end"));
		List<Map<String, Object>> samples = (List<Map<String, Object>>) touches.get(0).get("samples");
		assertEquals(3, samples.size());
		assertEquals(Map.of("t", 150L, "x", 0.5f, "y", 1f), new HashMap<>(samples.get(1)));
		assertEquals(Map.of("t", 170L, "x", 0f, "y", 0f), new HashMap<>(samples.get(2)));
		assertEquals("0", touches.get(1).get("id"));
	}

	@Test
	public void QuickOrientationChangesCollapseAndReturnsAreIgnored() throws Exception {
		data.SetRecordingTime(5000);
		// The 90° reading is followed 400 ms later by 10°; per the assertions neither adds an
		// entry after the first Portrait.
		Call("HandleOrientationChanges", int.class, 90);
		data.SetRecordingTime(5400);
		Call("HandleOrientationChanges", int.class, 10);
		data.SetRecordingTime(5600);
		Call("HandleOrientationChanges", int.class, 200);
		data.SetRecordingTime(7000);
		// 200° at 5600 records PortraitUpsideDown, 250° at 7000 records LandscapeLeft, and -1 at
		// 9000 adds nothing.
		Call("HandleOrientationChanges", int.class, 250);
		data.SetRecordingTime(9000);
		Call("HandleOrientationChanges", int.class, -1);

		List<Map<String, Object>> orientation = Compiled("orientation");
		assertEquals(List.of("Portrait", "PortraitUpsideDown", "LandscapeLeft"), orientation.stream().map(o -> o.get("orientation")).toList());
		assertEquals(5600L, orientation.get(1).get("time"));
	}

	@Test
	public void UnchangedBatteryAndMemoryReadingsAddNothing() throws Exception {
		// 57 on a scale of 100 reaches the listener as 57 percent and is stored as 0.57.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100);
		activity.sendBroadcast(battery);
		activity.sendBroadcast(battery);
		// Runs the main looper so that both broadcasts are delivered.
		ShadowLooper.idleMainLooper();
		// A default MemoryInfo reading still leaves memoryUsage with a single entry.
		Call("HandleMemoryData", Debug.MemoryInfo.class, new Debug.MemoryInfo());

		List<Map<String, Object>> levels = Compiled("battery");
		assertEquals(0.57f, (float) levels.get(levels.size() - 1).get("level"), 0.0001f);
		// Only the last entry is 0.57, so the second identical broadcast added nothing.
		assertEquals(levels.size() - 1, levels.stream().filter(l -> (float) l.get("level") != 0.57f).count());
		assertEquals(1, Compiled("memoryUsage").size());
	}

	@Test
	public void ThermalStatusesMapToPressureNames() {
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		int[] statuses = {PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE, PowerManager.THERMAL_STATUS_EMERGENCY};
		StringBuilder names = new StringBuilder();
		for (int status : statuses) {
			shadowOf(power).setCurrentThermalStatus(status);
			// ResetData reads the thermal status again, and its first entry gives the name: NONE,
			// LIGHT, MODERATE and EMERGENCY map to Nominal, Fair, Serious and Critical.
			data.ResetData();
			names.append(Compiled("thermalState").get(0).get("state")).append(' ');
		}
		assertEquals("Nominal Fair Serious Critical ", names.toString());
	}

	@Test
	public void ResetStampsTheWholeWallClockTime() {
		long before = System.currentTimeMillis();
		data.ResetData();
		// The stamp must lie between the wall-clock times taken before and after the reset.
		long stamp = ((Number) data.CompileDataForUpload().get("timestamp")).longValue();
		assertTrue(stamp + " not in " + before + ".." + System.currentTimeMillis(), stamp >= before && stamp <= System.currentTimeMillis());
	}

	@Test
	public void DestroyingTheActivityReleasesItsListeners() {
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// Before destroy there is exactly one thermal listener, one sensor listener and a
		// PowerStateReceiver registered on the application.
		assertEquals(1, shadowOf(power).getThermalStatusListeners().size());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof PowerStateReceiver));

		// Destroying the activity must unregister all three.
		controller.destroy();

		assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() instanceof PowerStateReceiver));
	}
}
