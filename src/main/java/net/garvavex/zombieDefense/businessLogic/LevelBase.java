/*
 * Base for levels: it keeps the fixed level settings (shelf count, duration, gun bounds, rewards
 * and penalties) and decides when zombies spawn. GameManager calls update each frame with the
 * milliseconds since the last spawn, and resets that count whenever update returns true.
 * Subclasses supply the board size, the spawning itself, setup and loot drops.
 */
package net.garvavex.zombieDefense.businessLogic;

public abstract class LevelBase {
    private final int m_shelfCount;
    private final int m_spawnRate;
    /**
     * Milliseconds that must pass before the next spawn; it starts at the spawn rate and is
     * re-randomized after each spawn.
     */
    private int m_nextSpawnRate;
    private final int m_time;
    private final float m_gunMinY;
    private final float m_gunMaxY;
    private final float m_gunMaxX;
    private final int m_brainBonus;
    private final int m_brainPenalty;
    private final int m_killBonus;
    private final int m_flawlessCrystals;

    /**
     * flawlessCrystals is stored as the flawless crystal reward.
     */
    public LevelBase(int shelfCount, int spawnRate, int time, float minY, float maxY, float maxX,
                     int brainBonus, int brainPenalty, int flawlessCrystals, int killBonus) {
        m_shelfCount = shelfCount;
        m_spawnRate = spawnRate;
        m_nextSpawnRate = m_spawnRate;
        m_time = time;

        m_gunMinY = minY;
        m_gunMaxY = maxY;
        m_gunMaxX = maxX;

        m_brainBonus = brainBonus;
        m_brainPenalty = brainPenalty;
        m_killBonus = killBonus;
        m_flawlessCrystals = flawlessCrystals;
    }

    /**
     * spawnRate must be positive, because it divides dt. With spawnRate 1000 and dt 2500, two
     * zombies spawn; a dt just over a short threshold still spawns one. The next threshold comes
     * from Utils.getRandomInt with bounds 500 and 1500.
     */
    public boolean update(GameManager context, int dt, int timeleft) {
        boolean ret = false;
        if (dt > m_nextSpawnRate) {
            int number = dt / m_spawnRate;
            if (number < 1) {
                number = 1;
            }

            addZombies(context, number);

            m_nextSpawnRate = Utils.getRandomInt(m_spawnRate / 2, m_spawnRate * 3 / 2);
            ret = true;
        }
        return ret;
    }

    public int getTime() {
        return m_time;
    }

    public int getShelfCount() {
        return m_shelfCount;
    }

    public float getGunMaxX() {
        return m_gunMaxX;
    }

    public float getGunMaxY() {
        return m_gunMaxY;
    }

    public float getGunMinY() {
        return m_gunMinY;
    }

    public int getBrainBonus() {
        return m_brainBonus;
    }

    public int getKillBonus() {
        return m_killBonus;
    }

    public int getBrainPenalty() {
        return m_brainPenalty;
    }

    public int getFlawlessCrystals() {
        return m_flawlessCrystals;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Called from update with the number of zombies to spawn, always at least 1.
     */
    protected abstract void addZombies(GameManager context, int number);

    public abstract void init(GameManager context);

    public abstract void checkDrop(GameManager context, ZombieBase zombie);
}
