/*
 * A damage spell aimed at a whole shelf: each zombie the manager returns for the shelf target at
 * the point is hit through processTarget. When a hit lands and a hit effect is set, a living
 * zombie is pushed back by 100, and a hit effect tinted with 0x80FF40 is spawned at it.
 */
package net.garvavex.zombieDefense.content;

import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class ShelfDamageSpell extends DamageSpell {

	private final EffectTemplate m_hitEffect;

	public ShelfDamageSpell(String id, ContentManager contentManager, int maxCharges, int cooldown, int minDamage, int maxDamage, float critChance, String effectId,
	                        String soundId, int splashColor, int splashDuration, final String hitEffectId) {
		super(id, TARGET_TYPE_SHELF, maxCharges, cooldown, minDamage, maxDamage, critChance, effectId, soundId,
				splashColor, splashDuration);
		m_hitEffect = contentManager.getEffect(hitEffectId);
	}

	@Override
	protected boolean processSpell(GameManager gameManager, float x, float y) {
		List<ZombieBase> zombies = gameManager.getZombies(m_targetType, x, y);
		for (final ZombieBase zombie : zombies) {
			boolean result = processTarget(gameManager, zombie);
			if (result && m_hitEffect != null) {
				if (zombie.isAlive()) {
					((Zombie) zombie).pushBack(100);
				}
				// The effect's x is the zombie sprite's x moved left by the distance between its
				// sprite points at 0.05 and 0. Its y is the spell's y, not the zombie's.
				PointF attackPosition = new PointF(zombie.getSprite().getPosition().X -
						zombie.getSprite().getPoint(0.05f, 0).X +
						zombie.getSprite().getPoint(0, 0).X, y);
				Effect effect = m_hitEffect.createEffect(gameManager.getGameUI(), attackPosition, zombie);
				effect.getSprite().colorTint(0x80FF40);
				gameManager.addEffect(effect);
			}
		}
		// Reports success even when the shelf held no zombies.
		return true;
	}

}
