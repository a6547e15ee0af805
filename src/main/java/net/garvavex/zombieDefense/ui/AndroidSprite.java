/*
 * Drives one on-screen sprite: it picks animations from its template, advances frames by GameTime
 * elapsed, fades or blinks its alpha, and draws the current frame onto a Canvas with one shared
 * Paint. m_changed records whether anything visible changed since the last draw, which clears it.
 * Position, hit tests and probe points are all measured from the current animation's pivot.
 */
package net.garvavex.zombieDefense.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameTime;

public class AndroidSprite extends SpriteBase {
	public AndroidAnimation getCurrentAnimation()
	{
		return m_currentAnimation;
	}

	public AndroidSpriteTemplate getTemplate()
	{
		return m_template;
	}

	@Override
	public boolean isChanged()
	{
		return m_changed;
	}

	@Override
	public PointF getPosition()
	{
		return m_position;
	}

	@Override
	public void setPosition(float x, float y)
	{
		if (x != m_position.X || y != m_position.Y)
		{
			// Only mark as changed when the integer pixel position moves
			if (!m_changed && (Math.abs((int)x - (int)m_position.X) >= 1.0f || Math.abs((int)y - (int)m_position.Y) >= 1.0f))
			{
				m_changed = true;
			}
			// The exact float is always stored, so sub-pixel steps add up: moving 10.2 to 10.9
			// marks nothing, then 10.9 to 11.1 marks a change.
			m_position.X = x;
			m_position.Y = y;
		}
	}

	@Override
	public void setIdleAnimation(int animationId)
	{
		// An id with no animation in the template is ignored and the old idle id kept; the idle
		// animation starts only when nothing is playing yet.
		AndroidAnimation animation = m_template.getAnimation(animationId);
		if (animation != null)
		{
			m_idleAnimation = animationId;
			if (m_currentAnimation == null)
			{
				playAnimation(animationId);
			}
		}
	}

	@Override
	public int playAnimation(int animationId)
	{
		// Returns the animation's total time in ms, or 0 when the template has none for this id,
		// in which case the current animation keeps playing.
		int result = 0;
		AndroidAnimation animation = m_template.getAnimation(animationId);
		if (animation != null)
		{
			m_currentAnimation = animation;
			m_frame = 0;
			m_changed = true;
			m_lastUpdate = GameTime.Now;
			result = animation.getTime();
		}
		return result;
	}

	@Override
	public int fade(int duration)
	{
		// With m_blink cleared, update ramps alpha linearly from 255 down to 0 over the duration.
		m_fadeStart = GameTime.Now;
		m_fadeEnd = GameTime.Now + duration;
		m_fade = true;
		m_blink = 0;
		return duration;
	}

	// time is in seconds
	@Override
	public void blink(int time)
	{
		// A nonzero m_blink is what makes update use the triangle wave rather than the linear
		// ramp.
		m_fadeEnd = GameTime.Now + (time * 1000);
		m_fadeStart = GameTime.Now;
		m_fade = true;
		m_blink = time;
	}

	/* Constructors */
	public AndroidSprite(AndroidSpriteTemplate template, PointF position) {
		// The PointF is kept, not copied, so setPosition writes into the caller's object. With no
		// animation yet, update and draw do nothing until one is played.
		m_template = template;
		m_position = position;
		m_frame = 0;
		m_color = 0xFFFFFFFF;
		m_alpha = 255;
		m_colorTintFilter = null;
		m_fade = false;
		m_changed = true;
	}

	@Override
	public void release() {
	}

	@Override
	public void update() {
		// The timer resets only when a frame step happens, so calls shorter than a frame keep
		// adding elapsed time.
		int elapsed = (int)(GameTime.Now - m_lastUpdate);
		if (m_currentAnimation != null) {
			if (elapsed > m_currentAnimation.getFrameTime()) {
				// Late updates step several frames at once, e.g. 250 ms at 100 ms per frame moves
				// frame 2 to 4; while paused the frame holds but the timer still resets.
				int frame = m_paused ? m_frame : m_frame + (elapsed / m_currentAnimation.getFrameTime());
				if (frame >= m_currentAnimation.getFrameCount()) {
					// At the end of a non-idle animation, play the idle one from the frame it
					// resets to; an idle animation keeps the out-of-range frame, which drawFrame
					// wraps.
					if (m_currentAnimation.getId() != m_idleAnimation) {
						playAnimation(m_idleAnimation);
						// After a successful playAnimation m_frame is 0; if the idle id has no
						// animation the old frame stays.
						frame = m_frame;
					}
				}
				else {
					frame = frame % m_currentAnimation.getFrameCount();
				}
				
				if (frame != m_frame) {
					m_frame = frame;
					m_changed = true;
				}
				m_lastUpdate = GameTime.Now;
			}
			
			// calculate fade
			if (m_fade && GameTime.Now < m_fadeEnd) {
				int newAlpha;
				if (m_blink != 0) {
					// Triangle wave: alpha runs 255 down to 128 and back each m_blink ms, e.g. at
					// m_blink/2 it is 128.
					newAlpha = (int)(((Math.abs(m_blink - 2*((GameTime.Now - m_fadeStart) % m_blink)) * 127) / m_blink) + 128);
				}
				else {
					// With a 1000 ms fade, 250 ms in gives 255*750/1000 = 191.
					newAlpha = (int)((255*(m_fadeEnd - GameTime.Now)) / (m_fadeEnd - m_fadeStart));
				}
				if (newAlpha < 0) {
					newAlpha = 0;
				}
				if (m_alpha != newAlpha) {
					m_alpha = newAlpha;
					m_changed = true;
				}
			}
			else if (m_fade) {
				// At its end a fade leaves the sprite hidden and a blink leaves it fully shown.
				m_fade = false;
				m_alpha = (m_blink != 0) ? 255 : 0;
				m_changed = true;
			}
		}
	}

