package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.monoHelper.Environment;

/**
 * GameTime provides functionality to have coordinated time across the game
 */
public final class GameTime {
	/**
	 * Maximal value for long number
	 */
	public final static long MaxValue = Long.MAX_VALUE;
	/**
	 * Current game time
	 */
	public static long Now = 0l;
	/**
	 * Start time
	 */
	private final static long s_startTime = Environment.TickCount();
	/**
	 * Pause start time
	 */
	private static long s_pauseStart = 0;
	/**
	 * Pause offset
	 */
	private static long s_pauseShift = 0;

	private GameTime() {
	}

	public static void updateNow() {
		// Now excludes all time spent paused, so game timers stop during a pause.
		Now = Environment.TickCount() - s_startTime - s_pauseShift;
	}

	public static void pause() {
		// s_pauseStart of 0 means not paused, so repeated pause calls keep the first start.
		if (s_pauseStart == 0) {
			s_pauseStart = Environment.TickCount();
		}
	}

	public static void resume() {
		if (s_pauseStart != 0) {
			// Each pause's length is added to the running shift before Now is refreshed.
			s_pauseShift += Environment.TickCount() - s_pauseStart;
			s_pauseStart = 0;
		}
		updateNow();
	}
}
