/*
 * Runs as a WorkManager background job that uploads the files of one finished recording. doWork
 * asks for a retry when no Wi-Fi or cellular transport is active. Otherwise it builds an
 * UploadInfo from the job's input data. If the recording timestamp is less than one calendar day
 * old, it calls four WebRequests uploads in order; if not, it reports the session as failed. The
 * public string constants are the input data keys, so whoever enqueues the job must store values
 * under those same names.
 */
package com.zenravex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.util.Calendar;
import java.util.Date;

public class UploadWorker extends Worker
{
    /**
     * Input data keys read back by doWork; a value stored under any other string is read as
     * missing.
     */
    public static final String DeveloperKey = "DeveloperKey";
    public static final String ProjectKey = "ProjectKey";
    public static final String SessionKey = "SessionId";
    public static final String DeviceKey = "DeviceId";
    public static final String TimestampKey = "Timestamp";
    public static final String UuidKey = "videoUUID";
    public static final String FilePathKey = "filePath";
    public static final String VttPathKey = "vttPath";
    public static final String MetaDataKey = "metaData";
    public static final String VideoId = "videoId";
    public static final String FinalKey = "FinalUpload";

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    /**
     * Same test as IVUtility.IsInternetAvailable, but through the application context, so it does
     * not depend on the Activity stored by IVUtility. Only Wi-Fi and cellular transports count;
     * any other transport, such as Ethernet, yields false.
     */
    private boolean IsInternetAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager != null )
        {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null &&
                    (
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    );
        }

        return false;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        if (IsInternetAvailable())
        {
            IVUtility.VerboseLog("UploadWorker.doWork with Internet available!");
        }
        else
        {
            IVUtility.VerboseLog("UploadWorker.doWork does not have internet!");
            // Retry hands the job back to WorkManager to run again later under its backoff policy,
            // instead of dropping the upload.
            return ListenableWorker.Result.retry();
        }

        // A missing timestamp defaults to 0, the epoch, so the deadline lands one day after the
        // epoch and the job takes the expired branch.
        long time_stamp = getInputData().getLong(TimestampKey, 0L);

        // Upload if our timestamp is less than 24 hours
        Calendar deadlineTimestamp = Calendar.getInstance();
        deadlineTimestamp.setTime(new Date(time_stamp));
        // Adds one calendar day. A recording that ended at 10:00 may upload until 10:00 the next
        // day; across a daylight-saving change that is 23 or 25 hours.
        deadlineTimestamp.add(Calendar.DATE, 1);

        Calendar currentTimestamp = Calendar.getInstance();
        currentTimestamp.setTime(new Date());

        Data inputData = getInputData();
        // getString returns null for an absent key, so any UploadInfo field may be null. A missing
        // FinalKey counts as the final upload.
        UploadInfo uploadInfo = new UploadInfo(inputData.getString(DeveloperKey),
                inputData.getString(ProjectKey),
                inputData.getString(SessionKey),
                inputData.getString(DeviceKey),
                inputData.getString(VideoId),
                inputData.getBoolean(FinalKey, true));

        // The comparison is strict, so a run at exactly the deadline takes the failure branch.
        if ( currentTimestamp.before(deadlineTimestamp) )
        {
            // Each call receives the same UploadInfo, and the calls run one after another in this
            // order: confirm, subtitles, video, metadata.
            WebRequests.ConfirmCompletePendingUpload(uploadInfo);
            WebRequests.UploadSubtitles(inputData.getString(VttPathKey), uploadInfo);
            WebRequests.UploadRecording(inputData.getString(FilePathKey), uploadInfo);
            WebRequests.UploadMetaData(inputData.getString(MetaDataKey), uploadInfo);
        }
        else
        {
            Log.e(IVUtility.LogTag, "Cannot upload file! Too much time has passed since recording has ended");
            WebRequests.SessionFailed(uploadInfo, "UploadWorker - Too much time has passed!");
        }

        // Success is returned from both branches, whatever the WebRequests calls did. Once the
        // internet check passes, WorkManager does not rerun this job.
        return ListenableWorker.Result.success();
    }

    /**
     * Immutable set of identifiers shared by every WebRequests call for a single upload.
     */
    public static class UploadInfo
    {
        public final String developerKey;
        public final String projectKey;
        public final String sessionId;
        public final String deviceId;
        public final String videoId;
        public final boolean finalUpload;

        public UploadInfo(String developer, String project, String session, String device, String video_id, boolean is_final_upload)
        {
            developerKey = developer;
            projectKey = project;
            sessionId = session;
            deviceId = device;
            videoId = video_id;
            finalUpload = is_final_upload;
        }
    }
}
