package net.garvavex.zombieDefense.ui;

import android.graphics.Bitmap;

/**
 * Plain stand-in for the OpenGL renderer's texture atlas, which is not rebuilt: no frame is given
 * one while the game draws on a Canvas.
 */
public class TextureAtlas {
	public Bitmap getBitmap() {
		// Always null. Callers get no bitmap from this atlas.
		return null;
	}
}
