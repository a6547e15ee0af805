/*
 * Base for enemies with health. The subclass's onDamage decides whether a hit kills. The zombie
 * then plays its kill animation and lies dead for a while. It then plays a despawn animation or
 * fades, after which update returns false for removal. updateBehaviour runs only while health is
 * above zero.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class ZombieBase extends ObjectBase {
	
	private static final int
		BODY_DESPAWN_DELAY = 2500,
		BODY_FADE_DELAY = 1000;
	
	private final float m_maxHeight, m_headHeight;
	
	private final int m_shelf;
	public int getShelf() {
		return m_shelf;
	}
	
	private long m_despawnTime;
	private boolean m_active, m_forceDead;
	
	private final boolean m_boss;
	public boolean isBoss() {
		return m_boss;
	}
	
	public float getMaxHeight() {
		return m_maxHeight;
	}
	
	public float getHeadHeight() {
		return m_headHeight;
	}
	
	public void setForceDead(boolean value) {
		m_forceDead = value;
	}
	
	public boolean isForceDead() {
		return m_forceDead;
	}
	
	public abstract float getDistance();
	
	public boolean isAlive() {
		return m_health > 0;
	}
	
	protected int m_health;
	public int getHealth() {
		return m_health;
	}
	
	public ZombieBase(SpriteBase sprite, int shelf, int health, boolean isBoss, float maxHeight, float headHeight) {
		super(ZOMBIE, sprite);
		
		m_maxHeight = maxHeight;
		m_headHeight = headHeight;
		m_shelf = shelf;
		// No despawn is scheduled until the zombie dies.
		m_despawnTime = Long.MAX_VALUE;
		m_active = true;
		m_forceDead = false;
		
		m_boss = isBoss;
		m_health = health;
		
		m_sprite.setIdleAnimation(AnimationType.WALK);
		
	}
	
	protected abstract void updateBehaviour(GameManager context);
	
	public boolean damage(
			GameManager context,
			int value,
			float pushBack,
			boolean forcePush) {
		
		boolean succeeded = false;
		
		// Hits on dead or despawning zombies are ignored and return false.
		if (m_active && isAlive())
			if (onDamage(context, value, pushBack, forcePush)) {
				m_health = 0;
				int duration = m_sprite.playAnimation(AnimationType.KILL);
				// The body stays for the kill animation plus 2500 ms.
				m_despawnTime = GameTime.Now + duration + BODY_DESPAWN_DELAY;
				m_sprite.setIdleAnimation(AnimationType.DEAD);
				succeeded = true;
			}
		
		return succeeded;
		
	}
	
	/**
	 * @return true when the damage kills the zombie
	 */
	protected abstract boolean onDamage(GameManager context, int value, float pushBack, boolean forcePush);
	
	@Override
	public boolean update(GameManager context) {
		
		int duration;
		
		// The first pass after despawn time starts the despawn animation, or a 1000 ms fade if
		// there is none. The next pass after that ends the object.
		if (m_despawnTime < GameTime.Now) {
			if (m_active) {
				m_active = false;
				duration = m_sprite.playAnimation(AnimationType.DESPAWN);
				if (duration == 0)
					duration = m_sprite.fade(BODY_FADE_DELAY);
				m_despawnTime = GameTime.Now + duration;
			} else return false;
		}
		
		// Dead zombies still advance their sprite but no longer act.
		if (isAlive())
			updateBehaviour(context);
		
		return super.update(context);
		
	}
	
}
