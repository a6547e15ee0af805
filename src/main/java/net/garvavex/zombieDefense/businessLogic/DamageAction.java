/*
 * A delayed hit that records the weapon, position, victim, damage, flags and spell id. When run,
 * it passes them unchanged to the game UI's onDamage.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.monoHelper.PointF;

public class DamageAction extends Action {
    private final WeaponBase m_gun;
    private final PointF m_attackPosition;
    private final ObjectBase m_victim;
    private final int m_damage;
    private final boolean m_headshot;
    private final boolean m_crit;
    private final String m_spellId;
    /**
     * delay is in the same units as GameTime.Now and counts from construction. The action expires
     * only once time is strictly past that point.
     */
    public DamageAction(WeaponBase gun, PointF bulletPosition, ObjectBase victim, int damage, boolean headshot, boolean crit, String spellId, int delay) {
        super(delay);
        m_gun = gun;
        m_attackPosition = bulletPosition;
        m_victim = victim;
        m_damage = damage;
        m_headshot = headshot;
        m_crit = crit;
        m_spellId = spellId;
    }

    @Override
    public void run(GameManager context) {
        context.getGameUI().onDamage(m_gun,
                m_attackPosition,
                m_victim,
                m_damage,
                m_headshot,
                m_crit,
                m_spellId);
    }
}
