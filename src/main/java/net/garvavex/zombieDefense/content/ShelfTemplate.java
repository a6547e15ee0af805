/*
 * An immutable description of a shelf: its position, sprite id and starting health, exposed only
 * through getters.
 */
package net.garvavex.zombieDefense.content;

public final class ShelfTemplate {

	private final float m_posX;
	private final float m_posY;
	private final String m_spriteId;
	private final int m_health;

	public int getHealth() {
		return m_health;
	}

	public float getPosX() {
		return m_posX;
	}

	public float getPosY() {
		return m_posY;
	}

	public String getSpriteId() {
		return m_spriteId;
	}

	public ShelfTemplate(float posx, float posy, String spriteId, int health) {
		m_posX = posx;
		m_posY = posy;
		m_spriteId = spriteId;
		m_health = health;
	}

}
