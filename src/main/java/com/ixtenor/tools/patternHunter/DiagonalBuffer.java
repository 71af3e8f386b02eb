package com.ixtenor.tools.patternHunter;

/** 
 * Orders Segment2 instances by join score modulo the modulus, then by
 * join score, then by the stored rank of the score, then by the mark
 * of the next segment, column start and row start.
 */

public class DiagonalBuffer 
	extends HashRanker {
	
	public DiagonalBuffer (Segment2[] buffer, int modulus,
			SequenceBase seqA, SequenceBase seqB) {
		super(buffer, modulus, seqA, seqB);
	}

	@Override
	public int compare (Segment2 a, Segment2 b) {
		long joinScoreA = a.computeScore(seqA, seqB);
		long joinScoreB = b.computeScore(seqA, seqB);
		// Groups by score modulo the modulus before the raw score, the reverse of
		// DiagonalComparator.
		int cmp = (int)(joinScoreB % modulus - joinScoreA % modulus);
		if (cmp != 0) return cmp;
				
		cmp = Long.compare(joinScoreB, joinScoreA);				
		if (cmp != 0) return cmp;
		
		int ca = ((Integer) scoreByKey.get(new Long(joinScoreA))).intValue();
		int cb = ((Integer) scoreByKey.get(new Long(joinScoreB))).intValue();
		cmp = ca - cb;
		if (cmp != 0) return cmp;
		
		// Both segments must have a non-null next segment.
		cmp = a.next.mark - b.next.mark;
		if (cmp != 0) return cmp;
		
		// Columns are compared before rows here, both in descending order.
		cmp = b.diag - a.diag;
		if (cmp != 0) return cmp;
			
	  	return b.start - a.start;
	}
	
	
}
