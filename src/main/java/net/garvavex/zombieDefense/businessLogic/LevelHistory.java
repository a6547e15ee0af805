/*
 * Holds the recorded run for one level. The stage and level ids are fixed; kills, cash and
 * completed result are overwritten together. Player stores these per stage and counts a level as
 * finished when its result is above zero.
 */
package net.garvavex.zombieDefense.businessLogic;

public class LevelHistory {
	
	private final String m_stageId;
	public String getStageId() {
		return m_stageId;
	}
	
	private final String m_levelId;
	public String getLevelId() {
		return m_levelId;
	}
	
	private int m_completedResult;
	public int getCompletedResult() {
		return m_completedResult;
	}
	
	private int m_kills;
	public int getKills() {
		return m_kills;
	}
	
	private int m_cash;
	public int getCash() {
		return m_cash;
	}
	
	public LevelHistory(
			String stageId,
			String levelId,
			int kills,
			int cash,
			int completedResult) {
		
		m_stageId = stageId;
		m_levelId = levelId;
		m_kills = kills;
		m_cash = cash;
		m_completedResult = completedResult;
	
	}
	
	/**
	 * Player has already set the result so it never drops below the stored one.
	 */
	public void setData(int kills, int cash, int result) {
		
		m_kills = kills;
		m_cash = cash;
		m_completedResult = result;
		
	}
	
}
