package com.zenravex.core;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Static-only event sender. Session-start names are posted at once, and every other event is
 * queued in batchedEvents and posted in one request.
 */
class IVAnalytics {

	/**
	 * Names that start a session instead of being batched. They are matched by exact,
	 * case-sensitive equality through contains.
	 */
	static ArrayList<String> sessionStartNames = new ArrayList<>();
	static String developerKey, projectKey, deviceId, sessionKey;
	
	/**
	 * One queued event, holding the timestamp taken when LogEvent built it.
	 */
	protected static class LoggedEvent {
		public final String name;
		public final IVAnalyticsParameter[] parameters;
		public final long timestamp;
		
		public LoggedEvent(String name, IVAnalyticsParameter[] parameters, long timestamp) {
			this.name = name;
			this.timestamp = timestamp;
			this.parameters = parameters;
		}
	}

	/**
	 * Writes one "key":value member. The key goes in unescaped, so it must not contain quotes or
	 * backslashes. A null value is sent as the quoted text "null", not JSON null.
	 */
	private static String AddJsonEntry(String key, String value, boolean hasTrailingComma) {
		// Quote and escape the value so it always forms a valid JSON string
		return String.format(Locale.UK, "\"%s\":%s%s", key, JSONObject.quote(String.valueOf(value)), hasTrailingComma ? "," : "");
	}

	private static String AddJsonEntry(String key, long value, boolean hasTrailingComma) {
		return String.format(Locale.UK, "\"%s\":%s%s", key, value, hasTrailingComma ? "," : "");
	}

	private static String AddJsonEntry(String key, int value, boolean hasTrailingComma) {
		return String.format(Locale.UK, "\"%s\":%s%s", key, value, hasTrailingComma ? "," : "");
	}

	/**
	 * %s uses Float.toString, so 0.1f is written as 0.1 and 1e10f as 1.0E10.
	 */
	private static String AddJsonEntry(String key, float value, boolean hasTrailingComma) {
		return String.format(Locale.UK, "\"%s\":%s%s", key, value, hasTrailingComma ? "," : "");
	}

	private static String AddJsonEntry(String key, boolean value, boolean hasTrailingComma) {
		return String.format(Locale.UK, "\"%s\":%s%s", key, value ? "true" : "false", hasTrailingComma ? "," : "");
	}
	
	/**
	 * Synchronized wrapper, so each single add, get or clear is atomic across threads.
	 */
	static List<LoggedEvent> batchedEvents = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Sends a LogEvent for the given params to the IV backend.
	 * @param name Name of the event. This is not the event TYPE!
	 * @param parameters Any parameters for the event.
	 */
	public static void LogEvent(final String name, final IVAnalyticsParameter[] parameters) {
		
		// Wall-clock milliseconds times 1000, i.e. microseconds. For example, 1,700,000,000,000 ms
		// becomes 1,700,000,000,000,000.
		LoggedEvent event = new LoggedEvent(name, parameters, Calendar.getInstance().getTimeInMillis() * 1000);

		// Until ZenraVex reports Created, the call reschedules itself every 2 seconds on a new
		// single-thread executor, shut down so that its thread ends after the retry. The event
		// built above is dropped, and the retry takes a fresh timestamp.
		if(ZenraVex.creationStatus != ZenraVex.CreationStatus.Created) {
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			executor.schedule(() -> LogEvent(name, parameters), 2, TimeUnit.SECONDS);
			executor.shutdown();
			IVUtility.VerboseLog("LogEvent[" + name + "] -> CreationStatus != Created, backing off for 2 seconds...");
			return;
		}
		if (ZenraVex.getInstance().recorderInstance != null) ZenraVex.getInstance().recorderInstance.AddSubtitle(name);

		// Session-start events skip the queue and are posted on the calling thread.
		if(sessionStartNames.contains(name)) {
			IVUtility.VerboseLog("LogEvent[" + name + "] -> SessionStartNames includes this! Attempting to start a session.");
			SendLogEventForSessionStart(event);
		} else {
			IVUtility.VerboseLog("LogEvent[" + name + "] -> Batching up event...");
			// Only the first event queued while no flush is pending schedules one. Later events
			// just join the list until it fires. The list's lock keeps the add and the check one
			// step against other loggers and the flush.
			synchronized (batchedEvents) {
				batchedEvents.add(event);
				if (!waitingForBatch)
					SetUpBatchEvent();
			}
		}
	}

	static int logcatLevel = IVUtility.LogcatLevelSilent;

	/**
	 * logcatDump is spliced straight after the "name" member, which already ends with a comma. It
	 * must therefore be one or more complete members with no trailing comma.
	 */
	static public void SendLogcatDump(StringBuilder logcatDump) {
		IVUtility.VerboseLog("Sending logcat dump...");

		StringBuilder json = new StringBuilder();

		json.append("{");
		json.append(AddJsonEntry("developer",	developerKey, true));
		json.append(AddJsonEntry("project",		projectKey,   true));
		json.append(AddJsonEntry("device",		deviceId,     true));
		json.append(AddJsonEntry("session",		sessionKey,   true));
		json.append(AddJsonEntry("name",		"LogcatDump", true));
		json.append(logcatDump.toString());
		json.append("}");

		RequestBody body = RequestBody.create(json.toString(), WebRequests.ContentTypeJSON);

		// developerKey is prefixed to the host name, giving a per-developer subdomain.
		String url = "https://" + developerKey + "poll.gamelytica.com/device/log";
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		// Blocking call. A failure is only logged and nothing is resent. The response is closed by
		// try-with-resources.
		try (Response serverResponse = WebRequests.webClient.newCall(request).execute()) {
			if(serverResponse.isSuccessful()) IVUtility.VerboseLog("SendLogcatDump success!");
			else Log.e("ZenraVex.Core", "SendLogcatDump request failed! Response = " + serverResponse);
		} catch(Exception e) {
			Log.e("ZenraVex.Core", "SendLogcatDump request failed! " + IVUtility.PrintException(e));
		}
	}

