/*
 * Groups a stage's icons with its ordered list of level templates. Levels are appended with
 * addLevelTemplate, and that order defines the first level and each level's successor. Lookup by
 * id is a linear scan in which the first match wins. A separate single level template can also be
 * set and read.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.zombieDefense.ui.GameUI;

public final class StageTemplate {

	private final String m_id;
	private final String m_stageIcon;
	private final String m_levelIconLock;
	private final String m_stageIconLock;
	private final String m_levelIcon;
	private LevelTemplate m_levelTemplate;
	private final List<LevelTemplate> m_levels = new ArrayList<>();

	public StageTemplate(String id, String stageIcon, String stageIconLock, String levelIcon, String levelIconLock) {
		m_id = id;
		m_stageIcon = stageIcon;
		m_levelIconLock = levelIconLock;
		m_stageIconLock = stageIconLock;
		m_levelIcon = levelIcon;
	}

	public String getId() {
		return m_id;
	}

	public void setLevelTemplate(LevelTemplate value) {
		m_levelTemplate = value;
	}

	public LevelTemplate getLevelTemplate() {
		return m_levelTemplate;
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter the stage's levels.
	 */
	public List<LevelTemplate> getLevels() {
		return m_levels;
	}

	public String getLevelIcon() {
		return m_levelIcon;
	}

	public String getStageIcon() {
		return m_stageIcon;
	}

	public String getLevelIconLock() {
		return m_levelIconLock;
	}

	public String getStageIconLock() {
		return m_stageIconLock;
	}

	/**
	 * Returns null when no level has the given id.
	 */
	public Level createLevel(GameUI gameUi, String levelId, int screenWidth, int screenHeight) {
		for (LevelTemplate levelTemplate : m_levels) {
			if (levelTemplate.getId().equals(levelId))
				return levelTemplate.createLevel(screenWidth, screenHeight);
		}
		return null;
	}

	public void addLevelTemplate(LevelTemplate levelTemplate) {
		m_levels.add(levelTemplate);
	}

	public String getFirstLevelId() {
		return m_levels.size() > 0 ? m_levels.get(0).getId() : null;
	}

	/**
	 * Returns the id of the level after the first match, or null when levelId is last or absent:
	 * for levels a, b, c, b gives c and c gives null.
	 */
	public String getNextLevelId(String levelId) {
		for (int index = 0; index < m_levels.size(); index++) {
			if (m_levels.get(index).getId().equals(levelId))
				return (index < m_levels.size() - 1) ? m_levels.get(index + 1).getId() : null;
		}
		return null;
	}

}
