/*
 * Static helpers for game logic: random draws from one shared Random, clamping, weighted choice,
 * map lookups defaulting to 0, and time and number formatting.
 */
package net.garvavex.zombieDefense.businessLogic;

import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Utils {
	
	private static final Random s_random = new Random();
	
	/**
	 * Returns from min up to max - 1; when min is not below max, it returns max.
	 */
	public static int getRandomInt(int min, int max) {
		if (min < max)
			return s_random.nextInt(max - min) + min;
		else
			return max;
	}
	
	public static int getRandomInt(int max) {
		return s_random.nextInt(max);
	}
	
	public static boolean getChance(float chance) {
		return s_random.nextFloat() < chance;
	}
	
	public static float clamp(float value, float min, float max) {
		if (value <= min)
			return min;
		if (value >= max)
			return max;
		return value;
	}
	
	/**
	 * Formats whole seconds as mm:ss. For example, 75000 ms gives 01:15.
	 */
	public static String formatTime(int timeMilliseconds) {
		
		int time = timeMilliseconds / 1000;
		String seconds = time % 60 + "";
		String minutes = time / 60 + "";
		
		return (minutes.length() == 1 ? "0" : "") + minutes + ":" + (seconds.length() == 1 ? "0" : "") + seconds;
		
	}
	
	public static String formatCash(int value) {
		
		return '$' + formatNumber(value);
		
	}
	
	public static String formatNumber(int value) {
		
		StringBuilder result = new StringBuilder(10);
		result.append(value);
		
		// Puts a space every three digits from the right. For example, 1234567 gets spaces at
		// index 4 and then 1, giving 1 234 567.
		int toAdd = (result.length() - 1) / 3;

		for (int i = 0; i < toAdd; i++) {
			result.insert(result.length() - (i + 1) * 3 - i, ' ');
		}
		
		return result.toString();
		
	}
	
	/**
	 * Subtracts each weight from a draw in [0,1) until one exceeds the remainder. For example,
	 * weights 0.2 and 0.5 with a draw of 0.6 pick the second item. If no item is picked, def is
	 * returned, unless forceDefault makes the last item win.
	 */
	public static <T> T getRandom(List<Pair<Float, T>> items, T def, boolean forceDefault) {
		
		float rand = s_random.nextFloat();
		T value = def;
		
		for (int i = 0; i < items.size(); i++) {
		
			if (rand < items.get(i).First || (i == items.size() - 1 && forceDefault)) {
				value = items.get(i).Second;
				break;
			} else
			rand -= items.get(i).First;
			
		}
		
		return value;
		
	}
	
	/**
	 * Throws on an empty list, since Random.nextInt rejects 0.
	 */
	public static <T> T getRandom(List<T> items) {
		return items.get(getRandomInt(items.size()));
	}
	
	public static <T> int getInt(Map<T, Integer> source, T target) {
		return source.containsKey(target) ? source.get(target) : 0;
	}
	
}
