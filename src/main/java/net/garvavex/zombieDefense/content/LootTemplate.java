/*
 * Holds the fixed settings for one kind of loot drop and builds Loot instances from them at a
 * given position. Drop chance and minimum level are only exposed through getters, and createLoot
 * passes every other setting on to Loot.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.ui.GameUI;

public class LootTemplate {

	private final String m_id;
	private final String m_spriteId;
	private final int m_lootType;
	private final int m_lootValue;
	private final float m_chance;
	private final int m_minLevel;
	private final int m_lifeTime;
	private final String m_hintId;
	private final int m_hintColor;

	public String getId() {
		return m_id;
	}

	public float getChance() {
		return m_chance;
	}

	public String getSpriteId() {
		return m_spriteId;
	}

	public int getLootType() {
		return m_lootType;
	}

	public int getLootValue() {
		return m_lootValue;
	}

	public int getLifeTime() {
		return m_lifeTime;
	}

	public int getMinLevel() {
		return m_minLevel;
	}

	public int getHintColor() {
		return m_hintColor;
	}

	public String getHintId() {
		return m_hintId;
	}

	public LootTemplate(String id, String spriteId, int lifeTime, int lootType, int lootValue,
	                    float chance, int minLevel, String hintId, int hintColor) {
		m_id = id;
		m_lifeTime = lifeTime;
		m_spriteId = spriteId;
		m_lootType = lootType;
		m_lootValue = lootValue;
		m_minLevel = minLevel;
		m_chance = chance;
		m_hintId = hintId;
		m_hintColor = hintColor;
	}

	public Loot createLoot(GameUI gameUi, PointF position) {
		// The template's lifetime is multiplied by 1000 here, so a template lifetime of 5 gives
		// the Loot a lifetime of 5000.
		return new Loot(gameUi, m_spriteId, position, m_lifeTime * 1000, m_lootType, m_lootValue, m_hintId, m_hintColor);
	}
}
