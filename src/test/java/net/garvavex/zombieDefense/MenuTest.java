/*
 * Robolectric tests that run MainActivity on an 800x480 landscape configuration through
 * GameLauncher. They launch, tap, send keys and let time pass, then check which screen is in
 * front, what the Player holds, what is stored in preferences and what the stage and level screens
 * contain. Several tests seed the stored preferences before launching, so the menus start from a
 * known amount of progress. Private fields are read by reflection, and some tests build their own
 * StageSelectScreen or LevelSelectScreen on a detached FrameLayout so they can drive init() and
 * invalidate() directly.
 */
package net.garvavex.zombieDefense;

import static net.garvavex.zombieDefense.GameLauncher.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.ContentManager;
import net.garvavex.zombieDefense.content.StageTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Menus: start, saved progress, stage select, comics, level select, back, social, low memory */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	/**
	 * The order matters because front() returns the first visible screen in this array; for
	 * example, if the start screen and the stage screen were both visible, start_screen would be
	 * returned.
	 */
	private static final int[] SCREENS = {R.id.start_screen, R.id.stage_screen, R.id.level_screen,
		R.id.comics_screen, R.id.game_screen, R.id.armory_screen, R.id.talents_screen};

	private static int front(MainActivity a) {
		for (int id : SCREENS)
			if (a.findViewById(id).getVisibility() == View.VISIBLE)
				return id;
		// Zero means no screen in the list is visible, for example in the middle of a transition.
		return 0;
	}

	private static <T> T get(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/**
	 * A full press is sent, down and then up, and settle() then lets any slide it starts finish
	 * before the caller checks which screen is in front.
	 */
	private static void key(MainActivity a, int code) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(a);
	}

	/** Draws frames while time passes, so slides end */
	private static void settle(MainActivity a) {
		// Each draw stamps the frame time, so animations that advance while drawing keep moving;
		// three rounds cover 1200 ms.
		for (int i = 0; i < 3; i++) {
			GameLauncher.draw(a);
			GameLauncher.run(400);
		}
	}

	private static String text(View stageIcon) {
		// A stage icon sits in a group whose child at index 1 is its progress label, for example "
		// 4/6".
		return ((TextView)((ViewGroup)stageIcon.getParent()).getChildAt(1)).getText().toString();
	}

	private static boolean shows(ImageView v, int drawable) {
		// Two drawables loaded from the same resource share one constant state, so comparing the
		// states tells whether the view shows that image.
		return v.getDrawable().getConstantState() == v.getResources().getDrawable(drawable).getConstantState();
	}

	@Test
	public void launchShowsStartScreenAfterLoading() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		GameSound.setMusicEnabled(true);
		GameSound.setMusic(c, 0);
		// The activity is built directly, not through GameLauncher.launch(), so the loading
		// screen, which is game_screen, can be seen before the main looper runs.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.id.game_screen, front(a));
		GameLauncher.save(a, "loading");
		GameLauncher.run(2000);
		assertFalse(a.isFinishing());
		assertEquals(R.id.start_screen, front(a));
		for (int id : new int[] {R.id.start_button, R.id.armory_button, R.id.extra_button,
				R.id.fb_button, R.id.twit_button, R.id.mail_button}) {
			View b = a.findViewById(R.id.start_screen).findViewById(id);
			assertTrue(b.isShown() && b.hasOnClickListeners() && b.getWidth() > 0);
		}
		ContentManager content = get(a, "m_contentManager");
		assertEquals(4, content.getStages().size());
		assertEquals(17, content.getTalents().size());
		assertNotNull(content.getEffect("hit_splash"));
		// This polls up to 100 times at 20 ms each, about 2 s of real time, for the menu music to
		// become the last music id.
		for (int i = 0; i < 100 && GameSound.getLastMusicId() != R.raw.music_menu; i++)
			Thread.sleep(20);
		assertEquals(R.raw.music_menu, GameSound.getLastMusicId());
		GameLauncher.save(a, "start");
	}

	@Test
	public void progressIsReadBackOnNextLaunch() throws Exception {
		ActivityController<MainActivity> first = GameLauncher.launch();
		MainActivity a = first.get();
		Player p = get(a, "m_player");
		// A fresh player starts with 5000 cash, 90 crystals and only hand_gun, which is also the
		// active weapon.
		assertEquals(5000, p.getCash());
		assertEquals(90, p.getCrystals());
		assertEquals(Arrays.asList("hand_gun"), p.getWeapons());
		assertEquals("hand_gun", p.getActiveWeapon());
		ContentManager content = get(a, "m_contentManager");
		p.setKills(42);
		p.addLevelHistory("desert", "1", 12, 300, 3);
		p.addLevelHistory("desert", "2", 9, 200, 1);
		p.addLevelHistory("collector", "3", 7, 150, 2);
		// A purchase also equips the weapon, which is why the second launch expects shotgun as the
		// active weapon.
		assertTrue(a.onBuyWeapon(content.getWeapon("shotgun")));
		assertTrue(a.onBuyTalent(content.getTalent("w_dmg"), 1));
		p.setCrystals(77);
		first.pause().stop().destroy();

		MainActivity b = GameLauncher.launch().get();
		Player q = get(b, "m_player");
		// Cash is compared with the first player's value, not 5000, because the shotgun and the
		// talent were paid for.
		assertEquals(p.getCash(), q.getCash());
		assertEquals(42, q.getKills());
		assertEquals(77, q.getCrystals());
		assertEquals(Arrays.asList("hand_gun", "shotgun"), q.getWeapons());
		assertEquals("shotgun", q.getActiveWeapon());
		assertEquals(1, q.getTalent("w_dmg"));
		// Stage progress is the sum of the level results: desert has 3 + 1 = 4 and collector has
		// 2.
		assertEquals(4, q.getStageProgress("desert"));
		assertEquals(2, q.getStageProgress("collector"));
		assertEquals(9, q.getLevelHistory("desert", "2").getKills());
		assertEquals(200, q.getLevelHistory("desert", "2").getCash());
		GameLauncher.tap(b.findViewById(R.id.start_button));
		assertEquals("  4/6", text(b.findViewById(R.id.stage_screen).findViewWithTag("desert")));
		GameLauncher.save(b, "saved_progress");
	}

	@Test
	public void playShowsStagesWithStarsAndUnlocks() throws Exception {
		// The stored desert string holds 3 stars for level 1 and 2 for level 2, which adds up to
		// the "  5/6" checked below.
		prefs().edit().putString("stage_desert", "1:3:0:0|2:2:0:0").commit();
		MainActivity a = GameLauncher.launch().get();
		GameLauncher.tap(a.findViewById(R.id.start_button));
		assertEquals(R.id.stage_screen, front(a));
		ViewGroup stages = a.findViewById(R.id.stage_icons);
		assertEquals(4, stages.getChildCount());
		assertEquals("  5/6", text(stages.findViewWithTag("desert")));
		assertEquals("  0/6", text(stages.findViewWithTag("collector")));
		// Locked stages are counted among the four children but carry no tag, so looking them up
		// by tag finds nothing.
		assertNull(stages.findViewWithTag("factory"));
		assertNull(stages.findViewWithTag("space"));
		GameLauncher.save(a, "stages");
		ViewGroup screen = a.findViewById(R.id.stage_screen);
		GameLauncher.tap(screen.findViewById(R.id.armory_button));
		assertEquals(R.id.armory_screen, front(a));
		// The armory was opened from the stage screen, so Back returns there rather than to the
		// start screen.
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.stage_screen, front(a));
		GameLauncher.tap(screen.findViewById(R.id.back_button));
		assertEquals(R.id.start_screen, front(a));
	}

	@Test
	@Config(instrumentedPackages = "net.garvavex.zombieDefense.ComicsScreen")
	public void newStageShowsComicsThenFirstLevel() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		GameLauncher.tap(a.findViewById(R.id.start_button));
		GameLauncher.tap(a, R.id.stage_screen, "desert");
		assertEquals(R.id.comics_screen, front(a));
		GameLauncher.save(a, "comics");
		// A touch skips the first panel; the other seven last 6 s each, the five-line one 15 s
		GameLauncher.touch(a, MotionEvent.ACTION_DOWN, 400, 240);
		GameLauncher.touch(a, MotionEvent.ACTION_UP, 400, 240);
		GameLauncher.run(50000);
		assertEquals(R.id.comics_screen, front(a));
		GameLauncher.run(2000);
		assertEquals(R.id.game_screen, front(a));
		GameScreen game = get(a, "m_gameScreen");
		assertEquals("1", game.getLevelId());
		assertTrue(game.isPlaying());
	}

	@Test
	public void stageWithProgressShowsLevelGrid() throws Exception {
		// A stage with progress opens the level grid instead of the comics.
		prefs().edit().putString("stage_desert", "1:2:0:0").commit();
		MainActivity a = GameLauncher.launch().get();
		GameLauncher.tap(a.findViewById(R.id.start_button));
		GameLauncher.tap(a, R.id.stage_screen, "desert");
		assertEquals(R.id.level_screen, front(a));
		ViewGroup grid = a.findViewById(R.id.level_icons);
		View one = grid.findViewWithTag("1"), two = grid.findViewWithTag("2");
		// Level 1's stars image comes right after its icon. The glow sits just before level 2, the
		// level that comes next.
		assertTrue(shows((ImageView)grid.getChildAt(grid.indexOfChild(one) + 1), R.drawable.stars_2));
		assertNotNull(grid.getChildAt(grid.indexOfChild(two) - 1).getAnimation());
		GameLauncher.save(a, "levels");
		GameLauncher.tap(two);
		assertEquals(R.id.game_screen, front(a));
		GameScreen game = get(a, "m_gameScreen");
		assertEquals("2", game.getLevelId());
		assertTrue(game.isPlaying());
	}

	@Test
	public void backKeyWalksBackToStartThenSystem() throws Exception {
		prefs().edit().putString("stage_desert", "1:1:0:0").commit();
		MainActivity a = GameLauncher.launch().get();
		GameLauncher.play(a, "desert", "1");
		assertEquals(R.id.game_screen, front(a));
		// Back moves one step at a time: game, then level grid, then stage list, then start. Only
		// a Back on the start screen finishes the activity.
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.level_screen, front(a));
		GameLauncher.save(a, "back_to_levels");
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.stage_screen, front(a));
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.start_screen, front(a));
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void socialButtonsStartChoosers() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		// Each button starts a chooser that wraps the real intent; chosen() unwraps it so its
		// action and URI can be checked.
		GameLauncher.tap(a.findViewById(R.id.fb_button));
		Intent fb = chosen(a);
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("www.facebook.com", fb.getData().getHost());
		GameLauncher.tap(a.findViewById(R.id.twit_button));
		Intent twit = chosen(a);
		assertEquals(Intent.ACTION_VIEW, twit.getAction());
		assertEquals("twitter.com", twit.getData().getHost());
		GameLauncher.tap(a.findViewById(R.id.mail_button));
		Intent mail = chosen(a);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@studio.example", mail.getData().getSchemeSpecificPart());
		assertEquals(a.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		GameLauncher.save(a, "social");
	}

	private static Intent chosen(MainActivity a) {
		// Each call takes the next started activity off the recorded queue, so the three checks
		// read the three buttons' intents in order.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void lowMemoryDropsHiddenScreensAndRebuildsThem() throws Exception {
		prefs().edit().putString("stage_desert", "1:1:0:0").commit();
		MainActivity a = GameLauncher.launch().get();
		// These containers are fetched before any visit, and the same objects are later emptied
		// and refilled, so these references stay valid the whole time.
		ViewGroup stages = a.findViewById(R.id.stage_icons), levels = a.findViewById(R.id.level_icons);
		View stageBack = ((ViewGroup)a.findViewById(R.id.stage_screen)).getChildAt(0);
		GameLauncher.tap(a.findViewById(R.id.start_button));
		// settle() lets the slides end, because a screen is released only while it is hidden and
		// its animation has ended.
		settle(a);
		GameLauncher.tap(a, R.id.stage_screen, "desert");
		settle(a);
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.start_screen, front(a));
		assertEquals(4, stages.getChildCount());
		assertTrue(levels.getChildCount() > 0);
		assertNotNull(stageBack.getBackground());
		// On the start screen, this menu key press is what makes the hidden screens release their
		// content. The visible start screen keeps its background.
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(0, stages.getChildCount());
		assertEquals(0, levels.getChildCount());
		assertNull(stageBack.getBackground());
		assertNotNull(((ViewGroup)a.findViewById(R.id.start_screen)).getChildAt(0).getBackground());
		// Opening the stage screen again rebuilds its icons and background from the same
		// containers.
		GameLauncher.tap(a.findViewById(R.id.start_button));
		settle(a);
		assertEquals(4, stages.getChildCount());
		assertNotNull(stageBack.getBackground());
		GameLauncher.save(a, "rebuilt");
		GameLauncher.tap(a, R.id.stage_screen, "desert");
		assertNotNull(levels.findViewWithTag("2"));
	}

	@Test
	public void loadPreferencesSkipsMalformedEntries() throws Exception {
		// "2:x:5:50" has a star count that is not a number and "5:1" has too few fields, so both
		// entries are dropped; "broken" and "w_std:x" are dropped from the talents while their
		// neighbours load. Crystals are not stored here, so they stay at the default of 90.
		prefs().edit().putInt("cash", 1234).putString("weapons", "hand_gun|shotgun").putString("weapon", "shotgun")
			.putString("stage_desert", "1:3:10:100|2:x:5:50").putString("stage_collector", "3:2:7:70")
			.putString("stage_factory", "5:1").putString("talents", "w_dmg:2|broken|w_std:x|s_dmg:1").commit();
		MainActivity a = GameLauncher.launch().get();
		assertEquals(R.id.start_screen, front(a));
		Player p = get(a, "m_player");
		assertEquals(1234, p.getCash());
		assertEquals(90, p.getCrystals());
		assertEquals(Arrays.asList("hand_gun", "shotgun"), p.getWeapons());
		assertEquals("shotgun", p.getActiveWeapon());
		assertEquals(3, p.getLevelHistory("desert", "1").getCompletedResult());
		assertNull(p.getLevelHistory("desert", "2"));
		assertEquals(7, p.getLevelHistory("collector", "3").getKills());
		assertEquals(70, p.getLevelHistory("collector", "3").getCash());
		assertEquals(2, p.getLevelHistory("collector", "3").getCompletedResult());
		assertNull(p.getLevelHistory("factory", "5"));
		assertEquals(2, p.getTalent("w_dmg"));
		assertEquals(0, p.getTalent("w_std"));
		assertEquals(1, p.getTalent("s_dmg"));
	}

	@Test
	public void savePreferencesWritesListsOnlyWhenFull() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		Player p = get(a, "m_player");
		p.addWeapon("shotgun");
		p.addLevelHistory("desert", "1", 5, 60, 2);
		p.addTalent("w_dmg", 1);
		p.setCash(10);
		// savePreferences(false) writes only the single values such as cash and the active weapon.
		// savePreferences(true) also writes the lists, where a level entry is
		// level:result:kills:cash; for example, addLevelHistory("desert", "1", 5, 60, 2) is
		// written as "1:2:5:60".
		a.savePreferences(false);
		SharedPreferences s = prefs();
		assertEquals(10, s.getInt("cash", 0));
		assertEquals("shotgun", s.getString("weapon", null));
		assertFalse(s.contains("weapons") || s.contains("stage_desert") || s.contains("talents"));
		a.savePreferences(true);
		assertEquals("hand_gun|shotgun", s.getString("weapons", null));
		assertEquals("1:2:5:60", s.getString("stage_desert", null));
		assertEquals("w_dmg:1", s.getString("talents", null));
	}

	private static List<Object> open(ViewGroup icons) {
		// An icon wrapped in a group is checked through its first child, because a stage icon's
		// group also holds its label at index 1. Only icons with a click listener count as open.
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < icons.getChildCount(); i++) {
			View v = icons.getChildAt(i);
			if (v instanceof ViewGroup)
				v = ((ViewGroup)v).getChildAt(0);
			if (v.hasOnClickListeners())
				tags.add(v.getTag());
		}
		return tags;
	}

	@Test
	public void stageOpensWhenPreviousStageIsFullyFinished() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		ContentManager content = get(a, "m_contentManager");
		FrameLayout root = new FrameLayout(a);
		StageSelectScreen screen = new StageSelectScreen(a, root);
		ViewGroup icons = root.findViewById(R.id.stage_icons);
		// A new Player has no history, so only desert opens at first.
		Player p = new Player();
		screen.init(p, content.getStages());
		screen.invalidate();
		assertEquals(Arrays.asList("desert"), open(icons));
		p.addLevelHistory("desert", "1", 0, 0, 3);
		p.addLevelHistory("desert", "2", 0, 0, 0);
		// Collector stays locked while desert's level 2 has 0 stars, and its progress label is
		// hidden.
		screen.init(p, content.getStages());
		screen.invalidate();
		assertEquals(Arrays.asList("desert"), open(icons));
		assertEquals(View.INVISIBLE, ((ViewGroup)icons.getChildAt(1)).getChildAt(1).getVisibility());
		p.addLevelHistory("desert", "2", 0, 0, 1);
		screen.init(p, content.getStages());
		screen.invalidate();
		// A single star on desert level 2 is enough to open collector. After that, the factory
		// icon at index 2 is the one whose label is hidden.
		assertEquals(Arrays.asList("desert", "collector"), open(icons));
		assertEquals("  4/6", text(icons.findViewWithTag("desert")));
		assertEquals("  0/6", text(icons.findViewWithTag("collector")));
		assertEquals(View.INVISIBLE, ((ViewGroup)icons.getChildAt(2)).getChildAt(1).getVisibility());
	}

	private static void grid(LevelSelectScreen screen, Player p, StageTemplate stage) {
		// Both calls are needed: init() only stores the player and stage, and invalidate() builds
		// the grid from them.
		screen.init(p, stage);
		screen.invalidate();
	}

	/** The grid puts a level's glow just before its icon and its stars just after */
	@Test
	public void levelGridOpensPlayedAndNextLevelsAndLocksLater() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		StageTemplate desert = ((ContentManager)get(a, "m_contentManager")).getStage("desert");
		FrameLayout root = new FrameLayout(a);
		LevelSelectScreen screen = new LevelSelectScreen(a, root);
		ViewGroup grid = root.findViewById(R.id.level_icons);
		Player p = new Player();
		grid(screen, p, desert);
		// With no history, only level 1 is open, and it has the glow.
		assertEquals(Arrays.asList("1"), open(grid));
		assertNotNull(grid.getChildAt(grid.indexOfChild(grid.findViewWithTag("1")) - 1).getAnimation());
		p.addLevelHistory("desert", "1", 0, 0, 0);
		grid(screen, p, desert);
		assertEquals(Arrays.asList("1", "2"), open(grid));
		View one = grid.findViewWithTag("1"), two = grid.findViewWithTag("2");
		assertTrue(shows((ImageView)grid.getChildAt(grid.indexOfChild(one) + 1), R.drawable.stars_0));
		assertNotNull(grid.getChildAt(grid.indexOfChild(two) - 1).getAnimation());
		// These second records for level 1 replace the earlier result, so the grid now shows 3
		// stars for it. With levels 1 and 2 both starred, no icon in the grid has a glow.
		p.addLevelHistory("desert", "1", 0, 0, 3);
		p.addLevelHistory("desert", "2", 0, 0, 1);
		grid(screen, p, desert);
		assertEquals(Arrays.asList("1", "2"), open(grid));
		one = grid.findViewWithTag("1");
		two = grid.findViewWithTag("2");
		assertTrue(shows((ImageView)grid.getChildAt(grid.indexOfChild(one) + 1), R.drawable.stars_3));
		assertTrue(shows((ImageView)grid.getChildAt(grid.indexOfChild(two) + 1), R.drawable.stars_1));
		for (int i = 0; i < grid.getChildCount(); i++)
			assertNull(grid.getChildAt(i).getAnimation());
	}

	@Test
	public void onBackPerScreen() throws Exception {
		MainActivity a = GameLauncher.launch().get();
		// onBack() returns false on the start screen, leaving the Back key to the system, and true
		// on any other screen.
		assertFalse(a.onBack());
		assertEquals(R.id.start_screen, front(a));
		GameLauncher.tap(a.findViewById(R.id.extra_button));
		assertEquals(R.id.talents_screen, front(a));
		assertTrue(a.onBack());
		assertEquals(R.id.start_screen, front(a));
		GameLauncher.tap(a.findViewById(R.id.start_button));
		GameLauncher.tap(a, R.id.stage_screen, "desert");
		assertEquals(R.id.comics_screen, front(a));
		// Backing out of the comics goes straight to the start screen, not to the stage list.
		assertTrue(a.onBack());
		assertEquals(R.id.start_screen, front(a));
		GameLauncher.play(a, "desert", null);
		GameScreen game = get(a, "m_gameScreen");
		// The menu key pauses the running level; onBack() then resumes it, keeping the game screen
		// in front instead of leaving it.
		key(a, KeyEvent.KEYCODE_MENU);
		assertTrue(game.isPaused());
		assertTrue(a.onBack());
		assertEquals(R.id.game_screen, front(a));
		assertFalse(game.isPaused());
		assertTrue(game.isPlaying());
	}
}
