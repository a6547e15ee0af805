/*
 * Abstract picture of a game object, as used by the business logic. Its members cover position,
 * idle and one-off animations, fading and blinking, hit tests by point, box and height, points
 * within the sprite, per-frame update and draw, pause and resume, tinting and a percent value.
 * draw() takes an untyped Object, so each subclass decides what it draws onto.
 */
package net.garvavex.zombieDefense.ui;

import net.garvavex.monoHelper.PointF;

/**
 * A game object's picture, as the business logic sees it
 */
public abstract class SpriteBase {
	public abstract boolean isChanged();

	public abstract PointF getPosition();

	public abstract void setPosition(float x, float y);

	public abstract void setIdleAnimation(int animationId);

	public abstract int playAnimation(int animationId);

	public abstract int fade(int duration);

	public abstract void blink(int time);

	public abstract void release();

	public abstract void update();

	public abstract void draw(Object object);

	public abstract boolean hitTest(float x, float y);

	public abstract boolean hitTestEx(float x, float y, float xsize, float ysize);

	public abstract boolean hitTestHeight(float y, float height);

	public abstract PointF getPoint(float percentX, float percentY);

	public abstract PointF getCollisionPoint();

	public abstract void pause();

	public abstract void resume();

	public abstract void colorTint(int color);

	public abstract void setPercent(float percent);
}
