/*
 * Holds the fixed stats of one attacker type plus a weighted loot list, and creates Zombie
 * instances from them. The stats are final and set once in the constructor, while the loot list
 * grows through addLoot. createZombie passes every stat and that list to the Zombie constructor,
 * along with the spawn position, target and shelf index given by the caller.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.ui.GameUI;

public final class AttackerTemplate {
	/**
	 * Each entry pairs a loot template with its drop chance, which is read from the template once,
	 * when the entry is added.
	 */
	private List<Pair<Float,LootTemplate>> m_loot = new ArrayList<Pair<Float,LootTemplate>>();
	
	// --------------------------- Members --------------------------
	private final String m_id;
	private final String m_spriteId;
	private final float m_speed;
	private final float m_attackSpeed;
	private final int m_minDamage;
	private final int m_maxDamage;
	private final float m_chance;
	private final int m_health;
	private final boolean m_boss;
	private final boolean m_mech;
	private final boolean m_horizontal;
	private final float m_maxHeight;
	private final float m_headHeight;

	// --------------------------- Public methods -------------------
	public AttackerTemplate(final String p_id, final String p_spriteId, final float p_speed, final float p_attackSpeed, final int p_minDamage, final int p_maxDamage, final int p_health, final boolean p_boss, final boolean p_mech, final boolean p_horizontal, final float p_maxHeight, final float p_headHeight, final float p_chance) {
		m_id = p_id;
		m_spriteId = p_spriteId;
		m_speed = p_speed;
		m_attackSpeed = p_attackSpeed;
		m_minDamage = p_minDamage;
		m_maxDamage = p_maxDamage;
		m_chance = p_chance;
		m_health = p_health;
		m_boss = p_boss;
		m_mech = p_mech;
		m_horizontal = p_horizontal;
		m_maxHeight = p_maxHeight;
		m_headHeight = p_headHeight;
	}
	
	public String getId() {
		return m_id;
	}
	
	public String getSpriteId() {
		return m_spriteId;
	}
	
	public float getChance() {
		return m_chance;
	}
	
	/**
	 * @return the loot
	 */
	public List<Pair<Float, LootTemplate>> getLoot() {
		// Returns the internal list itself, so anything a caller adds or removes changes what
		// later createZombie calls hand over.
		return m_loot;
	}
	
	/**
	 * @return the health
	 */
	public int getHealth() {
		return m_health;
	}
	
	public int getMinDamage() {
		return m_minDamage;
	}
	
	public int getMaxDamage() {
		return m_maxDamage;
	}
	
	public float getSpeed() {
		return m_speed;
	}
	
	public float getAttackSpeed() {
		return m_attackSpeed;
	}
	
	/**
	 * @return the maxHeight
	 */
	public float getMaxHeight() {
		return m_maxHeight;
	}

	/**
	 * @return the headHeight
	 */
	public float getHeadHeight() {
		return m_headHeight;
	}

	/**
	 * @return the boss
	 */
	public boolean isBoss() {
		return m_boss;
	}

	/**
	 * @return the mech
	 */
	public boolean isMech() {
		return m_mech;
	}

	/**
	 * @return the horizontal
	 */
	public boolean isHorizontal() {
		return m_horizontal;
	}
	
	public void addLoot(final LootTemplate p_template) {
		// There is no duplicate check, so adding the same template twice gives it two entries.
		m_loot.add(new Pair<Float, LootTemplate>(p_template.getChance(), p_template));
	}

	public Zombie createZombie(final GameUI p_gameUi, final PointF p_position, final PointF p_target, final int p_shelf) {
		// The argument order must match the Zombie constructor: the loot list goes last, and
		// m_chance is not passed.
		return new Zombie(p_gameUi, m_spriteId, p_position, p_target, p_shelf, m_health, m_speed, m_attackSpeed, m_minDamage, m_maxDamage, m_boss, m_mech, m_horizontal, m_maxHeight, m_headHeight, m_loot);
	}
}
