package com.ixtenor.tools.patternHunter;

/** Orders segments by the mark of their next element, then by descending tie-break. */
public class ScoreComparator implements PairComparator {
    public final static ScoreComparator INSTANCE = new ScoreComparator();


    public ScoreComparator() {
    }

    public int compare(Segment2 s1, Segment2 s2) {
        // Ascending by next.mark; equal marks put the larger start first.
        int comparison = s1.next.mark - s2.next.mark;

        return (comparison != 0) ? comparison : s2.start - s1.start;
    }
}
