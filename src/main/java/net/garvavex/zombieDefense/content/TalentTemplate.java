/*
 * Describes one talent: its grid placement, tier, category, up to two required talents, per-level
 * prices and the linear rule turning a level into a TalentBase value. createTalent caps the level
 * at maxLevel and computes start + value × level.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.zombieDefense.businessLogic.TalentBase;

public class TalentTemplate {

	private final String m_id;
	private final String m_iconId;
	private final int m_type;
	private final int m_tier;
	private final String m_target;
	private final int m_start;
	private final int m_value;
	private final String m_reqId;
	private final String m_secondReqId;
	private final int m_category;
	private final int m_maxLevel;
	private final int[] m_prices;
	private final float m_column;
	private final float m_row;
	private final String m_description;

	public static final int TALENT_TIER_WEAPONS = 1;
	public static final int TALENT_TIER_SPELLS = 2;

	public static final int TALENT_CATEGORY_STD = 1;
	public static final int TALENT_CATEGORY_EPIC = 2;
	public static final int TALENT_CATEGORY_MYTHICAL = 3;
	public static final int TALENT_CATEGORY_SPELL = 4;
	public static final int TALENT_CATEGORY_ALL = 5;
	public static final int TALENT_CATEGORY_MINE = 6;

	public String getId() {
		return m_id;
	}

	public String getDescription() {
		return m_description;
	}

	public String getIconId() {
		return m_iconId;
	}

	public int getType() {
		return m_type;
	}

	public int getMaxLevel() {
		return m_maxLevel;
	}

	public float getColumn() {
		return m_column;
	}

	public float getRow() {
		return m_row;
	}

	public String getTarget() {
		return m_target;
	}

	public int getValue() {
		return m_value;
	}

	public int getStart() {
		return m_start;
	}

	public int getTier() {
		return m_tier;
	}

	public int getCategory() {
		return m_category;
	}

	public String getReqId() {
		return m_reqId;
	}

	public String getSecondReqId() {
		return m_secondReqId;
	}

	/**
	 * Levels are 1-based, so level 1 reads prices[0]. A level past the end of the array returns
	 * -11, and a level of 0 or less indexes below zero and throws ArrayIndexOutOfBoundsException.
	 */
	public int getPrice(int level) {
		return ((level - 1) < m_prices.length) ? m_prices[level - 1] : -11;
	}

	public TalentTemplate(String id, String iconId, int type, int tier, String target, int start, int value, int category,
			int maxLevel, String reqId, String secondReqId, float column, float row, int[] prices, String description) {
		m_id = id;
		m_iconId = iconId;
		m_type = type;
		m_tier = tier;
		m_target = target;
		m_start = start;
		m_value = value;
		m_category = category;
		m_maxLevel = maxLevel;
		m_reqId = reqId;
		m_secondReqId = secondReqId;
		m_column = column;
		m_row = row;
		// The prices array is stored as passed, so later changes to it by the caller show through
		// getPrice.
		m_prices = prices;
		m_description = description;
	}

	/**
	 * Only the upper bound is clamped: with start 5, value 3 and maxLevel 4, level 2 gives 11 and
	 * level 10 gives 3 × 4 + 5 = 17. A negative level passes through unchanged.
	 */
	public TalentBase createTalent(int level) {
		if (level > m_maxLevel)
			level = m_maxLevel;
		int value = m_value * level + m_start;
		return new TalentBase(m_type, m_target, value);
	}

}
