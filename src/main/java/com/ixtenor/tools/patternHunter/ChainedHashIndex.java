package com.ixtenor.tools.patternHunter;

/** Hash-table of indices in a database.
 * This implementation chains positions with the same hash.
 */
public class ChainedHashIndex extends HashIndexBase {
    public ChainedHashIndex() {
    }

    @Override
    public final int getHead(int code) {
        return head[code];
    }

    /**
     * Build table index on database segment.
     * @param database database to read
     * @param start beginning of segment
     * @param segLen length of segment to index
     * @param wordLen word length
     * @param engine search engine
     */
    @Override
    public void build(NucleotideSequence2 database, int start, int segLen, int wordLen, SearchEngine engine) {
        int codeLen = bitCount(wordLen);
        initShape(wordLen);

        // Two bits per code letter, so e.g. codeLen 6 gives 4096 heads.
        bucketCount = 1 << 2 * codeLen;
        // Arrays are reused across builds when sizes match, but always reset to -1.
        if ((head == null) || (head.length != bucketCount)) {
            head = new int[bucketCount];
        }
        for(int i = 0; i < bucketCount; i++) {
            head[i] = -1;
        }
        if ((next == null) || (next.length != segLen)) {
            next = new int[segLen];
        }
        for (int i = 0; i < segLen; i++) {
            next[i] = -1;
        }

        /* Walk the segment backwards, so that each chain lists positions in increasing order. */
        for (int i = segLen - depth; --i >= 0; ) {
            int code = hashAt(database, start + i, engine);
            // -1 marks a position that is not indexed; its chain entry stays -1.
            if (code == -1) {
                continue;
            }
            next[i] = head[code];
            head[code] = i;
        }
    }    
}
