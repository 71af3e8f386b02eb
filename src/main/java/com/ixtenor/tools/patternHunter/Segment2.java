package com.ixtenor.tools.patternHunter;

import java.io.PrintWriter;

/**
  A diagonal match segment. Segments are chained through
  <code>next</code> and recycled through a shared pool.
*/
public final class Segment2 extends IntRange {
    /** Segment end position */
    public int endPos;
    /** Diagonal offset: subject position minus query position */
    public int diag;
    public Segment2 next;
    public int rank;
    public int mark;
    public short flags = 0;
    // position key set by computeDiagScore
    protected int score;
    /**
     * The free list is shared by all threads. Its head is only changed while holding the class
     * lock.
     */
    private static Segment2 pool = null;

    private Segment2() {
        endPos = 0;
        diag = 0;
        start = 0;
    }

    protected void recycle() {
        synchronized (Segment2.class) {
            next = pool;
            pool = this;
        }
    }

    public static synchronized void clearPool() {
        pool = null;
    }

    public static synchronized Segment2 obtain() {
	Segment2 use = pool;
	if (use == null) {
	    return new Segment2();
	} else {
	    pool = pool.next;
	    return use;
	}
    }

    void init(int s, int e, int mk, int mark) {
	// start holds the start position, diag the diagonal offset (mk), and endPos the end position.
	start = s;
	endPos = e;
	diag = mk;
	this.mark = mark;
	rank = mark;
	// A new segment links to itself, forming a one-element ring that counts as a boundary because
	// next.start >= start.
	next = this;
	flags = 0;
	score = -1;
    }

    /**
      Follow <code>next</code> until a boundary segment is reached.
    */
    public Segment2 findRoot() {
        // Recursion walks back through earlier segments, whose end positions decrease, until it
        // wraps to one whose next does not start earlier. Long chains deepen the stack.
        return (isBoundary() ? this : next.findRoot());
    }

    public Segment2 nextRoot() {
        return findRoot().next;
    }

    public final boolean isBoundary() {
        return (next.start >= start);
    }

    public final boolean isChainEnd() {
        return (nextRoot() == this);
    }

    public final int getLength() {
        return endPos - start;
    }

    public final int getRank() {
        return rank;
    }

    /**
      Return the segment start position, adjusted by diagonal offset.
    */
    public int getStartExtent() {
        return start + diag;
    }

    public int getEndExtent() {
        return endPos + diag;
    }

    public long computeScore(SequenceBase seq0, SequenceBase seq1) {
        // The result is a row-major key: (subject entry index, shifted by addCount - entryCount)
        // times the query entry count, plus the query entry index. long is used so the product
        // does not overflow.
        return (long)(seq1.findEntryIndex(start + diag) + seq1.addCount - seq1.entryCount)
            * seq0.addCount + seq0.findEntryIndex(start);
    }

    public int getStartCoord(SequenceBase seq0) {
        return seq0.findEntryIndex(start);
    }

    public int getEndCoord(SequenceBase seq1) {
        return seq1.findEntryIndex(start + diag) + seq1.addCount - seq1.entryCount;
    }

    /**
      Compute the position key of the segment from both sequences.
    */
    protected void computeDiagScore(SequenceBase sb, SequenceBase tb) {
        // This is the same key as computeScore but kept in int, so large sequences can overflow.
        score = ((tb.findEntryIndex(start + diag) + tb.addCount - tb.entryCount)*sb.addCount);
        score += sb.findEntryIndex(start);
    }

