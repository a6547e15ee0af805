/*
 * Runs one level session: it owns the shelves, the gun, a mine being placed, spells, talents,
 * effects and delayed actions, and routes touches, updates and draws to them. The expected order
 * is construction, addShelf for every shelf index, addGun, spells and talents, then start, after
 * which onUpdate and onDraw run each frame and onTouch feeds input. Session cash, kills and
 * crystals live on the Player's session counters, and each change is pushed to GameUI as stored
 * plus session value. The session ends as a loss once no brain is alive after a brain kill, or as
 * a win when the level time runs out.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.ui.GameUI;

/**
 * GameManager is a top-level class that holds game elements and elements container
 */
public class GameManager {
	private final String m_stageId;
	private final String m_levelId;
	private final GameShelf[] m_shelves;
	private boolean m_isPlaying;
	/**
	 * Number of shelves whose brain is alive; start sets it to the shelf count and addBrainKill
	 * and onGameOver recount it from the shelves.
	 */
	private int m_activeBrains;
	private final LevelBase m_level;
	private final Player m_player;
	private WeaponBase m_weapon;
	/**
	 * Set when any updated object reports a change and cleared at the end of onDraw.
	 */
	private boolean m_hasChanges;
	/**
	 * Mine effect following a touch until it is placed as a spell or dropped.
	 */
	private EffectBase m_mine;
	private Map<String, SpellBase> m_spells;
	private Map<String, TalentBase> m_talents;
	private ObjectArray m_effects;
	private long m_lastSpawnTime;
	private long m_endTime;
	private long m_startTime;
	/**
	 * Actions run once isExpired is true, then removed in the same update.
	 */
	private ArrayList<Action> m_delayedActions;
	/**
	 * Offset from the touch Y to the gun Y taken when a drag starts, so the gun keeps that offset
	 * instead of jumping to the finger.
	 */
	private float m_dragPivot;
	/**
	 * Pointer index that drags the gun, or -1 when none does.
	 */
	private int m_drag;
	private final GameUI m_gameUi;
	/**
	 * Pointer index that holds the mine, or -1 when none does.
	 */
	private int m_mineDrag;
	/**
	 * Measured update and draw rates; they start at zero, which makes the first measuring window a
	 * single frame.
	 */
	private int m_updateFps;
	private int m_drawFps;
	private long m_lastFrameUpdate;
	private long m_lastFrameDraw;
	private int m_updateFrames;
	private int m_drawFrames;

	public String getLevelId() {
		return m_levelId;
	}

	public String getStageId() {
		return m_stageId;
	}

	public boolean isPlaying() {
		return m_isPlaying;
	}

	public GameUI getGameUI() {
		return m_gameUi;
	}

	public Player getPlayer() {
		return m_player;
	}

	public LevelBase getLevel() {
		return m_level;
	}

	public boolean hasChanges() {
		return m_hasChanges;
	}

	public float getDrawFps() {
		return m_drawFps;
	}

	public float getUpdateFps() {
		return m_updateFps;
	}

	public WeaponBase getGun() {
		return m_weapon;
	}

	public GameManager(Player player, GameUI gameUI, LevelBase level, String stageId, String levelId) {
		m_player = player;
		m_gameUi = gameUI;
		m_level = level;
		m_stageId = stageId;
		m_levelId = levelId;
		m_isPlaying = false;
		// Entries stay null until addShelf fills each index, so release, start and the shelf loops
		// expect every index to be added first.
		m_shelves = new GameShelf[level.getShelfCount()];
		m_spells = new HashMap<String, SpellBase>();
		m_talents = new HashMap<String, TalentBase>();
		m_effects = new ObjectArray();
		m_delayedActions = new ArrayList<Action>();
		m_drag = -1;
		m_mineDrag = -1;
		m_activeBrains = 0;
	}

	public void release() {
		for (GameShelf shelf : m_shelves) {
			shelf.release();
		}
		m_effects.clear();
		m_delayedActions.clear();
		if (m_weapon != null) {
			m_weapon.release();
		}
	}

