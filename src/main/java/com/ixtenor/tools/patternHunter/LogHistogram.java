/*
 * Counts integers into 32 bins by log value, tallying negatives and zeros separately and summing
 * every value, then reports the nonzero bins and an average.
 */
package com.ixtenor.tools.patternHunter;

public class LogHistogram {
    public int[] bins;
    public int negatives = 0;
    public int zeros = 0;
    public int total = 0;

    public void add(int what) {
        total += what;
        if (what < 0) {
            ++negatives;
        } else if (what == 0) {
            ++zeros;
        } else {
            bins[ SeedSearchBase.log2(what)]++;
        }
    }

    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();
        int n = 0;
        for(int i=0; i<32; ++i) {
            if (bins[i] != 0) {
                out.append(" " + i + ":" + bins[i]);
                // n counts only positive items, yet total also sums negatives, so the reported
                // average divides the full sum by the positive count.
                n += bins[i];
            }
        }
        return "distribution of logs (" + negatives + "<0 " + zeros + "==0)\n" +
            out + "\n" +
            n + " items totalling " + total + " gives avg " + ((float)total / (float)n);
    }

    public LogHistogram() {
        bins = new int[32];
        for(int i=0; i<bins.length; ++i) {
            bins[i] = 0;
        }
    }
}
