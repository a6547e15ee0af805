/*
 * Exercises Player with no Android setup: level history keeps each level's best star result and
 * derives stage progress, finished levels, total stars and player level from it, while a session's
 * cash, kills and crystals reach the totals only through submitSession.
 */
package net.garvavex.zombieDefense.businessLogic;

import static org.junit.Assert.*;

import org.junit.Test;

/** Player's history, level, stars and the folding of a session into the totals */
public class PlayerTest {

	@Test
	public void historyKeepsTheBestResultAndCountsLevels() {
		Player p = new Player();
		p.addLevelHistory("desert", "1", 5, 100, 4);
		p.addLevelHistory("desert", "2", 8, 200, 2);
		p.addLevelHistory("factory", "5", 1, 10, 1);
		// a flawless result (4) is stored as 3 stars
		assertEquals(3, p.getLevelHistory("desert", "1").getCompletedResult());
		// Stage progress sums a stage's stars: 3 for level 1 plus 2 for level 2 gives 5.
		assertEquals(5, p.getStageProgress("desert"));
		assertEquals(2, p.getFinishedLevels("desert"));
		assertEquals(0, p.getStageProgress("space"));
		// Total stars are 3 + 2 from desert plus factory's 1.
		assertEquals("a stage's first level adds its stars too", 6, p.getStars());
		assertNull(p.getLevelHistory("desert", "3"));
		// The player level equals the three completed levels.
		assertEquals(3, p.getLevel());
		p.setLevel(0);
		assertEquals("never below the completed levels", 3, p.getLevel());

		int stars = p.getStars();
		p.addLevelHistory("desert", "2", 3, 50, 3);
		assertEquals(3, p.getLevelHistory("desert", "2").getCompletedResult());
		// Raising level 2 from 2 to 3 stars adds just the one-star difference.
		assertEquals(stars + 1, p.getStars());
		p.addLevelHistory("desert", "2", 1, 10, 1);
		assertEquals("a worse run keeps the record", 3, p.getLevelHistory("desert", "2").getCompletedResult());
		assertEquals(stars + 1, p.getStars());
		p.addLevelHistory("desert", "2", 9, 10, 1);
		assertEquals(9, p.getLevelHistory("desert", "2").getKills());
		assertEquals("more kills but fewer stars keep the stars", 3, p.getLevelHistory("desert", "2").getCompletedResult());
		assertEquals(stars + 1, p.getStars());
		// Stage progress is now 3 + 3 = 6, and replaying counted levels leaves the player level at
		// 3.
		assertEquals(6, p.getStageProgress("desert"));
		assertEquals(3, p.getLevel());
	}

	@Test
	public void sessionFoldsIntoTotalsOnce() {
		Player p = new Player();
		p.setCash(1000);
		p.setKills(5);
		p.setCrystals(10);
		p.startSession();
		p.setSessionCash(300);
		p.setSessionKills(4);
		p.setSessionCrystals(2);
		p.setSessionResult(3);
		// Submitting adds each session value to its total: 1000 + 300, 5 + 4, 10 + 2.
		p.submitSession();
		assertEquals(1300, p.getCash());
		assertEquals(9, p.getKills());
		assertEquals(12, p.getCrystals());
		// startSession clears the session values, so a second submit adds nothing.
		p.startSession();
		assertEquals(0, p.getSessionCash() + p.getSessionKills() + p.getSessionCrystals() + p.getSessionResult());
		p.submitSession();
		assertEquals(1300, p.getCash());
		assertEquals(9, p.getKills());
		assertEquals(12, p.getCrystals());
	}
}
