package net.garvavex.zombieDefense.ui;

/**
 * Plain stand-in for the OpenGL renderer's texture loader, which is not rebuilt: the Canvas
 * path loads its bitmaps itself, so there is no atlas to load.
 */
public class TextureManager {
	public static void loadAtlasTexture() {
	}
}
