/*
 * Holds the immutable settings of a named effect and stamps out Effect instances from them. Both
 * factories copy the given position into a new point, so an effect never shares the caller's point
 * object. One factory overrides the template's duration.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.ui.GameUI;

public class EffectTemplate {
    private final String m_id;
    public String getId() { return m_id; }
    private final String m_spriteId;
    public String getSpriteId() { return m_spriteId; }
    
    private final float m_duration;
    private final int m_type;
    private final float m_speed;
    private final float m_fadeDuration;
    private final boolean m_trackAlive;
    
    public EffectTemplate(String id, String spriteId, int type, float duration, float speed, float fadeDuration, boolean trackAlive) {
        m_id = id;
        m_spriteId = spriteId;
        m_duration = duration;
        m_type = type;
        m_speed = speed;
        m_fadeDuration = fadeDuration;
        m_trackAlive = trackAlive;
    }
    
    /**
     * The duration here is in whole seconds and replaces the template's own; FreezeSpell passes
     * milliseconds/1000, so 2500 becomes 2.
     */
    public Effect createEffect(GameUI gameUi, PointF position, ObjectBase targetObject, int duration) {
        return new Effect(gameUi, m_spriteId, m_type, new PointF(position.X, position.Y), targetObject, duration, m_speed, m_fadeDuration, m_trackAlive);
    }
    
    public Effect createEffect(GameUI gameUi, PointF position, ObjectBase targetObject) {
        return new Effect(gameUi, m_spriteId, m_type, new PointF(position.X, position.Y), targetObject, m_duration, m_speed, m_fadeDuration, m_trackAlive);
    }
}
