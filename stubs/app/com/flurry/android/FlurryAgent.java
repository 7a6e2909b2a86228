/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had
 * here. It only has the calls utils/FlurryLog.java makes, and they do nothing: nothing is
 * collected or sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventName) {
	}

	public static void onEvent(String eventName, Map<String, String> parameters) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}
}
