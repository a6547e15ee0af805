/*
 * Deals a random amount of damage, between a minimum and a maximum, to each target the spell
 * processes, and doubles it on a critical roll. initTalents first lets the base class collect
 * talent values, then widens the damage range and raises the crit chance in place. processTarget
 * reads those mutated fields, so talent bonuses only count for casts made after initTalents has
 * run. Each call to initTalents applies the modifiers on top of the current values.
 */
package net.garvavex.zombieDefense.content;

import java.util.Map;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.SpellBase;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

public class DamageSpell extends SpellBase {
    /**
     * Probability passed to Utils.getChance; talent bonuses arrive as percent points and are
     * divided by 100 before being added.
     */
    protected float m_critChance;
    protected int m_minDamage;
    protected int m_maxDamage;
    
    /**
     * The spell kind is fixed to SPELL_DAMAGE, and `target` becomes the target-type flag set that
     * processTarget tests.
     */
    public DamageSpell(String id, int target, int maxCharges, int cooldown, 
            int minDamage, int maxDamage, float critChance, String effectId, String soundId, int splashColor, int splashDuration) {
        super(id, SPELL_DAMAGE, maxCharges, target, cooldown, effectId, soundId, splashColor, splashDuration);
        
        m_minDamage = minDamage;
        m_maxDamage = maxDamage;
        m_critChance = critChance;
    }

    @Override
    public Map<Integer, Integer> initTalents(GameManager context) {
        Map<Integer, Integer> values = super.initTalents(context);
        int dmgAdd = Utils.getInt(values, TalentBase.TALENT_SPELL_DAMAGE);
        int dmgPct = Utils.getInt(values, TalentBase.TALENT_SPELL_DAMAGE_PCT);
        int critPct = Utils.getInt(values, TalentBase.TALENT_SPELL_CRIT_CHANCE);
        
        if ((dmgAdd != 0) || (dmgPct != 0)) {
            // add damage
            m_minDamage = (m_minDamage * (dmgPct + 100) / 100) + dmgAdd;
            m_maxDamage = (m_maxDamage * (dmgPct + 100) / 100) + dmgAdd;
        }
        if (critPct != 0) {
            // add crit chance, a whole percent as for weapons
            m_critChance += critPct / 100f;
        }
        // Logged even when every modifier is zero.
        context.getGameUI().logMessage("Spell " + m_id + " get damage mod " + dmgAdd + ", pct " + dmgPct + ", crit mod " + critPct);
        
        return values;
    }

    @Override
    protected boolean processTarget(GameManager context, ZombieBase target) {
        boolean result = false;
        // bit 2 allows bosses, bit 4 allows mechs
        if ((((m_targetType & TARGET_FLAG_BOSSES) != 0) || !target.isBoss()) && 
            (((m_targetType & TARGET_FLAG_MECHS) != 0) || !((Zombie)target).isMech())) {
            int dmg = Utils.getRandomInt(m_minDamage, m_maxDamage);
            // Crit is rolled after the base damage, so a roll of 7 in a 5..9 range becomes 14.
            if (Utils.getChance(m_critChance)) {
                // critical damage!
                dmg *= 2;
            }
            target.damage(context, dmg, 0.0f, false);
            // Reports whether this target passed the boss and mech filters and was damaged.
            result = true;
        }
        return result;
    }
}
