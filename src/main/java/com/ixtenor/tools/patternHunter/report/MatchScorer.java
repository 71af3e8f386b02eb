package com.ixtenor.tools.patternHunter.report;

/**
 * Scores a pair of aligned units and gives the character shown between them
 * on the middle line of an alignment.
 */
public abstract class MatchScorer {

    /**
     * Returns the character shown for the aligned pair a, b.
     */
    public abstract char combineChars(char a, char b);
}
