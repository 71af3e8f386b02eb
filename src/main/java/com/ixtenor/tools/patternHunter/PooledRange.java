package com.ixtenor.tools.patternHunter;

/**
 * A pooled IntRange.
 */
public class PooledRange extends IntRange
{
	/**
	 * A linked list of unused PooledRange objects.
	 */
	private static PooledRange freeList = null;

	/**
	 * Next entry in the free list.
	 */
	protected PooledRange next;

	/**
	 * Empties the free list.
	 */
	public static void clearPool()
	{
		freeList = null;
	}

	/**
	 * Puts the PooledRange object into the PooledRange free list.
	 */
	protected void release()
	{
		// The lock matches obtain, which is static synchronized on the same class, so push and pop
		// never interleave.
		synchronized (PooledRange.class)
		{
			// Pushes this onto the head of the free list; a range must not be released twice or it
			// links to itself.
			next = freeList;

			freeList = this;
		}
	}

	/**
	 * Creates a new instance of the class.
	 */
	private PooledRange(int end, int start)
	{
		this.end = end;

		this.start = start;
	}

	/**
	 * Returns an PooledRange object from the free list or a newly allocated
	 * one if the free list is empty.
	 */
	protected static synchronized PooledRange obtain(int end, int start)
	{
		PooledRange retval = PooledRange.freeList;

		if (retval == null)
		{
			return new PooledRange(end, start);
		}
		else
		{
			PooledRange.freeList = retval.next;

			retval.end = end;

			retval.start = start;

			retval.next = null;

			return retval;
		}
	}

	static Class pairClass;
}// end of class PooledRange
