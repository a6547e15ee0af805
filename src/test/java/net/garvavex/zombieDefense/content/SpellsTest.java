/*
 * Casts the level's spells on zombies placed on desert's shelves and checks who is hit, frozen or
 * spared, and how charges, cooldowns and spell talents change the outcome. start stores stage
 * results and talents in the prefs before launching, zombie() builds a zombie at a shelf's height
 * and adds it to the game, and run advances play so timed effects such as burning and thawing
 * happen. Bosses and mechs are chosen by sprite name.
 */
package net.garvavex.zombieDefense.content;

import static android.view.MotionEvent.*;
import static net.garvavex.zombieDefense.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import java.util.ArrayList;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.MainActivity;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The spells GameScreen.start gives a level, cast on zombies placed on its shelves */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SpellsTest {

	private MainActivity m_activity;
	private GameManager m_game;

	/** Player level 3 (freeze, fire and mine open) with the given talents, in desert's level 1 */
	private void start(String talents) {
		prefs().edit().putString("stage_desert", "1:3:0:0|2:3:0:0").putString("stage_collector", "3:3:0:0").putString("talents", talents).commit();
		m_activity = launch().get();
		play(m_activity, "desert", "1");
		m_game = game(m_activity);
	}

	/** A zombie the gun can't aim at (height 0) */
	private Zombie zombie(String sprite, int shelf, float x, int health, float speed) {
		// The zombie stands at its brain's height on that shelf and walks toward x 200.
		float y = m_game.getBrains()[shelf].getPosition().Y;
		Zombie z = new Zombie(m_game.getGameUI(), sprite, new PointF(x, y), new PointF(200, y), shelf, health, speed, 1, 10, 10,
				sprite.equals("boss"), sprite.equals("mech"), false, 0, 1, new ArrayList<>());
		m_game.addZombie(shelf, z);
		return z;
	}

	@Test
	public void targetsBossesAndMechs() {
		start("");
		// fire burns every other zombie of a shelf, but no boss or mech
		Zombie first = zombie("zombie", 1, 500, 100, 0.01f), second = zombie("zombie", 1, 550, 100, 0.01f),
				boss = zombie("boss", 1, 600, 5000, 0.01f), fourth = zombie("zombie", 1, 650, 100, 0.01f), mech = zombie("mech", 1, 700, 100, 0.01f);
		// Fire cast on shelf 1 at x 400; after 600 ms the first zombie is dead.
		m_game.castSpell("fire", 400, 300);
		run(600);
		assertFalse(first.isAlive());
		// The spared ones still sum to 3 × 100 = 300: the second and fourth are skipped, and the
		// mech is excluded.
		assertEquals(300, second.getHealth() + fourth.getHealth() + mech.getHealth());
		assertEquals(5000, boss.getHealth());
		// the nuke hits everything, critically
		m_game.castSpell("nuke", 400, 300);
		assertFalse(second.isAlive() || fourth.isAlive() || mech.isAlive());
		// The nuke takes 2000 from the boss, 5000 to 3000.
		assertEquals(3000, boss.getHealth());
		m_game.castSpell("nuke", 400, 300);
		assertEquals("no charge left", 3000, boss.getHealth());
	}

	@Test
	public void freezeAndThaw() {
		start("");
		Zombie walker = zombie("zombie", 1, 600, 1000, 1), boss = zombie("boss", 1, 650, 100, 1), mech = zombie("mech", 2, 600, 100, 1);
		// Fire is cast first so that its end damage falls while the walker is frozen.
		m_game.castSpell("fire", 400, 300);
		m_game.castSpell("freeze", 400, 300);
		assertTrue(walker.isFrozen());
		assertFalse(boss.isFrozen() || mech.isFrozen());
		run(1500);
		assertTrue("the flame's end burns, critically or not, and keeps the freeze", walker.getHealth() == 900 || walker.getHealth() == 800);
		// Frozen, the walker stays at x 600 despite speed 1.
		assertEquals(600, walker.getPosition().X, 0);
		run(600);
		assertFalse("thawed after 2 s", walker.isFrozen());

		// the wand's ray freezes its shelf; a frozen zombie takes 30, and 30 more at the thaw
		Zombie ray = zombie("zombie", 2, 700, 100, 1), above = zombie("zombie", 0, 700, 100, 1);
		// The first ray freezes without damage; the second hits the frozen zombie for 30, 100 to
		// 70.
		m_game.castSpell("freeze_ray", 700, 400);
		assertTrue(ray.isFrozen());
		assertFalse(above.isFrozen());
		m_game.castSpell("freeze_ray", 700, 400);
		assertEquals(70, ray.getHealth());
		run(5100);
		assertFalse(ray.isFrozen());
		// Thawing 5 s on takes 30 more, 70 to 40.
		assertEquals(40, ray.getHealth());
	}

	@Test
	public void chainsAndAreas() {
		start("");
		Zombie[] chain = new Zombie[5];
		for (int i = 0; i < chain.length; i++)
			chain[i] = zombie("zombie", 1, 500 + 50 * i, 1000, 0.01f);
		Zombie top = zombie("zombie", 0, 500, 1000, 0.01f);
		// Lightning from x 600 reaches the first four zombies of shelf 1, at least 30 on the first
		// and at most 22 on the fourth.
		m_game.castSpell("lightning", 600, 300);
		assertTrue("full strength first", chain[0].getHealth() <= 970);
		assertTrue("a quarter on the fourth", chain[3].getHealth() >= 978 && chain[3].getHealth() < 1000);
		assertEquals("four at most", 1000, chain[4].getHealth());
		assertEquals("its shelf only", 1000, top.getHealth());

		Zombie in = zombie("zombie", 2, 650, 1000, 0.01f), out = zombie("zombie", 2, 760, 1000, 0.01f), over = zombie("zombie", 1, 650, 1000, 0.01f);
		// Bazooka at (650, 400) hits shelf 2 around x 650; the zombie at 760 lies outside its
		// radius.
		m_game.castSpell("bazooka", 650, 400);
		assertTrue(in.getHealth() < 1000);
		assertEquals("beyond the radius or on another shelf", 2000, out.getHealth() + over.getHealth());
		int charges = m_game.getSpell("bazooka").getCharges();
		// y 470 is below the shelves, so the cast does nothing and spends no charge.
		m_game.castSpell("bazooka", 650, 470);
		assertEquals("off the shelves nothing is spent", charges, m_game.getSpell("bazooka").getCharges());

		// ice freezes in its radius; a boss there takes the damage instead, the frozen one at the thaw
		Zombie cold = zombie("zombie", 0, 300, 300, 0.01f), boss = zombie("boss", 0, 340, 300, 0.01f);
		// Ice ball at (320, 120) on shelf 0: the boss takes 100 at once (300 to 200), the frozen
		// zombie its 100 at the thaw after 3 s.
		m_game.castSpell("ice_ball", 320, 120);
		assertTrue(cold.isFrozen());
		assertEquals(200, boss.getHealth());
		run(3100);
		assertFalse(cold.isFrozen());
		assertEquals(200, cold.getHealth());
	}

	@Test
	public void chargesCooldownsAndTalents() {
		start("s_cd:1|s_dmg:1|s_charges:2|s_freeze:1|s_radius:1");
		// One point of s_radius widens the mine's area by 20 %: 112 × 1.2 = 134.4.
		assertEquals(112 * 1.2f, (float) getField(m_game.getSpell("mine_proc"), "m_radius"), 0.01);
		assertEquals("a talent raises the cap, not the charges", 3, m_game.getSpell("freeze").getCharges());
		// Adding 10 power fills the charges only up to the raised cap of 5.
		m_game.addSpellPower("freeze", 10);
		assertEquals(5, m_game.getSpell("freeze").getCharges());
		Zombie cold = zombie("zombie", 0, 600, 100, 1);
		m_game.castSpell("freeze", 400, 300);
		run(2500);
		// One point of s_freeze keeps the zombie frozen at 2.5 s, past the plain 2 s thaw.
		assertTrue("frozen a second longer", cold.isFrozen());

		Zombie boss = zombie("boss", 1, 600, 5000, 0.01f);
		tapNuke();
		// With s_dmg the nuke does 1020; doubled to 2040 it takes the boss from 5000 to 2960.
		assertEquals("1020 damage, doubled", 2960, boss.getHealth());
		// The second tap does not cast; with no charge left it buys one with a crystal.
		tapNuke();
		assertEquals("bought with a crystal", 1, m_game.getSpell("nuke").getCharges());
		// Seventeen seconds of play, the level's zombies cleared each second so no brain is lost.
		for (int i = 0; i < 17; i++)
			clear(boss);
		tapNuke();
		assertEquals("still cooling", 2960, boss.getHealth());
		clear(boss);
		tapNuke();
		// After the 18th second the bought charge casts another 2040: 2960 to 920.
		assertEquals("cooled in 18 s", 920, boss.getHealth());
	}

	private void tapNuke() {
		touch(m_activity, ACTION_DOWN, 240, 440);
		touch(m_activity, ACTION_UP, 240, 440);
	}

	/** A second of play, the level's own zombies put down before they reach a brain */
	private void clear(ZombieBase keep) {
		run(1000);
		for (ZombieBase z : m_game.getZombies(7, 0, 0))
			if (z != keep)
				z.damage(m_game, 10000, 0, false);
	}
}
