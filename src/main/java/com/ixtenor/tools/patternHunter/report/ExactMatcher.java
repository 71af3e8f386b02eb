package com.ixtenor.tools.patternHunter.report;

/**
 * Exact match scorer. The alignment units match only if their upper case
 * characters are the same.
 *
 */
public class ExactMatcher
        extends MatchScorer {

    @Override
    public char combineChars(char a, char b) {
        if (a == '-' || b == '-') {
            return ' '; // gaps never count as a match
        }
        if (a == b) {
            return '|';
        }
        // Letters differing only in case still count as a match, so 'a' against 'A' gives '|'.
        if (Character.toUpperCase(a)
                == Character.toUpperCase(b)) {
            return '|';
        }

        return ' ';
    }
}
