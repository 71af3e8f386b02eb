package com.ixtenor.tools.patternHunter.report;

/**
 * Segment number, assigned index and start position of the segment.
 */
class Tally {
    public int count = 0;
    public int index = 0;
    public long start = 0;
}
