package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;

/**
 * Renders a nucleotide alignment.
 */
public class NucleotideRenderer extends NucleotideAlignment {
// ========= CONSTRUCTORS =========
    /**
     * Creates an object to render sequence data.
     * 
     * @param query                  the query
     * @param subject                the subject
     * @param sequenceSource         the alignment source
     * @param lineWidth              the maximum progressive line width
     * @param scoringMatrix          the scoring matrix
     * @param suppressHeaders        supress headers
     */
    public NucleotideRenderer(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
        // Adds no behaviour of its own; every argument is passed unchanged to NucleotideAlignment.
        super(query, subject, sequenceSource, lineWidth, scoringMatrix, suppressHeaders);
    }
}
