/*
 * Ranks segments by a 64-bit score that each one computes from both sequences. The constructor
 * keeps, for each distinct score, the highest next.mark among the non-null segments that share it.
 * compare orders by that best mark, then by score modulo seqA.addCount descending, then by full
 * score, own mark, start and diag. The keys are the segment's start in seqA and its end in seqB.
 */
package com.ixtenor.tools.patternHunter;

import java.util.HashMap;

public class HashRanker implements RankedSorter {

	protected int[] ranks;

	/**
	 * modulo of seed score
	 */
	protected int modulus;

	/**
	 * Best mark seen for each segment score.
	 */
	protected HashMap scoreByKey;

	protected SequenceBase seqA = null;

	protected SequenceBase seqB = null;

	public HashRanker(Segment2[] segs, int segCount, SequenceBase seqA, SequenceBase seqB) {

		this.seqA = seqA;
		this.seqB = seqB;
		modulus = seqA.addCount;
		scoreByKey = new HashMap(segCount / 4);

		for (int i = 0; i < segCount; ++i) {

			if (segs[i] != null) {

				Long key = new Long(segs[i].computeScore(seqA, seqB));
				Integer value = (Integer) scoreByKey.get(key);

				if ((value == null) || (value.intValue() < segs[i].next.mark)) {

					scoreByKey.put(key, new Integer(segs[i].next.mark));
				}
			}
		}
	}

	public int compare(Segment2 s1, Segment2 s2) {

		long score1 = s1.computeScore(seqA, seqB);
		long score2 = s2.computeScore(seqA, seqB);
		// Both segments must share a score with some segment given to the constructor, or the
		// lookup returns null and unboxing throws.
		int result = ((Integer) scoreByKey.get(new Long(score1))).intValue() -
				((Integer) scoreByKey.get(new Long(score2))).intValue();

		if (result != 0) {
			return result;
		}

		// With modulus 100, score1 250 and score2 130 give 30 - 50 = -20, so s1 sorts first.
		result = (int) ((score2) % modulus - (score1) % modulus);
		if (result != 0) {
			return result;
		}

		// Compared as longs, so score gaps beyond the int range keep their sign.
		result = Long.compare(score2, score1);
		if (result != 0) {
			return result;
		}

		result = s1.next.mark - s2.next.mark;
		if (result != 0) {
			return result;
		}

		result = s2.start - s1.start;
		if (result != 0) {
			return result;
		}

		return s2.diag - s1.diag;
	}

	public int primaryKey(Segment2 seg) {
		return seg.getStartCoord(seqA);
	}

	public int secondaryKey(Segment2 seg) {
		return seg.getEndCoord(seqB);
	}

	/**
	 * Returns the mark of the segment.
	 */
	public int score(Segment2 seg) {
		return seg.next.mark;
	}
}
