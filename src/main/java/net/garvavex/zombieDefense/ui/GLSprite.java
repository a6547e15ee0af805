package net.garvavex.zombieDefense.ui;

/**
 * Plain stand-in for the OpenGL renderer's sprite, which is not rebuilt: no frame is given one
 * while the game draws on a Canvas.
 */
public class GLSprite {
	/**
	 * Always 0, since no sprite holds a texture.
	 */
	public int getTextureIndex() {
		return 0;
	}

	public void release() {
	}
}
