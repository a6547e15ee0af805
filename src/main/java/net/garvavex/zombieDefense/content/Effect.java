/*
 * Moves a sprite-based visual effect according to one of eight motion types. The constructor turns
 * seconds into milliseconds for the base duration and fade. It turns `speed` (seconds to cross the
 * shelf length) into a per-tick velocity, and records the target and offset. Each type then sets
 * its own movement vector, and bullets may have their lifetime shortened. updateEffect advances
 * the sprite by the ticks elapsed since the last update, then applies per-type gravity or damping.
 * When tracking is on, the death of a zombie target ends the effect by setting its duration to
 * zero.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.EffectBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.GameShelf;
import net.garvavex.zombieDefense.businessLogic.GameTime;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.ui.GameUI;

public class Effect extends EffectBase {
    public final static int EFFECT_STATIC = 1;
    public final static int EFFECT_BULLET = 2;
    public final static int EFFECT_STATIC_SHELF = 3;
    public final static int EFFECT_BULLET_GRAVITY = 4;
    public final static int EFFECT_GUNSHELL = 5;
    public final static int EFFECT_GRAVITY_RANDOM = 6;
    public final static int EFFECT_PARTICLE = 7;
    public final static int EFFECT_HINT = 8;
    
    /**
     * Holds one of the EFFECT_ constants; with any other value, updateEffect leaves the sprite
     * where it is.
     */
    private int m_type;
    private ObjectBase m_targetObject;
    private PointF m_target;
    /**
     * Target position minus start position. Static effects subtract it from the target's current
     * position, so they follow the target while keeping the initial offset.
     */
    private PointF m_targetObjectShift;
    /**
     * Shelf length divided by 1000*speed: a shelf of 800 with speed 2 gives 0.4 per tick.
     */
    private float m_speed;
    /**
     * GameTime.Now at the last applied update; the gap to it scales every movement step.
     */
    private long m_lastUpdate;
    private PointF m_movementVector;
    private boolean m_trackAlive;
    
    public Effect(GameUI gameUi, String spriteId, int type, PointF position, ObjectBase targetObject, float duration, 
            float speed, float fadeDuration, boolean trackAlive) {
        super(gameUi.createSprite(spriteId, position), (int)(1000 * duration), (int)(1000 * fadeDuration));
        m_type = type;
        m_targetObject = targetObject;
        m_trackAlive = trackAlive;
        
        m_speed = gameUi.getShelfLength() / (1000 * speed);
        // Both axes start at full speed; each type below overrides or zeroes what it does not use.
        m_movementVector = new PointF(m_speed, m_speed);
        if (targetObject != null) {
            // Copied into a new point so that later edits to m_target, such as the bullet cases
            // resetting Y, never write into the target object.
            m_target = new PointF(targetObject.getPosition().X, targetObject.getPosition().Y);
            m_targetObjectShift = new PointF(m_target.X - position.X, m_target.Y - position.Y);
        }
        else {
            m_target = new PointF(position.X, position.Y);
            m_targetObjectShift = new PointF(0, 0);
        }
        
        switch (m_type) {
            case EFFECT_STATIC: {
                break;
            }
            
            case EFFECT_STATIC_SHELF: {
                break;
            }
            
            case EFFECT_BULLET: {
                // Bullets fly level at the launch height, ignoring the target's Y.
                m_target.Y = position.Y;
                m_movementVector.Y = 0;
                if (targetObject == null) {
                    // no target but bullet suppose to fly in to right direction
                    m_target.X = gameUi.getShelfLength() + getSprite().getCollisionPoint().X - getSprite().getPoint(0, 0).X;
                } else {
                    // calculate time to reach end point
                    int flightTime = (int)(((m_target.X - (getSprite().getCollisionPoint().X - getSprite().getPoint(0, 0).X) * 2) / m_movementVector.X) - m_fadeTime);
                    // The lifetime is only ever shortened, never extended. Example: target X 600,
                    // collision offset 20, velocity 0.4 and fade 200 give (600-40)/0.4-200 = 1200,
                    // which replaces a 2 s duration.
                    if (flightTime < 1000 * duration) {
                        updateDuration(flightTime);
                    }
                }
                break;
            }
            case EFFECT_GUNSHELL: {
                // Randomises each shell's speed by a tenth-step factor taken from getRandomInt(8,
                // 12).
                m_speed *= Utils.getRandomInt(8, 12) / 10f;
                // An angle of 125 to 145 degrees has a negative cosine and a positive sine, so
                // shells move left; since Y is negated below, they also move up.
                double angle = (float)Utils.getRandomInt(125, 145) * Math.PI / 180.0;
                float sin = (float)Math.sin(angle);
                float cos = (float)Math.cos(angle);
                // Y is negated because gravity in updateEffect adds to Y, making positive Y point
                // down.
                m_movementVector = new PointF(m_speed * cos, -sin * m_speed);
                break;
            }
                
            case EFFECT_PARTICLE: {
                int angleInt = Utils.getRandomInt(-8, 9);
                // Steeper particles die sooner: an angle of 6 keeps 9/15 of the duration, while an
                // angle of 0 keeps all of it.
                updateDuration(getDuration() * (15 - java.lang.Math.abs(angleInt)) / 15);
                double angle = (float)angleInt * Math.PI / 180.0;
                float sin = (float)Math.sin(angle);
                float cos = (float)Math.cos(angle);
                m_movementVector = new PointF(m_speed * cos, -sin * m_speed);
                break;
            }
                
            case EFFECT_GRAVITY_RANDOM: {
                // Any angle from 0 to 180 degrees sends the particle somewhere into the upper
                // half-plane.
                double angle = (float)Utils.getRandomInt(0, 180) * Math.PI / 180.0;
                float sin = (float)Math.sin(angle);
                float cos = (float)Math.cos(angle);
                m_movementVector = new PointF(m_speed * cos, -sin * m_speed);
                break;
            }
                
            case EFFECT_BULLET_GRAVITY: {
                if (targetObject == null) {
                    // no target but bullet suppose to fly in to right direction
                    m_target.X = gameUi.getShelfLength() + getSprite().getCollisionPoint().X - getSprite().getPoint(0, 0).X;
                    m_movementVector.Y = 0;
                } else {
                    // calculate time to reach end point
                    int flightTime = (int)(((m_target.X - (getSprite().getCollisionPoint().X - getSprite().getPoint(0, 0).X) * 2) / m_movementVector.X) - m_fadeTime);
                    if (flightTime < 1000 * duration) {
                        updateDuration(flightTime);
                    }
    
                    // calculate speed to reach end height during calculated time, less what the
                    // gravity of update adds over it
                    m_movementVector.Y = (m_target.Y - position.Y) / flightTime - 9.81f / 100000 * flightTime / 2;
                }
                // Reset only after the vertical speed has been derived from the target height.
                m_target.Y = position.Y;
                break;
            }
                
            case EFFECT_HINT: {
                // Hints rise straight up at full speed.
                m_movementVector.X = 0;
                m_movementVector.Y = -m_movementVector.Y;
                break;
            }
        }
        // Starts the clock so that the first update moves only by the time since construction.
        m_lastUpdate = GameTime.Now;
    }
    
    @Override
    protected void updateEffect(GameManager context) {
        int delta = (int)(GameTime.Now - m_lastUpdate);
        if (delta < 1) {
            // avoid too often updates
            return;
        }
        m_lastUpdate = GameTime.Now;
        
        PointF point;
        float newX;
        float newY;
        
        switch (m_type) {
            case EFFECT_STATIC: {
                if (m_targetObject != null) {
                    point = m_targetObject.getPosition();
                    newX = point.X - m_targetObjectShift.X;
                    newY = point.Y - m_targetObjectShift.Y;
                    // Keeps the sprite at its initial offset from the moving target object.
                    m_sprite.setPosition(newX, newY);
                }
                break;
            }
                
            case EFFECT_PARTICLE:
            case EFFECT_HINT:
            case EFFECT_BULLET: {
                point = m_sprite.getPosition();
                newX = point.X + m_movementVector.X * delta;
                newY = point.Y + m_movementVector.Y * delta;
                m_sprite.setPosition(newX, newY);
                break;
            }
            
            case EFFECT_STATIC_SHELF: {
                point = m_sprite.getPosition();
                newX = point.X;
                // Snaps the sprite to the brain height of the shelf found at the current X and the
                // original Y.
                GameShelf shelf = context.getShelf(newX, m_target.Y);
                m_sprite.setPosition(newX, shelf.getBrain().getPosition().Y);
                break;
            }
            
            case EFFECT_BULLET_GRAVITY: {
                // very weak gravity for bullets
                point = m_sprite.getPosition();
                newX = point.X + m_movementVector.X * delta;
                newY = point.Y + m_movementVector.Y * delta;
                
                // Gravity is added after the move, so the first step uses the launch velocity
                // unchanged.
                m_movementVector.Y += delta * 9.81f / 100000;
                m_sprite.setPosition(newX, newY);
                break;
            }
                
            case EFFECT_GUNSHELL: {
                // gravity for gunshells must be quite low
                point = m_sprite.getPosition();
                newX = point.X + m_movementVector.X * delta;
                newY = point.Y + m_movementVector.Y * delta;
                
                m_movementVector.Y += delta * 9.81f / 2000;
                // Horizontal drag: a gap of 16 ticks multiplies X speed by 0.984.
                m_movementVector.X *= 1 - delta / 1000f;
                m_sprite.setPosition(newX, newY);
                break;
            }
                
            case EFFECT_GRAVITY_RANDOM: {
                // gravity for random particles must be quite low
                point = m_sprite.getPosition();
                newX = point.X + m_movementVector.X * delta;
                newY = point.Y + m_movementVector.Y * delta;
                
                m_movementVector.Y += delta * 9.81f / 2000;
                m_sprite.setPosition(newX, newY);
                break;
            }
        }
        
        // The instanceof test limits auto-ending to zombie targets; for any other target, only the
        // base duration ends the effect.
        if (m_trackAlive && (m_targetObject != null) && (m_targetObject instanceof Zombie) && !((Zombie)m_targetObject).isAlive()) {
            updateDuration(0);
        }
    }
}
