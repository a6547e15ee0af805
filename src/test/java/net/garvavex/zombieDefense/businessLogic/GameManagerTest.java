/*
 * Drives desert's first level through a freshly launched MainActivity and checks how GameManager
 * spends and earns cash and crystals, how brain deaths cost money and lose the level, what a win
 * pays and records, and how touches move the gun, take loot and place a mine. timeOut forces a win
 * by setting the level's private end time to now and running 100 ms of play.
 */
package net.garvavex.zombieDefense.businessLogic;

import static android.view.MotionEvent.*;
import static net.garvavex.zombieDefense.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import com.zaldaren.cowboyjed.R;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.GameScreen;
import net.garvavex.zombieDefense.MainActivity;
import net.garvavex.zombieDefense.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of a running level, reached through MainActivity's GameScreen */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameManagerTest {

	private static MainActivity play1() {
		MainActivity a = launch().get();
		play(a, "desert", null);
		return a;
	}

	/** Ends the level's time now; the next update wins it */
	private static void timeOut(MainActivity a) {
		setField(game(a), "m_endTime", GameTime.Now);
		run(100);
	}

	@Test
	public void cashAndCrystalsAreSpentSessionFirst() {
		MainActivity a = play1();
		GameManager gm = game(a);
		Player p = gm.getPlayer();
		// Spending takes from the session first and the rest from the total: 100 leaves 200 of the
		// 300 earned; 500 then takes those 200 plus 300 of the 5000 total, leaving 4700.
		gm.addCash(300);
		assertTrue(gm.consumeCash(100));
		assertEquals(200, p.getSessionCash());
		assertEquals(5000, p.getCash());
		assertTrue(gm.consumeCash(500));
		assertEquals(0, p.getSessionCash());
		assertEquals(4700, p.getCash());
		// The HUD label shows the total in Utils.formatCash's grouping once the session is used
		// up.
		assertEquals("$4 700", getField(getField(a, "m_gameScreen"), "m_cashLabel"));
		gm.addCash(100);
		// 100 earned then 1000 lost leaves the session at 0, not −900, and the total at 4700.
		gm.addCash(-1000);
		assertEquals("a loss takes only what the session earned", 0, p.getSessionCash());
		assertEquals(4700, p.getCash());

		gm.addCrystals(5);
		// Crystals follow the same order: 8 takes the 2 left in the session and 6 of the 90 total,
		// leaving 84.
		assertTrue(gm.consumeCrystals(3));
		assertEquals(2, p.getSessionCrystals());
		assertTrue(gm.consumeCrystals(8));
		assertEquals(0, p.getSessionCrystals());
		assertEquals(84, p.getCrystals());
		// 85 is more than the 84 available, so the call fails and takes nothing at all.
		assertFalse(gm.consumeCrystals(85));
		assertEquals(84, p.getCrystals());
	}

	@Test
	public void brainKillsCostThePenaltyAndTheLastOneLoses() {
		MainActivity a = play1();
		GameManager gm = game(a);
		Player p = gm.getPlayer();
		BrainBase[] brains = gm.getBrains();
		gm.addCash(150);
		// Brains start at 80 health: 79 leaves 1, and the next point kills and returns true.
		assertFalse(brains[0].damage(gm, 79));
		assertTrue(brains[0].damage(gm, 1));
		assertFalse("a dead brain is not killed twice", brains[0].damage(gm, 50));
		// The kill costs 100, so the 150 earned drop to 50, and the session result falls to 2.
		assertEquals(50, p.getSessionCash());
		assertEquals(2, p.getSessionResult());
		brains[1].damage(gm, 100);
		// The second penalty takes only the 50 left; total cash is never touched by it.
		assertEquals(0, p.getSessionCash());
		assertTrue(gm.isPlaying());
		brains[2].damage(gm, 100);
		// The third brain's death ends the level as lost: result 0, no history, total still 5000
		// and the next button disabled.
		assertFalse(gm.isPlaying());
		assertEquals(0, p.getSessionResult());
		assertNull("a loss records nothing", p.getLevelHistory("desert", "1"));
		assertEquals(5000, p.getCash());
		assertFalse(a.findViewById(R.id.next_button).isEnabled());
	}

	@Test
	public void winsPayStarsFlawlessCrystalsAndBonusOnce() {
		MainActivity a = play1();
		Player p = game(a).getPlayer();
		timeOut(a);
		assertFalse(game(a).isPlaying());
		// A timed-out level with every brain alive stores 3 stars, pays 2 crystals (90 to 92) and
		// 200 cash (5000 to 5200), and enables the next button.
		assertEquals(3, p.getLevelHistory("desert", "1").getCompletedResult());
		assertEquals("flawless crystals", 92, p.getCrystals());
		assertEquals("bonus for 4 brains", 5200, p.getCash());
		assertTrue(a.findViewById(R.id.next_button).isEnabled());

		// Winning again pays 150 cash, 5200 to 5350, but no crystals.
		tap(a.findViewById(R.id.restart_button));
		timeOut(a);
		assertEquals("flawless crystals are paid once", 92, p.getCrystals());
		assertEquals(5350, p.getCash());

		tap(a.findViewById(R.id.restart_button));
		// Session cash is 0, so the brain's penalty takes nothing; the win then scores 2 and pays
		// 100 (5350 to 5450), while the stage keeps its earlier 3.
		game(a).getBrains()[0].damage(game(a), 1000);
		timeOut(a);
		assertEquals(2, p.getSessionResult());
		assertEquals(5450, p.getCash());
		assertEquals("the best result stays", 3, p.getStageProgress("desert"));
	}

	@Test
	public void touchesDragTheGunPlaceAMineAndTakeLoot() {
		// Stored results for desert levels 1 and 2 and a collector level raise the player level so
		// that the mine spell is available.
		prefs().edit().putString("stage_desert", "1:3:0:0|2:3:0:0").putString("stage_collector", "3:3:0:0").commit();
		MainActivity a = launch().get();
		play(a, "desert", "1");
		GameManager gm = game(a);
		float x = gm.getGun().getPosition().X, y = gm.getGun().getPosition().Y;
		// Grabbing 10 below the gun's position and moving 100 further down moves the gun the same
		// 100, keeping the 10 offset.
		touch(a, ACTION_DOWN, x + 4, y + 10);
		touch(a, ACTION_MOVE, x + 4, y + 110);
		assertEquals("the grip keeps its offset", y + 100, gm.getGun().getPosition().Y, 0.01);
		// 475 is past the bottom of the gun's area, so the position is clamped to 384.
		touch(a, ACTION_MOVE, x, 475);
		assertEquals("kept in the gun's area", 384, gm.getGun().getPosition().Y, 0.01);
		// Moving out to x 300 releases the gun, so the move back to x 50 leaves it at 384.
		touch(a, ACTION_MOVE, 300, 250);
		touch(a, ACTION_MOVE, 50, 250);
		assertEquals("a finger that left the gun area lets go", 384, gm.getGun().getPosition().Y, 0.01);
		touch(a, ACTION_UP, 50, 250);

		GameScreen gs = getField(a, "m_gameScreen");
		ContentManager c = gs.getContentManager();
		gm.addDrop(0, c.getLoot("cash").createLoot(gs, new PointF(400, 120)));
		gm.addDrop(0, c.getLoot("crystal").createLoot(gs, new PointF(600, 120)));
		// The second tap at 400 finds the cash already taken, so 50 is counted once; the tap at
		// 600 takes the crystal.
		for (float lootX : new float[] {400, 400, 600}) {
			touch(a, ACTION_DOWN, lootX, 120);
			touch(a, ACTION_UP, lootX, 120);
		}
		assertEquals("taken once", 50, gm.getPlayer().getSessionCash());
		assertEquals(1, gm.getPlayer().getSessionCrystals());

		// Each drag starts on the mine button at (620, 440); a drop at x 100 is inside the gun
		// area, so the mine's single charge stays, while at x 500 it is spent, leaving 0.
		for (float mineX : new float[] {100, 500}) {
			touch(a, ACTION_DOWN, 620, 440);
			touch(a, ACTION_MOVE, mineX, 300);
			touch(a, ACTION_UP, mineX, 300);
			assertEquals("a mine goes right of the gun area only", mineX < 160 ? 1 : 0, gm.getSpell("mine").getCharges());
		}
	}
}
