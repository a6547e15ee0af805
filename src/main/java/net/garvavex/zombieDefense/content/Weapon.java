/*
 * Builds a playable weapon from its stats and moves the weapon sprite, together with an optional
 * player sprite, on screen. The constructor and initTalents set damage, attack delay and crit
 * chance, and shoot fires m_shots hits with random damage. setPosition stores the base position,
 * and update adds two offsets to it each frame: a slow vertical float and a horizontal recoil that
 * shoot starts. All the movement in update runs only when a player sprite exists; otherwise the
 * weapon stays at its base position.
 */
package net.garvavex.zombieDefense.content;

import java.util.Map;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameTime;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.WeaponBase;
import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.GameUI;
import net.garvavex.zombieDefense.ui.SpriteBase;

public class Weapon extends WeaponBase {

	public Weapon(GameUI gameUi, String id, int category, String spriteId, float attackSpeed, float minAttackSpeed, int minDamage, int maxDamage, int shots, boolean isCharging, float maxDistance, float critChance, String spellId,
			String playerId, float splashY) {
		// A negative crit chance turns headshots off; zero or above enables them.
		super(
				gameUi.createSprite(spriteId, PointF.Empty),
				attackSpeed, minDamage, maxDamage, isCharging, maxDistance, critChance >= 0f, critChance, spellId);
		// The same units as m_attackDelay, which initTalents never lets drop below this floor; for
		// example 0.25 gives 250.
		m_minSpeed = (int)(1000f * minAttackSpeed);
		
		// A null or empty player id means no player sprite, so draw shows only the weapon and
		// update does no float or recoil.
		if (playerId != null && playerId.length()>0) {
			m_player = gameUi.createSprite(playerId, PointF.Empty);
			m_player.setIdleAnimation(AnimationType.IDLE);
		} else {
			m_player = null;
		}
		
		m_id = id;
		m_category = category;
		m_shots = shots;
		m_splashY = splashY;
		m_currentPosition = new PointF(0f, 0f);
	}

	final private SpriteBase m_player;
	final private String m_id;
	final private int m_category;
	final private int m_shots;
	final private float m_splashY;
	final private int m_minSpeed;

	private PointF m_currentPosition;

	
	/**
	 * Percent damage is applied before the flat bonus, with integer division: min 10, pct 20, add
	 * 3 gives 10*120/100+3 = 15.
	 */
	@Override
	public Map<Integer, Integer> initTalents(GameManager game) {
		// Talents are looked up by the weapon group, its category and its id.
		Map<Integer, Integer> talents = game.getTalents(new String[] { "weapons", "category_" + m_category, m_id});
		int pct = Utils.getInt(talents, TalentBase.TALENT_WEAPON_DAMAGE_PCT);
		int speedPct = Utils.getInt(talents, TalentBase.TALENT_WEAPON_ATTACK_SPEED);
		int add = Utils.getInt(talents, TalentBase.TALENT_WEAPON_DAMAGE);
		int crit = Utils.getInt(talents, TalentBase.TALENT_WEAPON_CRIT_CHANCE);
		
		if ((pct != 0) || (add != 0)) {
			m_minDamage = m_minDamage * (pct+100) / 100 + add;
			m_maxDamage = m_maxDamage *(pct+100) / 100 + add;
		}
		// A speed talent shortens the delay by its percent, then clamps it to the floor: 800 with
		// 25 gives 600, raised to 700 if m_minSpeed is 700. With no speed talent the clamp is
		// skipped.
		if (speedPct != 0) {
			m_attackDelay = m_attackDelay *(100-speedPct) / 100;
			if (m_attackDelay < m_minSpeed) m_attackDelay = m_minSpeed;
		}
		
		// The talent is in percent points, so 5 adds 0.05 to the chance.
		if (crit != 0) {
			m_critChance += crit / 100f;
		}
		game.getGameUI().logMessage("Got " + talents.size() + " talents for weapon " + m_id + ", damageMod " + add + ", pct " + pct + ", critMod " + crit);
		return talents;
	}
	
