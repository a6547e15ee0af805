/*
 * A timed visual effect. When its lifetime passes, it plays a DESPAWN animation, or fades over
 * m_fadeTime if that animation has no length. Its lifetime is extended by that length, and after
 * this it returns false from update.
 */
package net.garvavex.zombieDefense.businessLogic;

import net.garvavex.zombieDefense.ui.AnimationType;
import net.garvavex.zombieDefense.ui.SpriteBase;

public abstract class EffectBase extends ObjectBase {
    private long m_despawnTime;
    private boolean m_active;
    protected int m_fadeTime;

    /**
     * Becomes negative once the despawn time has passed.
     */
    public int getDuration() {
        return (int)(m_despawnTime - GameTime.Now);
    }

    protected EffectBase(SpriteBase sprite, int deathTimeMs, int fadeTimeMs) {
        super(EFFECT, sprite);

        m_despawnTime = GameTime.Now + deathTimeMs;
        m_active = true;
        m_fadeTime = fadeTimeMs;
        m_sprite.setIdleAnimation(AnimationType.IDLE);
    }

    protected void updateDuration(int deathTimeMs)
    {
        m_despawnTime =  GameTime.Now + deathTimeMs;
    }

    @Override
    public boolean update(GameManager context)
    {
        // The first expiry starts the fade-out and keeps the effect alive. The next expiry returns
        // false without calling updateEffect. For example, a zero-length DESPAWN animation with a
        // 300 ms fadeTime extends the despawn time by whatever fade returns.
        if (m_despawnTime < GameTime.Now) {
            if (!m_active)
                return false;
            m_active = false;
            int fadeTimeMs = m_sprite.playAnimation(AnimationType.DESPAWN);
            if (fadeTimeMs == 0 && m_fadeTime != 0) {
                fadeTimeMs = m_sprite.fade(m_fadeTime);
            }
            m_despawnTime =  GameTime.Now + fadeTimeMs;
        }
        updateEffect(context);
        return super.update(context);
    }

    protected abstract void updateEffect(GameManager context);
}