	/**
	 * The flush runs once, 5 seconds after the event that set waitingForBatch.
	 */
	private static void SetUpBatchEvent() {
		IVUtility.VerboseLog("Setting up batch event...");
		waitingForBatch = true;
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(IVAnalytics::SendBatchedEvent, 5, TimeUnit.SECONDS);
		executor.shutdown();
	}

	static boolean waitingForBatch;
	private static void SendBatchedEvent() {
		IVUtility.VerboseLog("Sending batched events...");

		StringBuilder json = new StringBuilder();

		json.append("{");
		json.append(AddJsonEntry("developer",	developerKey, true));
		json.append(AddJsonEntry("project",		projectKey, true));
		json.append(AddJsonEntry("device",		deviceId, true));
		json.append(AddJsonEntry("session",		sessionKey, true));
	
		json.append("\"batch\": [");
	

		synchronized (batchedEvents) {
			for (int i = 0; i < batchedEvents.size(); i++) {
				if(i > 0) json.append(",");
				LoggedEvent event = batchedEvents.get(i);
				json.append("{");
				json.append(AddJsonEntry("name", event.name, true));
				json.append(AddJsonEntry("timestamp", event.timestamp, true));
				json.append("\"data\": {");
				for (int j = 0; j < event.parameters.length; j++) {
					// Each parameter value is written as its string form without added quotes.
					json.append(String.format(Locale.UK, "\"%s\":%s%s", event.parameters[j].key, event.parameters[j].value, j < event.parameters.length - 1 ? "," : ""));
				}
				json.append("}}");
		
			}
	
			json.append("]");
			json.append("}");
	
	
			// Flag and list are reset before the request is sent, so events logged while it is in
			// flight open a new 5-second window. Loggers wait on the list's lock until then, so no
			// event joins between the loop and the clear.
			waitingForBatch = false;
			batchedEvents.clear();
		}



		IVUtility.VerboseLog("SendBatchedEvent. JSON:\n" + json);

		RequestBody body = RequestBody.create(json.toString(), WebRequests.ContentTypeJSON);
		String url = "https://" + developerKey + "poll.gamelytica.com/device/log/batch";

		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		try (Response serverResponse = WebRequests.webClient.newCall(request).execute()) {
			if(serverResponse.isSuccessful()) IVUtility.VerboseLog("SendBatchedEvent success!");
			else Log.e("ZenraVex.Core", "SendBatchedEvent request failed! Response = " + serverResponse);
		} catch(Exception e) {
			Log.e("ZenraVex.Core", "SendBatchedEvent request failed! " + IVUtility.PrintException(e));
		}
	}
	

	/**
	 * Posts one session-start event immediately with canRecord true. On a successful response, its
	 * "data" object goes to LoadSessionData.
	 */
	private static void SendLogEventForSessionStart(LoggedEvent event) {
		IVUtility.VerboseLog("Sending Log Event for Session Start...");

		StringBuilder json = new StringBuilder();

		json.append("{");
		json.append(AddJsonEntry("developer",		developerKey, true));
		json.append(AddJsonEntry("project",			projectKey, true));
		json.append(AddJsonEntry("device",			deviceId, true));
		json.append(AddJsonEntry("name",			event.name, true));
		json.append(AddJsonEntry("canRecord",		true, true));
		json.append(AddJsonEntry("timestamp",		event.timestamp, true));
		json.append(AddJsonEntry("session",			sessionKey, true));

		json.append("\"data\": {");
		for (int i = 0; i < event.parameters.length; i++) {
			json.append(String.format(Locale.UK, "\"%s\":%s%s", event.parameters[i].key, event.parameters[i].value, i < event.parameters.length - 1 ? "," : ""));
		}
		json.append("}}");

		IVUtility.VerboseLog("LogEvent. JSON:\n" + json);

		RequestBody body = RequestBody.create(json.toString(), WebRequests.ContentTypeJSON);
		String url = "https://" + developerKey + "poll.gamelytica.com/device/log";

		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		try (Response serverResponse = WebRequests.webClient.newCall(request).execute()) {
			if(serverResponse.isSuccessful()) {
				IVUtility.VerboseLog("LogEvent success!");
				JSONObject responseJson = new JSONObject(serverResponse.body().string());
				JSONObject dataJson = responseJson.getJSONObject("data");

				// A missing "data" or "success" member makes getJSONObject or getBoolean throw,
				// which is caught and only logged.
				if(dataJson.getBoolean("success")) {
					IVUtility.LoadSessionData(dataJson);
				}

			} else Log.e("ZenraVex.Core", "LogEvent request failed! Response = " + serverResponse);
		} catch(Exception e) {
			Log.e("ZenraVex.Core", "LogEvent request failed! " + IVUtility.PrintException(e));
		}
	}
}
