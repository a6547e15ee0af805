/*
 * Sets a zombie on fire: it is tinted, slowed to half speed and given a flame effect, and a
 * SpellFinishedAction is scheduled FLAME_DURATION later. When that action fires, spellFinished
 * deals the inherited random damage and restores speed and tint. A zombie that is already frozen
 * takes the damage at once instead. processTarget filters out bosses and mechs itself, whatever
 * target flags are passed to the constructor.
 */
package net.garvavex.zombieDefense.content;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class FireSpell extends DamageSpell {
    /**
     * Delay in milliseconds before the burn damage lands, in the same unit as FreezeSpell's
     * duration.
     */
    private final static int FLAME_DURATION = 500;
    private final EffectTemplate m_fire;
    
    public FireSpell(String id, ContentManager contentManager, int maxCharges, int cooldown,
            int minDamage, int maxDamage, float critChance, String soundId, int splashColor, int splashDuration) {
        // No effect id is passed; instead the flame effect is attached to each burning zombie in
        // processTarget.
        super(id, TARGET_TYPE_ODD_NO_BOSSES, maxCharges, cooldown, minDamage, maxDamage, critChance, null, soundId, splashColor, splashDuration);
        m_fire = contentManager.getEffect("fire");
    }

    @Override
    protected boolean processTarget(GameManager context, ZombieBase target) {
        Zombie zombie = (Zombie)target;
        // Also true for frozen zombies, which count as hit because they take immediate damage.
        boolean result = zombie.isAlive() && !zombie.isMech() && !zombie.isBoss();
        if (result) {
            if (!zombie.isFrozen()) {
                zombie.getSprite().colorTint(0xFF664926);
                zombie.changeSpeed(0.5f);
                context.addAction(new SpellBase.SpellFinishedAction(this, zombie, FLAME_DURATION, null));
                context.addEffect(m_fire.createEffect(context.getGameUI(), zombie.getPosition(), zombie));
            } else {
                // just damage
                super.processTarget(context, target);
            }
        }
        return result;
    }

    @Override
    protected void spellFinished(GameManager context, ObjectBase target, Object param) {
        Zombie zombie = (Zombie)target;
        if (zombie.isAlive()) {
            // damage target
            super.processTarget(context, zombie);
            // A freeze cast during the flame keeps its speed and tint until it ends itself.
            if (!zombie.isFrozen()) {
                zombie.getSprite().colorTint(0xFFFFFFFF);
                zombie.changeSpeed(1.0f);
            }
        }
    }
}
