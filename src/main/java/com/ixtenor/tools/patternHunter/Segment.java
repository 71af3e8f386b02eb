/*
 * Holds a start/end pair, where a negative start marks complemented reverse-strand coordinates,
 * and orders such pairs for sorting.
 */
package com.ixtenor.tools.patternHunter;

import java.io.Serializable;

public class Segment implements ObjectComparator, Serializable {
	public int start;
	public int end;

	// ObjectComparator
	public int compare(Object o1, Object o2) {
		Segment seg1 = (Segment)o1;
		Segment seg2 = (Segment)o2;
		int order;

		// Pairs are ordered by start magnitude, then signed start, then end, so starts 7, -5 and 5
		// sort as -5, 5, 7.
		order = Math.abs(seg1.start) - Math.abs(seg2.start);
		// direction is not important
		if (order != 0) return order;
		order = seg1.start - seg2.start;
		if (order != 0) return order;
		order = seg1.end - seg2.end;
		return order;
	}

	public Segment() { }
	public Segment(int s, int e) {
		start = s;
		end = e;
	}

	public String toString() {
		return start + " " + end;
	}
}
