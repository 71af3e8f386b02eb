package com.ixtenor.tools.patternHunter;

import java.util.NoSuchElementException;

public class AvlTree 
{
	// the root of the tree is sentinel.left

	private MBTreeNode [] path;		// path to a matchblock  
	private MBTreeNode [] pool;
	private int size  = 0; 			// the number of elements in the tree 

	private int depth = 0; 			// the depth of the last search path
	/**
	 * The path stack holds 32 entries, which limits how deep the rank-balanced tree may grow.
	 */
	private static final int MAX_DEPTH        = 32;
	private static final int INITIAL_POOL_SIZE = 256;

	public final MBTreeNode sentinel;

	public AvlTree(RetirementPolicy retiring_policy) 
	{
		this.policy = retiring_policy;

		path = new MBTreeNode [MAX_DEPTH];

		sentinel = new MBTreeNode();

		pool = new MBTreeNode [INITIAL_POOL_SIZE];
		for (int i = 0; i < INITIAL_POOL_SIZE; i++) 
		{
			pool[i] = new MBTreeNode();
		}

		path[0] = sentinel;
		// The sentinel gets the largest rank, so a walk up through the path always stops at it.
		path[0].rank = Byte.MAX_VALUE;
	}

	// Build a balanced tree hanging from 'predecessor' ... 'successor', given 
	// the beginning and final indices of this tree within pool[] and the rank
	// of its root.
	// Return the root of the tree built.
	
	private MBTreeNode buildBalanced(MBTreeNode predecessor, int start, int end, MBTreeNode successor, int rank) 
	{
		// Gives pool[start, end) a root at its midpoint. Ends with no child are linked to
		// predecessor or successor, threading the tree.
		int root_index = (start + end) / 2;
		
		MBTreeNode root = pool[root_index];
		root.rank = rank;

		root.left  =
			(start == root_index) ? predecessor :
			buildBalanced(predecessor, start, root_index, root, rank - 1);
			
		root.right =
			(root_index + 1 == end) ? successor :
			buildBalanced(root, root_index + 1, end, successor, rank - 1);
			
		return root;
	}

	//----------------------------------------------------------------------
	// Rebalance up the tree after a node was removed.
	//
	// The path stack holds the ancestors of 'child', with path[level-1]
	// being its parent. Walk up while an ancestor's rank exceeds the rank
	// below it by more than 2, rotating to restore the balance.
	//----------------------------------------------------------------------

	private void rebalance(int level, MBTreeNode child, int absolute_level) 
	{
		MBTreeNode parent, grand_child;
		int outer_rank, inner_rank;

		// Level 1 is the root, so the loop never rebalances the sentinel at path[0].
		while (level > 1) 
		{
			parent = path[--level];
			if (parent.rank <= absolute_level + 2) break;

			if (child == parent.left) 
			{
				// Parent's right arm is much taller than its left.
				grand_child = parent.right;
				outer_rank = grand_child.rightRank();
				if (outer_rank == absolute_level + 2)
				{
					// Single rotation when the outer grandchild is tall. The rotated node takes
					// this stack slot and parent moves one level down, keeping path consistent for
					// the steps below.
					path[level] = rotateLeft(parent, level - 1);
					path[++level] = parent;
					
					grand_child = parent.right;
					outer_rank = grand_child.rightRank();
				}
				
				inner_rank = grand_child.leftRank();
				if (inner_rank == outer_rank)
				{				
					grand_child.rank = outer_rank + 1;
				}
				
				parent.rank = grand_child.rank + 1;
				if (parent.rank > absolute_level + 2) 
				{
					if (inner_rank > outer_rank)
					{
						// RL: double rotation
						rotateRight(grand_child, level).rank = inner_rank;
					}
				
					parent = rotateLeft(parent, level - 1);
				}
			} 
			else 
			{
				// Parent's left arm is much taller than its right.
				grand_child = parent.left;
				outer_rank = grand_child.leftRank();
				if (outer_rank == absolute_level + 2) 
				{
					path[level] = rotateRight(parent, level - 1);
					path[++level] = parent;

					grand_child = parent.left;
				    outer_rank = grand_child.leftRank();
				}
				
				inner_rank = grand_child.rightRank();
				if (inner_rank == outer_rank)
				{
					grand_child.rank = outer_rank + 1;
				}
				
				parent.rank = grand_child.rank + 1;
				if (parent.rank > absolute_level + 2) 
				{
					if (inner_rank > outer_rank)
					{
						// LR: double rotation
						rotateLeft(grand_child, level).rank = inner_rank;
					}

					parent = rotateRight(parent, level - 1);
				}
			}

			child = parent;
			absolute_level = parent.rank;
		} // end level loop
	}

	// Called after an insert raised the rank of 'child'; path[level] is 
	// the node itself. Walk up raising ranks, or rotate where needed.
	
