// Stand-in for WorkManager's Worker (androidx.work is not served by Maven Central).
package androidx.work;

import android.content.Context;

/** A worker whose doWork runs synchronously on WorkManager's background thread. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
