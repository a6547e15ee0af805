/*
 * Holds one horizontal band of the board, with its zombies, its loot and its brain, between two Y
 * bounds. GameManager keeps one per shelf index and forwards updates, draws, shot searches, spell
 * target searches and loot touches to each. Update and draw visit zombies, then loot, then the
 * brain, and update reports whether any of them changed.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.List;

import net.garvavex.monoHelper.PointF;

public class GameShelf {
	private final int m_id;
	private final ObjectArray m_zombies;
	private final ObjectArray m_loot;
	private final BrainBase m_brain;
	private final float m_shelfMin;
	private final float m_shelfMax;

	public int getId() {
		return m_id;
	}

	public BrainBase getBrain() {
		return m_brain;
	}

	public float getShelfMax() {
		return m_shelfMax;
	}

	public float getShelfMin() {
		return m_shelfMin;
	}

	public GameShelf(int id, BrainBase brain, float minY, float maxY) {
		m_id = id;
		m_zombies = new ObjectArray();
		m_loot = new ObjectArray();
		m_brain = brain;
		m_shelfMin = minY;
		m_shelfMax = maxY;
	}

	public void release() {
		m_zombies.clear();
		m_loot.clear();
		m_brain.release();
	}

	/**
	 * The brain is updated every tick, regardless of what the zombie and loot arrays return.
	 */
	public boolean update(GameManager context) {
		boolean haveChanges = false;
		if (m_zombies.update(context)) {
			haveChanges = true;
		}
		if (m_loot.update(context)) {
			haveChanges = true;
		}
		m_brain.update(context);
		if (m_brain.isChanged()) {
			haveChanges = true;
		}
		return haveChanges;
	}

	public void draw(GameManager context, Object canvas) {
		m_zombies.draw(context, canvas);
		m_loot.draw(context, canvas);
		m_brain.draw(context, canvas);
	}

	/**
	 * Object types other than ZOMBIE and DROP are ignored.
	 */
	public void addObject(ObjectBase object) {
		switch (object.getObjectType()) {
			case ObjectBase.ZOMBIE:
				m_zombies.add(object);
				break;
			case ObjectBase.DROP:
				m_loot.add(object);
				break;
		}
	}

	/**
	 * The band is half-open, so a y equal to the max belongs to the next shelf; x is not checked.
	 */
	public boolean withinRange(float x, float y) {
		if (y >= m_shelfMin && y < m_shelfMax) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Among live zombies not force-dead whose sprite passes the height test at the gun Y, picks
	 * the one with the smallest getDistance below dist. Returns the passed-in result when none
	 * qualifies.
	 */
	public ZombieBase getZombie(GameManager context, PointF gunPoint, ZombieBase result, float dist) {
		float zombieDist;
		ZombieBase zombie;
		ObjectBase[] objects = m_zombies.getArray();
		for (int i = 0; i < objects.length; i++) {
			zombie = (ZombieBase) objects[i];
			if (zombie.isAlive() && !zombie.isForceDead()) {
				if (zombie.getSprite().hitTestHeight(gunPoint.Y, zombie.getMaxHeight())) {
					zombieDist = zombie.getDistance();
					if (dist > zombieDist) {
						result = zombie;
						dist = zombieDist;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The counter counts only live zombies, so with nth the 1st, 3rd and 5th live zombies are
	 * added and dead ones do not shift the pattern.
	 */
	public void getZombies(List<ZombieBase> list, boolean nth) {
		int counter = 0;
		ZombieBase zombie;
		ObjectBase[] objects = m_zombies.getArray();
		for (int i = 0; i < objects.length; i++) {
			zombie = (ZombieBase) objects[i];
			if (zombie.isAlive() && !zombie.isForceDead()) {
				counter += 1;
				if (!nth || counter % 2 != 0) {
					list.add(zombie);
				}
			}
		}
	}

	/**
	 * Stops after the first active loot under the point whose take returns true; loot whose take
	 * returns false lets the search go on.
	 */
	public void checkDrop(GameManager context, float x, float y) {
		LootBase loot;
		ObjectBase[] objects = m_loot.getArray();
		for (int i = 0; i < objects.length; i++) {
			loot = (LootBase) objects[i];
			if (loot.isActive() && loot.getSprite().hitTest(x, y)) {
				if (loot.take(context)) {
					break;
				}
			}
		}
	}
}
