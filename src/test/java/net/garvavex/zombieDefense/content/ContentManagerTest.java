/*
 * Feeds ContentManager.parseXml small XML strings and reads back the templates it registers. The
 * first test covers a stage's template level, whose attributes, shelves and attackers the other
 * levels inherit unless they give their own, and per-level overrides that leave the global
 * attacker untouched. The second covers defaults for missing attributes, entries dropped for
 * lacking a required one, and documents that fail as a whole.
 */
package net.garvavex.zombieDefense.content;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import net.garvavex.zombieDefense.ui.GameUI;

import org.junit.Test;

/** ContentManager.parseXml on small documents; no sprite is registered, so a GameUI that does nothing serves */
public class ContentManagerTest {

	private static ContentManager manager() {
		// Every call on the proxy returns null, giving the manager a GameUI without an Android
		// runtime.
		return new ContentManager((GameUI) Proxy.newProxyInstance(GameUI.class.getClassLoader(), new Class<?>[] {GameUI.class}, (p, m, a) -> null));
	}

	@Test
	public void levelsInheritTheTemplateShelvesAttackersAndLoot() {
		ContentManager c = manager();
		assertTrue(c.parseXml("<root><loot id='cash' spriteId='c' lootType='1' lootValue='50' chance='0.3' lifeTime='5' hintColor='FFDD00'/>"
				+ "<attacker id='z' spriteId='z' health='30' speed='1' attackSpeed='2' head='0.75' chance='0.6'><loot id='cash'/></attacker>"
				+ "<attacker id='b' spriteId='b' health='200' boss='1'/><stage id='s'>"
				+ "<level id='template' backgroundId='bg' shelfId='sh' health='80' time='40' spawnRate='0.5' bonus='50'>"
				+ "<shelf spriteId='brain' posy='0.25'/><shelf spriteId='brain' posy='0.6' health='120'/><attacker id='z'/><attacker id='b' health='300'/></level>"
				+ "<level id='1'/><level id='2' time='45' health='90'><shelf spriteId='brain' posy='0.5'/>"
				+ "<attacker id='z' speed='2'><loot id='cash' lootValue='70'/></attacker><attacker id='ghost'/></level></stage></root>"));
		StageTemplate stage = c.getStage("s");
		// The template level is not counted, so level '1' comes first.
		assertEquals("the template is no playable level", 2, stage.getLevels().size());
		assertEquals("1", stage.getFirstLevelId());
		LevelTemplate one = stage.getLevels().get(0), two = stage.getLevels().get(1);
		// The template's time of 40 becomes 40000 in the created level, seconds turned into
		// milliseconds.
		assertEquals(40000, stage.createLevel(null, "1", 800, 480).getTime());
		// A shelf without health takes the level's 80; the second shelf keeps its own 120.
		assertEquals(80, one.getShelves().get(0).getHealth());
		assertEquals(120, one.getShelves().get(1).getHealth());
		assertEquals("cash", one.getAttackers().get(0).Second.getLoot().get(0).Second.getId());
		// Each attacker is paired with its chance, here 0.6 from the global z.
		assertEquals(0.6f, one.getAttackers().get(0).First, 0);
		// The template's health='300' overrides the global boss's 200.
		assertEquals(300, one.getAttackers().get(1).Second.getHealth());

		// Level 2 sets its own time 45 and inherits the template's bonus 50.
		assertEquals(45, two.getTime());
		assertEquals(50, two.getBrainBonus());
		assertEquals("its own shelf replaces the inherited ones", 1, two.getShelves().size());
		// Its shelf takes level 2's health of 90.
		assertEquals(90, two.getShelves().get(0).getHealth());
		assertEquals("an unknown attacker is skipped", 1, two.getAttackers().size());
		AttackerTemplate z = two.getAttackers().get(0).Second;
		// The level's z overrides speed to 2 but keeps head 0.75 from the global z.
		assertEquals(2f, z.getSpeed(), 0);
		assertEquals(0.75f, z.getHeadHeight(), 0);
		LootTemplate loot = z.getLoot().get(0).Second;
		// The loot overrides its value to 70 yet keeps the global loot's chance 0.3 and hint
		// color, read as hex FFDD00.
		assertEquals(70, loot.getLootValue());
		assertEquals(0.3f, z.getLoot().get(0).First, 0);
		assertEquals(0xFFDD00, loot.getHintColor());
		// a later file derives from the global attacker, which the level's variant left as it was
		assertTrue(c.parseXml("<root><stage id='t'><level id='9' backgroundId='b' shelfId='s'><attacker id='z'/></level></stage></root>"));
		assertEquals(1f, c.getStage("t").getLevels().get(0).getAttackers().get(0).Second.getSpeed(), 0);
	}

	@Test
	public void missingAttributesAndMalformedFiles() {
		ContentManager c = manager();
		assertTrue(c.parseXml("<root><weapon id='nosprite' iconId='i'/><weapon id='plain' spriteId='s' iconId='i'/>"
				+ "<weapon id='off' spriteId='s' iconId='i' enabled='2'/><effect id='notype' spriteId='s'/>"
				+ "<talent id='t' iconId='i' tier='1' type='3' target='weapons' category='5' value='10' points='3'/>"
				+ "<stage id='s'><level id='bare' shelfId='sh'/><level id='ok' backgroundId='b' shelfId='sh'/></stage></root>"));
		assertNull(c.getWeapon("nosprite"));
		WeaponTemplate plain = c.getWeapon("plain");
		// Missing attributes take defaults: max damage 1, max distance 10, enabled.
		assertEquals(1, plain.getMaxDamage());
		assertEquals(10f, plain.getMaxDistance(), 0);
		assertTrue(plain.isEnabled());
		// enabled='2' turns the weapon off.
		assertFalse(c.getWeapon("off").isEnabled());
		// An effect without a type is not registered.
		assertNull(c.getEffect("notype"));
		// Asking for 5 points on a 3-point talent gives 3 × 10 = 30.
		assertEquals("points cap the talent", 30, c.getTalent("t").createTalent(5).getValue());
		assertEquals("a level without background is skipped", "ok", c.getStage("s").getFirstLevelId());

		// An unclosed root fails the whole parse, and no weapon from it is registered.
		assertFalse(c.parseXml("<root><weapon id='x' spriteId='s' iconId='i'/>"));
		assertNull(c.getWeapon("x"));
		// A non-numeric speed fails the parse the same way.
		assertFalse(c.parseXml("<root><weapon id='y' spriteId='s' iconId='i' speed='fast'/></root>"));
		assertNull(c.getWeapon("y"));
		assertFalse("no stage, no content", manager().parseXml("<root><loot id='cash' spriteId='c'/></root>"));
	}
}
