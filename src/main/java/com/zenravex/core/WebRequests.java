/*
 * Sends the SDK's telemetry calls over HTTPS and reports each outcome only through logs, never to
 * the caller. Most methods build a JSON body with the AddJsonEntry overloads, post it
 * synchronously through the one shared OkHttp client, and log success or failure. The host is the
 * developer key prepended to ApiEndpoint or UploadEndpoint. StartSession and RegisterDevice pass
 * the response's "data" object to IVUtility.LoadSessionData and then set ZenraVex.creationStatus
 * to Created. UploadRecording sends a multipart video, follows it with UploadComplete or
 * SessionFailed, and deletes the local file. Every request blocks in execute(), so callers must
 * run off the Android main thread.
 */
package com.zenravex.core;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// All raw web communication lives here.

class WebRequests {
    /**
     * Content types for the request bodies: JSON for every status call, plain text for the
     * subtitles part, and mp4 for the video part.
     */
    static final MediaType ContentTypeJSON = MediaType.parse("application/json");
    static final MediaType ContentTypePlainText = MediaType.parse("text/plain");
    static final MediaType ContentTypeVideo = MediaType.parse("video/mp4");

    static final String ApiEndpoint = "api.telemetry.example";
    /**
     * This value already carries its own "/upload" path, so the upload methods append nothing
     * after it.
     */
    static final String UploadEndpoint = "files.telemetry.example/upload";


    // ** OKHTTP_CLIENT - DO NOT MODIFY BEYOND THIS LINE ** //
    static final OkHttpClient webClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    // ** OKHTTP_CLIENT - DO NOT MODIFY ABOVE THIS LINE ** //


    // ** WEB REQUESTS - ALL OUTGOING FROM YOUR APPS DEVICE ** //