    /**
      Write alignment columns into the alignment.
    */
    private void fillDiagonal(int offset, SequenceBase sb, SequenceBase tb,
	                      Alignment al) {
	// A step of 3 is used for AbstractAligner sequences, so gaps are counted in whole codons.
	final int step = (sb instanceof AbstractAligner ? 3 : 1);
        int shift = 0;
	if (!isBoundary()) {
	    // two separate diagonals
	    int diff = diag - next.diag, gapLength, odd, nextOffset;
	    if (diff < 0)
		gapLength = getStartExtent() - next.getEndExtent();
	    else
		gapLength = start - next.endPos;
	    // This is a non-negative remainder even for negative gaps: for a gap of -4 and a step of
	    // 3, odd is 2.
	    odd = (gapLength % step + step) % step;
            if (gapLength < 0)
		nextOffset = gapLength - odd;
	    else {
		int best = SequenceBase.findBestOffset(sb, next.endPos, start, tb,
			                               next.diag, diff);
		if (diff < 0) {
		    nextOffset = best - odd - next.getEndExtent();
		    shift = best - this.getStartExtent();
                } else {
		    nextOffset = best - odd - next.endPos;
		    shift = best - start;
                }
	    }
	    // Earlier segments are filled first, recursively, so columns are added in ascending
	    // position order.
	    next.fillDiagonal(nextOffset, sb, tb, al);
	    int s = next.endPos + nextOffset;
	    int filled = next.getEndExtent() + nextOffset;
	    odd = ((start - next.endPos) % step + step) % step;
	    int gap = ((start + diag - next.getEndExtent()) % step + step) % step;
	    if (odd != 0 || gap != 0) {
		// A remainder of 0 is treated as a full step of 3 on the gap side, so the bridging column
		// spans a whole codon.
		if (odd == 0 && diff < 0)
		    odd = 3;
		if (gap == 0 && diff > 0)
		    gap = 3;
		al.addColumn(sb, s, step - odd, tb, filled, step - gap);
		s += odd;
		filled += gap;
	    }
	    if (diff < 0) {
	        while (s < start + shift) {
		    al.addColumn(sb, s, 0, tb, filled, step);
		    s += step;
                }
	    } else {
	        while (filled < start + shift + diag) {
		    al.addColumn(sb, s, step, tb, filled, 0);
		    filled += step;
                }
	    }
	}
        // This covers the segment's own diagonal from its (possibly shifted) start to its end plus
        // the caller's offset.
        for (int s = start + shift; s < endPos + offset;  s += step) {
	    al.addColumn(sb, s, 0, tb, s + diag, 0);
        }
    }

    public Alignment buildAlignment(SequenceBase sb, SequenceBase tb) {
	Alignment result = new Alignment(sb, start, tb, start + diag);
	// Filling starts from next, the earliest segment in the ring, and recurses forward to this
	// one.
	next.fillDiagonal(0, sb, tb, result);
	result.finish();
	return result;
    }

    public static void writePostscriptHeader(PrintWriter os, int length0, int length1) {
	// The plot is scaled so that sequence 0 spans 256 units; the height follows from length1 at
	// the same scale.
	float scale = 256.0F / length0;
	int height = (int)(scale * length1);
	os.println("%!PS-Adobe-3.0 EPSF-3.0");
	os.println("%%BoundingBox: -256 0 256 " + height);
	os.println("%%EndComments");
	os.println("0 setlinewidth");
	if (length0 == length1)
	    os.println(".9 setgray -256 256 moveto 0 0 lineto 256 256 lineto stroke");
	os.println("0 setgray 0 0"
                  + " moveto 0 " + height + " lineto stroke");
	os.println("[1 1 0 1 0 0] concat " + scale + " dup scale");
	os.println("/mb{3 1 roll moveto 0 rlineto stroke}bind def");
    }

    @Override
    public String toString() {
	return start + " " + diag + " " + getLength()
	    + " mb %" + SearchParams.unscale(getRank())
	    + ' ' + SearchParams.unscale(mark);
    }

    public int compareOrder(Segment2 lr) {
	// Segments are ordered by diagonal offset first, then by start position.
	int order = diag - lr.diag;
	if (order != 0) return order;
	return start - lr.start;
    }

    public boolean isEquivalent(Segment2 lr) {
	if (compareOrder(lr) == 0)
	    return true;
	return false;
    }

    @Override
    public int hashCode() {
	return diag;
    }
}
