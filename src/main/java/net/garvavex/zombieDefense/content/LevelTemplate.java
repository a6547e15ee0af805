/*
 * Builds a level description: fixed scalars come from the constructor, while shelves and attackers
 * are appended afterwards. Each attacker is stored with its spawn chance as the weight.
 * createLevel passes these same list objects to Level, so shelves or attackers added later also
 * appear in levels already created. copyShelves lets one template reuse another's shelf layout.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.zombieDefense.businessLogic.Pair;

public final class LevelTemplate {
    private final String m_id;
    public String getId() { return m_id; }
    private final int m_health;
    public int getHealth() { return m_health; }
    /**
     * The weight is read from the attacker once, when it is added; later changes to its chance are
     * not reflected here.
     */
    private List<Pair<Float, AttackerTemplate>> m_attackers = new ArrayList<Pair<Float, AttackerTemplate>>();
    public List<Pair<Float, AttackerTemplate>> getAttackers() { return m_attackers; }
    private List<ShelfTemplate> m_shelves = new ArrayList<ShelfTemplate>();
    public List<ShelfTemplate> getShelves() { return m_shelves; }
    private final int m_time;
    public int getTime() { return m_time; }
    private final float m_spawnRate;
    public float getSpawnRate() { return m_spawnRate; }
    private final String m_backgroundId;
    public String getBackgroundId() { return m_backgroundId; }
    private final String m_shelfId;
    public String getShelfId() { return m_shelfId; }
    private final int m_killBonus;
    public int getKillBonus() { return m_killBonus; }
    private final int m_brainBonus;
    public int getBrainBonus() { return m_brainBonus; }
    private final int m_brainPenalty;
    public int getBrainPenalty() { return m_brainPenalty; }
    private final int m_crystals;
    public int getCrystals() { return m_crystals; }
    
    public LevelTemplate(String id, String backgroundId, String shelfId, int time, int health, float spawnRate,
            int brainBonus, int brainPenalty, int crystals, int killBonus) {
        m_id = id;
        m_backgroundId = backgroundId;
        m_time = time;
        m_health = health;
        m_shelfId = shelfId;
        m_spawnRate = spawnRate;
        m_brainBonus = brainBonus;
        m_brainPenalty = brainPenalty;
        m_crystals = crystals;
        m_killBonus = killBonus;
    }
    
    public void addShelf(ShelfTemplate shelf) {
        m_shelves.add(shelf);
    }
    
    public void addAttacker(AttackerTemplate attacker) {
        // The chance becomes the pair's first value, which Level's random pick uses as the weight.
        m_attackers.add(new Pair<Float, AttackerTemplate>(attacker.getChance(), attacker));
    }
    
    /**
     * Appends after any shelves already present and shares the same ShelfTemplate objects rather
     * than copying them.
     */
    public void copyShelves(LevelTemplate level) {
        for (ShelfTemplate shelf : level.m_shelves) {
            m_shelves.add(shelf);
        }
    }
    
    /**
     * The caller supplies pixel dimensions; all fractional shelf positions are scaled by them
     * inside Level.
     */
    public Level createLevel(int levelWidth, int levelHeight) {
        return new Level(m_backgroundId, m_shelfId, m_time, m_spawnRate, levelWidth, levelHeight, m_shelves, m_attackers, 
                m_brainBonus, m_brainPenalty, m_crystals, m_killBonus);
    }
}
