/*
 * Holds constant switches for ads, sound, keeping the screen on, GL and debugging, plus static
 * init, ad, resume and pause hooks whose bodies are empty.
 */
package com.zaldaren.cowboyjed;

import android.app.Activity;

public class BuildSettings {

public final static String TAG = "ZombieDefense";

public final static String FLURRYID = "YOUR_FLURRY_API_KEY";
public final static boolean USE_ADS = false;
public final static boolean USE_SOUND = true;
public final static boolean USE_KEEP_SCREEN = true;
public final static boolean USE_GL = false;

public final static boolean DEBUG = false;

public static void Init(Activity instance) {
}

/**
 * The body is empty, so the three flags have no effect.
 */
public static void ShowAd(boolean show, boolean top, boolean center) {
}

public static void Resume() {
}

public static void Pause() {
}

}
