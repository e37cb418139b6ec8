// The example: the host's part, as a Unity game plays it, against the back end stand-in. Run it with
//   mvn test -Dtest=UnityGameExample
// It starts the back end, opens the game's activity (the stand-in for Unity's player), creates
// ZenraVexManagement as Unity's C# side does (consent form off), logs a few events and touches the
// game surface while the session records, then prints what the back end received.
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.zenravex.unity.ZenraVexManagement;

import backend.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void PlayARecordedSession() throws Exception {
        BackEnd.Settings settings = new BackEnd.Settings();
        settings.record = true;     // 2 s chunks, 4 s in all
        settings.errorLogLevel = "E";
        BackEnd backEnd = BackEnd.start("demo", "racing", settings);

        // The device's encoders: room for a whole frame, keeping a little of each as a real one compresses it.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 4096, (in, out) -> {
            in.limit(Math.min(in.limit(), in.position() + 4096));
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ZenraVexManagement zenraVex = new ZenraVexManagement(activity, null, "demo", "racing", false, false, "");

        zenraVex.LogEvent("race_start");
        zenraVex.LogEvent("lap", 6, 2);
        zenraVex.LogEvent("pit_stop", new int[]{5, 7}, new String[]{"soft tyres", "12.5"});
        View surface = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 80, 300, 0));
        Thread.sleep(300);
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 160, 320, 0));
        Thread.sleep(300);
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 240, 340, 0));

        BackEnd.await(() -> backEnd.sessions.values().stream().allMatch(s -> s.metrics.size() == 2) && !backEnd.batches.isEmpty()
                && backEnd.logs.stream().anyMatch(log -> "LogcatDump".equals(log.get("name"))), 30000);
        backEnd.stop();

        System.out.println("\n=== What the back end received ===");
        backEnd.devices.forEach((id, details) -> System.out.println("Device " + id + ": " + details));
        for (BackEnd.Session session : backEnd.sessions.values()) {
            System.out.println("Session " + session.id + ": " + session.state + ", chunks completed (final?) " + session.completes);
            for (Object metrics : session.metrics) System.out.println("  Metrics: " + metrics);
        }
        backEnd.batches.forEach(batch -> System.out.println("Events: " + batch.get("batch")));
        backEnd.logs.forEach(log -> System.out.println("Log " + log.get("name") + ": " + log.get("logcat")));
        backEnd.uploads.forEach(upload -> System.out.println("Upload " + upload.name + " (" + upload.contentType + ", " + upload.size + " bytes)"
                + (upload.text != null ? ":\n" + upload.text : "")));
    }
}
