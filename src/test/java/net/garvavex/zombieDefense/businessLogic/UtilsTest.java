/*
 * Pins down Utils' pure helpers: thousands grouped with a space, cash with a dollar sign,
 * milliseconds shown as mm:ss, clamping, and the random picks, checked only where their result
 * cannot vary.
 */
package net.garvavex.zombieDefense.businessLogic;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Formatting of the HUD and dialogs, the gun's clamp and the dice the drops rest on */
public class UtilsTest {

	@Test
	public void formatsCashNumbersAndTime() {
		assertEquals("0", Utils.formatNumber(0));
		assertEquals("999", Utils.formatNumber(999));
		assertEquals("1 000", Utils.formatNumber(1000));
		assertEquals("123 456", Utils.formatNumber(123456));
		assertEquals("1 234 567", Utils.formatNumber(1234567));
		assertEquals("$0", Utils.formatCash(0));
		assertEquals("$5 000", Utils.formatCash(5000));
		// Seconds are truncated, so 999 ms shows 00:00 and 65 000 ms shows 01:05.
		assertEquals("00:00", Utils.formatTime(999));
		assertEquals("01:05", Utils.formatTime(65000));
		assertEquals("10:00", Utils.formatTime(600000));
	}

	@Test
	public void clampsAndPicks() {
		assertEquals(24f, Utils.clamp(5, 24, 384), 0);
		assertEquals(384f, Utils.clamp(400, 24, 384), 0);
		assertEquals(200f, Utils.clamp(200, 24, 384), 0);
		// With min equal to max, 10 comes back; with 3 and 4 only 3 can come.
		assertEquals(10, Utils.getRandomInt(10, 10));
		assertEquals("max is exclusive", 3, Utils.getRandomInt(3, 4));
		List<Pair<Float, String>> never = Arrays.asList(new Pair<>(0f, "a"), new Pair<>(0f, "b"));
		// With zero weight on every pair nothing is picked unless the last flag forces a pick.
		assertNull(Utils.getRandom(never, null, false));
		assertEquals("a forced pick falls to the last", "b", Utils.getRandom(never, null, true));
		List<Pair<Float, String>> sure = Arrays.asList(new Pair<>(1f, "a"), new Pair<>(1f, "b"));
		// With weight 1 on every pair the first pair is always the one taken.
		assertEquals("a", Utils.getRandom(sure, null, false));
	}
}
