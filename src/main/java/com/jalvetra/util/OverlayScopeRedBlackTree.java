package com.jalvetra.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of disjoint inclusive ranges kept in a red-black tree ordered by start; an inserted range
 * merges with every stored range it overlaps, and each stored range can carry data.
 */
public class OverlayScopeRedBlackTree {
	/**
	 * Stored associations keyed by the Long start of their range (TreeMap is a red-black tree).
	 */
	private TreeMap tree = new TreeMap();

	/**
	 * An inclusive range of positions.
	 */
	public static class Range {
		private long start;
		private long end;

		public Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public boolean overlaps(Range other) {
			// Ends are inclusive, so [1,5] and [5,9] overlap, while [1,5] and [6,9] do not.
			return start <= other.end && other.start <= end;
		}
	}

	/**
	 * A range with its associated data.
	 */
	public static class RangeAssociation {
		private Range range;
		private String data = null;

		public RangeAssociation(Range range) {
			this.range = range;
		}

		public Range getRange() {
			return range;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}
	}

	public RangeAssociation createAssociation(long start, long end) {
		return new RangeAssociation(new Range(start, end));
	}

	/**
	 * Inserts an association; stored ranges it overlaps are removed and merged into one covering
	 * association, which is returned. A range inside a stored one returns the stored one unchanged.
	 */
	public RangeAssociation insert(RangeAssociation association) {
		long start = association.getRange().getStart();
		long end = association.getRange().getEnd();

		// Because stored ranges are disjoint, only the range with the greatest start at or below
		// the new start can reach into it from the left.
		Map.Entry below = tree.floorEntry(Long.valueOf(start));
		if (below != null) {
			RangeAssociation stored = (RangeAssociation) below.getValue();
			// A stored range covering the new one is kept as is, and the new association is not
			// stored.
			if (stored.getRange().getStart() <= start && stored.getRange().getEnd() >= end) return stored;
			// Touching counts as overlap: [1,5] followed by inserting [5,8] gives [1,8].
			if (stored.getRange().getEnd() >= start) {
				start = stored.getRange().getStart();
				end = Math.max(end, stored.getRange().getEnd());
				tree.remove(below.getKey());
			}
		}
		// The ranges are disjoint, so those starting inside [start,end] are the others to merge.
		Iterator it = tree.subMap(Long.valueOf(start), true, Long.valueOf(end), true).values().iterator();
		while (it.hasNext()) {
			RangeAssociation stored = (RangeAssociation) it.next();
			// A range starting inside may end past the new end. With [3,8] and [10,20] stored,
			// inserting [5,12] gives [3,20].
			end = Math.max(end, stored.getRange().getEnd());
			it.remove();
		}
		RangeAssociation result = association;
		// A merged range gets a new association with no data. Data on the given and merged-away
		// associations is dropped.
		if (start != association.getRange().getStart() || end != association.getRange().getEnd())
			result = createAssociation(start, end);
		tree.put(Long.valueOf(start), result);
		return result;
	}

	/**
	 * Returns a stored association whose range overlaps the given one, or null.
	 */
	public RangeAssociation findOverlapping(Range range) {
		// The floor of the query end is the only range to test. If any stored range overlaps, this
		// one does, since earlier ones end before it starts.
		Map.Entry below = tree.floorEntry(Long.valueOf(range.getEnd()));
		if (below == null) return null;
		RangeAssociation stored = (RangeAssociation) below.getValue();
		return stored.getRange().overlaps(range) ? stored : null;
	}

	/**
	 * Returns the stored associations in ascending order.
	 */
	public List getAssociations() {
		// Changing the returned list does not change the tree, but the associations in it are
		// shared.
		return new ArrayList(tree.values());
	}
}
