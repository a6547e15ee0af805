/*
 * A pickup that, when taken during play, adds its value to cash, to crystals or to a named spell's
 * power, chosen by its type code. It then shows an optional hint at its own position and tells the
 * UI which type was looted. Type, value and hint are fixed at construction, while the sprite and
 * lifetime are handed to LootBase.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.LootBase;
import net.garvavex.zombieDefense.ui.GameUI;

public class Loot extends LootBase {

	private final int m_lootType;
	private final int m_lootValue;
	private final String m_hintId;
	private final int m_hintColor;

	public static final int LOOT_MONEY = 1;
	public static final int LOOT_SPELL_2_POWER = 2;
	public static final int LOOT_SPELL_3_POWER = 3;
	public static final int LOOT_SPELL_4_CHARGES = 4;
	public static final int LOOT_CRYSTALS = 5;

	public Loot(GameUI gameUi, String spriteId, PointF position, int lifeTime, int lootType, int lootValue,
			String hintId, int hintColor) {
		super(gameUi.createSprite(spriteId, position), lifeTime);
		m_lootType = lootType;
		m_lootValue = lootValue;
		m_hintId = hintId;
		m_hintColor = hintColor;
	}

	@Override
	protected boolean onTake(GameManager gameManager) {
		// Outside active play nothing is credited and false is returned, so neither the hint nor
		// the UI notification happens.
		if (!gameManager.isPlaying())
			return false;
		// A type code matching no case credits nothing, but the hint and onLoot still run and true
		// is still returned.
		switch (m_lootType) {
		case LOOT_MONEY:
			gameManager.addCash(m_lootValue);
			break;
		case LOOT_SPELL_2_POWER:
			gameManager.addSpellPower("freeze", m_lootValue);
			break;
		case LOOT_SPELL_3_POWER:
			gameManager.addSpellPower("fire", m_lootValue);
			break;
		case LOOT_SPELL_4_CHARGES:
			gameManager.addSpellPower("mine", m_lootValue);
			break;
		case LOOT_CRYSTALS:
			gameManager.addCrystals(m_lootValue);
			break;
		}
		if (m_hintId != null && m_hintId.length() > 0) {
			gameManager.getGameUI().showHint(m_hintId, m_hintColor, getPosition());
		}
		gameManager.getGameUI().onLoot(m_lootType);
		return true;
	}

}
