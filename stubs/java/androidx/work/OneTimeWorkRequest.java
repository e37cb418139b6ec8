// Stand-in for WorkManager's OneTimeWorkRequest (androidx.work is not served by Maven Central).
package androidx.work;

/** A request to run one worker class once with its input data. */
public final class OneTimeWorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