	/**
	 * Timing uses GameTime.Now in milliseconds, so GameTime must be updated before this call.
	 */
	public void start() {
		m_isPlaying = true;
		m_startTime = GameTime.Now;
		m_endTime = GameTime.Now + m_level.getTime();
		m_lastSpawnTime = GameTime.Now;

		m_player.startSession();
		m_player.setSessionResult(m_activeBrains);
		m_gameUi.setCash(m_player.getCash());
		m_gameUi.setKills(m_player.getKills());
		m_gameUi.setCrystals(m_player.getCrystals());

		for (Map.Entry<String, SpellBase> spell : m_spells.entrySet()) {
			m_gameUi.setSpell(spell.getKey(), spell.getValue().getCharges(), spell.getValue().getMaxCharges(), 0);
		}

		m_lastFrameUpdate = GameTime.Now;
		m_lastFrameDraw = GameTime.Now;
		m_updateFrames = 0;
		m_drawFrames = 0;

		// The living-brain count is taken from the array length, so each shelf must already hold a
		// live brain.
		m_activeBrains = m_shelves.length;
		m_player.setSessionResult(m_activeBrains);
	}

	public void castSpell(String id, float x, float y) {
		SpellBase spell;
		m_gameUi.logMessage("Going to cast spell " + id);
		if (m_spells.containsKey(id)) {
			spell = m_spells.get(id);
			// The UI is told about the cast and the new charges only when cast returns true; an
			// unknown id is only logged.
			if (spell.cast(this, x, y)) {

				m_gameUi.onSpellCast(id);
				m_gameUi.logMessage("Processed spell cast " + id + " at point " + x + ", " + y);
				m_gameUi.setSpell(id, spell.getCharges(), spell.getMaxCharges(), spell.getCooldown());
			}
		}
	}

	/**
	 * With TARGET_FLAG_ODD each shelf adds only every other live zombie, counting afresh per
	 * shelf; with TARGET_FLAG_ONLY_SHELF only shelves whose Y band holds y are searched.
	 */
	public List<ZombieBase> getZombies(int targetType, float x, float y) {
		boolean nth = (targetType & SpellBase.TARGET_FLAG_ODD) != 0;
		boolean onlyShelf = (targetType & SpellBase.TARGET_FLAG_ONLY_SHELF) != 0;
		List<ZombieBase> ret = new ArrayList<ZombieBase>();
		for (GameShelf item : m_shelves) {
			if (!onlyShelf || item.withinRange(x, y)) {
				item.getZombies(ret, nth);
			}
		}
		return ret;
	}

	/**
	 * Returns the first shelf whose Y band holds y, or null; withinRange does not look at x.
	 */
	public GameShelf getShelf(float x, float y) {
		for (GameShelf shelf : m_shelves) {
			if (shelf.withinRange(x, y)) {
				return shelf;
			}
		}
		return null;
	}

	public BrainBase[] getBrains() {
		BrainBase[] ret = new BrainBase[m_shelves.length];
		for (int i = 0; i < m_shelves.length; i++) {
			ret[i] = m_shelves[i].getBrain();
		}
		return ret;
	}

	/**
	 * Session crystals are spent first and stored crystals cover the rest: with 10 stored, 3 in
	 * session and count 5, the session drops to 0, stored drops to 8, and the UI shows 8. Nothing
	 * changes when the total is short.
	 */
	public boolean consumeCrystals(int count) {
		if (m_player.getCrystals() + m_player.getSessionCrystals() < count) {
			return false;
		} else {
			int sessionCrystals = m_player.getSessionCrystals();
			if (sessionCrystals < count) {
				int rest = count - sessionCrystals;
				sessionCrystals = 0;
				m_player.setCrystals(m_player.getCrystals() - rest);
			} else {
				sessionCrystals -= count;
			}
			m_player.setSessionCrystals(sessionCrystals);
			m_gameUi.setCrystals(m_player.getCrystals() + sessionCrystals);
			return true;
		}
	}

	/**
	 * Same order as consumeCrystals: session cash first, then stored cash for the rest, and no
	 * change when the total is short.
	 */
	public boolean consumeCash(int count) {
		if (m_player.getCash() + m_player.getSessionCash() < count) {
			return false;
		} else {
			int sessionCash = m_player.getSessionCash();
			if (sessionCash < count) {
				int rest = count - sessionCash;
				sessionCash = 0;
				m_player.setCash(m_player.getCash() - rest);
			} else {
				sessionCash -= count;
			}
			m_player.setSessionCash(sessionCash);
			m_gameUi.setCash(m_player.getCash() + sessionCash);
			return true;
		}
	}

	/**
	 * Session cash never goes below zero, and the UI is only updated when the value actually
	 * changes, so a value of 0 sends nothing.
	 */
	public void addCash(int value) {
		int sessionCash = m_player.getSessionCash() + value;
		if (sessionCash < 0) {
			sessionCash = 0;
		}
		if (sessionCash != m_player.getSessionCash()) {
			m_player.setSessionCash(sessionCash);
			m_gameUi.setCash(m_player.getCash() + sessionCash);
		}
	}

