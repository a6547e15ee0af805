/*
 * Freezes zombies on the shelf under the cast point within a horizontal radius and deals a fixed
 * amount of damage through two paths. processSpell applies m_damage at once to any in-range zombie
 * that the inherited FreezeSpell processTarget does not accept. spellFinished deals m_damage to
 * its target and, if that zombie is still frozen, clears its tint and resets its speed to 1.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.zombieDefense.businessLogic.EffectBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameShelf;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class AreaFreezeSpell extends FreezeSpell {
	private float m_radius;
	private int m_damage;

	public AreaFreezeSpell(final String p_id, final ContentManager p_contentManager, final int p_maxCharges, final int p_cooldown, final int p_duration, final int p_damage, final float p_radius, final EffectBase p_effect, final String p_soundId, final int p_splashColor, final int p_splashDuration) {
		super(p_id, TARGET_TYPE_ALL_NO_BOSSES, p_contentManager, p_maxCharges, p_cooldown, p_duration, p_soundId, p_splashColor, p_splashDuration);
		m_radius = p_radius;
		m_damage = p_damage;
	}
	
	@Override
	protected boolean processSpell(final GameManager p_context, final float p_x, final float p_y) {
		boolean result = false;
		
		final GameShelf shelf = p_context.getShelf(p_x, p_y);
		if (shelf != null) {
			p_context.getGameUI().logMessage("Processing area freeze at " + p_x + ", " + p_y + ", radius " + m_radius);
			final List<ZombieBase> zombies = new ArrayList<ZombieBase>();
			shelf.getZombies(zombies, false);
			for(final ZombieBase target : zombies) {
				if (Math.abs(target.getPosition().X-p_x) <= m_radius) {
					// A zombie rejected by processTarget still takes m_damage, and its tint is
					// reset only when damage returns true.
					if (!processTarget(p_context, target)){
						if(target.damage(p_context, m_damage, 0f, false)){
							target.getSprite().colorTint(-1);	
						}
					}
				}
			}
			result = true;
		}
		else {
			p_context.getGameUI().logMessage("No shelf found for spell " + m_id + "!");
		}
		
		return result;
	}
	@Override
	protected void spellFinished(final GameManager p_context, final ObjectBase p_target, final Object p_param) {
		Zombie zombie = (Zombie)p_target;
		// The && keeps damage from being applied to a zombie that is no longer alive. The tint and
		// speed reset runs only when damage returns false.
		if(zombie.isAlive() && !zombie.damage(p_context, m_damage, 0f, false)){
			if (zombie.isFrozen()) {
				zombie.getSprite().colorTint(-1);
				zombie.changeSpeed(1f);
			}
		}
	}
}
