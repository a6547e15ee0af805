/*
 * A talent entry holds a type code, a target string and a value. The type codes are also the keys
 * of the talent maps that SpellBase.initTalents reads for cooldown and charge bonuses.
 */
package net.garvavex.zombieDefense.businessLogic;

public class TalentBase {
	
	public static final int
		TALENT_WEAPON_DAMAGE = 1,
		TALENT_WEAPON_DAMAGE_PCT = 2,
		TALENT_WEAPON_ATTACK_SPEED = 3,
		TALENT_WEAPON_CRIT_CHANCE = 4,
		TALENT_SPELL_DAMAGE = 5,
		TALENT_SPELL_DAMAGE_PCT = 6,
		TALENT_SPELL_BOSS_DAMAGE = 7,
		TALENT_SPELL_CRIT_CHANCE = 8,
		TALENT_SPELL_COOLDOWN = 9,
		TALENT_BRAIN_HEALTH = 10,
		TALENT_SPELL_DURATION = 12,
		TALENT_SPELL_CHARGES = 13,
		TALENT_SPELL_RADIUS = 14;
	
	private final int m_type;
	public int getType() {
		return m_type;
	}
	
	private final String m_target;
	public String getTarget() {
		return m_target;
	}
	
	private final int m_value;
	public int getValue() {
		return m_value;
	}
	
	public TalentBase(int type, String target, int value) {
		
		m_type = type;
		m_target = target;
		m_value = value;
		
	}
	
}
