package net.garvavex.zombieDefense.ui;

/**
 * Plain stand-in for the OpenGL renderer, which is not rebuilt: BuildSettings.USE_GL is false and
 * the game draws on a Canvas, so nothing here draws.
 */
public class GLHelper {
	/**
	 * Ignores every argument; no tint is applied.
	 */
	public static void setGlobalTint(int red, int green, int blue, int alpha, boolean enabled) {
	}
}
