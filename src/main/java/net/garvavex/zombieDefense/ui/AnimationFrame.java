package net.garvavex.zombieDefense.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Wraps one frame bitmap with its draw size and offset, and draws it scaled into place on a
 * Canvas. release recycles the bitmap it owns and releases its GL sprite when one is set.
 */
public class AnimationFrame {

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public int getShiftX()
	{
		return m_shiftX;
	}

	public int getShiftY()
	{
		return m_shiftY;
	}

	public int getId()
	{
		return m_glSprite.getTextureIndex();
	}

	/* Accessible variables */
	public GLSprite getGLSprite()
	{
		return m_glSprite;
	}

	public Bitmap getBitmap()
	{
		return m_bitmap;
	}

	/* Constructors */
	public AnimationFrame(Bitmap bitmap, int shiftX, int shiftY, int width, int height, Rect clipRect, boolean useVbo) {
		m_bitmap = bitmap;
		m_width = width;
		m_height = height;
		m_shiftX = shiftX;
		m_shiftY = shiftY;
		// A null clip means the source is the bitmap area from (0, 0) of the frame's width and
		// height.
		m_clipRect = clipRect == null ? new Rect(0, 0, width, height) : clipRect;
		if (m_atlas != null) {
			m_bitmap = m_atlas.getBitmap();
		}
	}

	public void release() {
		// A bitmap taken from an atlas is not recycled here, and a second release finds it already
		// recycled.
		if (m_atlas == null && m_bitmap != null && !m_bitmap.isRecycled()) {
			m_bitmap.recycle();
		}
		if (m_glSprite != null) {
			m_glSprite.release();
		}
	}

	public void draw(Canvas canvas, int x, int y, Paint p) {
		// The shift offsets the frame from the given position, and the clip area is stretched into
		// width by height there; a recycled bitmap is skipped.
		final int mx = x + m_shiftX;
		final int my = y + m_shiftY;
		if (canvas != null && !m_bitmap.isRecycled())
			canvas.drawBitmap(m_bitmap, m_clipRect, new Rect(mx, my, m_width + mx, m_height + my), p);
	}

	/* Private variables */
	private final int m_width;
	private final int m_height;
	private final int m_shiftX;
	private final int m_shiftY;
	private Bitmap m_bitmap;
	private GLSprite m_glSprite;
	private TextureAtlas m_atlas;
	private final Rect m_clipRect;
}
