// Stand-in for WorkManager's WorkerParameters (androidx.work is not served by Maven Central).
package androidx.work;

/** What a worker is started with: its input data. */
public final class WorkerParameters {
    final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
