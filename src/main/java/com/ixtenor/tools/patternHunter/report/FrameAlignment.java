package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;

/**
 * Renders a translated nucleotide query against a protein subject, one codon per residue.
 */
public class FrameAlignment extends PairwiseAligner {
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
    public FrameAlignment(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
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
                
        // NUCLEOTIDES AGAINST PROTEIN
        int queryInterval = 3;
        int subjectInterval = 1;
        
        int queryOffset = 0;
        int subjectOffset = 0;
        
        // Stops at the first incomplete codon or the end of the subject. With 10 query bases and 5
        // residues, 3 units are drawn and the tenth base is dropped.
        while ((queryOffset + queryInterval <= queryBases) && (subjectOffset < subjectBases)) {
            String codon = queryChunk.substring(queryOffset, queryOffset + queryInterval);
            char subjectResidue = subjectChunk.charAt(subjectOffset);
            char codonAminoAcid = translateCodon(codon);
            
            char matchChar = scoreResidues(codonAminoAcid, subjectResidue);
            
            // Each unit takes a four-column cell: the codon and a separator, with the amino acid,
            // the match character and the subject residue under the middle of the codon.
            queryLine.append(codon);
            middleLine.append(' ');
            middleLine.append(codonAminoAcid);
            middleLine.append(' ');
            matchLine.append(' ');
            matchLine.append(matchChar);
            matchLine.append(' ');
            subjectLine.append(' ');
            subjectLine.append(subjectResidue);
            subjectLine.append(' ');
            
            // Each unit adds 4 columns to every line, so all four lines stay the same length. For
            // example, 5 units make 20 columns.
            queryLine.append(' ');
            middleLine.append(' ');
            matchLine.append(' ');
            subjectLine.append(' ');
            
            queryOffset += queryInterval;
            subjectOffset += subjectInterval;
            
            // Every '-' in the codon counts as one query gap, so "---" adds 3. The subject adds at
            // most 1 per unit.
            for (int g = 0; g < codon.length(); g += 1) {
                if (codon.charAt(g) == '-') queryGaps += 1;
            }
            if (subjectResidue == '-') subjectGaps += 1;
        }
    }
    
     /**
     * Returns the query width.
     */
    @Override
    protected int queryCodonLength() {
        // Matches the 3 bases that alignSegment takes per unit.
        return 3;
    }
    
    /**
     * Returns the subject width.
     */
    @Override
    protected int subjectCodonLength() {
        // Matches the 1 residue that alignSegment takes per unit.
        return 1;
    }
    
    /**
     * Returns true.
     */
    @Override
    protected boolean usesMiddleLine() {
        return true;
    }
    
    /**
     * Returns false.
     */
    @Override
    protected boolean hasTranslationLine() {
        return false;
    }
}
