/*
 * Holds one animation's timing and scaled geometry, built from a sprite atlas with a scale, speed
 * and pivot. It draws a chosen frame only after setFrames has attached frame bitmaps. Until then,
 * drawFrame does nothing and isLoaded reports false, and passing null to setFrames returns it to
 * that state.
 */
package net.garvavex.zombieDefense.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.garvavex.zombieDefense.content.SpriteAtlasReader;

public class AndroidAnimation {

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public int getPivotX()
	{
		return m_pivotX;
	}

	public int getPivotY()
	{
		return m_pivotY;
	}

	public int getId()
	{
		return m_id;
	}

	public int getTime() {
		return m_time;
	}

	public int getFrameTime() {
		return m_frameTime;
	}

	public int getFrameCount()
	{
		return m_frameCount;
	}

	public boolean isLoaded()
	{
		return m_frames != null;
	}

	public SpriteAtlasReader.SpriteAtlas getSpriteAtlas() {
		return m_spriteAtlas;
	}

	public String getResourceId()
	{
		return m_resourceId;
	}

	public void setFrames(AnimationFrame[] frames)
	{
		m_frames = frames;
		if (frames != null)
		{
			// Stretch the frame time so the loaded frames cover the same total duration
			m_frameTime = (int)(m_frameCount * 1000 / (m_speed * frames.length));
			// With 12 frames at speed 10 and 6 loaded frames, the frame time becomes
			// 12*1000/(10*6) = 200 ms. The count is updated only after that line, since the line
			// above needs the old count; m_time is not changed.
			m_frameCount = frames.length;
		}
	}

	public AnimationFrame[] getFrames()
	{
		return m_frames;
	}

	public AndroidAnimation(int id, SpriteAtlasReader.SpriteAtlas spriteAtlas, String resourceId, float speed, int frameCount, float scale, float pivotX, float pivotY) {
		m_id = id;
		m_spriteAtlas = spriteAtlas;
		m_resourceId = resourceId;
		m_speed = speed;
		// Size and pivot are in scaled pixels: a 64x48 atlas at scale 0.5 with pivot 0.5, 1 gives
		// 32x24 with pivot (16, 24).
		m_width = (int)(spriteAtlas.getOriginalWidth() * scale);
		m_height = (int)(spriteAtlas.getOriginalHeight() * scale);
		m_pivotX = (int)(m_width * pivotX);
		m_pivotY = (int)(m_height * pivotY);
		m_frameCount = frameCount;
		// Speed in frames per second becomes milliseconds per frame, so speed 10 gives 100 ms and,
		// with 12 frames, a total of 1200 ms. A speed of 0 gives an infinite quotient, which the
		// int cast turns into Integer.MAX_VALUE.
		m_frameTime = (int)(1000.0f / m_speed);
		m_time = m_frameCount * m_frameTime;
	}

    public void drawFrame(Canvas canvas, int frame, int x, int y, Paint p) {
		// The index wraps by the frame count, so frame 13 of 6 frames draws frame 1.
		if (m_frames != null)
			m_frames[frame % m_frameCount].draw(canvas, x, y, p);
	}

	/* Private variables */
	private final int m_id;
	private final SpriteAtlasReader.SpriteAtlas m_spriteAtlas;
	private final String m_resourceId;
	private final float m_speed;
	private final int m_width;
	private final int m_height;
	private final int m_pivotX;
	private final int m_pivotY;
	private int m_frameCount;
	private int m_frameTime;
	private final int m_time;
	private AnimationFrame[] m_frames;
}