	public void addKill(ZombieBase zombie) {
		int sessionKills = m_player.getSessionKills() + 1;
		m_player.setSessionKills(sessionKills);
		m_gameUi.setKills(m_player.getKills() + sessionKills);
		// The level may add loot for this zombie here, through addDrop.
		m_level.checkDrop(this, zombie);
		m_gameUi.onDead(zombie);
	}

	public void addCrystals(int value) {
		// Unlike addCash, the sum is not clamped at zero.
		int sessionCrystals = m_player.getSessionCrystals() + value;
		m_player.setSessionCrystals(sessionCrystals);
		m_gameUi.setCrystals(m_player.getCrystals() + sessionCrystals);
	}

	/**
	 * Living brains are recounted from the shelves rather than decremented, so the count follows
	 * the brains' own state. The brain penalty is then taken from session cash, floored at zero.
	 */
	public void addBrainKill(BrainBase brain) {
		m_activeBrains = 0;
		for (GameShelf shelf : m_shelves) {
			if (shelf.getBrain().isAlive()) {
				m_activeBrains += 1;
			}
		}
		int sessionCash = m_player.getSessionCash() - m_level.getBrainPenalty();
		if (sessionCash < 0) {
			sessionCash = 0;
		}
		m_player.setSessionCash(sessionCash);
		m_gameUi.setCash(m_player.getCash() + sessionCash);
		m_player.setSessionResult(m_activeBrains);
		if (m_activeBrains <= 0) {
			m_player.setSessionResult(m_activeBrains);
			m_activeBrains = 0;
			m_isPlaying = false;
			this.onGameOver(false);
		}
	}

	public void brainDamage(ZombieBase zombie, int brainIndex, int damage) {
		BrainBase brain = m_shelves[brainIndex].getBrain();
		// Only reports the hit to the UI and only for a living brain; the brain's health is not
		// changed here.
		if (brain.isAlive()) {
			m_gameUi.onDamage(zombie, zombie.getSprite().getPoint(0f, 0.5f), brain, damage, false, false, null);
		}
	}

	public void shoot(PointF point, int damage, int shootIndex, float range, boolean allowHeadshot, float critChance, String spellId) {
		ZombieBase target = null;
		// The range is scaled by the UI's shelf length to get the search distance.
		float dist = range * m_gameUi.getShelfLength();

		for (GameShelf shelf : m_shelves) {
			// Each shelf gets the target carried from earlier shelves and returns its own nearest
			// zombie within dist if it has one, else the carried target.
			target = shelf.getZombie(this, point, target, dist);
		}

		boolean headshot = false;
		boolean crit = false;
		// Shots tied to a known spell never get the headshot or crit bonus.
		if (spellId == null || !m_spells.containsKey(spellId)) {
			if (allowHeadshot && target != null) {
				// When hitTestHeight fails for the head height the shot counts as a headshot; crit
				// is rolled only otherwise, so damage is at most doubled once.
				if (!target.getSprite().hitTestHeight(point.Y, target.getHeadHeight())) { //headshot test
					headshot = true;
					damage *= 2;
				} else if (Utils.getChance(critChance)) {
					crit = true;
					damage *= 2;
				}
			}
		}

		m_gameUi.onShot(shootIndex, target, damage, headshot, crit, spellId);
	}

	public boolean isBrainAlive(int shelfId) {
		return m_shelves[shelfId].getBrain().isAlive();
	}

	/**
	 * Clears any gun drag and mine placement so a touch held across the pause does not continue
	 * them.
	 */
	public void onPause() {
		m_drag = -1;
		m_mineDrag = -1;
		m_mine = null;
	}

	public void onResume() {
		m_drag = -1;
		m_mine = null;
	}

	/**
	 * On a loss only the UI is told; the session is submitted only on a win.
	 */
	protected void onGameOver(boolean win) {
		if (win) {
			LevelHistory history = m_player.getLevelHistory(m_stageId, m_levelId);
			m_activeBrains = 0;
			for (GameShelf shelf : m_shelves) {
				if (shelf.getBrain().isAlive()) {
					m_activeBrains++;
				}
			}
			// A first flawless win with at least 3 brains alive grants the flawless crystals and
			// raises the result to 4. With a brain bonus of 10 that adds 40 cash instead of 30.
			if ((history == null || history.getCompletedResult() < 3)
				&& m_activeBrains >= 3) {
				addCrystals(m_level.getFlawlessCrystals());
				m_activeBrains = 4;

			}
			addCash(m_level.getBrainBonus() * m_activeBrains);
			m_player.addLevelHistory(m_stageId, m_levelId, m_player.getSessionKills(), m_player.getSessionCash(), m_activeBrains);
			m_player.setSessionResult(m_activeBrains);
			m_player.submitSession();
		}
		m_gameUi.onGameOver(win);
	}

