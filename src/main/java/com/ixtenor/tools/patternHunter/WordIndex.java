package com.ixtenor.tools.patternHunter;

/** A table index of word locations. */
public final class WordIndex extends SeedSearchBase {
    /** chainNext[chainLength + offset] points to the next-higher
     * occurrence of the same word, or -1.
     */
    protected int[] chainNext;

    /** Offset added to chain indices; nonzero when both strands are indexed. */
    protected int chainLength;

    /** Locations of the first occurrences of different patterns. */
    protected int[] headTable;

    /** Number of distinct words: 20 to the power of the weight. */
    protected int tableSize;

    public WordIndex(SequenceBase database, int databaseStart,
            int databaseLength, int seed, int tolerance, int strands) {
        super(seed, tolerance);
        if (database instanceof AbstractAligner) {
            // Translated databases span three letters per pattern position.
            this.span *= 3;
        }

        SeedTable.buildTables(this);

        // One slot per word of weight letters over a 20-letter alphabet; e.g. weight 4 gives
        // 160000.
        tableSize = (int) Math.pow(20.0, this.weightBits);
        headTable = new int[tableSize];
        for (int i = 0; i < tableSize; i++) {
            headTable[i] = -1;
        }

        // Bit 2 of strands means the reverse strand is indexed; its negative positions are offset by
        // chainLength into chainNext.
        if ((database instanceof NucleotideSequence) && ((strands & 2) != 0)) {
            chainNext = new int[databaseLength * 2];
            this.chainLength = databaseLength;
        } else {
            chainNext = new int[databaseLength];
            this.chainLength = 0;
        }
        for (int i = 0; i < chainNext.length; i++) {
            chainNext[i] = -1;
        }

        if (!(database instanceof NucleotideSequence)) {
            if (database instanceof ProteinSequence) {
                // Start is rounded down to a multiple of 3 so only codon-aligned positions are
                // indexed.
                for (int i = ((databaseLength - this.span) / 3) * 3; i >= 0; i -= 3) {
                    insertPositionStrided((AbstractAligner) database,
                        databaseStart, databaseStart + i);
                }
            } else {
                // Scanning downwards and pushing at the head leaves each chain in increasing
                // position order.
                for (int i = databaseLength - this.span; i >= 0; i--) {
                    insertPosition(database, databaseStart, databaseStart + i);
                }
            }
        } else {
            if ((strands & 1) == 1) {
                for (int i = databaseLength - this.span; i >= 0; i--) {
                    insertPositionStrided((AbstractAligner) database,
                        databaseStart, databaseStart + i);
                }
            }
            if ((strands & 2) == 2) {
                // Reverse strand positions are negative and indexed against -databaseStart.
                for (int i = -this.span; i >= -databaseLength; i--) {
                    insertPositionStrided((AbstractAligner) database,
                        -databaseStart, -databaseStart + i);
                }
            }
        }
    }

    private void insertPosition(SequenceBase db, int j, int i) {
        int pat = model;
        int k = i;
        int secondaryPattern = 0;
        while (pat > 0) {
            // Skips the zero bits of model, moving k to the next position the seed covers.
            for ( ; (pat & 1) == 0; pat >>= 1, k++) {
            }
            // Clears the lowest set bit, now 1, so the loop ends once every seed position is read.
            pat--;
            int code;
            if (!db.isRepeatCode(code = db.residues[k])) {
                secondaryPattern = secondaryPattern * 20 +
                    (int) (code & 31);
            } else {
                // A seed covering a repeat letter is never indexed.
                return;
            }
        }

        // Pushes the position relative to databaseStart onto the front of its word chain.
        chainNext[chainLength + i - j] = headTable[secondaryPattern];
        headTable[secondaryPattern] = i - j;
    }


    // Like insertPosition, but every pattern position steps three letters.
    private void insertPositionStrided(AbstractAligner database, int j, int i) {
        int pat = model;
        int k = i;
        int secondaryPattern = 0;
        while (pat > 0) {
            for ( ; (pat & 1) == 0; pat >>= 1, k += 3) {
            }
            pat--;
            if (!database.isRepeatCode(database.getCode(k))) {
                secondaryPattern = secondaryPattern * 20 +
                    (int)(database.residueAt(k) & 31);
            } else {
                return;
            }
        }

        chainNext[chainLength + i - j] = headTable[secondaryPattern];
        headTable[secondaryPattern] = i - j;
    }
}
