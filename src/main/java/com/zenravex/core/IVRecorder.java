/*
 * Records in a loop on its own handler thread: PrepareRecording must come first to set the ids and
 * chunk length, then TryStartRecording sets recording and posts StartRecording, which opens the
 * first chunk and starts a ticker that posts CaptureFrame. CaptureFrame either copies and encodes
 * a frame or, once the chunk's length is reached, finishes the chunk and opens the next until the
 * total length is used. Touch, focus and subtitle input arrive on other threads and share
 * recordingData and cues under their locks. The last chunk, a stop, an abort or a failure all end
 * in EndRecording, which cancels the ticks and releases the codec and muxer.
 */
package com.zenravex.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Records the game surface into MP4 chunks (H.264 video and a silent AAC track), each with a
 * WebVTT file of the events logged during it and a metadata file from IVRecordingData, and hands
 * each finished chunk to UploadWorker. The encoder, the muxer and the chunk files are only touched
 * on the recorder thread.
 */
class IVRecorder {
	private static final String VideoMime = MediaFormat.MIMETYPE_VIDEO_AVC;

	private final Activity activity;
	private final SurfaceView surface;
	private final String developerKey, projectKey;
	private final IVRecordingData recordingData;
	private final Handler handler;
	/**
	 * The ticker only posts work to handler and never touches the encoder itself.
	 */
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

	private String deviceId, sessionId;
	private int chunkSeconds;
	private volatile boolean recording;
	/**
	 * Set by the ticker and cleared on the recorder thread once a capture finishes or is skipped,
	 * so at most one CaptureFrame is queued at a time.
	 */
	private volatile boolean framePending;
	private ScheduledFuture<?> frameTicks;

	// Recorder-thread state of the running chunk.
	private IVSilentAudioHelper.EncodedSilentFrame silentFrame;
	private MediaCodec encoder;
	private MediaMuxer muxer;
	private int videoTrack, audioTrack;
	private boolean muxerStarted;
	private Bitmap frame;
	private int[] argb;
	private byte[] yuv;
	private int width, height, chunkIndex;
	private long recordedMs, chunkLengthMs;
	/**
	 * Volatile because AddSubtitle reads it on the caller's thread while the recorder thread
	 * resets it for each chunk.
	 */
	private volatile long chunkStartNanos;
	private File videoFile, vttFile, metaFile;
	private final List<String> cues = new ArrayList<>();

