/*
 * Damages every zombie on the shelf under the cast point whose horizontal distance from the cast X
 * is within a radius. initTalents can first scale that radius by a talent percentage. processSpell
 * then hands each zombie in range to the inherited processTarget, so the damage roll and crit
 * logic come from DamageSpell.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameShelf;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class AreaDamageSpell extends DamageSpell {
	/**
	 * Half-width of the hit zone along X. Only the X axis is compared in processSpell, so a
	 * zombie's height on the shelf does not matter.
	 */
	protected float m_radius;

	public AreaDamageSpell(final String p_id, final ContentManager p_contentManager, final int p_maxCharges, final int p_cooldown, final int p_minDamage, final int p_maxDamage, final float p_critChance, final float p_radius, final String p_effectId, final String p_soundId, final int p_splashColor, final int p_splashDuration) {
		super(p_id, 
			  TARGET_TYPE_SHELF,
			  p_maxCharges, p_cooldown, p_minDamage, p_maxDamage, p_critChance, p_effectId, p_soundId, p_splashColor, p_splashDuration);
		m_minDamage = p_minDamage;
		m_maxDamage = p_maxDamage;
		m_critChance = p_critChance;
		m_radius = p_radius;
	}

	@Override
	public Map<Integer, Integer> initTalents(final GameManager p_context) {
		final Map<Integer, Integer> talents = super.initTalents(p_context);
		// spell radius modifier in percent
		final int radiusModPct = Utils.getInt(talents, TalentBase.TALENT_SPELL_RADIUS);
		if (radiusModPct != 0) {
			// Scales by (percent + 100) / 100, so a talent of 20 turns radius 3 into 3.6 and -50
			// halves it. The 100f keeps the division in floating point.
			m_radius = m_radius * (radiusModPct + 100) / 100f;
		}
		
		p_context.getGameUI().logMessage("Spell " + m_id + ", radius mod " + radiusModPct);
		
		return talents;
	}
	
	@Override
	protected boolean processSpell(final GameManager p_context, final float p_x, final float p_y) {
		boolean result = false;
		
		final GameShelf shelf = p_context.getShelf(p_x, p_y);
		if (shelf != null) {
			p_context.getGameUI().logMessage("Processing area cast at " + p_x + ", " + p_y + ", radius " + m_radius);
			final List<ZombieBase> zombies = new ArrayList<ZombieBase>();
			shelf.getZombies(zombies, false);
			for(final ZombieBase target : zombies) {
				if (Math.abs(target.getPosition().X-p_x) <= m_radius) {
					processTarget(p_context, target);
				}
			}
			// True once a shelf is found, even if no zombie was in range; false only when the
			// point lies on no shelf.
			result = true;
		}
		else {
			p_context.getGameUI().logMessage("No shelf found for spell " + m_id + "!");
		}
		
		return result;
	}
}
