/*
 * Starts the library against the local back end under Robolectric and checks what reaches it. The
 * tests cover device registration details, touch forwarding, event payloads and their types, reuse
 * of a stored device id, silence without internet, a 401 reply for a wrong project key, and a
 * recording started by a session-start event. Each test creates the library with developer key
 * "dev", then reads the back end's devices, batches, logs, requests and sessions. Batched events
 * are looked up only through BatchedEvent, which polls for up to 15 seconds until a batch holding
 * the event has arrived.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.unity.ZenraVexManagement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends HostTest {


	/**
	 * Scans every batch posted by the given device for an event with this name, and retries every
	 * 50 ms until one is found. The assertion fails, with the name as its message, after 15000 ms.
	 * If several events match, the last one in scan order is returned.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> BatchedEvent(String deviceId, String name) throws InterruptedException {
		// A one-element array lets the lambda hand the match back, because a local that a lambda
		// captures must be effectively final.
		Object[] found = new Object[1];
		assertTrue(name, BackEnd.await(() -> {
			// Iterating a Collections.synchronizedList needs the list's own lock, or a batch added
			// meanwhile could break the loop.
			synchronized (backEnd.batches) {
				for (Map<String, Object> batch : backEnd.batches)
					for (Object event : (List<Object>) batch.get("batch"))
						if (deviceId.equals(batch.get("device")) && name.equals(((Map<String, Object>) event).get("name"))) found[0] = event;
			}
			return found[0] != null;
		}, 15000));
		return (Map<String, Object>) found[0];
	}

	@Test
	public void UnityStartRegistersTheDeviceForwardsTouchesAndLogsEvents() throws Exception {
		// The test expects creation and registration to be done by the time this constructor
		// returns, since the assertions that follow do not wait.
		ZenraVexManagement management = new ZenraVexManagement(activity, null, "dev", "proj", false, false, "");

		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		String deviceId = IVUtility.getDeviceId();
		// The back end stores each registered id with the JSON body sent to /device/register, so
		// these keys are fields of that request.
		Map<String, Object> details = backEnd.devices.get(deviceId);
		assertEquals("unity", details.get("sdk"));
		assertEquals("ANDROID", details.get("platform"));
		assertFalse(((String) details.get("gpu")).isEmpty());
		// A display 320 wide and 470 high would be expected as "320x470".
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels + "x" + activity.getResources().getDisplayMetrics().heightPixels, details.get("screenResolution"));

		long now = SystemClock.uptimeMillis();
		// A single-pointer ACTION_DOWN at (10, 10) is expected to reach the activity once, as
		// counted by touchesReceived.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(1, activity.touchesReceived);

		management.LogEvent("shop", new int[]{1, 2, 0, 10}, new String[]{"buy", "say \"hi\"", "x"});
		// The back end's JSON reader turns every number into a Double, so an int sent as 12 comes
		// back as 12.0.
		management.LogEvent("score", 8, 12);
		management.LogEvent("ratio", 11, 0.5f);
		// Map.equals compares entries, not order, so the back end's LinkedHashMap matches Map.of
		// here.
		assertEquals(Map.of("action", "buy", "text", "say \"hi\"", "value", "x"), BatchedEvent(deviceId, "shop").get("data"));
		assertEquals(Map.of("amount", 12.0), BatchedEvent(deviceId, "score").get("data"));
		assertEquals(Map.of("value", 0.5), BatchedEvent(deviceId, "ratio").get("data"));
	}

	@Test
	public void EventsWaitForCreationAndKeepTheirTypes() throws Exception {
		// These are the threads alive before the library runs, so the later check sees only
		// threads started since.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// These events are logged before creation, and each is expected to arrive afterwards with
		// its data unchanged.
		ZenraVex.LogEvent("early", "a \"quoted\" \\ value");
		ZenraVex.LogEvent("typed", IVParameterName.Price, 2.5f);
		ZenraVex.LogEvent("flag", true);
		ZenraVex.LogEvent("count", 3);
		ZenraVex.LogEvent("plain");
		// Half a second passes between logging and creation.
		Thread.sleep(500);
		ZenraVex.Create(activity, surface, null, "dev", "proj", false, false, "");
		String deviceId = IVUtility.getDeviceId();

		Map<String, Object> early = BatchedEvent(deviceId, "early");
		assertEquals(Map.of("value", "a \"quoted\" \\ value"), early.get("data"));
		// The timestamp arrives as a JSON number, so the back end reads it as a Double.
		assertTrue((Double) early.get("timestamp") > 0);
		assertEquals(Map.of("price", 2.5), BatchedEvent(deviceId, "typed").get("data"));
		assertEquals(Map.of("value", true), BatchedEvent(deviceId, "flag").get("data"));
		assertEquals(Map.of("value", 3.0), BatchedEvent(deviceId, "count").get("data"));
		// An event logged with no parameters is expected to carry an empty data object.
		assertEquals(Map.of(), BatchedEvent(deviceId, "plain").get("data"));
		// the retry and flush executors end their threads once they have run
		assertTrue(BackEnd.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !threads.contains(t) && t.getName().startsWith("pool-")), 5000));
	}

	@Test
	public void LaterRunStartsASessionWithTheStoredId() {
		// /device/session/start answers 404 for unknown devices, so the stored id is registered
		// with the back end first.
		backEnd.devices.put("stored-device", Map.of());
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("AVClearViewDeviceId", "stored-device").commit();
		backEnd.settings.startingEvents = List.of("level_start");
		// The request count before creation, so that exactly one new request can be asserted.
		int requests = backEnd.requests.size();

		ZenraVex.Create(activity, surface, null, "dev", "proj", false, false, "");

		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		assertTrue(ZenraVex.hasInstance());
		assertEquals(requests + 1, backEnd.requests.size());
		// Request lines read "host path -> status reply". The host is the developer key followed
		// by "api.telemetry.example", so "dev" gives "devapi.telemetry.example".
		assertTrue(backEnd.requests.get(requests).startsWith("devapi.telemetry.example /device/session/start -> 200"));
		assertEquals("stored-device", IVAnalytics.deviceId);
		assertEquals(List.of("level_start"), IVAnalytics.sessionStartNames);
	}

	@Test
	public void WithoutInternetCreationSendsNothing() {
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Empty NetworkCapabilities on the active network report no internet capability.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		int requests = backEnd.requests.size();

		ZenraVex.Create(activity, surface, null, "dev", "proj", false, false, "");

		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		assertNull(ZenraVex.getInstance().recorderInstance);
		assertEquals(requests, backEnd.requests.size());
	}

	@Test
	public void ErrorReplyLeavesTheLibraryCreatedWithoutADevice() {
		// The back end checks the project key against the one it started with and replies 401 on a
		// mismatch. The library is still expected to end up Created, with an empty device id.
		ZenraVex.Create(activity, surface, null, "dev", "another-project", false, false, "");

		assertEquals(ZenraVex.CreationStatus.Created, ZenraVex.creationStatus);
		assertEquals("", IVUtility.getDeviceId());
		// The last request line holds the error reply, shaped as
		// {"data":{"error":{"code":401,...}}}.
		assertTrue(backEnd.requests.get(backEnd.requests.size() - 1).contains("\"error\":{\"code\":401"));
	}

	@Test
	public void SessionStartEventStartsARecording() throws Exception {
		backEnd.settings.startingEvents = List.of("level_start");
		backEnd.settings.record = true;
		backEnd.settings.seconds = 1;
		ZenraVex.Create(activity, surface, null, "dev", "proj", false, false, "");
		// The back end attaches a session to the register reply only when startingEvents is empty,
		// so no session exists yet.
		assertTrue(backEnd.sessions.isEmpty());

		// A /device/log body with canRecord true and a name in startingEvents makes the back end
		// create a session in its reply.
		ZenraVex.LogEvent("level_start", IVParameterName.Level, 4);

		Map<String, Object> posted = backEnd.logs.get(backEnd.logs.size() - 1);
		assertEquals("level_start", posted.get("name"));
		assertEquals(true, posted.get("canRecord"));
		// Level 4 is sent as a number and comes back as 4.0.
		assertEquals(Map.of("level", 4.0), posted.get("data"));
		BackEnd.Session session = backEnd.sessions.values().iterator().next();
		assertEquals(session.id, IVAnalytics.sessionKey);
		// With seconds set to 1, the recording is expected to finish and post a final complete
		// within 15 seconds.
		assertTrue(BackEnd.await(() -> "complete".equals(session.state), 15000));
	}
}
