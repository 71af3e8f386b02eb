package com.ixtenor.tools.patternHunter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class contains a list of Segments which have the same mid-region.
 *  We don't keep track of individual pairwise alignments, just the crude
 *  start and end points.
 *	<br>
 *  This class should know nothing about the characters in the sequences.
 */
public class NoGapCluster implements ObjectComparator, Serializable {

	public Vector sequences = new Vector();

	/**
	 * Sorts the rows by the Segment comparison. add() treats element 0 as the representative, so
	 * sorting before further adds changes which row gets widened.
	 */
	public void sortRows() {
		HeapSorter.sort(sequences, new Sqnc());
	}

	/**
	 * Orders clusters by size, largest first. For sizes 5 and 3, compare(5-cluster, 3-cluster)
	 * returns 3-5 = -2, so the 5-cluster comes first.
	 */
	public int compare(Object A, Object B) {
		return ((NoGapCluster)B).size()-((NoGapCluster)A).size();
	}

	public int size() {
		return sequences.size();
	}

	public Segment getSegment(int seqNo) {
		return ((Sqnc)sequences.elementAt(seqNo)).seg;
	}

	public boolean isRepresentative(int seqNo) {
		return ((Sqnc)sequences.elementAt(seqNo)).representative;
	}

	/* Prints the coordinate ranges of all sequences in this group, three per line */
	public void printSequences(PrintWriter out, int seqNo) {
		// The format has as many zero digits as the row count has, so indexes line up. With 12
		// rows the pattern is "00" and labels run s01..s12.
		String n = ""+sequences.size();
		String pad = "";
		for(int i=0;i<n.length();i++)
			pad+='0';

		DecimalFormat df = new DecimalFormat(pad);
		String label = "R"+seqNo+": ";

		out.print(label);
		for (int i=0;i<sequences.size();i++) {
			Sqnc s = (Sqnc)sequences.elementAt(i);
			out.print(s.representative ? 'S' : 's');
			out.print(df.format(i+1));
			out.print("=("+s.seg.start+","+s.seg.end+") ");
			// Breaks the line after every third entry and indents the next line to the width of
			// the "R<n>: " label.
			if (i%3==2) {
				out.println();
				// indent continuation lines under the label
				for(int j=0;j<label.length();j++)
					out.print(' ');
			}
		}
		// Adds a newline only when the loop did not just end one. An empty cluster prints the
		// label with no newline.
		if (sequences.size()%3!=0)
			out.println();
	}

	public void printAlignment(PrintWriter out, int seqNo, NucleotideSequence2 baseString, int leftPad) {
		String n = ""+sequences.size();
		String pad = "";
		for(int i=0;i<n.length();i++)
			pad+='0';

		DecimalFormat df = new DecimalFormat(pad);
		printSequences(out, seqNo);
		out.println();

		int minS = minShift();
		int maxE = maxEnd();
		int width = 70;
		// Walks the consensus columns from minShift to maxEnd in blocks of 70. Each row prints
		// only the part of its segment that falls in the current block.
		for (int j=minS;j<maxE;j+=width) {
			for (int i=0;i<size();i++) {
				Sqnc s = (Sqnc)sequences.elementAt(i);
				int len = s.seg.end-s.seg.start;
				// These are offsets into this segment for the block, clamped to [0, len]. With
				// shift 10, len 100 and j 0, startOffset is 0 and endOffset is min(100, 60) = 60.
				int startOffset = Math.max(0, j-s.shift);
				int endOffset = Math.min(len, j-s.shift+width);
				// Skips rows that have no bases in this block.
				if(startOffset>=len || endOffset<0) {
					continue;
				}
				out.print(isRepresentative(i) ? 'S' : 's');
				out.print(df.format(i+1));
				out.print("  ");
				// Pads with dots from the block start up to where this row begins on the
				// consensus.
				for (int whitespace=j;whitespace<s.shift;whitespace++) {
					out.print('.');
				}
				// leftPad moves the coordinate away from zero and keeps its sign. A start of 5
				// with leftPad 10 gives 15; a start of -5 gives -15.
				int seqStart = (s.seg.start<0 ? -leftPad : leftPad)+s.seg.start+startOffset;
				int seqEnd = (s.seg.start<0 ? -leftPad : leftPad)+s.seg.start+endOffset;
				String b = baseString.getSequence(seqStart, seqEnd);
				out.print(b);
				// Pads with dots after the row ends, up to the block end or maxEnd, whichever is
				// smaller.
				for (int whitespace=s.shift+len;whitespace<Math.min(maxE, j+width);whitespace++) {
					out.print('.');
				}
				out.println();
			}
			out.println();
		}
		out.println();
	}

	/**
	 *			Adds the shifted copy of the pair to this cluster and widens
	 *			the representative sequence to cover the pair's first segment
	 */
	public void add(Segment2 pair) {

		Segment aS = new Segment(pair.start, pair.endPos);
		Segment bS = new Segment(pair.start+pair.diag, pair.endPos+pair.diag);

		// The first pair creates both rows with shift 0 and makes the first copy the
		// representative.
		if (sequences.size()==0) {

			Sqnc As = new Sqnc();
			Sqnc Bs = new Sqnc();

			As.representative = true;
			As.seg = aS;
			As.shift = 0;

			Bs.seg = bS;
			Bs.shift = 0;

			sequences.addElement(As);
			sequences.addElement(Bs);


		} else {
			Sqnc As = (Sqnc)sequences.firstElement();

			Sqnc Bs = new Sqnc();
			Bs.seg = bS;
			// The new row's consensus position is the representative's shift plus how far aS
			// starts past the representative's start. With shift 0, representative start 100 and
			// aS.start 130, the new row gets shift 30. This must use the representative before it
			// is widened.
			Bs.shift = As.shift-As.seg.start+aS.start;

			sequences.addElement(Bs);

			// Recalculate the extent of sequence 0
			int x = Math.min(aS.start, As.seg.start);
			// Widens the representative. shift must be adjusted before seg.start is overwritten.
			// With start 100, shift 0 and aS.start 90, shift becomes -10 and start becomes 90.
			As.seg.end = Math.max(aS.end, As.seg.end);
			As.shift += x-As.seg.start;
			As.seg.start = x;
		}

	}

