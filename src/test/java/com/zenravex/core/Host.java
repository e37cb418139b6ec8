package com.zenravex.core;

import android.media.MediaFormat;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaCodec;

/** The host's part in tests: a fresh library state per test, and encoders with room for a frame. */
final class Host {
	static void Reset() throws Exception {
		ZenraVex.creationStatus = ZenraVex.CreationStatus.NotCreated;
		for (Field field : new Field[]{ZenraVex.class.getDeclaredField("instance"), IVUtility.class.getDeclaredField("sharedPrefs")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		IVAnalytics.sessionStartNames.clear();
		IVAnalytics.eventBatches.clear();
		IVAnalytics.waitingForBatch = false;
		IVAnalytics.logcatLevel = IVUtility.LogcatLevelSilent;
		IVAnalytics.sessionKey = null;
		// An encoder that keeps a little of each frame, as a real one compresses it.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 4096, (in, out) -> {
			in.limit(Math.min(in.limit(), in.position() + 4096));
			out.put(in);
		}));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
	}
}
