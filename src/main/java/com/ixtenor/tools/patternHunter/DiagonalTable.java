package com.ixtenor.tools.patternHunter;

/** Hash table keyed by diagonal, keeping the best score seen for each
 * diagonal. Entries scoring below a given minimum are pruned on lookup.
 */
public class DiagonalTable {
    /** Chains of HashEntries indexed by diagonal modulo bucketCount. */
    private PooledRange buckets[];
    /** The number of buckets in the diagonal table. */
    private int bucketCount = 307;
    /** The current number of entries in all of the buckets. */
    private int count = 0;

    /** Get the length of a bucket plus one.
     * Used to compute a rough spread of the diagonal table uptake.
     * @param bucket the bucket to return the count for.
     */
    private int bucketLength(int bucket) {
        PooledRange e = buckets[bucket];
        // Starts at 1 so an empty bucket lands in log bin 0 of the histogram rather than in its
        // zero count. A bucket of 3 entries adds 4, which goes to bin 2.
        int len = 1;
        while (e != null) {
            e = e.next;
            ++len;
        }
        return len;
    }

    /** Empty the diagonal table. */
    public void clear() {
        for (int b = 0; b < bucketCount; ++b) {
            if (buckets[b] != null) {
                // Only the head entry is passed to release(); every bucket is nulled either way.
                buckets[b].release();
            }
            buckets[b] = null;
        }
        count = 0;
    }

    /** Lookup or insert diagonal table entry at given (diagonal) key.
     * Insures that there is a singular entry for each diagonal.
     * @param score the score to record for the diagonal.
     * @param diagonal the &quot;diagonal&quot; whose hits we're tracking.
     * @param minScore entries in the bucket scoring below this are removed.
     * @return the previous score of the entry, or -(1 << 30) if it was inserted.
     */
    public int lookupOrInsert(int score, int diagonal, int minScore) {
        // Java's % keeps the sign of the diagonal, so a negative result is shifted up: -5 with 307
        // buckets gives bucket 302.
        int bi = (int) (diagonal % bucketCount);
        if (bi < 0) {
            bi += bucketCount;
        }
        PooledRange h = buckets[bi];
        // Low-scoring entries are unlinked first from the front, then after each non-matching
        // entry. The entry found therefore always scores at least minScore; entries after it are
        // not examined.
        while (h != null && h.end < minScore) {
            buckets[bi] = h.next;
            h.release();
            --count;
            h = buckets[bi];
        }
        while (h != null && h.start != diagonal) {
            PooledRange n = h.next;
            while (n != null && n.end < minScore) {
                h.next = n.next;
                n.release();
                --count;
                n = h.next;
            }
            h = n;
        }
        if (h == null) {
            h = PooledRange.obtain(score, diagonal);
            // The new entry goes at the head with the given score, even if that is below minScore.
            h.next = buckets[bi];
            buckets[bi] = h;
            ++count;
            // Grows once buckets hold two entries on average.
            if (count >= 2 * bucketCount) {
                rehash();
            }
            // -(1 << 30) marks an insertion. An existing entry keeps the higher of the two scores,
            // and its old score is returned.
            return -(1 << 30);
        } else {
            int prescore = h.end;
            if (score > prescore) {
                h.end = score;
            }
            return prescore;
        }
    }

    /** Rough summary stats of the diagonal table for debugging. */
    public String getStats() {
        LogHistogram lh = new LogHistogram();
        for (int i = 0; i < bucketCount; ++i) {
            lh.add(bucketLength(i));
        }
        return lh.toString();
    }

    /** Create a diagonal table with the given number of buckets.
     * @param sizeHint the initial number of buckets.
     */
    public DiagonalTable(int sizeHint) {
        // sizeHint must be positive. Zero makes the modulo in lookupOrInsert throw
        // ArithmeticException, and a negative value fails array creation.
        bucketCount = sizeHint;
        buckets = new PooledRange[bucketCount];
    }

    public void rehash() {
        // 307 buckets become 647. bucketCount changes before the loop, so the old array is walked
        // by buckets.length. count is unchanged, and chain order within a bucket may be reversed.
        bucketCount = 2 * bucketCount + 33;
        PooledRange[] newBuckets = new PooledRange[bucketCount];
        for(int i=0; i<buckets.length; ++i) {
            for(PooledRange e=buckets[i]; e != null; ) {
                PooledRange next = e.next;
                int bi = (int)(e.start % bucketCount);
                if (bi < 0) {
                    bi += bucketCount;
                }
                e.next = newBuckets[bi];
                newBuckets[bi] = e;
                e = next;
            }
        }
        buckets = newBuckets;
    }

    /** get the number of entries in the diagonal table */
    public int size() {
        return count;
    }

    public DiagonalTable() {
        // The field initializer has already set bucketCount to 307 here.
        buckets = new PooledRange[bucketCount];
    }
}
