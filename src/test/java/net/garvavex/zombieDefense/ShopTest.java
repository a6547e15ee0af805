/*
 * Robolectric tests of the armory and talents screens and of MainActivity's onBuyWeapon and
 * onBuyTalent. The screen tests find views by id, or through item, which searches the view tree
 * for a view tagged with a weapon or talent template of a given id. They tap those views and check
 * labels, text colours, visibility, enabled state and the values written to prefs. The buy tests
 * set Player fields directly and call the activity's methods, then compare cash, crystals, kills
 * and the owned weapons before and after. GameScreen and Player are taken from private activity
 * fields through Robolectric's ReflectionHelpers.
 */
package net.garvavex.zombieDefense;

import static net.garvavex.zombieDefense.GameLauncher.*;
import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaren.cowboyjed.R;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.Player;
import net.garvavex.zombieDefense.content.ContentManager;
import net.garvavex.zombieDefense.content.TalentTemplate;
import net.garvavex.zombieDefense.content.WeaponTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The armory and talents screens, and the buying rules of MainActivity and TalentsScreen */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	/** The weapon or talent view in a list, found by its template's id */
	private static View item(View v, String id) {
		// Depth-first search: the view's own tag is checked first, then each child in order. The
		// first match is returned, and null means no match. && binds tighter than ||, so each id
		// check pairs with its own instanceof.
		Object t = v.getTag();
		if (t instanceof WeaponTemplate && ((WeaponTemplate)t).getId().equals(id)
				|| t instanceof TalentTemplate && ((TalentTemplate)t).getId().equals(id))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View found = item(((ViewGroup)v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String text(View screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static GameScreen game(MainActivity a) {
		// The generic return type of ReflectionHelpers.getField is inferred from the method's
		// GameScreen return, so no cast is written.
		return ReflectionHelpers.getField(a, "m_gameScreen");
	}

	@Test
	public void armoryBuysEquipsAndCloses() throws Exception {
		MainActivity a = launch().get();
		tap(a.findViewById(R.id.start_screen).findViewById(R.id.armory_button));
		View armory = a.findViewById(R.id.armory_screen);
		// The preview image acts as the buy and equip button.
		View buy = armory.findViewById(R.id.preview_image);
		ViewGroup standard = armory.findViewById(R.id.standard_weapons);
		ViewGroup epic = armory.findViewById(R.id.epic_weapons);
		assertEquals(View.VISIBLE, armory.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.start_screen).getVisibility());
		// A new player has 5000 cash and 90 crystals.
		assertEquals("$5 000", text(armory, R.id.cash));
		assertEquals("Crystals: 90", text(armory, R.id.crystals));
		assertEquals(3, standard.getChildCount());
		assertTrue(text(armory, R.id.weapon_name).contains("EQUIPPED"));

		tap(armory.findViewById(R.id.epic_button));
		assertEquals(View.GONE, standard.getVisibility());
		assertEquals(View.VISIBLE, epic.getVisibility());
		tap(item(epic, "bazooka"));
		assertTrue(text(armory, R.id.weapon_name).contains("Price: 20 crystals"));
		// The bazooka costs 20 crystals, so 90 drop to 70. It is equipped at once and the buy
		// button is hidden.
		tap(buy);
		assertEquals("Crystals: 70", text(armory, R.id.crystals));
		assertEquals(70, prefs().getInt("crystals", 0));
		assertEquals("bazooka", prefs().getString("weapon", null));
		assertEquals(View.INVISIBLE, buy.getVisibility());

		tap(armory.findViewById(R.id.standard_button));
		tap(item(standard, "shotgun"));
		// The shotgun costs 1500: 5000 drop to 3500. Owned weapons are stored in purchase order,
		// joined by "|".
		tap(buy);
		assertEquals("$3 500", text(armory, R.id.cash));
		assertEquals("hand_gun|bazooka|shotgun", prefs().getString("weapons", null));
		assertEquals("shotgun", prefs().getString("weapon", null));

		// the launcher needs 10 kills: refused, totals untouched
		tap(item(standard, "launcher"));
		tap(buy);
		assertFalse(buy.isEnabled());
		// A refused buy colours the weapon name red, ARGB 0xffff5050.
		assertEquals(0xffff5050, ((TextView)armory.findViewById(R.id.weapon_name)).getCurrentTextColor());
		assertEquals("$3 500", text(armory, R.id.cash));
		assertEquals(3500, prefs().getInt("cash", 0));
		assertEquals("hand_gun|bazooka|shotgun", prefs().getString("weapons", null));
		save(a, "armory");

		// an owned weapon is equipped for nothing
		tap(item(standard, "hand_gun"));
		tap(buy);
		assertEquals("hand_gun", prefs().getString("weapon", null));
		assertEquals("$3 500", text(armory, R.id.cash));
		tap(armory.findViewById(R.id.back_button));
		assertEquals(View.GONE, armory.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.start_screen).getVisibility());

		// from the pause dialog of a level, Back restarts the level with the weapon equipped there
		play(a, "desert", null);
		run(3000);
		GameManager before = GameLauncher.game(a);
		// A tap in the bottom-right corner pauses the level.
		touch(a, MotionEvent.ACTION_DOWN, 790, 470);
		touch(a, MotionEvent.ACTION_UP, 790, 470);
		run(1000);
		View game = a.findViewById(R.id.game_screen);
		tap(game.findViewById(R.id.armory_button));
		assertEquals(View.VISIBLE, armory.getVisibility());
		assertEquals(View.GONE, game.getVisibility());
		// the level's start dropped the hidden armory's views; it was built again
		tap(item(armory, "shotgun"));
		tap(armory.findViewById(R.id.preview_image));
		tap(armory.findViewById(R.id.back_button));
		assertEquals(View.GONE, armory.getVisibility());
		assertEquals(View.VISIBLE, game.getVisibility());
		// Back from an armory opened in a level restarts it with a new GameManager, no dialog and
		// the shotgun template.
		assertNotSame(before, GameLauncher.game(a));
		assertTrue(GameLauncher.game(a).isPlaying());
		assertFalse(game(a).isPaused());
		assertNull(game.findViewById(R.id.dialog_window));
		assertEquals("shotgun", ((WeaponTemplate)ReflectionHelpers.getField(game(a), "m_weaponTemplate")).getId());
	}

	@Test
	public void talentsUpgradeChangesPlay() throws Exception {
		MainActivity a = launch().get();
		// extra_button on the start screen opens the talents screen.
		tap(a.findViewById(R.id.extra_button));
		View talents = a.findViewById(R.id.talents_screen);
		View weapons = talents.findViewById(R.id.weapon_talents);
		View spells = talents.findViewById(R.id.spell_talents);
		assertEquals(View.VISIBLE, talents.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.start_screen).getVisibility());
		assertEquals(View.VISIBLE, weapons.getVisibility());
		tap(talents.findViewById(R.id.spell_button));
		assertEquals(View.VISIBLE, spells.getVisibility());
		assertEquals(View.GONE, weapons.getVisibility());
		assertNotNull(item(spells, "s_dmg"));
		tap(talents.findViewById(R.id.weapons_button));
		assertEquals(View.VISIBLE, weapons.getVisibility());

		tap(item(weapons, "brain"));
		assertEquals("Brains have +10% health", text(talents, R.id.description_text));
		assertEquals("$500", text(talents, R.id.description_price));
		// The first level costs $500, so 5000 drop to 4500. The next level's price shown is $1
		// 000.
		tap(talents.findViewById(R.id.upgrade_button));
		assertEquals("$4 500", text(talents, R.id.cash));
		assertEquals("brain:1", prefs().getString("talents", null));
		assertEquals("Brains have +20% health", text(talents, R.id.description_text));
		assertEquals("$1 000", text(talents, R.id.description_price));
		save(a, "talents");

		tap(talents.findViewById(R.id.armory_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.armory_screen).getVisibility());
		assertEquals(View.GONE, talents.getVisibility());
		tap(a.findViewById(R.id.armory_screen).findViewById(R.id.back_button));

		// the brains of a started level have 10% more health than the shelves' 80
		play(a, "desert", null);
		// 80 * 1.1 = 88.
		assertEquals(88, GameLauncher.game(a).getBrains()[0].getMaxHealth());
	}

	@Test
	public void buyWeaponNeedsPriceAndKills() {
		MainActivity a = launch().get();
		Player p = ReflectionHelpers.getField(a, "m_player");
		ContentManager c = game(a).getContentManager();
		// The launcher needs 3000 cash and 10 kills, the bazooka 20 crystals. Each amount here is
		// one short of what it needs.
		p.setCash(2999);
		p.setKills(10);
		p.setCrystals(19);
		assertFalse(a.onBuyWeapon(c.getWeapon("launcher")));
		assertFalse(a.onBuyWeapon(c.getWeapon("bazooka")));
		p.setCash(3000);
		p.setKills(9);
		// Nine kills refuse the launcher even with the full price, and nothing is deducted.
		assertFalse(a.onBuyWeapon(c.getWeapon("launcher")));
		assertEquals(3000, p.getCash());
		assertEquals(19, p.getCrystals());
		assertEquals("[hand_gun]", p.getWeapons().toString());

		p.setKills(10);
		// Exactly 3000 cash is enough and leaves 0, so the price check is inclusive.
		assertTrue(a.onBuyWeapon(c.getWeapon("launcher")));
		assertEquals(0, p.getCash());
		assertEquals(19, p.getCrystals());
		p.setCrystals(20);
		assertTrue(a.onBuyWeapon(c.getWeapon("bazooka")));
		assertEquals(0, p.getCrystals());
		assertEquals(0, p.getCash());
		// Buying equips the weapon.
		assertEquals("bazooka", p.getActiveWeapon());

		// owned: equipped with no charge and no kills checked
		p.setKills(0);
		// Equipping an owned weapon writes it to prefs and keeps the purchase order in the list.
		assertTrue(a.onBuyWeapon(c.getWeapon("launcher")));
		assertEquals("launcher", p.getActiveWeapon());
		assertEquals("launcher", prefs().getString("weapon", null));
		assertEquals("[hand_gun, launcher, bazooka]", p.getWeapons().toString());
		assertEquals(0, p.getCash());
		assertEquals(0, p.getCrystals());
	}

	@Test
	public void buyTalentNeedsLevelAndPrice() {
		MainActivity a = launch().get();
		Player p = ReflectionHelpers.getField(a, "m_player");
		TalentTemplate std = game(a).getContentManager().getTalent("w_std");
		// Level 1 costs $500, so $499 is refused and the talent stays at 0.
		p.setCash(499);
		p.setCrystals(2);
		assertFalse(a.onBuyTalent(std, 1));
		assertEquals(0, p.getTalent("w_std"));
		p.setCash(500);
		assertTrue(a.onBuyTalent(std, 1));
		assertEquals(0, p.getCash());
		assertEquals(1, p.getTalent("w_std"));

		// level 3 costs 3 crystals
		assertFalse(a.onBuyTalent(std, 3));
		p.setCrystals(3);
		assertTrue(a.onBuyTalent(std, 3));
		assertEquals(0, p.getCrystals());
		assertEquals(0, p.getCash());
		assertEquals("w_std:3", prefs().getString("talents", null));

		p.setCash(9999);
		p.setCrystals(99);
		// Level 4 is refused even with ample cash and crystals, and nothing changes.
		assertFalse(a.onBuyTalent(std, 4));
		assertEquals(3, p.getTalent("w_std"));
		assertEquals(99, p.getCrystals());
	}

	@Test
	public void talentsScreenPrerequisitesPricesAndTabs() {
		// Held: 1200 cash, 2 crystals, w_std at level 2 and w_gun at level 3.
		prefs().edit().putInt("cash", 1200).putInt("crystals", 2).putString("talents", "w_std:2|w_gun:3").commit();
		MainActivity a = launch().get();
		// Adds a talent whose text ends with %value%, so the value is substituted at the very end
		// of the string.
		game(a).getContentManager().parseXml("<root><talent id='w_last' iconId='t_w_dmg' tier='1' type='1' target='weapons' category='5' value='4' column='5' row='1'>All weapons deal more: +%value%</talent></root>");
		tap(a.findViewById(R.id.extra_button));
		View talents = a.findViewById(R.id.talents_screen);
		View weapons = talents.findViewById(R.id.weapon_talents);
		View upgrade = talents.findViewById(R.id.upgrade_button);
		TextView price = talents.findViewById(R.id.description_price);
		// greyed while a prerequisite is missing; w_epic's w_std is held
		assertNotNull(((ImageView)item(weapons, "w_crit")).getColorFilter());
		assertNull(((ImageView)item(weapons, "w_epic")).getColorFilter());
		assertNull(((ImageView)item(weapons, "w_dmg")).getColorFilter());

		tap(item(weapons, "w_last"));
		assertEquals("the value may end the text", "All weapons deal more: +4", text(talents, R.id.description_text));

		// 2 points held: level 3 shown, 3 crystals with 2 held
		tap(item(weapons, "w_std"));
		assertEquals("Standard weapons deal +30% damage", text(talents, R.id.description_text));
		// The price reads "3 c" with one ImageSpan inside it. It is red, 0xffe40000, when more
		// crystals are needed than are held.
		assertEquals("3 c", price.getText().toString());
		assertEquals(1, ((Spanned)price.getText()).getSpans(0, 3, ImageSpan.class).length);
		assertEquals(0xffe40000, price.getCurrentTextColor());
		assertFalse(upgrade.isEnabled());
		tap(item(weapons, "w_epic"));
		// w_epic's 2 crystals are affordable, so the price is gold, 0xffe4b81f, and upgrade is
		// enabled.
		assertEquals("2 c", price.getText().toString());
		assertEquals(0xffe4b81f, price.getCurrentTextColor());
		assertTrue(upgrade.isEnabled());
		// at its maximum: the top value, no price, no upgrade
		tap(item(weapons, "w_gun"));
		assertEquals("Hand gun deals +9 damage", text(talents, R.id.description_text));
		assertEquals("", price.getText().toString());
		assertFalse(upgrade.isEnabled());

		// w_crit needs w_speed and w_dmg: affordable, but locked until both are held
		tap(item(weapons, "w_crit"));
		assertEquals("$500", price.getText().toString());
		assertEquals(0xffe4b81f, price.getCurrentTextColor());
		assertFalse(upgrade.isEnabled());
		tap(item(weapons, "w_speed"));
		// The two upgrades together cost $700, taking 1 200 down to 500. w_crit stays locked after
		// the first and unlocks only after the second.
		tap(upgrade);
		tap(item(weapons, "w_crit"));
		assertFalse(upgrade.isEnabled());
		tap(item(weapons, "w_dmg"));
		tap(upgrade);
		assertEquals("$500", text(talents, R.id.cash));
		// With both prerequisites held, w_crit loses its grey colour filter.
		assertNull(((ImageView)item(weapons, "w_crit")).getColorFilter());
		tap(item(weapons, "w_crit"));
		assertTrue(upgrade.isEnabled());

		// the spells tab clears the selection
		tap(talents.findViewById(R.id.spell_button));
		assertEquals(View.GONE, weapons.getVisibility());
		assertEquals("", text(talents, R.id.description_text));
		assertEquals(View.GONE, talents.findViewById(R.id.talent_preview).getVisibility());
		assertFalse(upgrade.isEnabled());
	}
}
