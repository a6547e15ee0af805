/*
 * Base for player spells with limited charges. cast spends a charge when processSpell accepts;
 * addCharges refills up to the maximum; initTalents applies this spell's talent modifiers to
 * cooldown and maximum charges. The default processSpell asks GameManager for zombies matching the
 * target-type bit mask at the cast point and passes each to processTarget. SpellFinishedAction
 * lets a subclass schedule a later spellFinished call.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.List;
import java.util.Map;

public abstract class SpellBase {
	
	/**
	 * Bit flags combined into target types.
	 */
	public static final int
		TARGET_FLAG_MOBS = 1,
		TARGET_FLAG_BOSSES = 2,
		TARGET_FLAG_MECHS = 4,
		TARGET_FLAG_ODD = 8,
		TARGET_FLAG_ONLY_SHELF = 16,
		TARGET_FLAG_ONLY_AREA = 32,
		TARGET_TYPE_ALL = TARGET_FLAG_MOBS | TARGET_FLAG_BOSSES | TARGET_FLAG_MECHS,
		TARGET_TYPE_ODD = TARGET_TYPE_ALL | TARGET_FLAG_ODD,
		TARGET_TYPE_ODD_NO_BOSSES = TARGET_FLAG_MOBS | TARGET_FLAG_ODD,
		TARGET_TYPE_ALL_NO_BOSSES = TARGET_FLAG_MOBS,
		TARGET_TYPE_SHELF = TARGET_TYPE_ALL | TARGET_FLAG_ONLY_SHELF,
		TARGET_TYPE_SHELF_NO_BOSSES = TARGET_TYPE_ALL_NO_BOSSES | TARGET_FLAG_ONLY_SHELF,
		TARGET_TYPE_AREA = TARGET_TYPE_ALL | TARGET_FLAG_ONLY_AREA,
		TARGET_TYPE_NONE = 0,
		SPELL_DAMAGE = 1,
		SPELL_MINE = 2,
		SPELL_FREEZE = 3;
	
	protected int m_charges;
	public int getCharges() {
		return m_charges;
	}
	
	protected int m_maxCharges;
	public int getMaxCharges() {
		return m_maxCharges;
	}
	
	protected final int m_targetType;
	
	protected final int m_type;
	public int getSpellType() {
		return m_type;
	}
	
	protected int m_cooldown;
	public int getCooldown() {
		return m_cooldown;
	}
	
	protected final String m_id;
	public String getId() {
		return m_id;
	}
	
	protected String m_effectId;
	public String getEffectId() {
		return m_effectId;
	}
	
	private final String m_soundId;
	public String getSoundId() {
		return m_soundId;
	}
	
	private final int m_splashColor;
	public int getSplashColor() {
		return m_splashColor;
	}
	
	private final int m_splashDuration;
	public int getSplashDuration() {
		return m_splashDuration;
	}
	
	public SpellBase(String id, int type, int maxCharges, int targetType, int cooldown, String effectId, String soundId, int splashColor, int splashDuration) {
		
		m_id = id;
		// Spells start fully charged.
		m_charges = maxCharges;
		m_maxCharges = maxCharges;
		m_targetType = targetType;
		m_type = type;
		m_cooldown = cooldown;
		m_effectId = effectId;
		m_soundId = soundId;
		m_splashColor = splashColor;
		m_splashDuration = splashDuration;
		
	}
	
	public Map<Integer, Integer> initTalents(final GameManager context) {
		
		final Map<Integer, Integer> talents = context.getTalents(new String[]{"spells",m_id});
		
		final int cooldown = Utils.getInt(talents, TalentBase.TALENT_SPELL_COOLDOWN);
		final int maxCharges = Utils.getInt(talents, TalentBase.TALENT_SPELL_CHARGES);
		
		if (cooldown != 0) {
			// The cooldown talent is in seconds while m_cooldown is in milliseconds. For example,
			// 5000 with a talent of 2 gives 3000, and the result is clamped at 0.
			m_cooldown -= cooldown * 1000;
			if (m_cooldown < 0)
				m_cooldown = 0;
		}
		
		// Raises only the maximum; current charges stay unchanged until addCharges.
		if (maxCharges != 0)
			m_maxCharges += maxCharges;
		
		context.getGameUI().logMessage("Spell " + m_id + " get cooldown mod " + cooldown + ", charges mod " + maxCharges);
		
		return talents;
		
	}
	
	public boolean cast(GameManager context, float x, float y) {
		
		boolean succeeded = false;
		
		// No charge is spent when there are no charges left or processSpell declines.
		if (m_charges > 0)
			if (processSpell(context, x, y)) {
				m_charges--;
				succeeded = true;
			}
		
		return succeeded;
		
	}
	
	public static class SpellFinishedAction extends Action {
		
		private final SpellBase m_spell;
		private final ObjectBase m_target;
		private final Object m_param;
		
		/**
		 * duration goes to the Action base; run passes the stored target and param to the spell's
		 * spellFinished.
		 */
		public SpellFinishedAction(SpellBase spell, ObjectBase target, int duration, Object param) {
			super(duration);
			m_target = target;
			m_spell = spell;
			m_param = param;
		}
		
		@Override
		public void run(GameManager context) {
			m_spell.spellFinished(context, m_target, m_param);
		}
		
	}
	
	protected void spellFinished(GameManager context, ObjectBase target, Object param) {
		
	}
	
	/**
	 * @return true to accept, false - decline
	 */
	protected boolean processTarget(GameManager context, ZombieBase target) {
		return false;
	}
	
	/**
	 * @return true to accept, false - decline
	 */
	protected boolean processSpell(GameManager context, float x, float y) {
		
		// processTarget results are ignored and true is returned even with no targets, so a
		// default cast spends a charge.
		final List<ZombieBase> targets = context.getZombies(m_targetType, x, y);
		
		for (ZombieBase target : targets)
			processTarget(context, target);
		
		return true;
		
	}
	
	/**
	 * Clamps to the maximum and reports whether the count changed. For example, 2 of 3 plus 5
	 * becomes 3 and returns true, while a full spell returns false.
	 */
	public boolean addCharges(int value) {
		
		boolean succeeded = false;
		
		int newCharges = m_charges + value;
		if (newCharges > m_maxCharges)
			newCharges = m_maxCharges;
		
		if (newCharges != m_charges) {
			m_charges = newCharges;
			succeeded = true;
		}
		
		return succeeded;
		
	}
	
}
