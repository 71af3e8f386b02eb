package com.ixtenor.tools.patternHunter;

/**
 * Compares two Segment2 objects.
 */
public interface PairComparator
{
	/**
	 * Negative, zero or positive as with Comparator.
	 */
	int compare(Segment2 s1, Segment2 s2);
}
