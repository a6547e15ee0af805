/*
 * A brain target whose health drops only while the game is playing. onDamage returns true and
 * registers a kill with the game manager once health reaches zero or below.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.BrainBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.ui.GameUI;

public class Brain extends BrainBase {
	public Brain(final GameUI p_gameUi, final String p_spriteId, final PointF p_position, final int p_shelf, final int p_health) {
		super(p_gameUi.createSprite(p_spriteId, p_position), p_shelf, p_health);
	}
	
	@Override
	protected boolean onDamage(final GameManager p_context, final int p_value) {
		boolean result = false;
		
		if (p_context.isPlaying()) {
			m_health -= p_value;
			// Health can go negative; for example, 5 health hit for 8 leaves -3.
			if (m_health <= 0) {
				p_context.addBrainKill(this);
				result = true;
			}
		}
		
		return result;
	}
}