	private void adjustHeights(MBTreeNode child, int level) 
	{
		MBTreeNode parent;
		// Ranks go up only while the parent had the same rank as the child; once they differ the
		// tree is balanced again.
		while (--level > 0) 
		{
			parent = path[level];
			if (parent.rank != child.rank) break;
			
			if (child == parent.left) 
			{
				if (parent.right.rank != child.rank - 1) 
				{
					if (child.right.rank == child.rank - 1) 
					{
						// LR
						rotateLeft(child, level);
					}
					
					// L
					rotateRight(parent, level - 1);
					// After the rotation the old parent sits under the child, so its rank drops
					// back by one.
					--parent.rank;
					return;
				}
			} 
			else 
			{
				if (parent.left.rank != child.rank - 1) 
				{
					if (child.left.rank == child.rank - 1) 
					{
						// RL
						rotateRight(child, level);
					}
					
					// R
					rotateLeft(parent, level - 1);
					--parent.rank;
					return;
				}
			}
			
			child = parent;
			++parent.rank;
		}
	}

	private RetirementPolicy policy;

	//------------------------------------------------------------- 
	// Walks down along the search path of 'segment', recording the
	// visited nodes in path[1..depth].
	//-------------------------------------------------------------
	
	MBTreeNode find(Segment2 segment) 
	{
		MBTreeNode last, next;

		// In an empty tree the sentinel stands for the insertion point and path is left as it was.
		if (size == 0) return sentinel;
		
		next = sentinel.left;
		depth = 0;
		while (true) 
		{
			path[++depth] = next;
			last = next;
			
			next = next.childFor(segment);
			// A child whose rank is not lower than its parent's is a thread link to a predecessor
			// or successor, not a real child, so the walk ends at a leaf.
			if (next.rank >= last.rank) break;
		}
		
		return  (last.left == next) ? last : last.right;
	}

	// @return the equivalent segment if present, otherwise null
	public Segment2 insert(Segment2 segment) 
	{
		MBTreeNode insert, ins;

		insert = findPath(segment);
		
		// Equivalent segments are not added twice; the stored one is returned instead.
		if (insert != sentinel)
		{
			if (insert.segment.isEquivalent(segment)) 
			{
				return insert.segment;
			}
		}

		ins = path[depth];

		// An obsolete node found at the search point is reused in place without changing shape, as
		// in the final else branch.
		if (insert == sentinel || !policy.isObsolete(insert.segment)) 
		{
			if (size > 0 && policy.isObsolete(ins.segment)) 
			{
				// Replace this bottom node.
				ins.segment = segment;
				return null;
			}

			// When the pool is full, obsolete nodes are removed first, and the pool doubles only
			// if at least half stays in use. The tree is then rebuilt, so the path has to be
			// searched again.
			if (size == pool.length) 
			{
				retireObsolete();
				
				if (size >= pool.length / 2) 
				{
					growPool(2 * pool.length);
				}
				
				findPath(segment);
				ins = path[depth];
			}
			
			// Slots below size hold live nodes, and pool[size] is the next free one.
			insert = pool[size];

			insert.segment = segment;
			
			insert.rank = 1;
			if (size++ == 0) 
			{
				// Empty tree.
				sentinel.left = insert;
				
				insert.right = sentinel;
				insert.left  = sentinel;
			} 
			else 
			{
				if (segment.compareOrder(ins.segment) < 0) 
				{
					// attach insert to left side of leaf.
					insert.right = ins;
					insert.left  = ins.left;
					ins.left = insert;
				} 
				else 
				{
					insert.left  = ins;
					insert.right = ins.right;
					ins.right = insert;
				}

				// A leaf that gains a child moves from rank 1 to 2, which may unbalance its
				// ancestors.
				if (ins.rank == 1) 
				{
					ins.rank = 2;
					adjustHeights(ins, depth);
				}
   			}
			return null;
		} 
		else 
		{
			// Re-use obsolete node in place.
			insert.segment = segment;
			return null;
		}
	}

	private void growPool(int new_size) 
	{
		MBTreeNode[] larger = new MBTreeNode [new_size];
		
		System.arraycopy(pool, 0, larger, 0, pool.length);
		for (int i = pool.length; i < new_size; i++)
		{
			larger[i] = new MBTreeNode();
		}
		
		pool = larger;
	}

	//------------------------------------------------------------- 
	// Move the node's segment to its sorted place among its
	// predecessors and successors.
	//------------------------------------------------------------- 
	
	public void siftNode(MBTreeNode child) 
	{
		MBTreeNode parent;
		Segment2 amb = child.segment;
		
		while ((parent = child.predecessor()) != sentinel && parent.segment.compareOrder(amb) > 0) 
		{
			child.segment = parent.segment;
			child = parent;
			parent.segment = amb;
		}
		
		while ((parent = child.successor()) != sentinel && parent.segment.compareOrder(amb) < 0) 
		{
			child.segment = parent.segment;
			child = parent;
			parent.segment = amb;
		}
	}

	public int size() 
	{
		return size;
	}

