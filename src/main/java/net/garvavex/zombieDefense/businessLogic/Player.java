/*
 * Tracks a player's lasting progress: cash, crystals, kills, owned weapons, talents, and per-stage
 * level records that drive stars and level. Earnings from a run go into session counters, which
 * startSession zeroes and submitSession adds to the totals. Level is raised lazily: getLevel and
 * the spell checks first lift m_level to the number of completed levels in the history.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Player {
	
	private String m_activeWeapon;
	/**
	 * Maps stage id to level id to that level's best record.
	 */
	private final Map<String, Map<String, LevelHistory>> m_historyRecord = new HashMap<String, Map<String, LevelHistory>>();
	private final Map<String, Integer> m_talentRecord = new HashMap<String, Integer>();
	private final List<String> m_weapons = new ArrayList<String>();
	
	private int
		m_cash = 0,
		m_crystals = 0,
		m_kills = 0,
		m_sessionCash = 0,
		m_sessionKills = 0,
		m_sessionResult = 0,
		m_sessionCrystals = 0,
		m_stars = 0,
		m_level = 0;
	
	public void setCash(int value) {
		m_cash = value;
	}
	
	public int getCash() {
		return m_cash;
	}
	
	public void setKills(int value) {
		m_kills = value;
	}
	
	public int getKills() {
		return m_kills;
	}
	
	public void setCrystals(int value) {
		m_crystals = value;
	}
	
	public int getCrystals() {
		return m_crystals;
	}
	
	public int getSessionKills() {
		return m_sessionKills;
	}
	
	public void setSessionKills(int val) {
		m_sessionKills = val;
	}
	
	public int getSessionCrystals() {
		return m_sessionCrystals;
	}
	
	public void setSessionCrystals(int val) {
		m_sessionCrystals = val;
	}
	
	public int getSessionCash() {
		return m_sessionCash;
	}
	
	public void setSessionCash(int val) {
		m_sessionCash = val;
	}
	
	public int getSessionResult() {
		return m_sessionResult;
	}
	
	public void setSessionResult(int val) {
		m_sessionResult = val;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter the player's weapons.
	 */
	public List<String> getWeapons() {
		return m_weapons;
	}
	
	public String getActiveWeapon() {
		return m_activeWeapon;
	}
	
	public void setActiveWeapon(String value) {
		m_activeWeapon = value;
	}
	
	/**
	 * A newly added weapon also becomes the active one.
	 */
	public void addWeapon(String id) {
		m_weapons.add(id);
		m_activeWeapon = id;
	}
	
	public Map<String, Map<String, LevelHistory>> getHistoryRecord() {
		return m_historyRecord;
	}
	public Map<String, Integer> getTalentRecord() {
		return m_talentRecord;
	}
	
	/**
	 * These are compared with level + 1. For example, with one completed level m_level is 1, and
	 * haveSpell2 passes since 1 + 1 >= 2.
	 */
	public static final int
		FREEZE_LEVEL = 2,
		FIRE_LEVEL = 3,
		MINE_LEVEL = 4;
	
	public int getLevel() {
		checkLevel();
		return m_level;
	}
	
	public int getStars() {
		return m_stars;
	}
	
	public void setStars(int val) {
		m_stars = val;
	}
	
	public void setLevel(int val) {
		m_level = val;
	}
	
	public boolean haveSpell1() {
		return true;
	}
	
	public boolean haveSpell2() {
		checkLevel();
		return m_level + 1 >= FREEZE_LEVEL;
	}
	
	public boolean haveSpell3() {
		checkLevel();
		return m_level + 1 >= FIRE_LEVEL;
	}
	
	public boolean haveSpell4() {
		checkLevel();
		return m_level + 1 >= MINE_LEVEL;
	}
	
	/**
	 * Counts levels with a result above zero across all stages. It only ever raises m_level, so a
	 * higher value from setLevel or addLevelHistory is kept.
	 */
	private void checkLevel() {
		
		int levelsTotal = 0;
		
		for (Map<String, LevelHistory> levels : m_historyRecord.values()) {
			
			for (LevelHistory history : levels.values()) {
			
				if (history.getCompletedResult() > 0)
					levelsTotal++;
			
			}
			
		}
		
		if (levelsTotal > m_level)
			m_level = levelsTotal;
		
	}
	
	/**
	 * Result is capped at 3 stars and never lowers the stored one; stars only accumulate the gain
	 * over the stored result.
	 */
	public void addLevelHistory(String stageId, String levelId, int kills, int cash, int result) {
		
		if (result > 3)
			result = 3;
		
		if (m_historyRecord.containsKey(stageId)) {
		
			final Map<String, LevelHistory> stage = m_historyRecord.get(stageId);
			
			if (stage.containsKey(levelId)) {

				LevelHistory his = stage.get(levelId);
				
				// Any better kills, cash or result replaces the record; a run with more kills but
				// fewer stars keeps the stored stars.
				if (
						his.getCompletedResult() < result ||
						his.getKills() < kills ||
						his.getCash() < cash
						) {
					// Keeps at least the stored result, so the star delta is never negative. For
					// example, stored 2 and a new run of 1 with more kills stores 2 and adds no
					// stars.
					if (result < his.getCompletedResult())
						result = his.getCompletedResult();
					m_stars += result - his.getCompletedResult();
					his.setData(kills, cash, result);
					return;
				} else {
					return;
				}
				
			} else {
				
				// The first record for a level in a known stage raises the level count and adds
				// all its stars, whatever the result.
				m_level++;
				m_stars += result;
				
			}
			
		} else {
			
			// A new stage gets an empty map; its first level adds its stars like any new level.
			m_historyRecord.put(stageId, new HashMap<String, LevelHistory>());
			m_stars += result;
			
		}
		
		// Both new-level branches reach this point to store the record.
		m_historyRecord.get(stageId).put(levelId, new LevelHistory(
				stageId,
				levelId,
				kills,
				cash,
				result
				));
		
	}
	
	public void addTalent(String id, int value) {
		m_talentRecord.put(id, value);
	}
	
	public int getTalent(String id) {
		// Talents that were never recorded read as 0.
		return m_talentRecord.containsKey(id) ? m_talentRecord.get(id) : 0;
	}
	
	public LevelHistory getLevelHistory(String stageId, String levelId) {
		
		// Returns null when either the stage or the level has no record.
		if (!m_historyRecord.containsKey(stageId))
			return null;
		Map<String, LevelHistory> stage = m_historyRecord.get(stageId);
		return stage.containsKey(levelId) ? stage.get(levelId) : null;
		
	}
	
	/**
	 * Sums the stored results of the stage, i.e. its stars; an unknown stage gives 0.
	 */
	public int getStageProgress(String stageId) {
		
		int res = 0;
		
		if (!m_historyRecord.containsKey(stageId))
			return res;
		
		final Map<String, LevelHistory> stage = m_historyRecord.get(stageId);
		
		for (LevelHistory history : stage.values()) {
		
			res += history.getCompletedResult();
			
		}
		
		return res;
		
	}
	
	/**
	 * Counts the stage's levels with a result above zero.
	 */
	public int getFinishedLevels(String stageId) {
		
		int res = 0;
		
		if (!m_historyRecord.containsKey(stageId))
			return res;
		
		final Map<String, LevelHistory> stage = m_historyRecord.get(stageId);
		
		for (LevelHistory history : stage.values()) {
		
			if (history.getCompletedResult() > 0)
				res++;
			
		}
		
		return res;
		
	}
	
	public void startSession() {
		m_sessionCash = 0;
		m_sessionResult = 0;
		m_sessionKills = 0;
		m_sessionCrystals = 0;
	}
	
	/**
	 * Nothing is reset here, so a second call without startSession adds the same session values
	 * again.
	 */
	public void submitSession() {
		
		m_cash += m_sessionCash;
		m_kills += m_sessionKills;
		m_crystals += m_sessionCrystals;
		
	}
	
}
