package com.jalvetra.util;

public class NucleotideTripletMapper {

    /**
     * Look up table for nucleotide triplets, indexed by first base * 16 + second base * 4 + third base.
     * 
     * The elements in this array are characters that represent individual amino acids. Stop codons are represented by an
     * asterisk (*) character.
     */
    private static final String LOOKUP_TABLE =
            "KNKNTTTTRSRSIIMIQHQHPPPPRRRRLLLLEDEDAAAAGGGGVVVV*Y*YSSSS*CWCLFLF???X???#???#???X";

    /**
     * Maps the left-most DNA triplet to an amino acid representation.
     * 
     * @param bases An ascii String that is at least three characters in length.
     * 
     * @return The character value of the amino acid that the leftmost DNA triplet resolves to.
     */
    public static char mapFirstTriplet(final String bases) {
        // The trim check counts only non-blank length, yet mapTriplet reads the first three raw
        // chars, so leading spaces are read as bases.
        if (bases == null || bases.trim().length() < 3) {
            return ' ';
        }

        return mapTriplet(bases.toCharArray());
    }

    /**
     * As there are only four possible values that a nucleotide can be, each one can be thought of as a dimension with a
     * cardinality of four.
     * 
     * { BASE | COMMENT
     * 
     * 0 Adenine
     * 
     * 1 Cytosine
     * 
     * 2 Guanine
     * 
     * 3 Thymine }
     * 
     * For the first triplet encountered reading from left to right a three-dimensional matrix would suffice.
     * 
     * For example, the nucleotide triplet "TTA" maps to Leucine (Leu), which corresponds to the character (L).
     */
    public static char mapTriplet(final char[] bases) {
        // Any character other than A, C or G counts as T, so "N" or "U" maps like "T".
        final int b0 = nucleotideIndex(bases[0]);
        final int b1 = nucleotideIndex(bases[1]);
        final int b2 = nucleotideIndex(bases[2]);

        // Example: "TTA" gives 3*16+3*4+0 = 60, and charAt(60) is 'L'.
        return LOOKUP_TABLE.charAt(b0 * 16 + b1 * 4 + b2);
    }

    /**
     * Resolves the input character to the appropriate value that is indicative of the respective DNA base.
     * 
     * @param base The nucleotide character code. This can be <code>A</code>, <code>C</code> , <code>G</code>, or
     *        <code>T</code>. This case insensitive.
     * @return 0 - 3. If the character code was not recognized, then 3 is returned.
     * 
     * 
     *         { BASE | COMMENT
     * 
     *         0 Adenine
     * 
     *         1 Cytosine
     * 
     *         2 Guanine
     * 
     *         3 Thymine }
     */
    private static int nucleotideIndex(final char base) {
        switch (base) {
        case 'a':
        case 'A':
            return 0;
        case 'c':
        case 'C':
            return 1;
        case 'g':
        case 'G':
            return 2;
        default:
            return 3;
        }
    }
}