	@Override
	public void draw(Object object) {
		// While alpha is 0 or no animation plays, nothing is drawn and m_changed stays set.
		if (m_currentAnimation != null && m_alpha != 0) {
			int x = (int)m_position.X - m_currentAnimation.getPivotX();
			int y = (int)m_position.Y - m_currentAnimation.getPivotY();
			
			// Every sprite shares this Paint, so color, alpha and filter are set again before each
			// draw.
			s_bitmapPaint.setColor(m_color);

			s_bitmapPaint.setAlpha(m_alpha);
			s_bitmapPaint.setColorFilter(m_colorTintFilter);
			m_currentAnimation.drawFrame((Canvas)object, m_frame, x, y, s_bitmapPaint);
			m_changed = false;
		}
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Calculating hitrect
		float fx = m_position.X - m_currentAnimation.getPivotX();
		float fy = m_position.Y - m_currentAnimation.getPivotY();
		// RectF.contains counts the left and top edges as inside but not the right and bottom.
		final RectF targetRect = new RectF(fx, fy, fx + m_currentAnimation.getWidth(), fy + m_currentAnimation.getHeight());

		return targetRect.contains(x, y);
	}
	
	@Override
	public boolean hitTestEx(float x, float y, float xsize, float ysize) {
		// Calculating hitrect
		float fx = (m_position.X - m_currentAnimation.getPivotX()) - ((m_currentAnimation.getWidth() * xsize));
		float fy = (m_position.Y - m_currentAnimation.getPivotY()) - ((m_currentAnimation.getHeight() * ysize));
		final RectF targetRect = new RectF(fx, fy, fx + (m_currentAnimation.getWidth() * ((2 * xsize) + 1)), fy + (m_currentAnimation.getHeight() * ((2 * ysize) + 1)));

		return targetRect.contains(x, y);
	}
	
	@Override
	public boolean hitTestHeight(float y, float height) {
		// Only y is tested, against a band that fraction of the height up from the bottom edge,
		// both ends excluded; 0.25 of 40 pixels covers the lowest 10.
		float maxy = (m_position.Y - m_currentAnimation.getPivotY() + m_currentAnimation.getHeight());
		float miny = maxy - (m_currentAnimation.getHeight() * height);
		return (y > miny && y < maxy);
	}
	
	@Override
	public PointF getPoint(float percentX, float percentY) {
		// The fractions run from the frame's top-left corner, so 0.5, 1 is the bottom centre.
		float x = (m_position.X - m_currentAnimation.getPivotX()) + (m_currentAnimation.getWidth() * percentX);
		float y = (m_position.Y - m_currentAnimation.getPivotY()) + (m_currentAnimation.getHeight() * percentY);
		return new PointF(x, y);
	}
	
	@Override
	public PointF getCollisionPoint() {
		return getPoint(m_template.getCollisionX(), m_template.getCollisionY());
	}

	@Override
	public void pause()
	{
		m_paused = true;
	}

	@Override
	public void resume()
	{
		m_paused = false;
	}

	@Override
	public void colorTint(int color)
	{
		m_color = color;
		// White needs no filter; any other color multiplies each channel through
		// LightingColorFilter with nothing added.
		m_colorTintFilter = (color == 0xFFFFFFFF) ? null : new LightingColorFilter(color, 0);
	}

	@Override
	public void setPercent(float percent)
	{
		// Jumps by progress: 0.5 of 8 frames is frame 4, and 1.0 wraps to frame 0.
		m_frame = ((int)(m_currentAnimation.getFrameCount() * percent)) % m_currentAnimation.getFrameCount();
	}

	/* Static defines */
	private static final Paint s_bitmapPaint = new Paint();
	static {
		// With filtering, dither and anti-aliasing off, frames are drawn pixel for pixel.
		s_bitmapPaint.setFilterBitmap(false);
		s_bitmapPaint.setDither(false);
		s_bitmapPaint.setAntiAlias(false);
	}

	/* Private variables */
	private PointF m_position;
	private AndroidAnimation m_currentAnimation;
	private int m_idleAnimation;
	private final AndroidSpriteTemplate m_template;
	private long m_lastUpdate;
	private int m_frame;
	private int m_color;
	private int m_alpha;
	private long m_fadeStart;
	private long m_fadeEnd;
	private int m_blink;
	private boolean m_fade;
	private boolean m_changed;
	private ColorFilter m_colorTintFilter;
	private boolean m_paused;
}
