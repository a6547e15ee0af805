/*
 * Base for auto-firing weapons. Each update advances the sprite. Once the attack delay has passed,
 * it plays the attack animation and fires through GameManager.shoot with damage rolled between min
 * and max. Charging weapons defer the shot until that animation ends, tracked by m_needShot and
 * m_shootTime.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.Map;

import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class WeaponBase extends ObjectBase {
	
	private long m_shootTime;
	protected final float m_maxDistance;
	protected final boolean m_haveHeadshot;
	protected int
		m_minDamage,
		m_maxDamage,
		m_attackDelay;
	private long m_lastAttackTime;
	private boolean m_needShot;
	protected final boolean m_charging;
	protected float m_critChance;
	protected final String m_spellId;
	
	public abstract Map<Integer, Integer> initTalents(final GameManager context);
	
	public WeaponBase(SpriteBase sprite, float speed, int minDamage, int maxDamage, boolean charging, float maxDistance, boolean haveHeadshot,  float critChance, String spellId) {
		super(WEAPON, sprite);
		
		m_maxDistance = maxDistance;
		m_haveHeadshot = haveHeadshot;
		m_minDamage = minDamage;
		m_maxDamage = maxDamage;
		// speed is seconds between attacks; for example, 1.5 gives 1500 ms.
		m_attackDelay = (int)(speed * 1000);
		m_sprite.setIdleAnimation(AnimationType.IDLE);
		
		// The first attack waits a full delay after creation.
		m_lastAttackTime = GameTime.Now;
		m_needShot = false;
		
		m_charging = charging;
		m_critChance = critChance;
		m_spellId = spellId;
		
	}
	
	protected void shoot(GameManager context) {
		
		context.shoot(getPosition(), Utils.getRandomInt(m_minDamage, m_maxDamage), 0, m_maxDistance, m_haveHeadshot, m_critChance, m_spellId);
		
	}
	
	@Override
	public boolean update(GameManager context) {
		
		super.update(context);
		
		// Fires the deferred shot once its animation time has passed.
		if (m_needShot && GameTime.Now > m_shootTime) {
			shoot(context);
			m_needShot = false;
		}
		
		final int sinceLastAttack = (int)(GameTime.Now - m_lastAttackTime);
		
		if (sinceLastAttack > m_attackDelay) {
			
			final int duration = m_sprite.playAnimation(AnimationType.ATTACK);
			
			// Charging weapons fire once the shoot animation has finished
			if (!m_needShot && m_charging) {
				
				m_needShot = true;
				
			} else {
				
				shoot(context);
				
			}
			
			// This is also set for immediate shots, but it only matters while a shot is pending.
			m_shootTime = GameTime.Now + duration;
			m_lastAttackTime = GameTime.Now;
			
		}
		
		return true;
		
	}
	
}
