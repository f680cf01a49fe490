// Stand-in for the Flurry analytics SDK's FlurryAgent: keeps what it is given (API key, log
// settings, open sessions, logged events) in memory and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

	private static String sApiKey;
	private static boolean sLogEnabled;
	private static int sLogLevel;
	private static int sSessions;
	private static final List<String> sEvents = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static class Builder {

		private boolean mLogEnabled;
		private int mLogLevel = Log.WARN;

		public Builder withLogEnabled(boolean enabled) {
			mLogEnabled = enabled;
			return this;
		}

		public Builder withLogLevel(int level) {
			mLogLevel = level;
			return this;
		}

		public void build(Context context, String apiKey) {
			synchronized (FlurryAgent.class) {
				sApiKey = apiKey;
				sLogEnabled = mLogEnabled;
				sLogLevel = mLogLevel;
			}
		}
	}

	public static synchronized void onStartSession(Context context) {
		sSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		sSessions--;
	}

	public static synchronized FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		sEvents.add(eventId + " " + new TreeMap<String, String>(parameters) + (timed ? " timed" : ""));
		return FlurryEventRecordStatus.kFlurryEventRecorded;
	}

	public static synchronized void endTimedEvent(String eventId, Map<String, String> parameters) {
		sEvents.add(eventId + " " + new TreeMap<String, String>(parameters) + " ended");
	}

	public static synchronized String getApiKey() {
		return sApiKey;
	}

	public static synchronized boolean getLogEnabled() {
		return sLogEnabled;
	}

	public static synchronized int getLogLevel() {
		return sLogLevel;
	}

	/** The number of sessions started and not yet ended. */
	public static synchronized int getSessions() {
		return sSessions;
	}

	/** Each logged event as "name {parameters}", with " timed" or " ended" for timed events. */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(sEvents);
	}
}
