package com.ixtenor.tools.patternHunter;

// Never retires any entries from the AVL tree.

public class KeepAllPolicy implements RetirementPolicy 
{
	/**
	 * Never reports a segment as obsolete, so the tree only grows and retireObsolete just rebuilds
	 * it.
	 */
	public boolean isObsolete(Segment2 one) { return false;}

	public void onRetire(Segment2 on_retire) {}
}
