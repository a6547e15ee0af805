/*
 * A damageable brain object with health, a shelf index and a health fraction for display. damage
 * ignores dead brains and lets the subclass apply the hit through onDamage. On a kill it zeroes
 * health and switches to the kill animation, then to dead as the idle animation.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class BrainBase extends ObjectBase {

    protected int m_maxHealth;
    protected int m_health;

    public boolean isAlive() {
        return m_health > 0;
    }

    private final int m_shelf;
    public int getShelf() { return m_shelf; }

    public int getMaxHealth() { return m_maxHealth; }
    public int getHealth() { return m_health; }

    private float m_percent;
    public float getPercent() { return m_percent; }

    public BrainBase(SpriteBase sprite, int shelf, int health) {
        super(BRAIN, sprite);

        m_shelf = shelf;
        m_health = health;
        m_maxHealth = health;
        m_sprite.setIdleAnimation(AnimationType.IDLE);
        m_percent = 1;
    }

    /**
     * Returns true only on the killing hit; later calls return false because isAlive fails. On a
     * survived hit the fraction is recomputed, so 30 of 120 health gives 0.25.
     */
    public boolean damage(GameManager context, int damage)
    {
        boolean result = false;
        if (!isAlive())
            return false;
        if (!onDamage(context, damage)) {
            m_percent = (float) m_health / (float) m_maxHealth;
        } else {
            // killed: play the death animation and stay in the dead state
            m_percent = 0;
            m_health = 0;
            m_sprite.playAnimation(AnimationType.KILL);
            m_sprite.setIdleAnimation(AnimationType.DEAD);
            result = true;
        }
        return result;
    }

    /**
     * Must lower m_health itself and return true exactly when the hit kills.
     */
    protected abstract boolean onDamage(GameManager context, int damage);
}
