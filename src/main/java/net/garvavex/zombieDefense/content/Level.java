/*
 * A playable level built from templates. It lays out brains on the shelves at init, spawns zombies
 * on randomly chosen shelves whose brain is alive, and rolls loot drops from killed zombies.
 * Template positions are fractions of the level size and are scaled here by the pixel width and
 * height. init fills m_shelfEnd, which addZombies reads for walk targets, so init has to run
 * before any spawning. The shelf and attacker lists are the template's own lists, not copies.
 */
package net.garvavex.zombieDefense.content;

import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.LevelBase;
import net.garvavex.zombieDefense.businessLogic.Pair;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;
import net.garvavex.zombieDefense.ui.GameUI;

public class Level extends LevelBase {
    private final String m_backgroundId;
    private final String m_shelfId;
    private final int m_width;
    private final int m_height;
    
    @Override
    public int getWidth() { return m_width; }
    @Override
    public int getHeight() { return m_height; }
    
    private final List<ShelfTemplate> m_shelves;
    private final List<Pair<Float, AttackerTemplate>> m_attackers;
    /**
     * Per-shelf X of the brain's collision point, used as the point where zombies stop walking.
     */
    private final float[] m_shelfEnd;
    
    public Level(String backgroundId, String shelfId, int time, float spawnRate, int levelWidth, int levelHeight, 
            List<ShelfTemplate> shelves, List<Pair<Float, AttackerTemplate>> attackers, 
            int brainBonus, int brainPenalty, int crystals, int killBonus) {
        // The spawn interval is 1000/spawnRate milliseconds: 0.5 gives 2000. A rate of 0 gives
        // float infinity, which casts to Integer.MAX_VALUE. The level time goes from seconds to
        // milliseconds.
        super(shelves.size(), (int)(1000 / spawnRate), time * 1000, 0.05f * levelHeight, 0.8f * levelHeight, 
                0.2f * levelWidth, brainBonus, brainPenalty, crystals, killBonus);
        m_shelves = shelves;
        m_attackers = attackers;
        m_backgroundId = backgroundId;
        m_shelfId = shelfId;
        m_width = levelWidth;
        m_height = levelHeight;
        
        m_shelfEnd = new float[shelves.size()];
    }
    
    /**
     * Requests sprite data once per attacker entry, so attackers sharing a sprite request it more
     * than once.
     */
    public void loadSprites(GameUI gameUi) {
        for (Pair<Float, AttackerTemplate> pair : m_attackers) {
            gameUi.loadSpriteData(pair.Second.getSpriteId());
        }
    }
    
    /**
     * Sprites still used by nextLevel are kept loaded; a null nextLevel releases all of them.
     */
    public void releaseSprites(GameUI gameUi, Level nextLevel) {
        for (Pair<Float, AttackerTemplate> pair : m_attackers) {
            String id = pair.Second.getSpriteId();
            boolean skip = false;
            if (nextLevel != null) {
                // Linear scan over the next level's attackers for every attacker here.
                for (Pair<Float, AttackerTemplate> nextPair : nextLevel.m_attackers) {
                    if (nextPair.Second.getSpriteId().equals(id)) {
                        // won't release sprites which are used in another level
                        skip = true;
                        break;
                    }
                }
            }
            if (!skip) {
                gameUi.releaseSpriteData(pair.Second.getSpriteId());
            }
        }
    }

    @Override
    public void init(GameManager context) {
        GameUI gameUi = context.getGameUI();
        
        PointF[] shelfPositions = new PointF[m_shelves.size()];
        
        float shelfMinY = 0.0f;
        // Shelves are laid out in list order. Each shelf's band starts where the previous one
        // ended, at (posY + 0.05) * height: posY 0.3 on a height of 600 ends at 210.
        for (int n = 0; n < m_shelves.size(); n++) {
            ShelfTemplate shelf = m_shelves.get(n);
            
            float modValue = 0f;
            // check talent value
            TalentBase talent = context.getTalent("brain");
            if ((talent != null) && (talent.getType() == TalentBase.TALENT_BRAIN_HEALTH)) {
                // A talent value of 25 raises brain health by a quarter, from 400 to 500.
                modValue += talent.getValue() / 100f;
            }
            
            Brain brain = new Brain(gameUi, shelf.getSpriteId(), new PointF(shelf.getPosX() * m_width, shelf.getPosY() * m_height), n,
                    (int)(shelf.getHealth() * (1 + modValue)));
            // Must be read after the brain's sprite exists, since addZombies later uses it as the
            // walk end for this shelf.
            m_shelfEnd[n] = brain.getSprite().getCollisionPoint().X;
            context.addShelf(n, brain, shelfMinY, (shelf.getPosY() + 0.05f) * m_height);
            shelfMinY = (shelf.getPosY() + 0.05f) * m_height;
            
            shelfPositions[n] = new PointF(shelf.getPosX(), shelf.getPosY());
        }
        
        gameUi.setBackground(m_backgroundId, m_shelfId, m_width, m_width, m_height, shelfPositions);
    }

    @Override
    protected void addZombies(GameManager context, int count) {
        GameUI gameUi = context.getGameUI();
        for (int i = 0; i < count; i++) {
            int shelf = Utils.getRandomInt(m_shelves.size());
            // Re-rolls the shelf without using up a spawn, so the loop only advances once a shelf
            // with a living brain is drawn.
            if (!context.isBrainAlive(shelf)) {
                i--;
                continue;
            }
            
            // The pick is weighted by each attacker's chance; a null result skips this spawn but
            // still counts toward `count`.
            AttackerTemplate attacker = Utils.getRandom(m_attackers, null, true);
            if (attacker != null) {
                ShelfTemplate shelfTemplate = m_shelves.get(shelf);
                
                // zombies start beyond the right edge, slightly staggered
                PointF zombieStart = new PointF(m_width + (((i + 2) / 100f) * m_width), shelfTemplate.getPosY() * m_height);
                
                PointF zombieEnd = new PointF(m_shelfEnd[shelf], shelfTemplate.getPosY() * m_height);

                Zombie zombie = attacker.createZombie(gameUi, zombieStart, zombieEnd, shelf);
                context.addZombie(shelf, zombie);
            }
        }
    }

    @Override
    public void checkDrop(GameManager context, ZombieBase zombieBase) {
        Zombie zombie = (Zombie)zombieBase;
        List<Pair<Float, LootTemplate>> lootTemplates = zombie.getLoot();
        if ((lootTemplates == null) || (lootTemplates.size() == 0)) {
            return;
        }
        // The zombie's force-loot flag goes in the same argument slot that addZombies sets to
        // true.
        LootTemplate lootTemplate = Utils.getRandom(lootTemplates, null, zombie.isForceLoot());
        if (lootTemplate != null) {
            // Compares against the player's next level: a level 4 player passes a loot minimum of
            // 5.
            int level = context.getPlayer().getLevel() + 1;
            if (lootTemplate.getMinLevel() <= level) {
                // loot is dropped only if the player level allows it
                context.addDrop(zombie.getShelf(), lootTemplate.createLoot(
                        context.getGameUI(), zombie.getPosition()));
            }
        }
    }
}
