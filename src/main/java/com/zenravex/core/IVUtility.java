package com.zenravex.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only state shared by the core package. SetUp must run before the Prefs helpers,
 * getDeviceId, IsInternetAvailable or LoadSessionData, since they use mainActivity without a null
 * check.
 */
final class IVUtility
{
    // Objects
    @SuppressLint("StaticFieldLeak")
    private static Activity mainActivity;
    private static SharedPreferences sharedPrefs;

    // Variables 
    static boolean verboseLogging = false;
    static boolean enableConsentForm;
    static String privacyPolicyUrl;
    static final String LogTag = "ZenraVex.Core";

    /**
     * Log levels to verbose, error, or nothing
     */
    static final int    LogcatLevelInfo = 0;
    static final int    LogcatLevelError = 1;
    static final int LogcatLevelFatal = 2;
    static final int LogcatLevelSilent = 3;

    /**
     * Modes for stopping a recording
     */
    static final int  StopRecordingModeChunkComplete = -1;
    static final int  StopRecordingModeAtMaxLength = 0;
    static final int StopRecordingModeOnSurfaceDestroyed = 1;
    static final int StopRecordingModeOnFocusLost = 2;

    /**
     * Convert stack trace to a readable string 
     * @param elements - stack trace elements in list form
     * @return converted string
     */
    public static String GetStackTrace(StackTraceElement[] elements)
    {
        // Entries are joined with ",\n" and no trailing separator. Two frames give "a,\nb", and an
        // empty array gives "".
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (StackTraceElement x : elements)
        {
            if ( !first )
            {
                builder.append(",\n");
            }

            builder.append(x.toString());
            first = false;
        }

        return builder.toString();
    }

