/*
 * Orders segments by delegating to Segment2.compareOrder.
 */
package com.ixtenor.tools.patternHunter;

public class PatternComparator implements PairComparator 
{
	public int compare(Segment2 one, Segment2 two) 
	{
		return one.compareOrder(two);
	}
}
