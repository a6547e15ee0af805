/*
 * A deferred game step that expires once GameTime.Now passes its creation time plus the delay.
 */
package net.garvavex.zombieDefense.businessLogic;

public abstract class Action {
    private final long m_fireTime;
    public boolean isExpired()
    {
        return GameTime.Now > m_fireTime;
    }

    protected Action(int delay) {
        m_fireTime = GameTime.Now + delay;
    }

    public abstract void run(GameManager context);
}