    /**
     * Check internet state
     * @return true or false on connectivity status
     */
    public static boolean IsInternetAvailable()
    {
        // Counts only Wi-Fi or cellular transports. Any other transport, or no capabilities,
        // reports false.
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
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

    /**
     * Read the start session JSON data, set up the session and start recording when a session is returned
     * @param jsonData - full session start json data
     */
    public static void LoadSessionData(JSONObject jsonData)
    {
        // Starting event names are collected before the session check, so they are kept even when
        // no session is returned. A bad entry stops the loop, but names already added stay.
        if ( jsonData.has("startingEvents") )
        {
            try
            {
                JSONArray startingEvents = jsonData.getJSONArray("startingEvents");
                for (int i = 0; i < startingEvents.length(); ++i)
                {
                    IVAnalytics.sessionStartNames.add(startingEvents.getString(i));
                }
            } catch ( Exception e)
            {
                VerboseLog("LoadSessionData: Could not find the \"startingEvents\" array!");
            }
        }

        // Logged at info level regardless of verboseLogging.
        Log.i(LogTag, "ZenraVex:: Paste this device's ID [" + getDeviceId() + "] into the IV Metrics panel to see details about the request.");
        if ( !jsonData.has("session") )
        {
            // No session in the response, so nothing is recorded
            VerboseLog("StartSession success! Do NOT record session.");
            return;
        }
        else
        {
            VerboseLog("StartSession success! Start recording the session");
        }

        // Even though we are starting recording, the user could have disabled consent
        if ( IVUtility.enableConsentForm && PrefsHasPref("ZenraVexGivenConsent") &&
         !PrefsGetBoolean("ZenraVexGivenConsent", true) )
        {
            // Reached only when an answer is stored and it is false. With no stored answer,
            // recording still starts and the form is shown further down.
            VerboseLog("StartSession exiting... Developer has enabled ConsentForm and user has denied consent.");
            return;
        }

        try
        {
            // Only an exact upper-case "I", "E" or "F" selects a level. A missing key, an empty or
            // unknown code, or a parse error all leave logging silent.
            if ( jsonData.has("errorLogLevel") )
            {
                String errorLogLevelCode = jsonData.getString("errorLogLevel");
                if (errorLogLevelCode.isEmpty() ) {
                    IVAnalytics.logcatLevel = LogcatLevelSilent;
                } else if( errorLogLevelCode.equals("I")) {
                    IVAnalytics.logcatLevel = LogcatLevelInfo;
                } else if( errorLogLevelCode.equals("E") ) {
                    IVAnalytics.logcatLevel = LogcatLevelError;
                } else if( errorLogLevelCode.equals("F") ) {
                    IVAnalytics.logcatLevel = LogcatLevelFatal;
                } else {
                    IVAnalytics.logcatLevel = LogcatLevelSilent;
                }
            }
            else
            {
                IVAnalytics.logcatLevel = LogcatLevelSilent;
            }
        } catch(Exception exception) {
            IVAnalytics.logcatLevel = LogcatLevelSilent;
        }

        try
        {
            JSONObject sessionJsonData = jsonData.getJSONObject("session");
            // Set before "request" is read, so a failure below still leaves the new session ID in
            // place.
            ZenraVex.getInstance().sessionId = sessionJsonData.getString("id");
            IVAnalytics.sessionKey = ZenraVex.getInstance().sessionId;

            if ( jsonData.has("request") )
            {
                // All four fields are required once "request" exists. A missing one throws, skips
                // the recording start, and leaves the fields read before it updated.
                JSONObject requestJsonData = jsonData.getJSONObject("request");
                ZenraVex.defaults.bitRate = requestJsonData.getInt("bitrate");
                ZenraVex.defaults.frameRate = requestJsonData.getInt("framerate");
                ZenraVex.defaults.maxRecordingLength = requestJsonData.getInt("seconds");
                ZenraVex.defaults.chunkTime = requestJsonData.getInt("chunkTime");
            }

            // Forced for every session, whatever the response contains.
            ZenraVex.defaults.recordingStopMode = StopRecordingModeOnSurfaceDestroyed;
            IVRecorder instance = ZenraVex.getInstance().recorderInstance;
            VerboseLog("RecorderInstance is null = " + (instance == null));
            // Chunk length is the shorter of the two values; seconds=300 and chunkTime=60 give 60.
            instance.PrepareRecording(getDeviceId(), ZenraVex.getInstance().sessionId, Math.min(ZenraVex.defaults.maxRecordingLength, ZenraVex.defaults.chunkTime));
            instance.TryStartRecording();
        } catch ( JSONException j )
        {
            // Only JSON errors are caught here. Any other exception from the recorder propagates
            // to the caller and skips the consent step.
            VerboseLog("StartSession failed. Could not find session info.");
        }

        if ( IVUtility.enableConsentForm )
        {
            // The form appears only while no answer is stored, and it is shown even if the session
            // setup above failed.
            if ( !PrefsHasPref("ZenraVexGivenConsent") )
            {
                // Show form.
                Intent intent = new Intent(mainActivity, IVConsentFormActivity.class);
                Bundle extras = new Bundle();
                extras.putString("developer", IVAnalytics.developerKey);
                extras.putString("project", IVAnalytics.projectKey);
                extras.putString("device", getDeviceId());
                extras.putString("session", IVAnalytics.sessionKey);
                extras.putString("privacyPolicy", IVUtility.privacyPolicyUrl);
                intent.putExtras(extras);
                mainActivity.startActivity(intent);
            }
        }
    }

    /**
     * The Prefs helpers bind to the preferences of whichever activity is set on the first call. A
     * later SetUp with another activity does not rebind them.
     */
    public static boolean PrefsGetBoolean(String key, boolean default_value)
    {
        if (sharedPrefs == null)
        {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        return sharedPrefs.getBoolean(key, default_value);
    }

    /**
     * Grab shared preference data values
     * @param key - key to get data from
     * @param default_value - default value to use
     * @return string value from shared preferences
     */
    public static String PrefsGetString(String key, String default_value)
    {
        if (sharedPrefs == null)
        {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPrefs.getString(key, default_value);
    }

    public static boolean PrefsHasPref(String key)
    {
        if (sharedPrefs == null)
        {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }

        return sharedPrefs.contains(key);
    }

    /**
     * Save a boolean value into shared preferences
     * @param key - string name of key
     * @param value-  value to  set into shared preferences
     */
    public static void PrefsSetBoolean(String key, boolean value)
    {
        if (sharedPrefs == null)
        {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Save a string value into shared preferences
     *  @param key - name of key
     *  @param value- value to be set
     */
    public static void PrefsSetString(String key, String value)
    {
        if (sharedPrefs == null)
        {
            sharedPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Convert exception data to usable string
     * @param exception - exception data to convert
     * @return string formatted exception data to properly get stack trace
     */
    public static String PrintException(Exception exception)
    {
        // A null message prints as "Message = null".
        return "Message = " + exception.getMessage()  + "\n" + GetStackTrace(exception.getStackTrace());
    }

    /**
     * Set up instance to be used when needing to initialize the class
     *
     * @param context a valid Activity context is needed for UI interactions and storing data
     * @param isVerbose set this to true to debug the events
     */
    public static void SetUp(Activity context, boolean isVerbose, boolean consentForm, String privacyPolicyUrl)
    {
        // Does not reset the cached preferences object.
        mainActivity = context;
        verboseLogging = isVerbose;
        enableConsentForm = consentForm;
        IVUtility.privacyPolicyUrl = privacyPolicyUrl;
    }

    /**
     * If verbose logging is enabled then log using an Info data message to the log group
     * @param message - message to print to log
     */
    public static void VerboseLog(String message)
    {
        if ( verboseLogging)
        {
            Log.i(LogTag, message);
        }
    }

    public static String getDeviceId()
    {
       // Returns an empty string until setDeviceId has stored a value.
       return IVUtility.PrefsGetString("AVClearViewDeviceId", "");
    }

    public static void setDeviceId(String deviceId)
    {
        IVUtility.PrefsSetString("AVClearViewDeviceId", deviceId);
    }


}