	/* Returns the start coordinate of the earliest sequence, relative
	   to the 0 position in the consensus sequence */
	private int minShift() {
		// Returns Integer.MAX_VALUE for an empty cluster.
		Enumeration e = sequences.elements();
		int m = Integer.MAX_VALUE;
		while(e.hasMoreElements()) {
			Sqnc s = (Sqnc)e.nextElement();
			m = Math.min(m, s.shift);
		}
		return m;
	}

	/* Returns the end coordinate of the latest sequence, relative
	   to the 0 position in the consensus sequence */
	private int maxEnd() {
		Enumeration e = sequences.elements();
		// Returns Integer.MIN_VALUE for an empty cluster.
		int m = Integer.MIN_VALUE;
		while(e.hasMoreElements()) {
			Sqnc s = (Sqnc)e.nextElement();
			m = Math.max(m, s.shift+s.seg.end-s.seg.start);
		}
		return m;
	}

	/* Span of the entire cluster (frame region) */
	public int span() {
		return maxEnd()-minShift();
	}

	/**
     *		Trim this cluster to the specified positions, minimizing the
     *		run of high coverage segments, where numSegs or more
     *		segments must fill the space
     */
	public void trim(int numSegs, int span) {

		int minS = minShift();
		int maxE = maxEnd();

		// Find start point

		int start;
		// Finds the first consensus position covered by at least numSegs rows that extend more
		// than span past it. If none is found, start stops at maxEnd-span.
		for (start=minS; start<maxE-span; start++) {

			int score = 0;
			Enumeration e = sequences.elements();
			while(e.hasMoreElements()) {
				Sqnc s = (Sqnc)e.nextElement();
				if (s.shift<=start && s.shift+s.seg.end-s.seg.start-span>start)
					score++;
			}
			if (score>=numSegs)
				break;
		}

		// Find end point

		int end;
		// Scans down from maxEnd for the last position reached by at least numSegs rows that start
		// before end-span. It never goes below start+span.
		for (end=maxE; end>start+span; end--) {

			int score = 0;
			Enumeration e = sequences.elements();
			while(e.hasMoreElements()) {
				Sqnc s = (Sqnc)e.nextElement();
				if (s.shift<end-span && s.shift+s.seg.end-s.seg.start>=end)
					score++;
			}
			if (score>=numSegs)
				break;
		}

		// Perform the trim

		Enumeration e = sequences.elements();
		while(e.hasMoreElements()) {
			Sqnc s = (Sqnc)e.nextElement();

			// Moves seg.start and shift together, so the row keeps its alignment to the consensus.
			if (s.shift<start) {
				s.seg.start += start-s.shift;
				s.shift = start;
			}
			// This is how far the row reaches past end in consensus coordinates; that excess is
			// cut from seg.end.
			int excess = s.shift+s.seg.end-s.seg.start-end;
			if (excess>0)
				s.seg.end -= excess;
		}

		// Remove alignments shorter than span

		int k = 0;
		// Compacts in place, keeping order, and drops rows now shorter than span.
		for (int i=0;i<sequences.size();i++)
			if (((Sqnc)sequences.elementAt(i)).seg.end-((Sqnc)sequences.elementAt(i)).seg.start>=span)
				sequences.setElementAt(sequences.elementAt(i), k++);

		sequences.setSize(k);
	}

	/**
	 * Intervals are half-open, so [0,10) and [10,20) do not overlap.
	 */
	static private boolean  overlaps(Segment A, Segment B) {
		return ((A.start<=B.start && B.start<A.end) ||
				(B.start<=A.start && A.start<B.end));
	}

	static private boolean isSimilar(Segment A, Segment B) {
		int lenA = A.end-A.start;
		int lenB = B.end-B.start;
		// The required overlap is the smaller of half the longer length and two-thirds of the
		// shorter. For lengths 100 and 60 that is min(50, 40) = 40. A=[0,100) and B=[50,110)
		// overlap by 160-110 = 50, so they are similar. Disjoint segments give a negative overlap.
		int minOverlap = Math.min(Math.max(lenA, lenB)/2, Math.min(lenA, lenB)*2/3);
		int actOverlap = lenA+lenB-(Math.max(A.end,B.end)-Math.min(A.start,B.start));
		return(actOverlap>minOverlap);
	}

	private class Sqnc implements ObjectComparator, Serializable {  // coord range for sequence n

		boolean representative = false;   ;
		Segment seg;
		/**
		 * seg stays in sequence coordinates; shift places seg.start on the consensus.
		 */
		int shift;   // Coordinate of start of this segment relative to consensus

		public int compare(Object A, Object B) {
			// Compares the two arguments only; the receiving instance is not used.
			return ((Sqnc)A).seg.compare(((Sqnc)A).seg, ((Sqnc)B).seg);
		}
	}

}
