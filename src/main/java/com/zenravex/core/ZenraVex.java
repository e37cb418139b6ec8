package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Main entry point for all IV metric recording.
 */
public class ZenraVex {

	// <editor-fold desc="Internal State">
	
	public enum CreationStatus {
		NotCreated,
		InProgress,
		Created
	}
    
	/**
	 * IVAnalytics.LogEvent keeps deferring events every 2 seconds until this becomes Created.
	 */
	public static CreationStatus creationStatus = CreationStatus.NotCreated;
	private static ZenraVex instance = null;


	static String sdkValue = "android";

	/**
	 * Lazily creates the single instance. The null check is not synchronized.
	 */
	static ZenraVex getInstance() {
		if (instance == null) {
			IVUtility.VerboseLog("ZenraVex create instance.");
			instance = new ZenraVex();
		}
		return instance;
	}

	static boolean hasInstance() {
		return instance != null;
	}
	// </editor-fold>
	
	private Activity mainActivity;
	IVRecorder recorderInstance;
	String sessionId;

	/**
	 * Only a call made while NotCreated does any work. Any later call just updates mainActivity
	 * and returns.
	 */
	private void ICreate(Activity activity,
						 SurfaceView unityFlutterSurface,
						 ZenraVexCallbacks callbacks,
						 String developerKey,
						 String projectKey) {
		IVUtility.VerboseLog("Creation in progress");

		mainActivity = activity;

		if (creationStatus != CreationStatus.NotCreated) {
			return;
		}
		creationStatus = CreationStatus.InProgress;

		// Without internet the status jumps to Created with no recorder, registration or session,
		// so recorderInstance stays null and queued analytics start sending.
		if (!IVUtility.IsInternetAvailable()) {
			IVUtility.VerboseLog("No internet available! Short-circuiting to CreationStatus.Created and exiting.");
			creationStatus = CreationStatus.Created;
			return;
		}
		recorderInstance = new IVRecorder(activity, unityFlutterSurface, callbacks, developerKey, projectKey);
		IVUtility.VerboseLog("Recorder Instance created.");

		// Get App Version
		String appVersion = "Unknown";
		try {
			// The version stays "Unknown" if the lookup throws.
			appVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
		}
		catch (Exception e) { /* Nothing to do. */ }

		ActivityManager actManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Bytes to whole MiB, truncated. For example, 3,221,225,472 bytes gives 3072.
		int memoryTotalMB = (int) (memInfo.totalMem / (1024L * 1024L));
		int memoryFreeMB = (int) (memInfo.availMem / (1024L * 1024L));

		// register a new device, or reuse the existing device id
		String deviceId = IVUtility.getDeviceId();
		// An empty id means no stored device, so hardware details are gathered and the device
		// registered. Otherwise only a new session is started.
		if (deviceId.isEmpty()) {
			DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
			String device_resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
			// SUPPORTED_ABIS[0] is the most preferred ABI, for example "arm64-v8a".
			String device_cpu = Build.HARDWARE + " (" + Build.SUPPORTED_ABIS[0] + ")";
			String device_gpu = null;

			// glGetString only works with a GL context current on this thread, so it is skipped
			// otherwise.
			if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {

				device_gpu = GLES10.glGetString(GLES10.GL_VENDOR);
			}
			// Each later source is tried only while device_gpu is still null. Build.HARDWARE is
			// the last resort, so the value sent is never null.
			if (device_gpu == null) { // check for VulkanGpuVendor
				device_gpu = NativeGpuInfo.getVulkanGpuVendor();
			}
			if (device_gpu == null) { // check for /sys/class/kgsl/kgsl-3d0/gpu_model
				device_gpu = readFirstAvailableLine("/sys/class/kgsl/kgsl-3d0/gpu_model");
			}
			if (device_gpu == null) { // check for /proc/gpuinfo
				device_gpu = readFirstAvailableLine("/proc/gpuinfo");
			}
			if (device_gpu == null) { // check for /sys/class/kgsl/kgsl-3d0/gpu_pwrlevel
				device_gpu = readFirstAvailableLine("/sys/class/kgsl/kgsl-3d0/gpu_pwrlevel");
			}
			if (device_gpu == null) {
				device_gpu = Build.HARDWARE;
			}
			String device_country = "";
			String device_carrier = "";
			// Country and carrier stay empty strings on devices without telephony or when a lookup
			// throws.
			if (this.mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			{
				TelephonyManager manager = (TelephonyManager)this.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

				try {
					device_country = manager.getNetworkCountryIso();
				}catch (Exception e)
				{
					IVUtility.VerboseLog("Can't get Country ISO." + IVUtility.PrintException(e));
				}

				try {
					device_carrier = manager.getSimOperatorName();
				}catch (Exception e)
				{
					IVUtility.VerboseLog("Can't get Sim Operator Name." + IVUtility.PrintException(e));
				}
			}

			WebRequests.RegisterDevice(developerKey, projectKey, device_country, memoryTotalMB, memoryFreeMB, device_resolution, device_cpu, device_gpu, device_carrier, appVersion);
		} else {
			// Re-use deviceKey
			WebRequests.StartSession(developerKey, projectKey, IVUtility.getDeviceId(), memoryFreeMB, appVersion);
		}


	}

	/**
	 * Attempts to read the first line of a file at the provided path.
	 * Logs and returns null if the file doesn't exist or if an error occurs.
	 *
	 * @param path The full file path to read.
	 * @return The first line of the file, or null on failure.
	 */
	private static String readFirstAvailableLine(String path) {
			// Returns the trimmed first line, or null for an empty or unreadable file.
			File file = new File(path);

			if (!file.exists()) {
				Log.e("ZenraVex.Core", "File path does not exist: \"" + path + "\"");
				return null;
			}

			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = reader.readLine();
				return line != null ? line.trim() : null;
			} catch (IOException e) {
				Log.e("ZenraVex.Core", "IOException for path: \"" + path + "\". Message = " + e.getMessage());
				return null;
			}
	}