	public void remove(Segment2 segment) 
	{
		MBTreeNode root, toss, parent;
		
		root = findPath(segment);
		// Throws NoSuchElementException if no equivalent segment is stored.
		if (root == sentinel || !root.segment.isEquivalent(segment)) 
		{
			throw new NoSuchElementException("matchblock " + segment);
		}

		// Bring the bottom node's segment up to the vacated node.
		toss = path[depth];
		if (toss != root) 
		{
			root.segment = toss.segment;
		}

		// Move a rank-1 child below toss, so toss keeps a single branch.
		if ((root = toss.left).rank == 1) 
		{
			root.right = toss.right;
			toss.right = root;
		} 
		else if ((root = toss.right).rank == 1) 
		{
			root.left = toss.left;
			toss.left = root;
		}

		// Unlink toss from its parent.
		parent = path[depth - 1];
		if (toss == parent.left) 
		{
			root = parent.left = toss.left;
		} 
		else 
		{
			root = parent.right = toss.right;
		}

		// The freed node goes back into the pool slot just past the live nodes.
		pool[--size] = toss;

		rebalance(depth, root, root.rank < parent.rank ? root.rank : 0);
	}

	public MBTreeNode first() 
	{
		return (size == 0) ? sentinel : sentinel.left.findLeftmost();
	}

	/**
	 * Keeps the live nodes in order in pool[0, size), clears retired segments and rebuilds a
	 * perfectly balanced tree. A mismatch between the count and size means the tree was corrupt.
	 * Returns the number of segments retired by this call.
	 */
	public int retireObsolete() 
	{
		MBTreeNode root = first();
		int i = 0, retired = 0;

		while (root != sentinel) 
		{
			if (policy.isObsolete(root.segment)) 
			{
				pool[--size] = root;
				root.segment = null;
				++retired;
			} 
			else 
			{
				pool[i++] = root;
			}
			
			root = root.successor();
		}

		if (i != size) 
		{
			throw new RuntimeException("retireObsolete has i=" + i + ", size=" + size);
		}
		
		sentinel.left = (size == 0) ? null :
			buildBalanced(sentinel, 0, size, sentinel, 1 + SeedSearchBase.log2(size));
		return retired;
	}

	/**
	 * Retires the first segment of the tree if the policy finds it obsolete, keeping the other
	 * nodes in order in pool[0, size) and rebuilding the tree as retireObsolete does.
	 */
	public void retireFirst() 
	{
		MBTreeNode node = first();
		if (node == sentinel || !policy.isObsolete(node.segment)) 
		{
			return;
		}
		int i = 0;
		for (MBTreeNode root = node.successor(); root != sentinel; root = root.successor()) 
		{
			pool[i++] = root;
		}
		pool[--size] = node;
		node.segment = null;
		sentinel.left = (size == 0) ? null :
			buildBalanced(sentinel, 0, size, sentinel, 1 + SeedSearchBase.log2(size));
	}

	private MBTreeNode rotateLeft(MBTreeNode r, int inner_level) 
	{
		MBTreeNode parent = r.right;
		
		int rank_of_r = r.rank; 

		// If the child has no real inner child, its thread link stays as it is and only the ranks
		// are swapped.
		if (parent.hasLeftChild()) 
		{
			r.right = parent.left;
			parent.left = r;
		} 
		
		r.rank = parent.rank;
		parent.rank = rank_of_r;

		setChild(inner_level, r, parent);
		
		return parent;
	}

	private MBTreeNode rotateRight(MBTreeNode r, int inner_level) 
	{
		MBTreeNode parent = r.left;
		
		int rank_of_r = r.rank; 

		if (parent.hasRightChild()) 
		{
			r.left = parent.right;
			parent.right = r;
		} 

		r.rank = parent.rank;
		parent.rank = rank_of_r;

		setChild(inner_level, r, parent);
		
		return parent;
	}

	private void setChild(int level, MBTreeNode child, MBTreeNode new_child) 
	{
		if (child == path[level].left) 
		{
			path[level].left = new_child;
		} 
		else 
		{
			path[level].right = new_child;
		}
	}

	@Override
	public String toString() 
	{
		return (size == 0) ? "Empty Tree" : sentinel.left.toString();
	}

	public MBTreeNode last() 
	{
		return (size == 0) ? sentinel : sentinel.left.findRightmost();
	}

	// Walks down along the search path of 'segment', recording the
	// visited nodes in path[1..depth].
	public MBTreeNode findPath(Segment2 segment) 
	{
		MBTreeNode last, next;

		if (size == 0) return sentinel;
		
		next = sentinel.left;
		depth = 0;
		while (true) 
		{
			path[++depth] = next;
			last = next;
			
			next = next.childFor(segment);
			
			if (next.rank >= last.rank) break;
		}
		
		// Returns the matching leaf or the node whose child link ends the search, while find
		// returns last or last.right.
		return  (next == last.left) ? next : last;
	}

}
