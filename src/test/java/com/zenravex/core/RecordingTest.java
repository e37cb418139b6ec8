/*
 * Records sessions against the local back end and checks what gets uploaded and reported. The
 * tests cover a session uploaded in two chunks with touch metrics and a WEBVTT text naming a
 * logged event, and a destroyed surface ending the recording with a log dump. They also cover
 * encoder failures posted as failed sessions, and UploadWorker's handling of stale, missing and
 * offline uploads. SetUp turns recording on, so each creation through Record gets a session.
 * Touch, Uploads and End build input and pick results out of the back end's uploads and metrics.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.BackEnd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends HostTest {

	@Before
	public void SetUp() {
		backEnd.settings.record = true;
	}

	/**
	 * startingEvents stays empty here, so the register reply already carries a session. The
	 * session key the library keeps after Create then names a session the back end holds; null
	 * means none was handed out.
	 */
	private BackEnd.Session Record() {
		ZenraVex.Create(activity, surface, null, "dev", "proj", false, false, "");
		return backEnd.sessions.get(IVAnalytics.sessionKey);
	}

	private static List<BackEnd.Upload> Uploads(BackEnd.Session session, String extension) {
		// Matches uploads whose file name contains the session id and ends with the extension, so
		// "" matches every upload of the session.
		return backEnd.uploads.stream().filter(u -> u.name.contains(session.id) && u.name.endsWith(extension)).collect(Collectors.toList());
	}

	/**
	 * Takes x, y pairs, one per pointer, with pointer ids 0, 1, and so on. For example, four
	 * floats make a two-pointer event.
	 */
	private void Touch(int action, float... xy) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Uses the long obtain form with metaState 0, buttonState 0, x and y precision 1, and
		// deviceId, edgeFlags, source and flags all 0.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each touch lands 150 ms after the last, so pointers lifted at different steps get
		// different end times.
		Thread.sleep(150);
	}

	/**
	 * Returns the end time of the first touch whose id starts with the pointer string. getAsLong
	 * throws NoSuchElementException when no touch matches.
	 */
	private static long End(List<?> touches, String pointer) {
		return touches.stream().map(t -> (Map<?, ?>) t).filter(t -> ((String) t.get("id")).startsWith(pointer))
				.mapToLong(t -> ((Number) t.get("end")).longValue()).findFirst().getAsLong();
	}

	@Test
	public void SessionIsRecordedAndUploadedInChunks() throws Exception {
		BackEnd.Session session = Record();
		Thread.sleep(500);
		// ACTION_POINTER_INDEX_SHIFT is 8, so this is 256, which puts pointer index 1 into the
		// action. ACTION_POINTER_DOWN | 256 is then 5 | 256 = 261.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		Touch(MotionEvent.ACTION_DOWN, 40, 100);
		// Pointer 1 goes down, both pointers move, pointer 1 lifts, and then pointer 0 lifts.
		Touch(MotionEvent.ACTION_POINTER_DOWN | second, 40, 100, 200, 300);
		Touch(MotionEvent.ACTION_MOVE, 50, 110, 210, 310);
		Touch(MotionEvent.ACTION_POINTER_UP | second, 50, 110, 210, 310);
		Touch(MotionEvent.ACTION_UP, 60, 120);
		ZenraVex.LogEvent("boss_fight");

		assertTrue(BackEnd.await(() -> session.completes.contains(true), 20000));
		// With the default 4-second recording and 2-second chunks, two complete calls are
		// expected: the first not final, the second final.
		assertEquals(List.of(false, true), session.completes);
		assertEquals("complete", session.state);
		assertEquals(2, Uploads(session, ".mp4").stream().filter(u -> u.size > 0).count());
		assertTrue(Uploads(session, ".vtt").stream().anyMatch(u -> u.text.startsWith("WEBVTT") && u.text.contains("boss_fight")));
		assertTrue(BackEnd.await(() -> session.metrics.size() == 2, 5000));
		// The first metrics entry is expected to hold both pointers' touches.
		List<?> touches = (List<?>) ((Map<?, ?>) session.metrics.get(0)).get("touches");
		assertEquals(2, touches.size());
		// Pointer 0 lifted 150 ms after pointer 1, so its end is later.
		assertTrue(End(touches, "0") > End(touches, "1"));
	}

	@Test
	public void DestroyedSurfaceEndsTheRecordingAndSendsTheLogAtItsLevel() throws Exception {
		// The log level goes out in the session data, and the dump's logcat text is expected to
		// carry the filter "*:E".
		backEnd.settings.errorLogLevel = "E";
		BackEnd.Session session = Record();
		Thread.sleep(700);
		// Calls surfaceDestroyed on every callback registered on the fake holder, about 700 ms
		// into the recording.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(surface.getHolder());

		assertTrue(BackEnd.await(() -> session.completes.contains(true), 10000));
		// Only one, final, complete call is expected, with no earlier non-final one.
		assertEquals(List.of(true), session.completes);
		assertTrue(BackEnd.await(() -> backEnd.logs.stream().anyMatch(log -> session.id.equals(log.get("session"))), 5000));
		Map<String, Object> dump = backEnd.logs.stream().filter(log -> session.id.equals(log.get("session"))).findFirst().get();
		assertEquals("LogcatDump", dump.get("name"));
		assertTrue((String) dump.get("logcat"), ((String) dump.get("logcat")).contains("*:E"));
	}

	@Test
	public void EncoderFailureIsReported() throws Exception {
		// Registers an AVC encoder with a 1 MiB input buffer (1 << 20) and a 4096-byte output
		// buffer, whose codec callback always throws.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 4096, (in, out) -> {
			throw new IllegalStateException("no video encoder");
		}));
		BackEnd.Session session = Record();

		assertTrue(BackEnd.await(() -> "failed".equals(session.state), 10000));
		assertTrue(session.failures.get(0), session.failures.get(0).contains("no video encoder"));
		// Two and a half seconds pass after the failure, and still no upload of any type may
		// appear for this session.
		Thread.sleep(2500);
		assertTrue(Uploads(session, "").isEmpty());
	}

	@Test
	public void AudioEncoderEndingWithoutAFrameIsReported() throws Exception {
		// This AAC encoder's callback does nothing, so it never yields a frame.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> { }));
		BackEnd.Session session = Record();

		assertTrue(BackEnd.await(() -> "failed".equals(session.state), 10000));
		assertTrue(session.failures.get(0), session.failures.get(0).contains("audio encoder ended without a frame"));
	}

	/**
	 * Runs UploadWorker directly with hand-built input, without WorkManager. The metadata path is
	 * the video path plus ".json".
	 */
	private static ListenableWorker.Result RunUploadWorker(String sessionId, long timestamp, String videoPath) {
		Data input = new Data.Builder()
				.putString(UploadWorker.DeveloperKey, "dev").putString(UploadWorker.ProjectKey, "proj")
				.putString(UploadWorker.SessionKey, sessionId).putString(UploadWorker.DeviceKey, "worker-device")
				.putLong(UploadWorker.TimestampKey, timestamp).putString(UploadWorker.FilePathKey, videoPath).putString(UploadWorker.MetaDataKey, videoPath + ".json").build();
		return new UploadWorker(RuntimeEnvironment.getApplication(), new WorkerParameters(input)).doWork();
	}

	@Test
	public void UploadWorkerReportsLateOrMissingChunksAndRetriesWithoutInternet() {
		backEnd.devices.put("worker-device", Map.of());
		// Both sessions belong to "worker-device", so the back end's session paths accept requests
		// that carry that device id.
		for (String id : new String[]{"late", "missing"}) backEnd.sessions.put(id, new BackEnd.Session(id, "worker-device"));
		long now = System.currentTimeMillis();

		// The timestamp is 25 hours old (90,000,000 ms). The worker is expected to report it as
		// failed and still return success.
		assertEquals(ListenableWorker.Result.success(), RunUploadWorker("late", now - 25 * 3600 * 1000L, "/nowhere.mp4"));
		assertEquals(List.of("UploadWorker - Too much time has passed!"), backEnd.sessions.get("late").failures);

		// The timestamp is current but the file is absent, so a different failure reason is
		// expected.
		assertEquals(ListenableWorker.Result.success(), RunUploadWorker("missing", now, "/nowhere.mp4"));
		assertEquals(List.of("UploadRecording - File does not exist!"), backEnd.sessions.get("missing").failures);

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Removes the internet capability. The worker is then expected to ask for a retry without
		// sending any request.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		int requests = backEnd.requests.size();
		assertEquals(ListenableWorker.Result.retry(), RunUploadWorker("late", now, "/nowhere.mp4"));
		assertEquals(requests, backEnd.requests.size());
	}
}
