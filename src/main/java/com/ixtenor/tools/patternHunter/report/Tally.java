package com.ixtenor.tools.patternHunter.report;

/**
 * Running count, position and total letter length.
 */
class Tally {
    public int count = 0;
    public int index = 0;
    public long totalLength = 0;
}
