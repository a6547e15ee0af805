/*
 * Robolectric tests that play a desert level through MainActivity, using the GameLauncher helpers
 * to launch the activity, start a level, advance game time with run and send touches at 800x480
 * screen coordinates. Results are checked on the level's GameManager and the Player. Where no view
 * exposes a value, the tests read private fields of the activity and its GameScreen by reflection.
 * The steer helper aims the gun at the nearest zombie every 100 ms, so playLevel, spells and
 * levelEnd can keep a level going until kills or its end are reached. pause drives the pause
 * dialog with taps, keys and activity pause and resume.
 */
package net.garvavex.zombieDefense;

import static net.garvavex.zombieDefense.GameLauncher.game;
import static net.garvavex.zombieDefense.GameLauncher.launch;
import static net.garvavex.zombieDefense.GameLauncher.play;
import static net.garvavex.zombieDefense.GameLauncher.prefs;
import static net.garvavex.zombieDefense.GameLauncher.run;
import static net.garvavex.zombieDefense.GameLauncher.save;
import static net.garvavex.zombieDefense.GameLauncher.tap;
import static net.garvavex.zombieDefense.GameLauncher.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.BrainBase;
import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.businessLogic.Utils;
import net.garvavex.zombieDefense.businessLogic.ZombieBase;
import net.garvavex.zombieDefense.content.Zombie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A level played, spells, pause and the level end, played through MainActivity at 800x480 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	// spell buttons (bottom row around the centre) and the pause button (bottom right) at 800x480
	private static final float NUKE = 240, FREEZE = 368, FIRE = 496, MINE = 624, BUTTONS_Y = 442;

	// The level's running objects are not reachable through views, so the tests read them by reflection.
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones. An unknown name throws NoSuchFieldException and fails the test.
		Field f = owner.getClass().getDeclaredField(name);
		// Lifts the Java access check so get can read a private field.
		f.setAccessible(true);
		return f.get(owner);
	}

	private static GameScreen screen(MainActivity a) throws Exception {
		return (GameScreen) field(a, "m_gameScreen");
	}

	private static Player player(MainActivity a) throws Exception {
		return (Player) field(a, "m_player");
	}

	/**
	 * label names a private String field of GameScreen, such as "m_timeLabel" or "m_cashLabel".
	 * The tests compare or parse this text directly instead of reading pixels.
	 */
	private static String hud(MainActivity a, String label) throws Exception {
		return (String) field(screen(a), label);
	}

	private static View dialog(MainActivity a, int id) {
		// The lookup is limited to the game screen's view tree, so it returns null once a dialog
		// has been removed from it. pause relies on this after a restart.
		return a.findViewById(R.id.game_screen).findViewById(id);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) dialog(a, id)).getText().toString();
	}

	private static void tapAt(MainActivity a, float x, float y) {
		// Down and up are sent with no run between them, so no game time passes during the tap.
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
	}

	private static void key(MainActivity a, int code) {
		// Dispatching on the decor view sends the key through the window's normal key handling, as
		// a hardware key would be.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A finger goes down on the gun and drags it up or down to y */
	private static void aim(MainActivity a, float y) throws Exception {
		// The drag starts on the gun's current position so the touch lands on the gun. The
		// midpoint move adds one step between the two ends: a gun at 200 aimed at 260 passes 230.
		PointF gun = game(a).getGun().getPosition();
		float x = gun.X, from = gun.Y;
		touch(a, MotionEvent.ACTION_DOWN, x, from);
		touch(a, MotionEvent.ACTION_MOVE, x, (from + y) / 2);
		touch(a, MotionEvent.ACTION_MOVE, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
	}

	/** Keeps the gun on the head of the zombie nearest its brain, as a defending player does */
	private static void steer(MainActivity a, long ms) throws Exception {
		// One step is 100 ms, and the loop stops early once the level ends. ms is rounded up to
		// whole steps: 150 gives two steps, 200 ms of play.
		for (long t = 0; t < ms && game(a).isPlaying(); t += 100) {
			ZombieBase near = null;
			// The target is chosen again at every step because zombies move and die between steps.
			// getZombies(7, 0, 0) is the same query these tests use everywhere for the zombies on
			// the field.
			for (ZombieBase z : game(a).getZombies(7, 0, 0))
				if (near == null || z.getDistance() < near.getDistance())
					near = z;
			if (near != null)
				aim(a, near.getSprite().getPoint(0, 0.15f).Y);
			run(100);
		}
	}

	private static List<ZombieBase> zombies(MainActivity a, long maxMs) throws Exception {
		// Polls in 250 ms steps, at most 20 runs for 5000 ms. On timeout the list may be empty, so
		// a caller that takes get(0) fails with an index error rather than an assertion.
		for (long t = 0; t < maxMs && game(a).getZombies(7, 0, 0).isEmpty(); t += 250)
			run(250);
		return game(a).getZombies(7, 0, 0);
	}

	private static int cash(Player p) {
		// Banked cash plus the cash earned in the running session, the sum the HUD cash label
		// shows.
		return p.getCash() + p.getSessionCash();
	}

	@Test
	public void playLevel() throws Exception {
		MainActivity a = launch().get();
		play(a, "desert", null);
		GameManager m = game(a);
		Player p = player(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.game_screen).getVisibility());
		// A player without saved stages starts at level "1" and has only nuke unlocked.
		assertEquals("1", m.getLevelId());
		assertNull("a new player has freeze, fire and mine locked", m.getSpell("freeze"));
		assertNull(m.getSpell("fire"));
		assertNull(m.getSpell("mine"));

		// left alone: zombies come in on the shelves, walk left and bite the brains
		ZombieBase z = zombies(a, 5000).get(0);
		float x = z.getPosition().X;
		run(1000);
		// Zombies walk left, so X drops over one second.
		assertTrue(z.getPosition().X < x);
		String clock = hud(a, "m_timeLabel");
		// 13 more seconds with the gun untouched lets the clock count down and zombies reach the
		// brains with no kills.
		run(13000);
		assertTrue(Integer.parseInt(hud(a, "m_timeLabel")) < Integer.parseInt(clock));
		assertEquals(0, p.getSessionKills());
		boolean bitten = false;
		for (BrainBase b : m.getBrains())
			bitten |= b.getHealth() < b.getMaxHealth();
		assertTrue("a brain was reached and lost health", bitten);

		aim(a, 260);
		// The drag leaves the gun exactly at the finger's last Y.
		assertEquals(260, m.getGun().getPosition().Y, 0.01);

		// defend, and tap where a zombie fell until a drop is taken
		List<ZombieBase> seen = new ArrayList<ZombieBase>();
		boolean taken = false;
		// At most 200 steps of 100 ms, so about 20 s of defending before the loop gives up.
		for (int step = 0; step < 200 && !taken && m.isPlaying(); step++) {
			steer(a, 100);
			// seen keeps zombies found in earlier steps, so one that fell during this step can
			// still be tapped.
			for (ZombieBase s : m.getZombies(7, 0, 0))
				if (!seen.contains(s))
					seen.add(s);
			for (ZombieBase s : seen) {
				if (!s.isAlive() && !taken) {
					int cash = cash(p), crystals = p.getSessionCrystals();
					// Taps 4 px above where the zombie lies.
					tapAt(a, s.getPosition().X, s.getPosition().Y - 4);
					int dc = cash(p) - cash, dk = p.getSessionCrystals() - crystals;
					// A tap pays either nothing or exactly 50 cash, and at most one crystal.
					assertTrue("a drop pays its value: " + dc + " cash, " + dk + " crystals", (dc == 0 || dc == 50) && dk >= 0 && dk <= 1);
					// Only a paying tap ends the loop, so a tap that picks up nothing keeps it
					// going.
					taken = dc + dk > 0;
				}
			}
			// Dead zombies leave seen after each pass, so each fallen zombie gets one tap.
			seen.removeIf(s -> !s.isAlive());
		}
		assertTrue("a drop was tapped", taken);
		assertTrue(p.getSessionKills() > 0);
		// Each kill pays at least 10 session cash.
		assertTrue(p.getSessionCash() >= 10 * p.getSessionKills());
		assertEquals(Utils.formatCash(cash(p)), hud(a, "m_cashLabel"));
		assertEquals(Utils.formatNumber(p.getKills() + p.getSessionKills()), hud(a, "m_killsLabel"));
		assertEquals(Utils.formatNumber(p.getCrystals() + p.getSessionCrystals()), hud(a, "m_crystalsLabel"));
		save(a, "play");
	}

	@Test
	public void spells() throws Exception {
		// three finished levels make player level 3: freeze, fire and mine open; the launcher shoots grenades
		prefs().edit().putString("stage_desert", "1:3:5:100|2:3:5:100").putString("stage_collector", "3:3:5:100")
				.putString("weapons", "hand_gun|launcher").putString("weapon", "launcher").commit();
		MainActivity a = launch().get();
		play(a, "desert", "1");
		GameManager m = game(a);
		Player p = player(a);
		// Level 3 gives 3 freeze, 2 fire and 1 mine charges.
		assertEquals(3, m.getSpell("freeze").getCharges());
		assertEquals(2, m.getSpell("fire").getCharges());
		assertEquals(1, m.getSpell("mine").getCharges());

		// The zombie count is taken before the nuke so that the rise in kills can be compared with
		// it.
		int alive = zombies(a, 5000).size(), kills = p.getSessionKills();
		assertTrue(alive > 0);
		tapAt(a, NUKE, BUTTONS_Y);
		assertEquals(0, m.getSpell("nuke").getCharges());
		assertTrue(m.getZombies(7, 0, 0).isEmpty());
		assertEquals(kills + alive, p.getSessionKills());
		// The second tap finds no charge and buys one. The starting 90 crystals drop to 89, and
		// both the HUD and the first spell button show the new figures.
		tapAt(a, NUKE, BUTTONS_Y);
		assertEquals("no charge left: nuke buys one for a crystal", 1, m.getSpell("nuke").getCharges());
		assertEquals(89, p.getCrystals());
		assertEquals("89", hud(a, "m_crystalsLabel"));
		assertEquals(1, ((SpellButton[]) field(screen(a), "m_spellButtons"))[0].getCharges());

		List<ZombieBase> targets = zombies(a, 5000);
		assertFalse(targets.isEmpty());
		// Freeze uses one of its three charges and freezes every zombie present.
		tapAt(a, FREEZE, BUTTONS_Y);
		assertEquals(2, m.getSpell("freeze").getCharges());
		for (ZombieBase z : targets)
			assertTrue(((Zombie) z).isFrozen());
		tapAt(a, FIRE, BUTTONS_Y);
		assertEquals(1, m.getSpell("fire").getCharges());
		assertTrue("fire burns frozen zombies at once", m.getZombies(7, 0, 0).size() < targets.size());

		// The mine is dragged from its button through (550, 350) to (500, 290). Only its release
		// places it and spends the charge.
		touch(a, MotionEvent.ACTION_DOWN, MINE, BUTTONS_Y);
		touch(a, MotionEvent.ACTION_MOVE, 550, 350);
		touch(a, MotionEvent.ACTION_UP, 500, 290);
		assertEquals("the mine is dragged onto the middle shelf", 0, m.getSpell("mine").getCharges());
		int total = cash(p);
		// A tap on the empty mine button buys a charge instead of placing one.
		touch(a, MotionEvent.ACTION_DOWN, MINE, BUTTONS_Y);
		touch(a, MotionEvent.ACTION_UP, MINE, BUTTONS_Y);
		assertEquals("no mine left: one is bought for 1000 cash", 1, m.getSpell("mine").getCharges());
		assertEquals(total - 1000, cash(p));

		// Steering for 6 s gives zombies time to walk onto the mine.
		steer(a, 6000);
		assertEquals("the mine went off", 999, m.getSpell("mine_proc").getCharges());
		steer(a, 7000);
		assertTrue("launcher hits cast grenades", m.getSpell("grenade").getCharges() < m.getSpell("grenade").getMaxCharges());
		// The fire charge spent earlier is used again here, after 13 s of steering.
		tapAt(a, FIRE, BUTTONS_Y);
		assertEquals("fire cast again after its cooldown", 0, m.getSpell("fire").getCharges());
		total = cash(p);
		tapAt(a, FIRE, BUTTONS_Y);
		assertEquals("no fire left: one is bought for 1000 cash", 1, m.getSpell("fire").getCharges());
		assertEquals(total - 1000, cash(p));
		assertEquals(Utils.formatCash(total - 1000), hud(a, "m_cashLabel"));
		assertTrue(m.isPlaying());
		save(a, "spells");
	}

	@Test
	public void pause() throws Exception {
		ActivityController<MainActivity> c = launch();
		MainActivity a = c.get();
		play(a, "desert", null);
		GameScreen s = screen(a);
		run(3000);
		// (790, 470) is the pause button in the bottom-right corner.
		tapAt(a, 790, 470);
		// The dialog is checked only after 500 ms of run.
		run(500);
		assertTrue(s.isPaused());
		assertTrue(dialog(a, R.id.dialog_window).isShown());
		assertEquals(View.VISIBLE, dialog(a, R.id.dialog_title).getVisibility());
		assertEquals("Level 1", text(a, R.id.level));
		assertEquals("$0", text(a, R.id.cash));
		// A new player's 5000 cash is formatted with a space separating the thousands.
		assertEquals("$5 000", text(a, R.id.total_cash));
		assertEquals("0", text(a, R.id.kills));
		assertEquals("0", text(a, R.id.total_kills));
		String clock = hud(a, "m_timeLabel");
		run(3000);
		assertEquals("the clock stops while paused", clock, hud(a, "m_timeLabel"));

		// On the pause dialog, next_button resumes the level.
		tap(dialog(a, R.id.next_button));
		assertFalse(s.isPaused());
		assertFalse(dialog(a, R.id.dialog_window).isShown());
		run(2000);
		assertTrue(Integer.parseInt(hud(a, "m_timeLabel")) < Integer.parseInt(clock));
		// MENU pauses, and BACK resumes a paused level without leaving the game screen.
		key(a, KeyEvent.KEYCODE_MENU);
		assertTrue(s.isPaused());
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(s.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.game_screen).getVisibility());

		key(a, KeyEvent.KEYCODE_MENU);
		run(500);
		assertTrue(GameSound.isEnabled() && GameSound.isMusicEnabled());
		// Each button turns off one setting: volume the sound, music the music.
		tap(dialog(a, R.id.volume_button));
		tap(dialog(a, R.id.music_button));
		assertFalse(GameSound.isEnabled());
		assertFalse(GameSound.isMusicEnabled());
		// Pausing the activity writes both flags. The read uses a default of true, so a missing
		// key also fails.
		c.pause();
		assertFalse(prefs().getBoolean("use_sound", true));
		assertFalse(prefs().getBoolean("use_music", true));
		// Resuming the activity leaves the level paused.
		c.resume();
		assertTrue(s.isPaused());
		save(a, "pause");

		GameManager before = game(a);
		// Restart makes a new GameManager and removes the dialog from the view tree.
		tap(dialog(a, R.id.restart_button));
		assertFalse(s.isPaused());
		assertTrue(s.isPlaying());
		assertNotSame(before, game(a));
		assertNull("the restart drops the dialog", dialog(a, R.id.dialog_window));

		key(a, KeyEvent.KEYCODE_MENU);
		// Back from an armory opened from the pause dialog returns to a level that is playing.
		tap(dialog(a, R.id.armory_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.armory_screen).getVisibility());
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, a.findViewById(R.id.armory_screen).getVisibility());
		assertTrue(s.isPlaying());

		key(a, KeyEvent.KEYCODE_MENU);
		// Home shows the level screen and stops the game.
		tap(dialog(a, R.id.home_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.level_screen).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.game_screen).getVisibility());
		assertFalse(s.isPlaying());
		// the stopped game, resumed and paused again, has no level to show
		s.onResume();
		s.onPause();
		assertFalse(s.isPaused());
	}

	@Test
	public void levelEnd() throws Exception {
		MainActivity a = launch().get();
		play(a, "desert", null);
		GameManager m = game(a);
		Player p = player(a);
		// 45 s of steering is enough for the level to end, as the next assertion requires.
		steer(a, 45000);
		assertFalse(m.isPlaying());
		int living = 0;
		for (BrainBase b : m.getBrains())
			living += b.isAlive() ? 1 : 0;
		assertTrue("the time ran out with brains alive", living > 0);
		// The result is the number of living brains, except that all three alive gives 4. So 2
		// living gives 2, and 3 living gives 4, stored as 3.
		int result = living == 3 ? 4 : living;
		assertEquals(result, p.getSessionResult());
		// The session cash is added to the starting 5000. The crystal bonus of 2 comes only with
		// all three brains alive.
		assertEquals(5000 + p.getSessionCash(), p.getCash());
		assertEquals(90 + (living == 3 ? 2 : 0), p.getCrystals());
		// The stage entry is "id:result:kills:cash". For example, 3 brains alive, 12 kills and 150
		// cash give "1:3:12:150".
		assertEquals("1:" + Math.min(result, 3) + ":" + p.getSessionKills() + ":" + p.getSessionCash(), prefs().getString("stage_desert", ""));
		assertEquals(p.getCash(), prefs().getInt("cash", 0));
		// The end dialog is checked only after another second of run.
		run(1000);
		assertTrue(dialog(a, R.id.dialog_window).isShown());
		assertEquals("the completed frame carries its title", View.INVISIBLE, dialog(a, R.id.dialog_title).getVisibility());
		assertTrue(dialog(a, R.id.next_button).isEnabled());
		assertEquals(Utils.formatCash(p.getSessionCash()), text(a, R.id.cash));
		save(a, "completed");

		// Next opens talents, already set to level "2". Back from talents starts that level.
		tap(dialog(a, R.id.next_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.talents_screen).getVisibility());
		assertEquals("2", screen(a).getLevelId());
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, a.findViewById(R.id.talents_screen).getVisibility());
		m = game(a);
		assertEquals("2", m.getLevelId());
		assertTrue(m.isPlaying());

		// the gun left at its start height hits nothing: every brain falls
		for (int t = 0; t < 45000 && m.isPlaying(); t += 1000)
			run(1000);
		assertFalse(m.isPlaying());
		run(1000);
		for (BrainBase b : m.getBrains())
			assertFalse(b.isAlive());
		assertEquals(View.VISIBLE, dialog(a, R.id.dialog_title).getVisibility());
		// After a loss, Next is disabled and stays so through a pause.
		assertFalse(dialog(a, R.id.next_button).isEnabled());
		save(a, "failed");
		key(a, KeyEvent.KEYCODE_MENU);
		assertFalse("a pause keeps the failed level's Next off", dialog(a, R.id.next_button).isEnabled());
		// Tapping the disabled Next neither opens talents nor closes the dialog.
		tap(dialog(a, R.id.next_button));
		assertEquals(View.GONE, a.findViewById(R.id.talents_screen).getVisibility());
		assertTrue(dialog(a, R.id.dialog_window).isShown());
		// The leading "|" lets "|2:" match a level-2 entry even at the start of the string.
		assertFalse("a loss saves no history", ("|" + prefs().getString("stage_desert", "")).contains("|2:"));
	}
}