    public static void ConfirmCompletePendingUpload(final UploadWorker.UploadInfo info) {
        // Reports that recording ended and files are waiting to upload. The call reads no response
        // body and only logs whether the status was 2xx.
        IVUtility.VerboseLog("Confirming recording complete, pending upload...");
        // Each entry except the last passes true to add a trailing comma. The session entry passes
        // false so the closing brace follows it directly.
        String content = "{";
        content += AddJsonEntry("developer", info.developerKey, true);
        content += AddJsonEntry("project", info.projectKey, true);
        content += AddJsonEntry("device", info.deviceId, true);
        content += AddJsonEntry("session", info.sessionId, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + info.developerKey + ApiEndpoint + "/device/session/pendingFiles")
                .post(body)
                .build();

        // Try-with-resources closes the Response on every path. Any exception, including timeouts
        // and IO errors, is caught and logged, so the caller never sees a failure.
        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("Confirmed complete, pending upload.");
            } else {
                Log.e("ZenraVex.Core", "ConfirmedComplete request failed! Response = " + response);
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "ConfirmedComplete request failed! " + IVUtility.PrintException(e));
        }
    }
    /**
     * Marks a session failed, taking loose strings instead of an UploadInfo. Unlike SessionFailed,
     * it parses the response for an "error" object inside "data".
     */
    public static void RecordingFailed(final String developerKey, final String projectKey, final String deviceId, final String sessionId, final String message) {
        IVUtility.VerboseLog("Setting Recording Failed...");
        String content = "{";
        content += AddJsonEntry("developer", developerKey, true);
        content += AddJsonEntry("project", projectKey, true);
        content += AddJsonEntry("device", deviceId, true);
        content += AddJsonEntry("session", sessionId, true);
        content += AddJsonEntry("reason", message, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + developerKey + ApiEndpoint + "/device/session/failed")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // string() reads the whole body. getJSONObject("data") throws a JSONException when
                // the key is absent or not an object; the catch below logs that as a server
                // contact failure.
                JSONObject jsonResponse = new JSONObject(response.body().string()).getJSONObject("data");
                if (jsonResponse.has("error")) {
                    JSONObject error = jsonResponse.getJSONObject("error");
                    Log.e("ZenraVex.Core", "RecordingMarkFailed failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    Log.e("ZenraVex.Core", "RecordingMarkFailed success. Loading session data.");
                }
            } else {
                IVUtility.VerboseLog("RecordingMarkFailed failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            IVUtility.VerboseLog("RecordingMarkFailed failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }
    }
    /**
     * Opens a session for an already registered device. It sends OS, app and SDK details, the
     * timezone offset and free storage, then loads the returned session data.
     */
    public static void StartSession(final String developerKey, final String projectKey, final String deviceId, final int storageFreeMB, final String appVersion) {
        IVUtility.VerboseLog("Beginning to Start Session... SDK = " + ZenraVex.sdkValue);
        String content = "{";
        content += AddJsonEntry("developer", developerKey, true);
        content += AddJsonEntry("project", projectKey, true);
        content += AddJsonEntry("device", deviceId, true);
        content += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true);
        content += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true);
        content += AddJsonEntry("appVersion", appVersion, true);
        content += AddJsonEntry("sdk", ZenraVex.sdkValue, true);
        content += AddJsonEntry("sdkVersion", BuildConfig.ZENRAVEX_CORE_VERSION, true);
        // getOffset(now) returns the zone's offset from UTC in milliseconds, including daylight
        // saving at this instant. For example, UTC+1 gives 3600000, which the int overload sends
        // as the string "3600000".
        content += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true);
        content += AddJsonEntry("storageFreeMB", storageFreeMB, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + developerKey + ApiEndpoint + "/device/session/start")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // The body is read once into a string, so it can be both logged and parsed. An
                // OkHttp body cannot be read a second time.
                String returnJSON = response.body().string();
                IVUtility.VerboseLog("StartSession success. ReturnJSON =\n" + returnJSON);

                JSONObject jsonResponse = new JSONObject(returnJSON).getJSONObject("data");
                // A 2xx reply can still carry an error inside "data". In that case session data is
                // left untouched.
                if (jsonResponse.has("error")) {
                    IVUtility.VerboseLog("Error");
                    JSONObject error = jsonResponse.getJSONObject("error");
                    Log.e("ZenraVex.Core", "StartSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    IVUtility.VerboseLog("StartSession success. Loading session data.");
                    // LoadSessionData receives only the inner "data" object, not the whole reply.
                    IVUtility.LoadSessionData(jsonResponse);
                }
            } else {
                IVUtility.VerboseLog("StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            IVUtility.VerboseLog("StartSession failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }

        // This runs after every path, including HTTP errors, server-reported errors and
        // exceptions. Anything waiting on creationStatus is released even when no session data was
        // loaded.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
    }
    /**
     * First contact for a device that has no server id yet. It sends hardware, OS, carrier and app
     * details, and on success stores the id the server assigns.
     */
    public static void RegisterDevice(final String developerKey, final String projectKey, final String country, final int ramMB, final int storageFreeMB, final String resolution, final String cpuInfo, final String gpuInfo, final String carrier, final String appVersion) {
        IVUtility.VerboseLog("Beginning to Register Device... SDK = " + ZenraVex.sdkValue);
        String content = "{";
        content += AddJsonEntry("developer", developerKey, true);
        content += AddJsonEntry("project", projectKey, true);
        content += AddJsonEntry("country", country, true);
        content += AddJsonEntry("osVersion", Build.VERSION.RELEASE, true);
        content += AddJsonEntry("apiLevel", Build.VERSION.SDK_INT, true);
        // The platform field is fixed to "ANDROID" rather than read from the device.
        content += AddJsonEntry("platform", "ANDROID", true);
        content += AddJsonEntry("ramMB", ramMB, true);
        content += AddJsonEntry("screenResolution", resolution, true);
        content += AddJsonEntry("cpu", cpuInfo, true);
        content += AddJsonEntry("gpu", gpuInfo, true);
        content += AddJsonEntry("manufacturer", Build.MANUFACTURER, true);
        content += AddJsonEntry("model", Build.MODEL, true);
        content += AddJsonEntry("carrier", carrier, true);
        content += AddJsonEntry("appVersion", appVersion, true);
        content += AddJsonEntry("sdk", ZenraVex.sdkValue, true);
        content += AddJsonEntry("sdkVersion", BuildConfig.ZENRAVEX_CORE_VERSION, true);
        content += AddJsonEntry("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true);
        content += AddJsonEntry("storageFreeMB", storageFreeMB, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + developerKey + ApiEndpoint + "/device/register")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                JSONObject jsonResponse = new JSONObject(response.body().string()).getJSONObject("data");

                // The branches are checked in order: a server error first, then a "device" object.
                // A reply with neither is logged as missing device data and changes nothing.
                if (jsonResponse.has("error")) {
                    JSONObject error = jsonResponse.getJSONObject("error");
                    Log.e("ZenraVex.Core", "Register failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else if (jsonResponse.has("device")) {
                    // The new id is stored through IVUtility first and then read back for
                    // IVAnalytics, so both hold the same value. Session data loads only after the
                    // id is set.
                    IVUtility.setDeviceId(jsonResponse.getJSONObject("device").getString("id"));
                    IVAnalytics.deviceId = IVUtility.getDeviceId();
                    IVUtility.LoadSessionData(jsonResponse);
                }
                else
                    Log.e("ZenraVex.Core", "Init ERROR. No device data found!");
            } else {
                Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. " + IVUtility.PrintException(e));
        }

        // As in StartSession, this is set whether registration succeeded or not.
        ZenraVex.creationStatus = ZenraVex.CreationStatus.Created;
    }
    /**
     * Tells the server to discard the given session's recording. The outcome is only logged.
     */
    public static void RejectRecording(final String developerKey, final String projectKey, final String deviceId, final String sessionId) {
        IVUtility.VerboseLog("Rejecting recording...");
        String content = "{";
        content += AddJsonEntry("developer", developerKey, true);
        content += AddJsonEntry("project", projectKey, true);
        content += AddJsonEntry("device", deviceId, true);
        content += AddJsonEntry("session", sessionId, false);
        content += "}";
        final RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + developerKey + ApiEndpoint + "/device/session/reject")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("RejectRecording success!");
            } else {
                Log.e("ZenraVex.Core", "RejectRecording request failed! Response = " + response);
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "RejectRecording request failed! " + IVUtility.PrintException(e));
        }
    }
    /**
     * Called only from UploadRecording after the video post returns 2xx. It tells the server the
     * session's upload finished.
     */
    private static void UploadComplete(final UploadWorker.UploadInfo info) {
        IVUtility.VerboseLog("Setting Upload Complete...");
        String content = "{";
        content += AddJsonEntry("developer", info.developerKey, true);
        content += AddJsonEntry("project", info.projectKey, true);
        content += AddJsonEntry("device", info.deviceId, true);
        content += AddJsonEntry("session", info.sessionId, true);
        // The boolean overload writes finalUpload as an unquoted JSON true or false, unlike the
        // int overload, which quotes its value.
        content += AddJsonEntry("final", info.finalUpload, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + info.developerKey + ApiEndpoint + "/device/session/complete")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("UploadComplete success!");
            } else {
                Log.e("ZenraVex.Core", "UploadComplete request failed! Response = " + response);
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "UploadComplete request failed! " + IVUtility.PrintException(e));
        }
    }
    /**
     * UploadRecording calls this for each of its failure paths, with a reason string. A failure to
     * deliver this report is itself only logged, with no retry.
     */
    public static void SessionFailed(final UploadWorker.UploadInfo info, final String message) {
        IVUtility.VerboseLog("Setting Session Failed...");
        String content = "{";
        content += AddJsonEntry("developer", info.developerKey, true);
        content += AddJsonEntry("project", info.projectKey, true);
        content += AddJsonEntry("device", info.deviceId, true);
        content += AddJsonEntry("session", info.sessionId, true);
        content += AddJsonEntry("reason", message, false);
        content += "}";
        RequestBody body = RequestBody.create(content, ContentTypeJSON);
        final Request request = new Request.Builder()
                .url("https://" + info.developerKey + ApiEndpoint + "/device/session/failed")
                .post(body)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("SessionFailed success!");
            } else {
                Log.e("ZenraVex.Core", "SessionFailed request failed! Response = " + response);
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "SessionFailed request failed! " + IVUtility.PrintException(e));
        }
    }


    // ** UPLOAD REQUESTS ** //

    public static void UploadSubtitles(final String filePath, final UploadWorker.UploadInfo info) {
        IVUtility.VerboseLog("Uploading subtitles...");
        // A null or empty path returns before any request or deletion. Nothing is sent to the
        // server in that case.
        if (filePath == null || filePath.isEmpty()) {
            Log.e("ZenraVex.Core", "Cannot upload subtitles, filePath is empty!");
            return;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            Log.e("ZenraVex.Core", "Cannot upload subtitles, file does not exist!");
            return;
        }

        IVUtility.VerboseLog("Beginning upload of subtitles file: " + filePath);

        // The file goes in a form part named "video" with type text/plain. The filename is the
        // path from its last slash onward, so "/cache/s/rec.srt" becomes "/rec.srt".
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/")), RequestBody.create(file, ContentTypePlainText))
                .build();

        // The upload host carries an X-API-KEY header, which the JSON status calls do not send.
        Request request = new Request.Builder()
                .url("https://" + info.developerKey + UploadEndpoint)
                .addHeader("X-API-KEY", "YOUR_UPLOAD_API_KEY")
                .post(requestBody)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("Uploaded subtitles!");
            } else {
                Log.e("ZenraVex.Core", "UploadSubtitles request failed! Response = " + response);
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "UploadSubtitles request failed! " + IVUtility.PrintException(e));
        }

        // Once the upload attempt is done, delete the cached subtitles file to clear up the users storage space.
        try {
            // The delete runs whether or not the upload succeeded, so a failed upload leaves no
            // local copy to retry from. delete() returns false rather than throwing when removal
            // fails, and that boolean is what gets logged.
            File cachedFile = new File(filePath);
            if (cachedFile.exists() && cachedFile.isFile())
                IVUtility.VerboseLog("Uploaded subtitles file deleted = " + cachedFile.delete());
            else
                IVUtility.VerboseLog("Could not delete cached subtitles file! File does not exist or is not a file!");
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "Could not delete cached subtitles file! " + IVUtility.PrintException(e));
        }
    }

    /**
     * Posts the session's metrics file as the "data" field of a JSON body. The file's text must
     * itself be a valid JSON value, because it is inserted without escaping.
     */
    public static void UploadMetaData(final String filePath, final UploadWorker.UploadInfo info) {
        IVUtility.VerboseLog("Beginning to Upload Meta Data...");

        File dataFile = new File(filePath);
        if (dataFile.exists() && dataFile.isFile()) {
            String body = "{";
            body += AddJsonEntry("developer", info.developerKey, true);
            body += AddJsonEntry("project", info.projectKey, true);
            body += AddJsonEntry("device", info.deviceId, true);
            body += AddJsonEntry("session", info.sessionId, true);
            // "vid" passes true for its trailing comma, because the "data" entry is always
            // appended after it.
            body += AddJsonEntry("vid", info.videoId, true);

            StringBuilder metaData = new StringBuilder();
            String metaDataString;

            // Lines are joined with no separator. For example, a file holding "{" and "\"a\":1}"
            // on two lines becomes "{\"a\":1}", which stays valid JSON.
            try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    metaData.append(line);
                }

                metaDataString = metaData.toString();
            } catch (Exception e) {
                // A read error is treated like an empty file. The body still posts, but with
                // "data": {}.
                metaDataString = null;
            }

            // The file content is already JSON and is embedded as is.
            if (metaDataString != null && !metaDataString.isEmpty())
                body += "\"data\":" + metaDataString;
            else
                body += "\"data\": {}";
            // Closes the outer object. "data" is the last entry, so no comma precedes the brace.
            body += "}";

            IVUtility.VerboseLog("UploadMetaData body =\n" + body);

            RequestBody requestBody = RequestBody.create(body, ContentTypeJSON);

            Request request = new Request.Builder()
                    .url("https://" + info.developerKey + ApiEndpoint + "/device/session/logMetrics")
                    .post(requestBody)
                    .build();

            // Unlike the recording and subtitles uploads, this method leaves the metrics file on
            // disk after posting.
            try (Response response = webClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    IVUtility.VerboseLog("Uploaded MetaData successfully!");
                } else {
                    Log.e("ZenraVex.Core", "UploadMetaData request failed! Response = " + response);
                }
            } catch (Exception e) {
                Log.e("ZenraVex.Core", "UploadMetaData request failed! " + IVUtility.PrintException(e));
            }
        } else
            IVUtility.VerboseLog("Cannot upload MetaData, file does not exist!");
    }

    /**
     * Uploads the session video and reports the result to the server. Every failure path calls
     * SessionFailed, and every attempt that reaches the request deletes the local file afterwards.
     */
    public static void UploadRecording(final String filePath, final UploadWorker.UploadInfo info) {
        IVUtility.VerboseLog("Beginning to Upload Recording...");

        if (filePath == null || filePath.isEmpty()) {
            Log.e("ZenraVex.Core", "Cannot upload video, filePath is empty!");
            // The path checks report to the server before returning, so the session is marked
            // failed even though nothing was uploaded.
            SessionFailed(info,"UploadRecording - FilePath is empty!");
            return;
        }

        File videoFile = new File(filePath);
        if (!videoFile.exists() || !videoFile.isFile()) {
            IVUtility.VerboseLog("Cannot upload video, file does not exist!");
            SessionFailed(info,"UploadRecording - File does not exist!");
            return;
        }

        // Dividing by 1024 is integer division, so the logged size rounds down. For example,
        // 1,500,000 bytes logs as "1464kb".
        IVUtility.VerboseLog("Beginning upload of video file. Info:\nPath = " + filePath + "\nSize = " + videoFile.length() / 1024 + "kb");


        // Same part layout as the subtitles upload: field "video" and a filename taken from the
        // last slash, but with the mp4 content type.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/")), RequestBody.create(videoFile, ContentTypeVideo))
                .build();

        Request request = new Request.Builder()
                .url("https://" + info.developerKey + UploadEndpoint)
                .addHeader("X-API-KEY", "YOUR_UPLOAD_API_KEY")
                .post(requestBody)
                .build();

        try (Response response = webClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                IVUtility.VerboseLog("Uploaded video!");
                // UploadComplete runs only after a 2xx reply. Non-2xx replies and exceptions go to
                // SessionFailed instead, with the status code or exception message as the reason.
                UploadComplete(info);
            } else {
                Log.e("ZenraVex.Core", "UploadVideo request failed! Response = " + response);
                SessionFailed(info, "UploadRecording - Request failed! Code: " + response.code());
            }
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "UploadVideo request failed! " + IVUtility.PrintException(e));
            SessionFailed(info, "UploadRecording - Request failed! Message: " + e.getMessage());
        }

        // Once the upload attempt is done, delete the cached video file to clear up the users storage space.
        try {
            // The video is deleted after success and failure alike, once the server has been told
            // the result.
            File cachedFile = new File(filePath);
            if (cachedFile.exists() && cachedFile.isFile())
                IVUtility.VerboseLog("Uploaded video file deleted = " + cachedFile.delete());
            else
                IVUtility.VerboseLog("Could not delete cached video file! File does not exist or is not a file!");
        } catch (Exception e) {
            Log.e("ZenraVex.Core", "Could not delete cached video file! " + IVUtility.PrintException(e));
        }
    }



    // ** Helper Methods ** //

    // The value is escaped so quotes or backslashes in it cannot break the JSON body.
    private static String AddJsonEntry(String key, String value, boolean withComma) {
        // JSONObject.quote wraps the value in quotes and escapes it; for example, a"b becomes
        // "a\"b". A null value passes through String.valueOf first and is sent as the string
        // "null".
        return String.format(Locale.UK,"\"%s\":%s%s", key, JSONObject.quote(String.valueOf(value)), (withComma ? ",":""));
    }
    /**
     * Ints are written inside quotes, so ("ramMB", 2048, true) produces "ramMB":"2048", with the
     * number as a JSON string. Locale.UK keeps the digits in ASCII whatever the device locale.
     */
    private static String AddJsonEntry(String key, int value, boolean withComma) { return String.format(Locale.UK,"\"%s\":\"%s\"%s", key, value, (withComma ? ",":"")); }
    private static String AddJsonEntry(String key, boolean value, boolean withComma) {
        // Writes an unquoted true or false, followed by a comma only when withComma is set.
        return String.format(Locale.UK,"\"%s\":%s%s", key, (value ? "true":"false"), (withComma ? ",":""));
    }
}
