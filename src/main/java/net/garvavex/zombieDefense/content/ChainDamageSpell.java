/*
 * Strikes a list of zombies from the game manager one after another, with damage falling by a
 * quarter after each successful hit, and spawns an optional hit effect on each. processSpell
 * passes the falling multiplier to its own three-argument processTarget, which rolls, crits and
 * scales the damage.
 */
package net.garvavex.zombieDefense.content;

import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class ChainDamageSpell extends DamageSpell {
	private final EffectTemplate m_hitEffect;
	
	public ChainDamageSpell(final String p_id, final ContentManager p_contentManager, final int p_maxCharges, final int p_cooldown, final int p_minDamage, final int p_maxDamage, final float p_critChance, final String p_effectId, final String p_soundId, final int p_splashColor, final int p_splashDuration, final String p_hitEffect) {
		super(p_id, 
				TARGET_TYPE_SHELF, p_maxCharges, p_cooldown, p_minDamage, p_maxDamage, p_critChance, p_effectId, p_soundId, p_splashColor, p_splashDuration);
		
		// processSpell checks this for null before creating an effect, so a spell without a hit
		// effect still deals damage.
		m_hitEffect = p_contentManager.getEffect(p_hitEffect);
	}

	@Override
	protected boolean processSpell(final GameManager p_context, final float p_x, final float p_y) {
		final List<ZombieBase> zombies = p_context.getZombies(m_targetType, p_x, p_y);
		
		// each further hit target takes a quarter less damage
		float multiplier = 1f;
		for(final ZombieBase target : zombies) {
			// Dead zombies return false here and do not use up a step, so the hits go 1, 0.75,
			// 0.5, 0.25 and the loop stops after the fourth.
			if (processTarget(p_context, target, multiplier)) {
				if(m_hitEffect != null){
					final PointF attackPosition = new PointF(target.getSprite().getPosition().X - target.getSprite().getPoint(0.05f,0).X + target.getSprite().getPoint(0,0).X, p_y);
					p_context.addEffect(m_hitEffect.createEffect(p_context.getGameUI(), attackPosition, target));
				}
				
				multiplier -= 0.25f;
				if (multiplier <= 0f)
					break;
			}
		}
		
		// Returns true even when no zombie was found.
		return true;
	}
	
	protected boolean processTarget(final GameManager p_context, final ZombieBase p_target, final float p_multiplier) {
		boolean result = false;
		
		if (p_target.isAlive()) {
			int damage = Utils.getRandomInt(m_minDamage, m_maxDamage);
			
			if (Utils.getChance(m_critChance))
				damage *= 2;
			
			// The compound assignment truncates back to int, so 7 × 0.75 = 5.25 becomes 5. A crit
			// doubles the damage before this scaling.
			damage *= p_multiplier;
			
			p_target.damage(p_context, damage, 0f, false);
			result = true;
		}
		
		return result;
	}
}
