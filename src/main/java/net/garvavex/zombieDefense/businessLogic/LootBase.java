/*
 * Base for timed pickups. Each starts active with a despawn time of now plus lifeTime and can be
 * taken at most once. It then gets an exit animation, after which update returns false so
 * ObjectArray removes it.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class LootBase extends ObjectBase {
	
	private long m_despawnTime;
	
	private boolean m_active;
	public boolean isActive() {
		return m_active;
	}
	
	public LootBase(SpriteBase sprite, int lifeTime) {
		super(DROP, sprite);
		
		m_despawnTime = GameTime.Now + lifeTime;
		m_active = true;
		
		m_sprite.setIdleAnimation(AnimationType.IDLE);
	}
	
	protected abstract boolean onTake(GameManager context);
	public boolean take(GameManager context) {
		
		if (m_active) {

			if (onTake(context)) {
				
				m_active = false;
				
				// The length of the take animation sets how long the sprite stays; without one, a
				// 500 ms fade sets it.
				int duration = m_sprite.playAnimation(AnimationType.TAKE);
				if (duration == 0)
					duration = m_sprite.fade(500);
				m_despawnTime = GameTime.Now + duration;
				
				m_active = false;
				m_sprite.setIdleAnimation(AnimationType.NONE);
				
				return true;
				
			}
			
		}
		
		return false;
		
	}
	
	protected void onDespawn(GameManager context) {
		
	}
	
	@Override
	public boolean update(GameManager context) {
		
		// Expiry while still active runs onDespawn and the despawn animation, or a 1000 ms fade.
		// Expiry while inactive, including after take, ends the object.
		if (m_despawnTime < GameTime.Now) {
			if (m_active) {
				m_active = false;
				int duration;
				onDespawn(context);
				duration = m_sprite.playAnimation(AnimationType.DESPAWN);
				if (duration == 0)
					duration = m_sprite.fade(1000);
				m_despawnTime = GameTime.Now + duration;
			} else return false;
		}
	
		super.update(context);
		return true;
		
	}
	
}
