/*
 * Freezes a zombie for a duration held in milliseconds: it stops the zombie, tints it blue,
 * attaches a horizontal or vertical ice effect and schedules a SpellFinishedAction. When the
 * action fires, spellFinished restores tint and speed, but only if the zombie is still alive and
 * frozen. Talents extend the duration in whole seconds through initTalents.
 */
package net.garvavex.zombieDefense.content;

import java.util.Map;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.ObjectBase;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class FreezeSpell extends SpellBase {
    protected final EffectTemplate m_freezeVertical;
    protected final EffectTemplate m_freezeHorizontal;
    /**
     * Milliseconds; a talent value of 3 adds 3000.
     */
    protected int m_duration;
    
    public FreezeSpell(String id, int target, ContentManager contentManager, int maxCharges, int cooldown, 
            int duration, String soundId, int splashColor, int splashDuration) {
        super(id, SPELL_FREEZE, maxCharges, target, cooldown, null, soundId, splashColor, splashDuration);
        m_freezeVertical = contentManager.getEffect("freeze");
        m_freezeHorizontal = contentManager.getEffect("freeze_hor");
        m_duration = duration;
    }
    
    @Override
    public Map<Integer, Integer> initTalents(GameManager context) {
        Map<Integer, Integer> values = super.initTalents(context);
        int durationAdd = Utils.getInt(values, TalentBase.TALENT_SPELL_DURATION);
        
        if (durationAdd != 0) {
            // Adds to the current value, so each initTalents call stacks on the previous one.
            m_duration += durationAdd * 1000;
        }
        context.getGameUI().logMessage("Spell " + m_id + " get duration mod " + durationAdd);
        
        return values;
    }
    
    @Override
    protected boolean processTarget(GameManager context, ZombieBase target) {
        Zombie zombie = (Zombie)target;
        // Zombies that are already frozen are rejected, so a second freeze neither restacks nor
        // reschedules a thaw.
        boolean result = zombie.isAlive() && !zombie.isFrozen() && !zombie.isMech() && !zombie.isBoss();
        if (result) {
            // pick the effect matching the zombie orientation
            if (zombie.isHorizontal()) {
                // The effect lifetime is truncated to whole seconds, while the thaw action below
                // uses the exact milliseconds.
                context.addEffect(m_freezeHorizontal.createEffect(context.getGameUI(), zombie.getPosition(), zombie, m_duration / 1000));
            } else {
                context.addEffect(m_freezeVertical.createEffect(context.getGameUI(), zombie.getPosition(), zombie, m_duration / 1000));
            }
            zombie.changeSpeed(0);
            zombie.getSprite().colorTint(0xFF36A9C9);
            // Posted after the speed and tint changes, so the thaw always reverses a freeze that
            // has already been applied.
            context.addAction(new SpellBase.SpellFinishedAction(this, zombie, m_duration, null));
        }
        return result;
    }

    @Override
    protected void spellFinished(GameManager context, ObjectBase target, Object param) {
        Zombie zombie = (Zombie)target;
        if (zombie.isAlive() && zombie.isFrozen()) {
            zombie.getSprite().colorTint(0xFFFFFFFF);
            zombie.changeSpeed(1.0f);
        }
    }
}
