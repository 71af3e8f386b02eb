package com.ixtenor.tools.patternHunter;

/** Node of an ordered, threaded search tree of segments. */

public class MBTreeNode {

	/** Left subtree, or the left thread when its rank is not below
	this node's rank. */

	MBTreeNode left = null;

	/** Right subtree, or the right thread when its rank is not below
	this node's rank. */

	MBTreeNode right = null;

	/** The actual data item. */

	public Segment2 segment = null;

	/** Rank of this node in the tree. */

	public int rank = 0;
	
	/** Return the appropriate child of this node for the given item. */
	
	MBTreeNode childFor (Segment2 data) {
		// Ties go right, so equal items keep the order they were inserted in.
		return (data.compareOrder (segment) < 0 ? left : right);
	}
	
	/** Find the leftmost child from this node. */
	
	public MBTreeNode findLeftmost () {
		// Relies on every link being non-null, with a sentinel where a subtree is empty.
		for (MBTreeNode x = this; ; x = x.left)
			if (! x.hasLeftChild())
				return x;
	}

	/** Test for a left child that is part of the tree. */

	public boolean hasLeftChild() { return (left.rank < rank); }
	
	/** Test for a right child that is part of the tree. */

	public boolean hasRightChild () { return (right.rank < rank); }
	
	/** Find the rightmost child from this node. */
	
	public MBTreeNode findRightmost () {
		for (MBTreeNode x = this; ; x = x.right)
			if (! x.hasRightChild())
				return x;
	}

	/** Return rank of left subtree. */
	public int leftRank() {
		return (hasLeftChild() ? left.rank : 0);
	}
	
	/** Find the successor of this entry: the leftmost node of the
	right subtree or, if there isn't one, the right thread. */

	public MBTreeNode successor () {
		return (hasRightChild() ?
			right.findLeftmost()
			: right);
	}

	/** Find the predecessor of this entry. */

	public MBTreeNode predecessor () {
		return (hasLeftChild() ?
			left.findRightmost()
			: left);
	}

	/** Return rank of right subtree. */
	public int rightRank() {
		return (hasRightChild() ? right.rank : 0);
	}
	
	/** Return this node and its children as a string. */

	@Override
	public String toString () {
		// The indent string limits rank to 18.
		return (segment == null ? "MBTree.NIL" :
			"                  ".substring(rank)
				+ "shift=" + segment.diag
				+ " rank=" + rank
				+ (hasLeftChild() ? " left\n " + left
					: " left thread " + left.rank)
				+ (hasRightChild() ? " right\n " + right
					: " right thread " + right.rank) );
	}
}
