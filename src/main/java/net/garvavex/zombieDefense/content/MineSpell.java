/*
 * A spell with no target type that places a Mine on the shelf under the given point. The mine sits
 * at that point's x and at the y of the shelf's brain. The duration talent read in initTalents
 * shortens the mine's lifetime and starts its sprite part-way through.
 */
package net.garvavex.zombieDefense.content;

import java.util.Map;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameShelf;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;

public class MineSpell extends SpellBase {

	private final String m_mineId;
	private int m_triggerTime;
	private int m_triggerMod;

	public MineSpell(String id, String mineId, int maxCharges, int cooldown, int triggerTime) {
		super(id, SPELL_MINE, maxCharges, TARGET_TYPE_NONE, cooldown, null, null, 0, 0);
		m_mineId = mineId;
		m_triggerTime = triggerTime;
	}

	@Override
	public Map<Integer, Integer> initTalents(GameManager gameManager) {
		Map<Integer, Integer> talents = super.initTalents(gameManager);
		m_triggerMod = Utils.getInt(talents, TalentBase.TALENT_SPELL_DURATION);
		gameManager.getGameUI().logMessage("Spell " + m_id + " get duration mod " + m_triggerMod);
		return talents;
	}

	@Override
	protected boolean processSpell(GameManager gameManager, float x, float y) {
		GameShelf shelf = gameManager.getShelf(x, y);
		// When no shelf lies at the point, no mine is placed and the cast reports false.
		if (shelf == null)
			return false;
		PointF position = new PointF(x, shelf.getBrain().getPosition().Y);
		// The talent mod is multiplied by 1000 first: with triggerTime 5000 and mod 2, the mine's
		// lifetime is 5000 - 2000 = 3000 and its sprite starts at 2000 / 5000 = 0.4.
		gameManager.addDrop(shelf.getId() , new Mine(gameManager.getGameUI(), m_mineId, position, m_triggerTime - m_triggerMod * 1000,
				(float) (m_triggerMod * 1000) / m_triggerTime));
		return true;
	}

}
