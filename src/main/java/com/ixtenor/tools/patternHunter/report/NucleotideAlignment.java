package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;

/**
 * Renders two sequences of the same kind, one letter against one letter.
 */
public class NucleotideAlignment extends PairwiseAligner {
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
    public NucleotideAlignment(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
        super(query, subject, sequenceSource, lineWidth, scoringMatrix, suppressHeaders);
    }
    
// ========= INSTANCE METHODS =========
    
    /**
     * Appends one alignment segment.
     */
    @Override
    protected void alignSegment(String queryChunk, String subjectChunk) {
        int units = Math.min(queryChunk.length(), subjectChunk.length());
        
        for (int offset = 0; offset < units; offset += 1) {
            char queryResidue = queryChunk.charAt(offset);
            char subjectResidue = subjectChunk.charAt(offset);
            
            queryLine.append(queryResidue);
            matchLine.append(scoreResidues(queryResidue, subjectResidue));
            subjectLine.append(subjectResidue);
            
            if (queryResidue == '-') queryGaps += 1;
            if (subjectResidue == '-') subjectGaps += 1;
        }
    }
    
     /**
     * Returns the query width.
     */
    @Override
    protected int queryCodonLength() {
        return 1;
    }
    
    /**
     * Returns the subject width.
     */
    @Override
    protected int subjectCodonLength() {
        return 1;
    }
    
    /**
     * Returns false.
     */
    @Override
    protected boolean usesMiddleLine() {
        return false;
    }
    
    /**
     * Returns false.
     */
    @Override
    protected boolean hasTranslationLine() {
        return false;
    }
}
