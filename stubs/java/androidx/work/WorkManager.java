// Stand-in for WorkManager (androidx.work is not served by Maven Central): it runs each enqueued
// request's worker on one background thread, and again after a back-off while doWork answers retry.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    /** WorkManager's default back-off before a retried request runs again. */
    static final long BACKOFF_SECONDS = 30;
    private static WorkManager instance;
    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        // One per process, as an application's context never changes there (a test host's does).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        executor.execute(() -> run(request));
    }

    private void run(OneTimeWorkRequest request) {
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(request.inputData));
            if (((Worker) worker).doWork() == ListenableWorker.Result.retry()) {
                executor.schedule(() -> run(request), BACKOFF_SECONDS, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("WorkManager", "Cannot create worker " + request.workerClass.getName(), e);
        }
    }
}