	/**
	 * Any mine already being placed is released and replaced, and the new mine follows pointer
	 * index.
	 */
	public void startMineDrag(float x, float y, EffectBase mine, int index) {
		if (m_mine != null) {
			m_mine.release();
		}
		m_mineDrag = index;
		m_mine = mine;
		m_mine.setPosition(x, y);
	}

	/**
	 * A release first frees whichever drags that pointer held, so the mine and gun branches below
	 * see the freed state.
	 */
	public void onTouch(float x, float y, boolean press, boolean unpress, int index) {
		if (unpress) {
			if (m_drag == index) {
				m_drag = -1;
			}
			if (m_mineDrag == index) {
				m_mineDrag = -1;
			}
		}
		// While a mine exists, its holding pointer moves it. Once no pointer holds it, the mine is
		// cast as a spell if the point is past the gun area and over a shelf, and the preview is
		// released either way. Touches from other pointers fall through.
		if (m_mine != null) {
			if (m_mineDrag == index) {
				m_mine.setPosition(x, y);
				return;
			} else if (m_mineDrag == -1) {
				if (x > m_level.getGunMaxX() && getShelf(x, y) != null) {
					castSpell("mine", x, y);
				}
				m_mine.release();
				m_mine = null;
				return;
			}
		}
		if (!unpress) {
			if (x < m_level.getGunMaxX()) {
				if (m_weapon != null) {
					if (index != m_drag) {
						if (m_weapon.getSprite().hitTestEx(x, y, 0.5f, 0.75f)) {
							m_drag = index;
							// For example, with the gun at Y 300 and a touch at 320 the pivot is
							// -20, so moving the touch to 400 puts the gun at 380 before clamping.
							m_dragPivot = m_weapon.getPosition().Y - y;
						}
					}
					if (m_drag == index) {
						// X stays fixed at the middle of the gun area; Y goes through
						// Utils.clamp with the level's gun bounds.
						m_weapon.setPosition(m_level.getGunMaxX() / 2f, Utils.clamp(m_dragPivot + y, m_level.getGunMinY(), m_level.getGunMaxY()));
						if (index == m_mineDrag) {
							m_mineDrag = -1;
						}
					}
				}
			} else {
				// Touches past the gun area stop a gun drag by this pointer and try to collect
				// loot on the shelves whose Y band holds y.
				if (m_drag == index) {
					m_drag = -1;
				}
				for (GameShelf shelf : m_shelves) {
					if (shelf.withinRange(x, y)) {
						shelf.checkDrop(this, x, y);
					}
				}
			}
		}
	}

	public void onUpdate() {
		if (!m_isPlaying) {
			return;
		}
		int timeLeft;
		for (GameShelf shelf : m_shelves) {
			if (shelf.update(this)) {
				m_hasChanges = true;
			}
		}

		m_updateFrames += 1;
		// The rate is measured over a window of twice the last rate, capped at 60 frames: 30
		// frames over 999 ms gives 30*1000/1000 = 30. The +1 keeps the divisor above zero.
		if (m_updateFrames >= Math.min(m_updateFps * 2, 60)) {
			m_updateFps = m_updateFrames * 1000 / (int) (GameTime.Now - m_lastFrameUpdate + 1);
			m_lastFrameUpdate = GameTime.Now;
			m_updateFrames = 0;
		}

		// Checked again because a shelf update can end the game through addBrainKill, which clears
		// m_isPlaying.
		if (m_isPlaying) {
			if (m_weapon != null) {
				m_weapon.update(this);
				if (m_weapon.isChanged()) {
					m_hasChanges = true;
				}
			}
			if (m_effects.update(this)) {
				m_hasChanges = true;
			}

			if (m_mine != null) {
				m_mine.update(this);
				if (m_mine.isChanged()) {
					m_hasChanges = true;
				}
			}

			Action action;
			ArrayList<Integer> expiredIndices = null;
			for (int i = 0; i < m_delayedActions.size(); i++) {
				action = m_delayedActions.get(i);
				if (action.isExpired()) {
					action.run(this);
					if (expiredIndices == null) {
						expiredIndices = new ArrayList<Integer>();
					}
					// index shifted by the number of earlier removals
					expiredIndices.add(i - expiredIndices.size());
				}
			}

			if (expiredIndices != null) {
				for (int k : expiredIndices) {
					m_delayedActions.remove(k);
				}

			}
			timeLeft = ((int) (m_endTime - GameTime.Now));
			// Running out of time is a win, and the rest of the update is skipped.
			if (timeLeft <= 0) {
				m_isPlaying = false;
				this.onGameOver(true);
				return;
			}
			m_gameUi.setTime(timeLeft, (int) (m_endTime - m_startTime));

			// m_lastSpawnTime only moves when the level reports a spawn, so the time since it keeps growing until
			// the next spawn.
			if (m_level.update(this, (int) (GameTime.Now - m_lastSpawnTime), timeLeft)) {
				m_lastSpawnTime = GameTime.Now;
			}
		}
	}

