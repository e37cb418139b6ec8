package com.zenravex.core;

import android.media.MediaFormat;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import backend.BackEnd;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's part in tests: one back end stand-in per class, and per test a fresh library state,
 * the game's activity and encoders with room for a frame.
 */
abstract class HostTest {
	static BackEnd backEnd;
	UnityPlayerActivity activity;
	SurfaceView surface;

	@BeforeClass
	public static void StartBackEnd() throws Exception {
		backEnd = BackEnd.start("dev", "proj", new BackEnd.Settings());
	}

	@AfterClass
	public static void StopBackEnd() throws Exception {
		backEnd.stop();
	}

	@Before
	public void SetUpHost() throws Exception {
		ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
		for (Field field : new Field[]{ZenraVex.class.getDeclaredField("instance"), IVUtility.class.getDeclaredField("sharedPrefs")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		IVAnalytics.sessionStartNames.clear();
		IVAnalytics.batchedEvents.clear();
		IVAnalytics.waitingForBatch = false;
		IVAnalytics.logcatLevel = IVUtility.LogcatLevelSilent;
		IVAnalytics.sessionKey = null;
		// An encoder that keeps a little of each frame, as a real one compresses it.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 4096, (in, out) -> {
			in.limit(Math.min(in.limit(), in.position() + 4096));
			out.put(in);
		}));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

		backEnd.settings = new BackEnd.Settings();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		surface = activity.findViewById(R.id.unitySurfaceView);
	}
}
