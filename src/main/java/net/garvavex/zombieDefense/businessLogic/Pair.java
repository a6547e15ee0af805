/*
 * Immutable pair; Utils.getRandom reads First as weight, Second as item.
 */
package net.garvavex.zombieDefense.businessLogic;

public class Pair<F, S> {
	
	public final F First;
	public final S Second;
	
	public Pair(F first, S second) {
		
		First = first;
		Second = second;
		
	}
	
}