	@Override
	protected void shoot(GameManager game) {
		// Each shot rolls its own damage and passes its index, all from the same point at
		// m_splashY on the weapon sprite.
		for (int shot = 0; shot < m_shots; shot++) {
			int damage = Utils.getRandomInt(m_minDamage, m_maxDamage);
			game.shoot(getSprite().getPoint(0f, m_splashY), damage, shot, m_maxDistance, m_haveHeadshot, m_critChance, m_spellId);
		}
		// recoil: push the player back, update() pulls it forward again
		m_speedX = -m_shiftXValue; 
	}

	
	@Override
	public void draw(GameManager game, Object c) {
		// The player sprite is drawn first and the weapon after it.
		if (m_player != null) {
			m_player.draw(c);
		}
		super.draw(game, c);
	}

	private float m_sourceShift;
	private float m_targetShift;
	private float m_shiftY;
	private float m_shiftX;
	private float m_speedX;
	private int m_shiftXValue;
	private int m_shiftYValue;
	private int m_maxShiftX;
	private long m_lastUpdate;
	private long m_nextFly;
	private long m_flyTime;
	
	
	@Override
	public void setPosition(float x, float y) {
		// The base position is kept apart from the shifts so that update can rebuild the shown
		// position from it each frame without adding up offsets.
		m_currentPosition.X = x; 
		m_currentPosition.Y = y;
		
		if (m_player != null) {
			m_player.setPosition(m_currentPosition.X + m_shiftX, m_currentPosition.Y + m_shiftY);
		}
		
		super.setPosition(m_currentPosition.X + m_shiftX, m_currentPosition.Y + m_shiftY);
	}
	
	
	@Override
	public boolean update(GameManager game) {
		if (m_player != null) {
			m_player.update();
			
			// First-time setup, once the level width is known: width 800 gives a recoil value of
			// 50, cut to 20 when min damage is 4, and a float range of 16.
			if (m_shiftXValue == 0) {
				m_shiftXValue = game.getLevel().getWidth() / 16;
				if (m_minDamage < 10)
					m_shiftXValue = m_shiftXValue * m_minDamage / 10;
				m_shiftYValue = game.getLevel().getWidth() / 50;
				m_maxShiftX = (int) (m_player.getCollisionPoint().X - m_player.getPosition().X);
			}
			
			
			// Every 1000 to 2000 ms a new vertical target in [0, m_shiftYValue] is chosen, made
			// negative when the current shift is positive, so the float swings across the base
			// line.
			if (GameTime.Now > m_nextFly) {
				m_flyTime = Utils.getRandomInt(1000, 2000);
				m_nextFly = GameTime.Now + m_flyTime;
				m_targetShift = Utils.getRandomInt(0, m_shiftYValue);
				if (m_shiftY > 0)
					m_targetShift = -m_targetShift;
				m_sourceShift = m_shiftY;
			}
			// Goes from 1 down to 0 during the flight, so m_shiftY moves from m_sourceShift to
			// m_targetShift.
			float percent = (m_nextFly - GameTime.Now) / (float)m_flyTime;
			
			m_shiftY =  m_sourceShift * percent + (1f-percent) * m_targetShift;
			
			m_shiftX += (GameTime.Now - m_lastUpdate) * m_speedX / 1000;
			// Recoil only moves left of the base; the next check stops the collision point from
			// passing x = 0.
			if (m_shiftX>0) m_shiftX = 0;
			if (m_currentPosition.X + m_shiftX + m_maxShiftX <= 0) {
			    m_shiftX =  -m_maxShiftX - m_currentPosition.X;
			}
			// Pulls recoil back at 4 times m_shiftXValue per second: a shot sets speed to -50, so
			// after 250 ms it is 0 again. While the shift is held at 0 the speed keeps growing
			// until the next shot resets it.
			m_speedX += m_shiftXValue * 4 * (GameTime.Now - m_lastUpdate) / 1000f;
			
			
			m_player.setPosition(m_currentPosition.X + m_shiftX, m_currentPosition.Y + m_shiftY);
			super.setPosition(m_currentPosition.X + m_shiftX, m_currentPosition.Y + m_shiftY);
			m_lastUpdate = GameTime.Now;
		}
		return super.update(game);
	}
}
