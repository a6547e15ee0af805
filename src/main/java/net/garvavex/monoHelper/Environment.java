package net.garvavex.monoHelper;

import android.os.SystemClock;

/**
 * Port of .NET's Environment: only the millisecond clock
 */
public final class Environment {

	private Environment() {
	}

	/**
	 * Milliseconds since boot, not counting deep sleep. It never goes backwards, so differences
	 * between two calls are safe to use as elapsed time.
	 */
	public static long TickCount() {
		return SystemClock.uptimeMillis();
	}
}
