/*
 * Common base for game objects: a fixed type code from the constants below, plus a sprite that
 * supplies position, change state, drawing and release. update returns true to stay alive;
 * ObjectArray removes and releases any object whose update returns false.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class ObjectBase {
	
	public static final int 
		NONE = 0,
		ZOMBIE = 1,
		BRAIN = 2,
		DROP = 3,
		WEAPON = 4,
		EFFECT = 5;
	
	private final int m_type;
	public PointF getPosition() {
		return m_sprite.getPosition();
	}
	public void setPosition(float x, float y) {
		m_sprite.setPosition(x, y);
	}
	
	public int getObjectType() {
		return m_type;
	}
	
	protected final SpriteBase m_sprite;
	public SpriteBase getSprite() {
		return m_sprite;
	}
	
	public boolean isChanged() {
		return m_sprite.isChanged();
	}
	
	protected ObjectBase(int objectType, SpriteBase sprite) {
		
		m_type = objectType;
		m_sprite = sprite;
		
	}
	
	public void release() {
		m_sprite.release();
	}
	
	/**
	 * Subclasses call this so the sprite keeps advancing.
	 */
	public boolean update(GameManager context) {
		m_sprite.update();
		return true;
	}
	
	public void draw(GameManager context, Object canvas) {
		m_sprite.draw(canvas);
	}
	
}
