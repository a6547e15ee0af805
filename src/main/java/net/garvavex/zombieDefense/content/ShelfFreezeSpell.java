/*
 * Freezes the zombies on a shelf. A living zombie that is not yet frozen gets a horizontal or
 * vertical freeze effect, is stopped, is tinted, and has spellFinished scheduled after the
 * duration. A zombie that is already frozen takes the damage instead. When the scheduled action
 * runs, a living zombie takes the damage again; if damage returns false and the zombie is still
 * frozen, its tint and speed are restored.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.zombieDefense.businessLogic.EffectBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class ShelfFreezeSpell extends FreezeSpell {

	private int m_damage;

	public ShelfFreezeSpell(String id, ContentManager contentManager, int maxCharges, int cooldown, int duration, int damage, EffectBase effect, String soundId,
	                        int splashColor, int splashDuration) {
		super(id, TARGET_TYPE_SHELF, contentManager, maxCharges, cooldown, duration, soundId, splashColor, splashDuration);
		m_damage = damage;
	}

	@Override
	protected boolean processTarget(GameManager gameManager, ZombieBase target) {
		Zombie zombie = ((Zombie) target);
		if (zombie.isAlive()) {
			if (zombie.isFrozen()) {
				// The white tint is reset only when damage returns true.
				if (target.damage(gameManager, m_damage, 0, false))
					target.getSprite().colorTint(0xFFFFFFFF);
			} else {
				// The effect gets the duration in whole seconds, so a duration of 3500 becomes 3.
				if (zombie.isHorizontal())
					gameManager.addEffect(m_freezeHorizontal.createEffect(gameManager.getGameUI(), zombie.getPosition(), zombie, m_duration / 1000));
				else
					gameManager.addEffect(m_freezeVertical.createEffect(gameManager.getGameUI(), zombie.getPosition(), zombie, m_duration / 1000));
				zombie.changeSpeed(0);
				zombie.getSprite().colorTint(0xFF36A9C9);
				gameManager.addAction(new SpellBase.SpellFinishedAction(this, zombie, m_duration, null));
				// Only a newly frozen zombie counts as a successful target; hitting one that is
				// already frozen returns false.
				return true;
			}
		}

		return false;
	}

	@Override
	protected void spellFinished(GameManager gameManager, ObjectBase target, Object param) {
		Zombie zombie = (Zombie) target;
		if (zombie.isAlive() && !zombie.damage(gameManager, m_damage, 0, false) && zombie.isFrozen()) {
			zombie.getSprite().colorTint(0xFFFFFFFF);
			// A speed factor of 1 undoes the changeSpeed(0) applied in processTarget.
			zombie.changeSpeed(1);
		}
	}

}