	IVRecorder(Activity activity, SurfaceView surface, ZenraVexCallbacks callbacks, String developerKey, String projectKey) {
		this.activity = activity;
		this.surface = surface;
		this.developerKey = developerKey;
		this.projectKey = projectKey;
		// Shared by the touch and focus listeners and the recorder thread, which lock it around
		// their calls.
		recordingData = new IVRecordingData(activity);

		HandlerThread thread = new HandlerThread("IVRecorder");
		thread.start();
		handler = new Handler(thread.getLooper());

		// Every touch goes on to the host; while recording, each pointer is also kept.
		surface.setOnTouchListener((view, event) -> {
			if (callbacks != null) callbacks.OnTouchEvent(activity, event);
			// getX is relative to the view, so adding the view's window offset turns it into
			// window coordinates.
			if (recording) {
				int[] location = new int[2];
				view.getLocationInWindow(location);
				synchronized (recordingData) {
					for (int i = 0; i < event.getPointerCount(); i++) {
						// Only the pointer at the action index gets the real action; the others
						// are passed as moves. For example, when a second finger lifts with action
						// index 1, pointer 0 gets ACTION_MOVE and pointer 1 gets
						// ACTION_POINTER_UP.
						recordingData.HandleOnTouchEvent(new IVTouchEvent(event.getPointerId(i),
								event.getX(i) + location[0], event.getY(i) + location[1]), i == event.getActionIndex() ? event.getActionMasked() : MotionEvent.ACTION_MOVE);
					}
				}
			}
			// Returning true consumes the touch, so the view's own onTouchEvent is not called.
			return true;
		});

		activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
			if (!recording) return;
			synchronized (recordingData) {
				recordingData.HandleAppFocusChanged(hasFocus);
			}
			// Posted rather than called, so the codec and muxer are only touched on the recorder
			// thread.
			if (!hasFocus && ZenraVex.defaults.recordingStopMode == IVUtility.StopRecordingModeOnFocusLost)
				handler.post(() -> StopRecording(false));
		});

		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(@NonNull SurfaceHolder holder) { }

			@Override
			public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int w, int h) { }

			@Override
			public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
				if (recording && ZenraVex.defaults.recordingStopMode == IVUtility.StopRecordingModeOnSurfaceDestroyed)
					handler.post(() -> StopRecording(false));
			}
		});
	}

	/**
	 * Must run before TryStartRecording: StartChunk uses sessionId in the file names and
	 * chunkSeconds for the chunk length.
	 */
	void PrepareRecording(String deviceId, String sessionId, int chunkSeconds) {
		this.deviceId = deviceId;
		this.sessionId = sessionId;
		this.chunkSeconds = chunkSeconds;
	}

	void TryStartRecording() {
		// A second start while recording is ignored.
		if (recording) return;
		synchronized (cues) {
			cues.clear();
		}
		// Events logged before the first chunk starts count from here.
		chunkStartNanos = System.nanoTime();
		recording = true;
		handler.post(this::StartRecording);
	}

	/** Stops at once: the chunk's files are deleted and nothing is handed on. */
	void AbortRecordingForNonConsent() {
		// Queued behind any pending capture; StopRecording ignores it when recording has already
		// ended.
		handler.post(() -> StopRecording(true));
	}

	/** Called by IVAnalytics for every event logged: it becomes a cue of the chunk's subtitles. */
	void AddSubtitle(String eventName) {
		if (!recording) return;
		// Time since the current chunk began, and each cue lasts one second. An event 2500 ms into
		// a chunk gives "00:00:02.500 --> 00:00:03.500".
		long startMs = (System.nanoTime() - chunkStartNanos) / 1000000L;
		synchronized (cues) {
			cues.add(VttTime(startMs) + " --> " + VttTime(startMs + 1000) + "\n" + eventName);
		}
	}

	// <editor-fold desc="Recorder thread">

	private void StartRecording() {
		try {
			// Made once per recording; the same encoded frame fills every chunk's audio track.
			silentFrame = IVSilentAudioHelper.GenerateEncodedSilentFrame();
		} catch (Exception e) {
			Fail("Cannot create the audio encoder: " + e);
			return;
		}
		// The frame keeps the surface's shape (even dimensions), so its picture fills the width.
		width = surface.getWidth() & ~1;
		height = surface.getHeight() & ~1;
		// At least 2x2, because createBitmap rejects a zero size.
		frame = Bitmap.createBitmap(Math.max(width, 2), Math.max(height, 2), Bitmap.Config.ARGB_8888);
		argb = new int[width * height];
		// NV12 size is width*height bytes of Y plus half that of chroma; 1080x1920 gives 3,110,400
		// bytes.
		yuv = new byte[width * height * 3 / 2];
		recordedMs = 0;
		// On failure StartChunk has already called Fail.
		if (!StartChunk()) return;
		// The period is integer milliseconds; a frame rate of 30 gives 33 ms.
		frameTicks = ticker.scheduleAtFixedRate(() -> {
			if (!framePending) {
				framePending = true;
				handler.post(this::CaptureFrame);
			}
		}, 0, 1000 / ZenraVex.defaults.frameRate, TimeUnit.MILLISECONDS);
	}

	private boolean StartChunk() {
		chunkIndex++;
		String name = "zenravex_" + sessionId + "_" + chunkIndex;
		videoFile = new File(activity.getCacheDir(), name + ".mp4");
		vttFile = new File(activity.getCacheDir(), name + ".vtt");
		metaFile = new File(activity.getCacheDir(), name + ".json");
		// The last chunk is shortened to what the total length leaves. With 2 s chunks, a 5 s
		// maximum and 4000 ms recorded, this is min(2000, 1000) = 1000 ms.
		chunkLengthMs = Math.min(chunkSeconds * 1000L, ZenraVex.defaults.maxRecordingLength * 1000L - recordedMs);
		synchronized (recordingData) {
			// Reset per chunk, so each metadata file covers only its own chunk.
			recordingData.ResetData();
			recordingData.SetRecordingAspectRatio(1f);
		}
		try {
			MediaFormat format = MediaFormat.createVideoFormat(VideoMime, width, height);
			// This must match the NV12 layout that ToYuv420SemiPlanar writes.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_BIT_RATE, ZenraVex.defaults.bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, ZenraVex.defaults.frameRate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			encoder = MediaCodec.createEncoderByType(VideoMime);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			muxer = new MediaMuxer(videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// The muxer is started later in Drain, once the encoder reports its output format,
			// because tracks must be added before start.
			muxerStarted = false;
		} catch (Exception e) {
			Fail("Cannot create the video encoder or muxer: " + e);
			return false;
		}
		// Restarted after setup, so frame timestamps and cues count from this chunk's start.
		chunkStartNanos = System.nanoTime();
		return true;
	}

	private void CaptureFrame() {
		if (!recording) return;
		long chunkMs = (System.nanoTime() - chunkStartNanos) / 1000000L;
		recordingData.SetRecordingTime(chunkMs);
		if (chunkMs >= chunkLengthMs) {
			// With a 4 s maximum and 2 s chunks, the first chunk gives 0 + 2000 < 4000 (not last)
			// and the second gives 2000 + 2000 >= 4000 (last).
			boolean last = recordedMs + chunkLengthMs >= ZenraVex.defaults.maxRecordingLength * 1000L;
			// FinishChunk advances recordedMs; the next chunk opens only if finishing succeeded
			// and more time is left.
			if (FinishChunk(chunkLengthMs, last) && !last) StartChunk();
			framePending = false;
			return;
		}
		long presentationUs = chunkMs * 1000L;
		try {
			PixelCopy.request(surface, frame, result -> {
				// Recording is checked again because a stop may have run while the copy was
				// pending; the callback runs on handler, so encoding stays on the recorder thread.
				if (recording && result == PixelCopy.SUCCESS) EncodeFrame(presentationUs);
				framePending = false;
			}, handler);
		} catch (IllegalArgumentException surfaceGone) {
			// The surface is no longer valid: this frame is skipped.
			framePending = false;
		}
	}

	private void EncodeFrame(long presentationUs) {
		try {
			ToYuv420SemiPlanar();
			// If no input buffer is free within 10 ms, the frame is dropped, but pending output is
			// still drained.
			int index = encoder.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer input = encoder.getInputBuffer(index);
				input.clear();
				input.put(yuv);
				encoder.queueInputBuffer(index, 0, yuv.length, presentationUs, 0);
			}
			Drain(false);
		} catch (Exception e) {
			Fail("Encoding a frame failed: " + e);
		}
	}

	/** ARGB pixels to NV12: a full-size Y plane, then interleaved U and V at half size. */
	private void ToYuv420SemiPlanar() {
		// A stride of width reads only the width x height area, even when the bitmap was raised to
		// its 2x2 minimum.
		frame.getPixels(argb, 0, width, 0, 0, width, height);
		int uv = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int c = argb[j * width + i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				// Integer BT.601 video-range luma: white (255,255,255) gives (56100 + 128 >> 8) +
				// 16 = 235, and black gives 16.
				yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// Chroma is taken from the top-left pixel of each 2x2 block and written U then V;
				// white gives 128 for both.
				if ((j & 1) == 0 && (i & 1) == 0) {
					yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}

	/** Moves the encoder's output into the muxer; at the end of stream, until the codec says so. */
	private void Drain(boolean endOfStream) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Only empty polls at end of stream count: at most 100 polls of 10 ms. Otherwise the first
		// empty poll returns.
		for (int tries = 0; tries < 100; ) {
			int index = encoder.dequeueOutputBuffer(info, 10000);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) return;
				tries++;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// Both tracks are added before start, since a started muxer takes no new tracks.
				videoTrack = muxer.addTrack(encoder.getOutputFormat());
				audioTrack = muxer.addTrack(silentFrame.outputFormat);
				muxer.start();
				muxerStarted = true;
			} else if (index >= 0) {
				// Codec config buffers are not written as samples; the muxer takes that data from
				// the output format.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
				// Output that arrives before the muxer has started is released unwritten.
				if (info.size > 0 && muxerStarted) muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index), info);
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			}
		}
	}

	/** Closes the chunk's MP4 with its silent audio, writes its subtitles and metadata, and hands it on. */
	private boolean FinishChunk(long lengthMs, boolean last) {
		try {
			int index = encoder.dequeueInputBuffer(10000);
			// The end-of-stream buffer carries the chunk length as its timestamp. If none is free,
			// Drain(true) still polls out the rest.
			if (index >= 0) encoder.queueInputBuffer(index, 0, 0, lengthMs * 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			Drain(true);
			encoder.stop();
			encoder.release();
			encoder = null;

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int frames = IVSilentAudioHelper.CalculateSilentAudioFrameCount(lengthMs * 1000L);
			for (int i = 0; i < frames; i++) {
				// The same encoded bytes are written once per audio frame, at i times the frame
				// duration, so the silent track spans lengthMs.
				info.set(silentFrame.offset, silentFrame.size, i * IVSilentAudioHelper.GetFrameDurationUs(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
				muxer.writeSampleData(audioTrack, silentFrame.buffer, info);
			}
			muxer.stop();
			muxer.release();
			muxer = null;

			StringBuilder vtt = new StringBuilder("WEBVTT\n");
			synchronized (cues) {
				for (String cue : cues) vtt.append('\n').append(cue).append('\n');
				// Cleared under the same lock, so the next chunk starts with no cues.
				cues.clear();
			}
			String metaData;
			synchronized (recordingData) {
				// Compiled under the lock because the touch listener may add data at the same
				// moment.
				metaData = new JSONObject(recordingData.CompileDataForUpload()).toString();
			}
			WriteFile(vttFile, vtt.toString());
			WriteFile(metaFile, metaData);
		} catch (Exception e) {
			Fail("Finishing a chunk failed: " + e);
			return false;
		}
		// Only a successful chunk counts toward the total that decides the last chunk.
		recordedMs += lengthMs;

		// UploadWorker gets the file paths, not their contents, plus a fresh video id per chunk
		// and whether this chunk is the last.
		Data input = new Data.Builder()
				.putString(UploadWorker.DeveloperKey, developerKey)
				.putString(UploadWorker.ProjectKey, projectKey)
				.putString(UploadWorker.SessionKey, sessionId)
				.putString(UploadWorker.DeviceKey, deviceId)
				.putLong(UploadWorker.TimestampKey, System.currentTimeMillis())
				.putString(UploadWorker.FilePathKey, videoFile.getPath())
				.putString(UploadWorker.VttPathKey, vttFile.getPath())
				.putString(UploadWorker.MetaDataKey, metaFile.getPath())
				.putString(UploadWorker.VideoId, UUID.randomUUID().toString())
				.putBoolean(UploadWorker.FinalKey, last)
				.build();
		WorkManager.getInstance(activity).enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(input).build());
		IVUtility.VerboseLog("Recorded chunk " + chunkIndex + " (" + lengthMs + " ms), handed to UploadWorker. Final = " + last);

		// After the final chunk, recording ends and the device log is sent.
		if (last) {
			EndRecording();
			SendLogcatDump();
		}
		return true;
	}

	/** Surface destroyed or focus lost ends the recording with the chunk so far; an abort drops it. */
	private void StopRecording(boolean abort) {
		// The encoder is null after EndRecording, so a stop after the end or a failure does
		// nothing.
		if (!recording || encoder == null) return;
		if (abort) {
			EndRecording();
			DeleteChunkFiles();
		} else {
			// A stop keeps the chunk so far and hands it on as final, with its elapsed time as its
			// length.
			FinishChunk((System.nanoTime() - chunkStartNanos) / 1000000L, true);
		}
	}

	private void Fail(String reason) {
		Log.e(IVUtility.LogTag, "Recording failed! " + reason);
		EndRecording();
		DeleteChunkFiles();
		WebRequests.RecordingFailed(developerKey, projectKey, deviceId, sessionId, reason);
	}

	private void EndRecording() {
		recording = false;
		framePending = false;
		// cancel(false) lets a tick that is already running finish but schedules no more.
		if (frameTicks != null) frameTicks.cancel(false);
		try {
			if (encoder != null) encoder.release();
			// Release errors are only logged; the fields are cleared either way.
			if (muxer != null) muxer.release();
		} catch (Exception e) {
			IVUtility.VerboseLog("Releasing the encoder or muxer failed. " + IVUtility.PrintException(e));
		}
		encoder = null;
		muxer = null;
	}

	private void DeleteChunkFiles() {
		// Only the current chunk's files are deleted; earlier chunks were already handed to
		// UploadWorker.
		for (File file : new File[]{videoFile, vttFile, metaFile}) {
			if (file != null && file.exists() && !file.delete()) IVUtility.VerboseLog("Could not delete " + file);
		}
	}

	/** Sends the device log at the session's log level, when it asked for one. */
	private void SendLogcatDump() {
		if (IVAnalytics.logcatLevel == IVUtility.LogcatLevelSilent) return;
		// The level indexes "IEF", so level 1 gives the filter "*:E", which selects errors and
		// above.
		String filter = "*:" + "IEF".charAt(IVAnalytics.logcatLevel);
		StringBuilder log = new StringBuilder();
		try {
			// With -d, logcat prints the current buffer and exits, so the read loop ends.
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", filter});
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) log.append(line).append('\n');
			}
		} catch (IOException e) {
			Log.e(IVUtility.LogTag, "Cannot read logcat! " + IVUtility.PrintException(e));
			return;
		}
		// Passed on as a JSON member fragment, the escaped log text under "logcat".
		IVAnalytics.SendLogcatDump(new StringBuilder("\"logcat\":" + JSONObject.quote(log.toString())));
	}

	private static void WriteFile(File file, String text) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	private static String VttTime(long ms) {
		// 3723004 ms formats as 01:02:03.004; the fixed locale keeps the digits ASCII.
		return String.format(Locale.UK, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
	// </editor-fold>
}
