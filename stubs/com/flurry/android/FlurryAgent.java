package com.flurry.android;

import android.content.Context;

/**
 * Plain stand-in for the Flurry analytics agent, whose service is not reachable here: sessions
 * are started and ended without being reported anywhere.
 */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
