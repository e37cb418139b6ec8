// Stand-in for WorkManager's ListenableWorker (androidx.work is not served by Maven Central): the members this library calls.
package androidx.work;

import android.content.Context;

/** Base of a unit of background work. */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext.getApplicationContext();
    }

    public final Data getInputData() {
        return workerParams.inputData;
    }

    /** The outcome of a run: done, or to be run again after a back-off. */
    public static final class Result {
        private static final Result SUCCESS = new Result("success");
        private static final Result RETRY = new Result("retry");
        private final String name;

        private Result(String name) {
            this.name = name;
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
