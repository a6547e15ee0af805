/*
 * Plays desert's first level with zombies added by hand, checking bites on a brain, plain and
 * headshot hits, push-back, the kill's count and cash, and that no damage lands once the level is
 * lost.
 */
package net.garvavex.zombieDefense.content;

import static net.garvavex.zombieDefense.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import java.util.ArrayList;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.MainActivity;
import net.garvavex.zombieDefense.businessLogic.BrainBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Zombie damage, push-back and kills, and a zombie biting its brain, in a running level */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ZombieBrainTest {

	/** A zombie the gun can't aim at (height 0) that bites for 10 once a second */
	private static Zombie zombie(GameManager gm, int shelf, float x, float speed, boolean boss) {
		BrainBase brain = gm.getBrains()[shelf];
		float y = brain.getPosition().Y;
		// Each zombie walks from x toward its brain's collision point at the same height, starting
		// with 100 health.
		Zombie z = new Zombie(gm.getGameUI(), boss ? "boss" : "zombie", new PointF(x, y), new PointF(brain.getSprite().getCollisionPoint().X, y),
				shelf, 100, speed, 1, 10, 10, boss, false, false, 0, 1, new ArrayList<>());
		gm.addZombie(shelf, z);
		return z;
	}

	@Test
	public void damagePushBackKillsAndBites() {
		MainActivity a = launch().get();
		play(a, "desert", null);
		GameManager gm = game(a);
		BrainBase brain = gm.getBrains()[0];
		zombie(gm, 0, 400, 10, false);
		// At speed 10 the zombie reaches the brain after 1 s, so at 900 ms the brain still has all
		// 80; the first bite lands a second after arrival.
		run(900);
		assertEquals(80, brain.getHealth());
		run(1600);
		assertEquals("arrived after 1 s, bit after one more", 70, brain.getHealth());

		Zombie z = zombie(gm, 1, 600, 1, false), boss = zombie(gm, 2, 600, 1, true);
		// 500/10000 of the zombie's distance to the brain's collision point; with that point at x
		// 100 it is 500 / 10000 × 500 = 25.
		float push = (600 - gm.getBrains()[1].getSprite().getCollisionPoint().X) / 10000f * 500;
		assertFalse(z.damage(gm, 30, 0.5f, false));
		assertEquals(70, z.getHealth());
		assertEquals("a plain hit does not push", 600, z.getPosition().X, 0.01);
		z.damage(gm, 30, 0.5f, true);
		assertEquals("a headshot pushes back half a second of walking", 600 + push, z.getPosition().X, 0.01);
		boss.damage(gm, 10, 0.5f, false);
		assertEquals("bosses are always pushed", 600 + push, boss.getPosition().X, 0.01);
		// Two 30-point hits left 40, so 40 more kills it.
		assertTrue(z.damage(gm, 40, 0, false));
		assertFalse(z.isAlive() || z.damage(gm, 40, 0, false));
		assertEquals("one kill", 1, gm.getPlayer().getSessionKills());
		assertEquals("the kill bonus", 10, gm.getPlayer().getSessionCash());

		for (BrainBase b : gm.getBrains())
			b.damage(gm, 1000);
		assertFalse("no damage once the level is over", boss.damage(gm, 1000, 0, false));
		// The boss keeps the 90 left from its earlier 10-point hit.
		assertEquals(90, boss.getHealth());
	}
}
