/*
 * Segment comparator that also supplies two sort keys and a score.
 */
package com.ixtenor.tools.patternHunter;

public interface RankedSorter extends PairComparator {

	public int primaryKey(Segment2 s);

	public int secondaryKey(Segment2 s);

	public int score(Segment2 s);

}