	public void onDraw(Object canvas) {
		for (GameShelf shelf : m_shelves) {
			if (shelf != null) {
				shelf.draw(this, canvas);
			}
		}
		if (m_weapon != null) {
			m_weapon.draw(this, canvas);
		}
		if (m_mine != null) {
			m_mine.draw(this, canvas);
		}
		m_effects.draw(this, canvas);

		m_drawFrames += 1;
		if (m_drawFrames >= Math.min(m_drawFps * 2, 60)) {
			m_drawFps = m_drawFrames * 1000 / (int) (GameTime.Now - m_lastFrameDraw + 1);
			m_lastFrameDraw = GameTime.Now;
			m_drawFrames = 0;
		}
		// Cleared after drawing, so hasChanges reports only changes made since the last draw.
		m_hasChanges = false;
	}

	public void addShelf(int shelfId, BrainBase brain, float minY, float maxY) {
		m_shelves[shelfId] = new GameShelf(shelfId, brain, minY, maxY);
		m_gameUi.logMessage("Adding shelf " + shelfId + ", min Y " + minY + ", max Y " + maxY);
	}

	public void addZombie(int shelfIndex, ZombieBase zombie) {
		m_shelves[shelfIndex].addObject(zombie);
	}

	public void addDrop(int shelfIndex, LootBase drop) {
		m_shelves[shelfIndex].addObject(drop);
	}

	public WeaponBase addGun(WeaponBase weapon) {
		m_weapon = weapon;
		// The gun starts in the middle of its X range and halfway between the Y bounds.
		m_weapon.setPosition(m_level.getGunMaxX() / 2, (m_level.getGunMaxY() + m_level.getGunMinY()) / 2);
		return m_weapon;
	}

	public void addSpell(SpellBase spell) {
		m_spells.put(spell.getId(), spell);
		m_gameUi.setSpell(spell.getId(), spell.getCharges(), spell.getMaxCharges(), 0);
	}

	public void addEffect(EffectBase effect) {
		m_effects.add(effect);
	}

	public void addSpellPower(String id, int val) {
		SpellBase spell = m_spells.get(id);
		if (spell != null && spell.addCharges(val)) {
			m_gameUi.setSpell(id, spell.getCharges(), spell.getMaxCharges(), 0);
		}
	}

	public void addAction(Action action) {
		m_delayedActions.add(action);
	}

	public void addTalent(String id, TalentBase talent) {
		m_talents.put(id, talent);
	}

	/**
	 * Returns the first talent whose target equals key; if several match, which one is returned
	 * follows HashMap iteration order, which is not defined.
	 */
	public TalentBase getTalent(String key) {
		Iterator<TalentBase> iterator = m_talents.values().iterator();
		while (iterator.hasNext()) {
			TalentBase t = iterator.next();
			if (t.getTarget().equals(key)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Sums values by talent type over talents whose target is any of the keys; the break counts
	 * each talent once even if keys repeat. Two type-1 talents with values 5 and 3 give {1=8}.
	 */
	public Map<Integer, Integer> getTalents(String[] keys) {
		Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
		for (TalentBase t : m_talents.values()) {
			for (int i = 0; i < keys.length; i++) {
				if (t.getTarget().equals(keys[i])) {
					if (ret.containsKey(t.getType())) {
						ret.put(t.getType(), ret.get(t.getType()) + t.getValue());
					} else {
						ret.put(t.getType(), t.getValue());
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Dereferences the gun, so addGun must come first.
	 */
	public void initTalents() {
		m_weapon.initTalents(this);
		for (SpellBase spell : m_spells.values()) {
			spell.initTalents(this);
		}
	}

	public SpellBase getSpell(String spellId) {
		return m_spells.containsKey(spellId) ? m_spells.get(spellId) : null;
	}
}