	/**
	 * Called via reflection to set the SDK value.
	 */
	@Keep
	@SuppressWarnings("unused")
	private static void IVDoTheRoar(String version) {
		// @Keep stops shrinking from removing or renaming this method, so the reflective lookup by
		// name still finds it.
		ZenraVex.sdkValue = version;
	}

	/**
	 * Checks and starts up the IV metrics system.
	 * Collects necessary device information, then registers the device or starts a session.
	 * @param mainActivity Your unity / flutter main activity
	 * @param unityGlSurface Your unity / flutter gl surface
	 * @param developerKey Your IV Metrics developer key
	 * @param projectKey The project key you wish to send or query data from
	 */
    @Keep
	public static void Create(Activity mainActivity,
							  SurfaceView unityGlSurface,
							  ZenraVexCallbacks callbacks,
							  String developerKey,
							  String projectKey,
							  boolean verboseLogging,
							  boolean enableConsentForm,
							  String privacyPolicyUrl
							  ) {
		
		try {
			// Starts "logcat -d" as a separate process. Its output is not read and it is not
			// waited for.
			Runtime.getRuntime().exec("logcat -d");
		} catch (IOException e) {
			Log.e("ZenraVex.Core", "!! Could not flush logcat !!");
		}

		IVUtility.VerboseLog("Creation started");
		
		// SetUp runs first. ICreate then asks IVUtility for connectivity and the stored device id.
		IVUtility.SetUp(mainActivity, verboseLogging, enableConsentForm, privacyPolicyUrl);

		ZenraVex.defaults = new IVDefaults();
		ZenraVex.getInstance().ICreate(mainActivity, unityGlSurface, callbacks, developerKey, projectKey);

		// Copied after ICreate. deviceId is read once here, so a later change to the stored id
		// does not reach IVAnalytics.
		IVAnalytics.developerKey 	= developerKey;
		IVAnalytics.projectKey 	= projectKey;
		IVAnalytics.deviceId 	= IVUtility.getDeviceId();
	}

	static IVDefaults defaults;
	
