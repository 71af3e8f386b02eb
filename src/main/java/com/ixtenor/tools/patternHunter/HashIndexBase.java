package com.ixtenor.tools.patternHunter;

/** Base for hash indexes over NucleotideSequence data.
 *
 * Entries are chained: head[] holds the first entry of each bucket and
 * next[] links each entry to the following one, -1 ending a chain.
 */
public abstract class HashIndexBase {
    /** Seed bit pattern; set bits select the positions that are hashed. */
    int seed = 0;
    /** Span of the seed: positions from the first to the last set bit, log2(seed) + 1. */
    int depth = 0;
    /** next[] -> next entry in the chain or -1 = end of chain. */
    protected int[] next;
    /** head[hash] -> first item in the chain or -1 if empty. */
    protected int[] head = null;
    /** the number of buckets in head */
    protected int bucketCount = 0;
    int hits;
    int capacity;

    /** static weights ordered by weight size, then by seed index. */
    private static final int bitWeights[][] = {
        {}, {}, { 5, }, { 11, }, { 83, }, { 339, }, { 851, },
        { 1875, 53515, 84019, 2639, 50709, 102693, 29315, 106659, 9771, 82123, 3985, 74775, 100675, 28717, 6563, 8917, },
        { 12887, 234509, 3693, 108707, 213547, 149655, 28955, 168163, 206373, 164683, 1523, 59929, 115397, 55335, 209187, 13669, },

        { 27975, 463147, 7789, 450699, 102999, 429127, 338459, 468021,
            414597, 219411, 352435, 10983, 411165, 232011, 53437, 443667, },
        { 60187, 936103, 951837, 14011, 864535, 756307, 939083, 85151, 227371, 861067, 379207, 872627, 820903, 4077, 829547, 214635, },
        { 238903, 1991947, 1710255, 110223, 1938019, 225643, 1917335, 30141, 1721943, 1877533, 1665229, 1683795,

            1967589, 1383579, 1559051, 1337463, },
        { 242391, 3952951, 1928263, 3605355, 3460635, 3749035, 55199, 3837255, 2992399, 248507, 3695325, 2823067, 3778071, 128237,

            3551823, 3097031, },
    };

    /** Byte oriented version of bitWeights, partial. */
    private static final int byteWeights[][] = {
        {}, {}, {}, {}, {}, {}, {},
        { 6981, 98891, 102553, 42011, 5227, 25923, 979, 99859, 74891, 26669, 5333, 13001, 35177, 40003, 17943, 18885, },
        { 13403, 103571, 181029, 111115, 6867, 168269, 205987, 106695, 7013, 26387, 84061, 229993, 103747, 124041, 1695, 217381, },
        { 110795, 428621, 51565, 304219, 341571, 378505, 479309, 30355, 299791, 7015, 413995, 369195, 430787, 459955, 7387,
495909, },
        { 444973, 796315, 373331, 893131, 46299, 859283, 856779, 116555, 861271, 840215, 301965, 15063, 885917, 829003, 233807,
886323, },
        { 889947, 370387, 800459, 1362285, 2003557, 1680923, 897175, 2001705, 54991, 1465613, 854735, 496283, 1462831, 1947721,

            837275, 56157, },
            { 3590701, 2959059, 3201389, 3970251, 2994393, 2446159, 3777115, 3553869, 2921147, 235227, 3446389, 3838797, 3578169,
    3741327, 65131, 3600485, },
    };
    private static final int seedTable[] = {
        1903, 30999, 6887, 27695, 4011, 21151, 30283, 15477, 13747, 3535,
        28791, 30093, 15571, 991, 32291, 20799, 3895, 7343, 30829, 13103,
        31317, 9903, 25295, 31555, 10815, 15239, 12703, 29997, 11855, 9591,
        4039, 13471, 25935, 17247, 31173, 5597, 6583, 7327, 8639, 2027,
    };

    /** Prune stored indexes out of the hash table.
     * For the entries in [loc, lloc), links pointing to an entry below lloc
     * are replaced by that entry's own link.
     *
     * @param loc the lowest entry to examine.
     * @param lloc the upper bound of the examined entries.
     */
    public synchronized void prune(int loc, int lloc) {
        int pp;
        int i;
        // Walks downward from lloc - 1, so for loc <= pp < i the link next[pp] read here has not
        // yet been rewritten in this pass.
        for (i = lloc; --i >= loc;) {
            pp = next[i];
            // A link is advanced by one step only; if next[pp] is itself below lloc it is kept as
            // is, and -1 chain ends are left alone.
            if (pp < lloc && pp != -1) {
                next[i] = next[pp];
            }
        }
    }

    /** Compute hash list length for a key.
     * @param key the bucket whose chain is counted
     */
    public int chainLength(int key) {
        int l = 0;
        int item = head[key];
        while (item != -1) {
            ++l;
            item = next[item];
        }
        return l;
    }

