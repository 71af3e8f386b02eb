package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;

/**
 * Renders a protein query against a nucleotide subject, one residue per codon.
 */
public class CodonRenderer extends PairwiseAligner {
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
    public CodonRenderer(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
        super(query, subject, sequenceSource, lineWidth, scoringMatrix, suppressHeaders);
    }
    
// ========= INSTANCE METHODS =========
    
    /**
     * Appends one alignment segment.
     */
    @Override
    protected void alignSegment(String queryChunk, String subjectChunk) {
        int queryBases = queryChunk.length();
        int subjectBases = subjectChunk.length();
                
        // PROTEIN AGAINST NUCLEOTIDES
        int queryInterval = 1;
        int subjectInterval = 3;
        
        int queryOffset = 0;
        int subjectOffset = 0;
        
        while ((queryOffset < queryBases) && (subjectOffset < subjectBases)) {
            char queryResidue = queryChunk.charAt(queryOffset);
            // Needs three characters left in the subject chunk; a chunk whose length is not a
            // multiple of three throws here.
            String codon = subjectChunk.substring(subjectOffset, subjectOffset + subjectInterval);
            char codonAminoAcid = translateCodon(codon);
            
            char matchChar = scoreResidues(queryResidue, codonAminoAcid);
            
            // The query residue, match and translation characters sit in the middle of a three-column
            // cell, under the middle of the codon.
            queryLine.append(' ');
            queryLine.append(queryResidue);
            queryLine.append(' ');
            matchLine.append(' ');
            matchLine.append(matchChar);
            matchLine.append(' ');
            translationLine.append(' ');
            translationLine.append(codonAminoAcid);
            translationLine.append(' ');
            subjectLine.append(codon);
            
            queryLine.append(' ');
            matchLine.append(' ');
            translationLine.append(' ');
            subjectLine.append(' ');
            
            queryOffset += queryInterval;
            subjectOffset += subjectInterval;
            
            // Gaps are counted per character: one per '-' query residue and one per '-' inside the
            // codon. These counts adjust the end-of-line numbering.
            if (queryResidue == '-') queryGaps += 1;
            for (int g = 0; g < codon.length(); g += 1) {
                if (codon.charAt(g) == '-') subjectGaps += 1;
            }
        }
    }
    
     /**
     * Returns the query width.
     */
    @Override
    protected int queryCodonLength() {
        // prepare uses these widths for the length ratio and block sizes: 1 query character per 3
        // subject characters.
        return 1;
    }
    
    /**
     * Returns the subject width.
     */
    @Override
    protected int subjectCodonLength() {
        return 3;
    }
    
    /**
     * Returns false.
     */
    @Override
    protected boolean usesMiddleLine() {
        return false;
    }
    
    /**
     * Returns true.
     */
    @Override
    protected boolean hasTranslationLine() {
        // Must stay true: alignSegment writes to translationLine unconditionally, and resetBuffers
        // allocates it only when this returns true.
        return true;
    }
}
