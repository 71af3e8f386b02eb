/*
 * Ranks segments by their int score, read as a cell of a seqA.addCount by seqB.addCount grid:
 * primaryKey is score % addCount and secondaryKey is score / addCount, so with addCount 50, score
 * 123 gives 23 and 2. The constructor records the highest next.mark per score in a dense array, or
 * in a map if that allocation runs out of memory. compare orders by that best mark, then by
 * residue, score, mark, start and diag.
 */
package com.ixtenor.tools.patternHunter;

import java.util.HashMap;

/**
 * Modulo based sorting key generator.
 */
public class ModuloRanker implements RankedSorter
{
	/**
	 * Best mark per segment score.
	 */
	private int[] bestScores;

	/**
	 * Best mark per segment score, used when the array cannot be allocated.
	 */
	private HashMap scoreByKey;

	/**
	 * modulus
	 */
	private int modulus;

	/**
	 * Collects the best mark for each segment score.
	 */
	public ModuloRanker(Segment2[] segs, int segCount, SequenceBase seqA, SequenceBase seqB)
	{
		modulus = seqA.addCount;

		try
			{
			// The array is indexed directly by seg.score, so every score must lie in 0 to A*B - 1;
			// a large product may raise OutOfMemoryError, which is handled below.
			bestScores = new int[seqA.addCount * seqB.addCount];

			for (int i = 0; i < segCount; ++i)
			{
				Segment2 seg = segs[i];
				bestScores[seg.score] =
					Math.max(bestScores[seg.score], seg.next.mark);
			}
		}
		catch (OutOfMemoryError err)
		{
			// The map fallback holds only the scores actually seen, so compare needs both
			// segments' scores among them.
			scoreByKey = new HashMap(segCount / 4);
			for (int i = 0; i < segCount; ++i)
			{
				Segment2 seg = segs[i];

				Integer key = new Integer(seg.score);

				Integer value = (Integer)scoreByKey.get(key);

				if ((value == null) || (value.intValue() < seg.next.mark))
				{
					scoreByKey.put(key, new Integer(seg.next.mark));
				}
			}
		}
	}

	public int compare(Segment2 s1, Segment2 s2)
	{
		int result;

		// A non-null array means the first path completed; otherwise the map was built.
		if (bestScores != null)
		{
			result = bestScores[s1.score] -
				bestScores[s2.score];
		}
		else
		{
			result =
				((Integer)scoreByKey.get(new Integer(s1.score))).
					intValue() -
				((Integer)scoreByKey.get(new Integer(s2.score))).
					intValue();
		}

		if (result != 0)
		{
			return result;
		}

		result = (s2.score % modulus) - (s1.score % modulus);

		if (result != 0)
		{
			return result;
		}

		result = (s2.score - s1.score);

		if (result != 0)
		{
			return result;
		}

		result = s1.next.mark - s2.next.mark;

		if (result != 0)
		{
			return result;
		}

		result = s2.start - s1.start;

		if (result != 0)
		{
			return result;
		}

		return s2.diag - s1.diag;
	}

	public int primaryKey(Segment2 seg)
	{
		return seg.score % modulus;
	}

	public int secondaryKey(Segment2 seg)
	{
		return seg.score / modulus;
	}

	/**
	 * Returns the mark of the segment.
	 */
	public int score(Segment2 seg)
	{
		return seg.next.mark;
	}
}