    /** Whether the chain for key has at least limit entries. */
    public boolean chainAtLeast(int key, int limit) {
        // Stops as soon as limit entries are counted, unlike chainLength(). A limit of 1 or less
        // is true for any non-empty chain, but an empty chain always gives false, even for limit
        // 0.
        int nitem = 0;
        int item = head[key];
        while (item != -1) {
            if (++nitem >= limit) {
                return true;
            }
            item = next[item];
        }
        return false;
    }

    /**  Finish converting the key returned by computeHash(). */
    public int finalizeKey(int xkey) {
        return xkey;
    }

    /** Build the index over size positions of ns from offset, hashed with the seed shape. */
    public abstract void build(NucleotideSequence2 ns, int offset, int size, int shape, SearchEngine sp);

    /** First entry of the chain for a key, or -1 if empty. */
    public abstract int getHead(int key);

    /** Head of the chain for the word at loc, or -1 where hashAt gives -1. */
    public int findHead(NucleotideSequence2 nl, int loc, SearchEngine sp) {
        int key = hashAt(nl, loc, sp);
        return key == -1 ? -1 : getHead(key);
    }

    /** Set the seed shape and its span. */
    protected void initShape(int shape) {
        seed = shape;
        depth = log2(shape) + 1;
    }

    /** like computeHash(nl, loc, sp) but finishes the key conversion. */
    public int hashAt(NucleotideSequence2 nl, int loc, SearchEngine sp) {
        int key = computeHash(nl, loc, sp);
        // -1 marks a window covering a repeat code; it is returned as is and never reaches
        // finalizeKey().
        if (key == -1) {
            return key;
        }
        return finalizeKey(key);
    }

    /** get the next entry in the chain */
    public final int next(int val) {
        return next[val];
    }

    /** Compute the raw hash value at location loc, or -1 if a repeat code is covered. */
    protected int computeHash(NucleotideSequence2 nl, int loc, SearchEngine sp) {
        // Fast path only for this seed, the first weight-11 entry of bitWeights, and only with a
        // SearchEngine. sp keeps one repeat flag per position in win and two code bits per
        // position in bits, for all 18 positions the seed spans, hashed or not.
        if (seed == 238903 && sp != null) {
            // use a more quickly computed version of the hash...
            int win = sp.hashRepeats;
            long bits = sp.hashCodes;
            // Moving one place right: the code at loc + 17, the new last position, is shifted in
            // as the lowest flag and the lowest two bits.
            if (sp.hashPos + 1 == loc) {
                win <<= 1;
                int c = nl.getCode(loc + 17);
                if (nl.isRepeatCode(c)) {
                    ++win;
                }
                bits = (bits << 2) + (c & 3);
            } else if (sp.hashPos - 1 == loc) {
                // Moving one place left: the code at loc becomes the first position, as flag bit
                // 17 and bits 34-35. What a right step or a rebuild left above the 18 positions
                // is cleared first.
                win = (win >> 1) & 0x1ffff;
                int c = nl.getCode(loc);
                if (nl.isRepeatCode(c)) {
                    win += (1 << 17);
                }
                bits = ((bits >> 2) & 0x3ffffffffL) + (((long)(c & 3)) << 34);
            } else {
                // Any other jump rebuilds the window from scratch. The loop runs once per bit of
                // the seed, 18 positions here, and leaves the first position most significant.
                int bit = this.seed;
                /* have to build it ourselves*/
                bits = 0;
                int ofs = 0;
                while (bit > 0) {
                    win <<= 1;
                    int c = nl.getCode(loc + ofs);
                    if (nl.isRepeatCode(c)) {
                        ++win;
                    }
                    bits = (bits << 2) + (c & 3);
                    bit >>= 1;
                    ++ofs;
                }
            }
            // The window is saved even when -1 is returned, so the next call at loc + 1 or loc - 1
            // can step incrementally.
            sp.hashPos = loc;
            sp.hashRepeats = win;
            sp.hashCodes = bits;
            // Only flags selected by the mask reject the window; repeats at other positions do
            // not.
            if ((0x3b297 & win) != 0) {
                return -1;
            }
            // Gathers the two-bit codes of the hashed positions from bits into a compact key; only
            // the low 36 bits of bits take part.
            return (int) ((bits & 0xc30fL)
                | ((bits & 0x30L) << 2)
                | ((bits & 0xfcf0c0000L) >> 14));
        }

        // Same scheme for the first weight-12 seed, with its own repeat mask and gather masks.
        if (seed == 242391 && sp != null) {
            // use a more quickly computed version of the hash...
            int win = sp.hashRepeats;
            long bits = sp.hashCodes;
            if (sp.hashPos + 1 == loc) {
                win <<= 1;
                int c = nl.getCode(loc + 17);
                if (nl.isRepeatCode(c)) {
                    ++win;
                }
                bits = (bits << 2) + (c & 3);
            } else if (sp.hashPos - 1 == loc) {
                win = (win >> 1) & 0x1ffff;
                int c = nl.getCode(loc);
                if (nl.isRepeatCode(c)) {
                    win += (1 << 17);
                }
                bits = ((bits >> 2) & 0x3ffffffffL) + (((long)(c & 3)) << 34);
            } else {
                int bit = this.seed;
                /* have to build it ourselves*/
                bits = 0;
                int ofs = 0;
                while (bit > 0) {
                    win <<= 1;
                    int c = nl.getCode(loc + ofs);
                    if (nl.isRepeatCode(c)) {
                        ++win;
                    }
                    bits = (bits << 2) + (c & 3);
                    bit >>= 1;
                    ++ofs;
                }
            }
            sp.hashPos = loc;
            sp.hashRepeats = win;
            sp.hashCodes = bits;
            if ((0x3ad37 & win) != 0) {
                return -1;
            }
            return (int) ((bits & 0x300f3fL)
                | ((bits & 0x30cc30000L) >> 10)
                | ((bits & 0xcc0000000L) >> 16));
        }
        // Generic path: bit k of seed selects position loc + k. Each selected position adds two
        // bits, so a seed with w set bits gives a key below 4^w. Beyond 15 set bits the key would
        // no longer fit a non-negative int.
        int key = 0;
        int bit = this.seed;

        int ofs = 0;
        while (bit > 0) {
            if ((bit & 1) != 0) {
                int c = nl.getCode(loc + ofs);
                if (nl.isRepeatCode(c)) {
                    return -1;
                }
                // The earliest selected position ends up most significant. Seed 5 (binary 101)
                // gives (code(loc) << 2) + code(loc + 2), from 0 to 15.
                key = (key << 2) + (c & 3);
            }
            bit >>= 1;
            ++ofs;
        }
        return key;
    }

