/*
 * A drop that casts the "mine_proc" spell at its own position, whether it is taken or despawns;
 * onTake calls onDespawn, so both paths cast the same spell.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.LootBase;
import net.garvavex.zombieDefense.ui.GameUI;

public class Mine extends LootBase {

	public Mine(GameUI gameUi, String spriteId, PointF position, int lifeTime, float skipPercent) {
		super(gameUi.createSprite(spriteId, position), lifeTime);
		// The sprite's percent starts at skipPercent; MineSpell passes in the share of the trigger
		// time that talents cut off.
		getSprite().setPercent(skipPercent);
	}

	@Override
	protected boolean onTake(GameManager gameManager) {
		this.onDespawn(gameManager);
		return true;
	}

	@Override
	protected void onDespawn(GameManager gameManager) {
		gameManager.castSpell("mine_proc", getPosition().X, getPosition().Y);
	}

}
