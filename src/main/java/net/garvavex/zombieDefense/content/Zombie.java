/*
 * Runs one zombie: it walks in a straight line along X from its start to a target, then keeps
 * attacking its shelf. The constructor works out a speed per millisecond and the time left on the
 * path; updateBehaviour uses that time to move the sprite and, once the path is done, to space out
 * attacks. changeSpeed and pushBack change the speed or the position and keep the time left
 * matched to them, and onDamage lowers health and either ends the zombie or pushes it back.
 */
package net.garvavex.zombieDefense.content;

import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameTime;
import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;
import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.GameUI;

public class Zombie extends ZombieBase {

	public List<Pair<Float, LootTemplate>> getLoot() {
		return m_loot;
	}

	public boolean isFrozen() {
		return m_speed == 0;
	}

	public boolean isHorizontal() {
		return m_horizontal;
	}

	public boolean isForceLoot() {
		return m_forceLoot;
	}

	public boolean isMech() {
		return m_mech;
	}

	public void setForceLoot(boolean value) {
		m_forceLoot = value;
	}

	public Zombie(GameUI gameUi, String spriteId, PointF start, PointF target, int shelf, int health, float speed, float attackSpeed, int minDamage, int maxDamage, boolean isBoss, boolean isMech, boolean horizontal,
			float maxHeight, float headHeight, List<Pair<Float, LootTemplate>> loot) {
		super(gameUi.createSprite(spriteId, start), shelf, health, isBoss, maxHeight, headHeight);

		this.m_start = start;
		this.m_target = target;
		this.m_shelf = shelf;
		// Attack speed is per second: 2 gives an attack every 500 ms.
		this.m_attackDelay = (int) (1000f / attackSpeed);
		this.m_minDamage = minDamage;
		this.m_maxDamage = maxDamage;
		this.m_horizontal = horizontal;
		this.m_mech = isMech;

		// Speed is the share of the path done per 10000 ms, so the walk always takes 10000/speed
		// ms: 800 px at speed 5 gives 0.4 px per ms over 2000 ms.
		m_speed = (m_target.X - m_start.X) * speed / 10000f;
		m_originalSpeed = m_speed;
		this.m_forceLoot = false;
		m_lastUpdate = GameTime.Now;
		this.m_loot = loot;

		// Moves the target so that the sprite's collision point, not its position, ends up on the
		// original target.
		m_target.X += m_sprite.getPosition().X - m_sprite.getCollisionPoint().X;
		updateSpeed();
	}

	public void changeSpeed(float speedMod) {
		// Scales the original speed, so mods do not stack: 0.5 always halves the base speed, and 0
		// freezes the zombie.
		m_speed = m_originalSpeed * speedMod;
		updateSpeed();
	}

	private void updateSpeed() {
		// Dividing by a zero float gives no exception; the value is replaced just below by a fixed
		// 100000 and the sprite is paused.
		m_pathTimeLeft = (int) ((m_target.X - m_sprite.getPosition().X) / m_speed);
		if (m_speed == 0) {
			m_pathTimeLeft = 100000;
			m_sprite.pause();
		} else
			m_sprite.resume();
	}

	@Override
	public float getDistance() {
		return Math.abs(m_target.X - m_sprite.getPosition().X);
	}

	@Override
	protected boolean onDamage(GameManager game, int damage, float pushback, boolean push) {
		boolean killed = false;

		if (game.isPlaying()) {
			m_health -= damage;
			if (m_health <= 0) {
				// Resumed so that a frozen zombie still plays its death.
				m_sprite.resume();

				game.addKill(this);

				game.addCash(game.getLevel().getKillBonus());

				killed = true;
			} else if (isBoss() || push) {
				pushBack((int) (1000f * pushback));
			}
		}
		return killed;
	}

	public void pushBack(int time) {
		if (isAlive()) {
			PointF position = m_sprite.getPosition();
			// Steps back the distance walked in that time and adds the same time to the path, so
			// arrival stays matched to position.
			float x = position.X - m_speed * time;
			m_sprite.setPosition(x, position.Y);
			m_pathTimeLeft += time;

			m_sprite.setIdleAnimation(AnimationType.WALK);
			// Resetting the clock stops time from before the push being applied as a forward step.
			m_lastUpdate = GameTime.Now;
		}
	}

	@Override
	protected void updateBehaviour(GameManager game) {
		int time = (int) (GameTime.Now - m_lastUpdate);
		if (time >= 1) {
			if (m_pathTimeLeft > 0) {
				// Clamped so the last step ends on the target and does not pass it.
				if (time > m_pathTimeLeft)
					time = m_pathTimeLeft;
				m_pathTimeLeft -= time;
				PointF position = m_sprite.getPosition();
				float x = position.X + m_speed * time;
				m_sprite.setPosition(x, position.Y);
				m_lastUpdate = GameTime.Now;
			} else if (time > m_attackDelay) {
				int damage = Utils.getRandomInt(m_minDamage, m_maxDamage);
				m_sprite.playAnimation(AnimationType.ATTACK);
				game.brainDamage(this, m_shelf, damage);
				m_lastUpdate = GameTime.Now;
			}
		}
	}

	private final PointF m_target;
	private final PointF m_start;
	private final int m_shelf;
	private final int m_attackDelay;
	private final int m_minDamage;
	private final int m_maxDamage;
	private int m_pathTimeLeft;
	private boolean m_horizontal;
	private boolean m_mech;
	private float m_speed;
	private float m_originalSpeed;
	private boolean m_forceLoot;
	private long m_lastUpdate;
	private final List<Pair<Float, LootTemplate>> m_loot;
}
