/*
 * Checks that stored talents change a running level: each talent test writes a talent string into
 * the prefs, launches MainActivity, starts desert's first level and reads the resulting weapon,
 * spell or brain values, some from private fields by reflection. One test instead loads a resource
 * bitmap and two asset bitmaps through Utils and checks that each comes out at the requested width
 * and height.
 */
package net.garvavex.zombieDefense;

import static net.garvavex.zombieDefense.GameLauncher.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.zaldaren.cowboyjed.R;

import net.garvavex.zombieDefense.businessLogic.GameManager;
import net.garvavex.zombieDefense.businessLogic.TalentBase;
import net.garvavex.zombieDefense.businessLogic.WeaponBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Talents as a level applies them (weapon speed, spell crit, brain health) and Utils' bitmap sizes */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalentsInPlayTest {

	/** desert's first level played with the given talents; its GameManager is reached by reflection */
	private static GameManager play(String talents) {
		// commit writes synchronously, so the talents are stored before the activity launched on
		// the next line reads them.
		prefs().edit().putString("talents", talents).commit();
		MainActivity a = launch().get();
		GameLauncher.play(a, "desert", null);
		return game(a);
	}

	@Test
	public void bitmapsLoadThroughUtilsAtTheirSize() {
		Bitmap icon = Utils.loadResourceBitmap(RuntimeEnvironment.getApplication(), R.drawable.kills_icon, 40, 40, Bitmap.Config.ARGB_8888);
		assertEquals(40, icon.getWidth());
		assertEquals(40, icon.getHeight());
		Bitmap brain = Utils.loadAssetBitmap(RuntimeEnvironment.getApplication(), "brain.png", 96, 20, null);
		assertEquals(96, brain.getWidth());
		assertEquals(20, brain.getHeight());
		// a wide image into a tall target keeps the target's height
		Bitmap gun = Utils.loadAssetBitmap(RuntimeEnvironment.getApplication(), "w_hand_gun.png", 6, 10, null);
		assertEquals(6, gun.getWidth());
		assertEquals(10, gun.getHeight());
	}

	@Test
	public void attackSpeedTalentShortensTheDelayDownToMinSpeed() {
		GameManager gm = play("w_speed:3");
		// Three points of w_speed take 30 % off the hand gun's 500 ms delay: 500 × 0.7 = 350.
		assertEquals("0.5 s less 30 %", 350, (int) ReflectionHelpers.getField(gm.getGun(), "m_attackDelay"));
		// The extra 50 % would push the delay under 250 however it combines (500 × 0.2 = 100, or
		// 350 × 0.5 = 175), so the weapon built next must show the floor instead.
		gm.addTalent("more", new TalentBase(TalentBase.TALENT_WEAPON_ATTACK_SPEED, "hand_gun", 50));
		GameScreen gs = (GameScreen) gm.getGameUI();
		WeaponBase gun = gs.getContentManager().getWeapon("hand_gun").createWeapon(gs);
		// A weapon created after addTalent picks the new talent up through initTalents(gm).
		gun.initTalents(gm);
		assertEquals("not below hand_gun's minSpeed", 250, (int) ReflectionHelpers.getField(gun, "m_attackDelay"));
	}

	@Test
	public void spellCritTalentAddsFivePercent() {
		GameManager gm = play("s_crit:1");
		// One point of s_crit lifts bazooka's crit chance from 0.5 to 0.55.
		assertEquals(0.55f, (float) ReflectionHelpers.getField(gm.getSpell("bazooka"), "m_critChance"), 1e-6);
	}

	@Test
	public void brainTalentGivesBrainsMoreHealth() {
		GameManager gm = play("brain:3");
		// Three points give 30 %: 80 × 1.3 = 104, applied to both max and current health, checked
		// on the first and third brain.
		assertEquals("80 and 30 %", 104, gm.getBrains()[0].getMaxHealth());
		assertEquals(104, gm.getBrains()[2].getHealth());
	}
}
