package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;

/**
 * Renders a translated nucleotide query against a translated nucleotide subject, codon against
 * codon.
 */
public class TripletAlignment extends PairwiseAligner {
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
    public TripletAlignment(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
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
                
        // NUCLEOTIDES AGAINST NUCLEOTIDES, BOTH TRANSLATED
        int queryInterval = 3;
        int subjectInterval = 3;
        
        int queryOffset = 0;
        int subjectOffset = 0;
        
        // Only whole codons on both sides are drawn, and the shorter side decides when to stop.
        // With 10 query and 9 subject letters, three codons are drawn and the tenth query letter
        // is not shown.
        while ((queryOffset + queryInterval <= queryBases) && (subjectOffset + subjectInterval <= subjectBases)) {
            String queryCodon = queryChunk.substring(queryOffset, queryOffset + queryInterval);
            String subjectCodon = subjectChunk.substring(subjectOffset, subjectOffset + subjectInterval);
            // Each codon becomes one residue, so the match character below is decided on residues,
            // not on codon letters.
            char queryAminoAcid = translateCodon(queryCodon);
            char subjectAminoAcid = translateCodon(subjectCodon);
            
            char matchChar = scoreResidues(queryAminoAcid, subjectAminoAcid);
            
            // Each unit takes a four-column cell: the codon and a separator, with the amino acids
            // and the match character under the middle of the codon.
            queryLine.append(queryCodon);
            middleLine.append(' ');
            middleLine.append(queryAminoAcid);
            middleLine.append(' ');
            matchLine.append(' ');
            matchLine.append(matchChar);
            matchLine.append(' ');
            translationLine.append(' ');
            translationLine.append(subjectAminoAcid);
            translationLine.append(' ');
            subjectLine.append(subjectCodon);
            
            // Separator column that closes the four-column cell on every line, keeping all five
            // lines the same length.
            queryLine.append(' ');
            middleLine.append(' ');
            matchLine.append(' ');
            translationLine.append(' ');
            subjectLine.append(' ');
            
            // Both sides advance together, one codon per cell. Gaps are therefore counted inside
            // codons, not as offsets between the two chunks.
            queryOffset += queryInterval;
            subjectOffset += subjectInterval;
            
            // Gaps are counted per letter, not per codon: 'A--' adds two. Both codons are three
            // letters long, so one index serves both.
            for (int g = 0; g < queryCodon.length(); g += 1) {
                if (queryCodon.charAt(g) == '-') queryGaps += 1;
                if (subjectCodon.charAt(g) == '-') subjectGaps += 1;
            }
        }
    }
    
     /**
     * Returns the query width.
     */
    @Override
    protected int queryCodonLength() {
        // Must agree with queryInterval in alignSegment.
        return 3;
    }
    
    /**
     * Returns the subject width.
     */
    @Override
    protected int subjectCodonLength() {
        // Must agree with subjectInterval in alignSegment.
        return 3;
    }
    
    /**
     * Returns true.
     */
    @Override
    protected boolean usesMiddleLine() {
        return true;
    }
    
    /**
     * Returns true.
     */
    @Override
    protected boolean hasTranslationLine() {
        return true;
    }
}
