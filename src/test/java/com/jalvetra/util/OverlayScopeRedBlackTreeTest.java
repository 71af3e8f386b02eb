/*
 * Checks that the tree keeps its stored ranges apart by merging: a new range that overlaps several
 * stored ones joins them into one spanning range, and the stored ranges are listed in start order.
 */
package com.jalvetra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OverlayScopeRedBlackTreeTest {

	/**
	 * Turns each association into a "start-end" string in the order getAssociations returns them,
	 * so the expected lists below check order as well as content.
	 */
	private static List<String> ranges(OverlayScopeRedBlackTree tree) {
		List<String> out = new ArrayList<>();
		for (Object o : tree.getAssociations()) {
			OverlayScopeRedBlackTree.Range r = ((OverlayScopeRedBlackTree.RangeAssociation) o).getRange();
			out.add(r.getStart() + "-" + r.getEnd());
		}
		return out;
	}

	@Test
	void aRangeMergesWithEveryRangeItOverlaps() {
		OverlayScopeRedBlackTree tree = new OverlayScopeRedBlackTree();
		tree.insert(tree.createAssociation(20, 25));
		tree.insert(tree.createAssociation(1, 5));
		tree.insert(tree.createAssociation(10, 15));
		tree.insert(tree.createAssociation(40, 50));
		assertEquals(List.of("1-5", "10-15", "20-25", "40-50"), ranges(tree));

		// 4-21 overlaps 1-5, 10-15 and 20-25, so all three fold into 1-25, while 40-50 stays
		// apart.
		OverlayScopeRedBlackTree.RangeAssociation bridge = tree.insert(tree.createAssociation(4, 21));
		assertEquals(List.of("1-25", "40-50"), ranges(tree));
		bridge.setData("x");
		// a range inside a stored one returns the stored one, data and all
		assertSame(bridge, tree.insert(tree.createAssociation(2, 3)));
		assertEquals("x", tree.findOverlapping(tree.createAssociation(24, 30).getRange()).getData());
		// 26-39 lies wholly in the gap between the merged 1-25 and 40-50.
		assertNull(tree.findOverlapping(tree.createAssociation(26, 39).getRange()));
	}
}