	/** Sends a LogEvent for the given String using pre-configured data.
	 @param eventName Name of the event. This is not the event TYPE!
	*/
    @Keep
    public static void LogEvent(String eventName) {
    	// An empty array produces an empty "data" object in the request.
    	IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[]{});
    }

	/**
	 Sends a LogEvent for the given String with an accompanying string value. Used for posting extra details alongside the event. This would be raw text, JSON, etc.
	 @param eventName Name of the event. This is not the event TYPE!
	 @param value A raw string value for you event that will be attached to the json "value" field
	 */
    @Keep
    public static void LogEvent(String eventName, String value) { LogEvent(eventName, IVParameterName.Value, value); }

	/**
	 Sends a LogEvent for the given String with an accompanying int value. Used for posting extra details alongside the event. This would be integers, fixed floats, percentages, timestamps as numbers, etc.
	 @param eventName Name of the event. This is not the event TYPE!
	 @param value An int value for you event that will be attached to the json "value" field
	 */
    @Keep
    public static void LogEvent(String eventName, int value) { LogEvent(eventName, IVParameterName.Value, value); }

	/**
	 Sends a LogEvent for the given String with an accompanying float value. Used for posting extra details alongside the event. This would be irregular positions, etc.
	 @param eventName Name of the event. This is not the event TYPE!
	 @param value A floating point value for you event that will be attached to the json "value" field
	 */
    @Keep
    public static void LogEvent(String eventName, float value) { LogEvent(eventName, IVParameterName.Value, value); }

	/**
	 Sends a LogEvent for the given String with an accompanying boolean value. Used for posting extra details alongside the event. A boolean value for you event that will be attached to the json "value" field
	 @param eventName Name of the event. This is not the event TYPE!
	 @param value For a boolean value for you event that will be attached to the json "value" field
	 */
    @Keep
    public static void LogEvent(String eventName, boolean value) { LogEvent(eventName, IVParameterName.Value, value); }
	
	/**
	* Sends a LogEvent for the given String with an accompanying string value. Used for posting extra details alongside the event.
	*@param eventName Name of the event. This is not the event TYPE!
	 @param name Name of the data field in JSON. Note: Having the same name as another field in that event may result in only one value being stored.
	 @param value A raw string value for you event that will be attached to the json "value" field
	 */
    @Keep
	public static void LogEvent(String eventName, IVParameterName name, String value) {
    	// Wraps the single name/value pair in a one-element array; the other typed overloads do
    	// the same.
    	IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[]{
    		new IVAnalyticsParameter(name, value)
    	});
    }
	
	/**
	 * Sends a LogEvent for the given String with an accompanying int value. Used for posting extra details alongside the event. This would be integers, fixed floats, percentages, timestamps as numbers, etc.
	 * @param eventName Name of the event. This is not the event TYPE!
	 * @param name Name of the data field in JSON. Note: Having the same name as another field in that event may result in only one value being stored.
	 *  @param value An int value for you event that will be attached to the json "value" field
	 */
    @Keep
	public static void LogEvent(String eventName, IVParameterName name, int value) {
    	IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[]{
    		new IVAnalyticsParameter(name, value)
    	});
    }
	
	/**
	 * Sends a LogEvent for the given String with an accompanying float value. Used for posting extra details alongside the event. This would be irregular positions, etc.
	 * @param eventName Name of the event. This is not the event TYPE!
	 * @param name Name of the data field in JSON. Note: Having the same name as another field in that event may result in only one value being stored.
	 *  @param value A floating point value for you event that will be attached to the json "value" field
	 */
    @Keep
	public static void LogEvent(String eventName, IVParameterName name, float value) {
    	IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[]{
    		new IVAnalyticsParameter(name, value)
    	});
    }

	/**
	 * Sends a LogEvent for the given String with an accompanying boolean value. Used for posting extra details alongside the event. A boolean value for you event that will be attached to the json "value" field
	 * @param eventName Name of the event. This is not the event TYPE!
	 * @param name Name of the data field in JSON. Note: Having the same name as another field in that event may result in only one value being stored.
	 * @param value For a boolean value for you event that will be attached to the json "value" field
	 */
	@Keep
	public static void LogEvent(String eventName, IVParameterName name, boolean value) {
		IVAnalytics.LogEvent(eventName, new IVAnalyticsParameter[]{
				new IVAnalyticsParameter(name, value)
		});
	}
	
	/**
	 Sends a LogEvent for the given String with a range of IVAnalyticsParameters, containing names and values.
	 @param eventName Name of the event. This is not the event TYPE!
	 @param parameters An array of parameters to post to the IV Metrics database
	 */
    @Keep
	public static void LogEvent(String eventName, IVAnalyticsParameter[] parameters) {
		IVAnalytics.LogEvent(eventName, parameters);
	}
}