    /** Chain length statistics of this index as a string. */
    public String getStats() {
        LogHistogram lh = new LogHistogram();
        int avgNCollisions = 0;
        for (int i = 0; i < bucketCount; ++i) {
            int l = chainLength(i);
            // Summed squares are divided by next.length below. Chains of 3 and 1 with next.length
            // 4 give (9 + 1) / 4 = 2.5.
            avgNCollisions += l * l;
            lh.add(l);
        }
        return lh.toString() + " avg #collisions: " + ((float) avgNCollisions / next.length);
    }

    /** return the integer log (floor) of the argument */
    public static int log2(int who) {
        // Floor of log base 2: log2(8) = 3 and log2(9) = 3. Any input of 1 or less, including 0
        // and negatives, gives 0.
        int n = 0;
        while (who > 1) {
            who >>= 1;
            ++n;
        }
        return n;
    }

    /** Discard all chains >= a particular length */
    public void removeMatching(int minlen) {
        int nchain = 0;
        for (int chain = 0; chain < bucketCount; ++chain) {
            if (chainAtLeast(chain, minlen)) {
                ++nchain;
                // Only the head is cleared; the next[] links of the dropped entries are left as
                // they were.
                head[chain] = -1;
            }
        }
    }

    /** Get a seed from the fixed seed table. */
    protected static int getSeed(int i) {
        // i must lie in 0..39, the size of seedTable.
        return seedTable[i];
    }

    /** get a weight family that we reuse for certain weight ranges....
     negative weights yield seeds with all of the lower bits set....
     */
    public static int getWeight(int len, int index, boolean useByte) {
        if (len < 0) {
            // A negative len gives -len contiguous low bits: len = -4 yields 15, binary 1111.
            return (1 << (-len)) - 1;
        }
        int[][] sseed = useByte ? byteWeights : bitWeights;
        if (len < sseed.length) {
            if (index < sseed[len].length) {
                return sseed[len][index];
            }
            // Reached when len has a row but index is past its end. This includes every index for
            // the empty rows, lengths 0 and 1 in bitWeights and 0 to 6 in byteWeights. After closeStreams()
            // returns, a random seed is built below.
            SearchEngine.console.sendError("Warning: Invalid weight or multiple-seed setting.");
            SearchEngine.console.closeStreams();
        }
        /* Otherwise build a random seed with len set bits and at most len - 1 gaps. */
        final int lenm1 = (len - 1);
        // limit counts set bits still to emit and lengen counts zero bits still allowed; each
        // random bit spends one of either. For len >= 1 the result has exactly len set bits, at
        // most len - 1 zeros among them, and bit 0 set.
        int limit = len;
        int lengen = lenm1;
        int n = 0;
        while (limit > 0) {
            if (lengen == 0) {
                // No zeros left, so the remaining limit ones are appended. For len 3 and random
                // bits 1, 0, 0, n is 4 (binary 100) and the result is (5 << 2) - 1 = 19, binary
                // 10011.
                return ((n + 1) << limit) - 1;
            }
            int keep_bit = (SearchParams.random.nextInt()) & 1;
            n = (n << 1) | keep_bit;
            lengen -= (1 - keep_bit);
            limit -= keep_bit;
        }
        return n;
    }

    /** Bit count for an Integer. */
    public static int bitCount(int i) {
        int c = 0;
        while (i != 0) {
            // Each step clears the lowest set bit, so the loop runs once per set bit: 11 (binary
            // 1011) takes 3 steps. A negative i ends after at most 32 steps.
            i &= i - 1;
            c++;
        }
        return c;
    }
}
