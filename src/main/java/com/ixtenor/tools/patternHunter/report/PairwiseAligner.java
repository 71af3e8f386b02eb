package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Hsp;
import com.jalvetra.util.NucleotideTripletMapper;

/**
 * Formats alignments data into paired text lines.
 */
public abstract class PairwiseAligner {
// ========= INSTANCE VARIABLES =========
    
    /**
     * The query sequence.
     */
    protected String query = null;
    
    /**
     * The subject sequence.
     */
    protected String subject = null;
    
    /**
     * The source data.
     */
    protected Hsp sequenceSource = null;
    
    /**
     * The maximum line width.
     */
    protected int lineWidth = FileHelper.DEFAULT_LINE_WIDTH;

    /**
     * The substitution matrix.
     */
    protected MatchScorer scoringMatrix = null;
    
    /**
     * Causes query and subject line numbering to be supressed.
     */
    protected boolean suppressHeaders = false;

    /**
     * The width of a label column.
     */
    protected int labelWidth = 0;
    
    /**
     * Start and end positions of the query and subject.
     */
    protected long queryStart = 0, queryEnd = 0, subjectStart = 0, subjectEnd = 0;
    
    /**
     * True if alignment is reversed.
     */
    protected boolean queryReversed = false, subjectReversed = false;
    
    /**
     * The length of the alignment.
     */
    protected int queryLength = 0, subjectLength = 0;
    
    /**
     * The number of characters per line chunk and per aligned unit
     * for query and subject alignment lines.
     */
    protected int queryBlockSize = 0, queryCodonSize = 0, subjectBlockSize = 0, subjectCodonSize = 0;
    
    /**
     * The current numbering positions.
     */
    protected long queryPosition = 0, subjectPosition = 0;
    
    /**
     * Gap Counts
     */
    protected int queryGaps = 0, subjectGaps = 0;
        
    /**
     * The query output.
     */
    protected StringBuffer queryLine = null;
    
    /**
     * The cross reference output.
     */
    protected StringBuffer middleLine = null;
    
    /**
     * The subject output.
     */
    protected StringBuffer subjectLine = null;
    
    /**
     * The translation output.
     */
    protected StringBuffer translationLine = null;

    /**
     * The match output.
     */
    protected StringBuffer matchLine = null;
    
    /**
     * The cumulative output.
     */
    protected StringBuffer outputBuffer = null;

// ========= CONSTRUCTORS =========
    
    /**
     * Creates an object to render sequence data.
     * 
     * @param query        the query
     * @param subject      the subject
     * @param sequenceSource the alignment source
     * @param lineWidth    the maximum progressive line width
     * @param scoringMatrix          the scoring matrix
     * @param suppressHeaders        suppress headers
     */
    public PairwiseAligner(String query, String subject, Hsp sequenceSource, int lineWidth, MatchScorer scoringMatrix, boolean suppressHeaders) {
        this.query = query;
        this.subject = subject;
        this.sequenceSource = sequenceSource;
        this.lineWidth = lineWidth;
        this.scoringMatrix = scoringMatrix;
        this.suppressHeaders = suppressHeaders;
    }
    
// ========= INSTANCE METHODS =========
    
    protected void prepare() throws Exception {
        // A null sequence counts as length 0 and is rejected on the next line.
        queryLength = query == null ? 0 : query.length();
        subjectLength = subject == null ? 0 : subject.length();
        
        if ((queryLength == 0) || (subjectLength == 0)) throw new Exception("Data Length = 0");
        queryCodonSize = queryCodonLength();
        subjectCodonSize = subjectCodonLength();
        if (queryLength * subjectCodonSize != subjectLength * queryCodonSize) {
            throw new Exception("Query length does not match subject length.");
        }
        
        // A positive start is a forward position; zero or less marks the reversed strand, with
        // -(start + 1) giving the position: -101 becomes 100.
        queryStart = sequenceSource.getQueryStart() > 0 ? sequenceSource.getQueryStart() : -(sequenceSource.getQueryStart() + 1);
        queryEnd = queryStart + queryLength - 1;
        queryReversed = sequenceSource.getQueryStart() <= 0;
        
        subjectStart = sequenceSource.getSubjectStart() > 0 ? sequenceSource.getSubjectStart() : -(sequenceSource.getSubjectStart() + 1);
        subjectEnd = subjectStart + subjectLength - 1;
        subjectReversed = sequenceSource.getSubjectStart() <= 0;

        // "Query: " is 7 characters, so adding 8 to the digit count leaves one spare column; for a
        // largest label of 12345 the width is 5 + 8 = 13. Labels rise to the end going forward and
        // fall from the start going reversed.
        labelWidth = String.valueOf(Math.max(queryReversed ? queryStart : queryEnd, subjectReversed ? subjectStart : subjectEnd)).length() + 8;
        
        int maxSize = Math.max(queryCodonSize, subjectCodonSize);
        
        // RENDER NUCLEOTIDES AT FULL WIDTH
        int blockCount = lineWidth;
        
        // With lineWidth 60 and units of 1 and 3: 60 / (3 + 1) = 15 units, giving blocks of 15
        // query and 45 subject characters.
        if (maxSize > 1) {
            // RENDER A SMALLER BLOCK WHEN VIEWING CODON-LIKE CHUNKS ON A SINGLE LINE
            // ONE EXTRA COLUMN PER CHUNK FOR THE SEPARATOR
            blockCount = lineWidth / (maxSize + 1);
        }
        
        // Both blocks hold the same number of aligned units, so each output line covers matching
        // query and subject spans.
        queryBlockSize = blockCount * queryCodonSize;
        subjectBlockSize = blockCount * subjectCodonSize;
    }

    /**
     * Builds a textual representation of the alignment.
     * 
     * @return the output string
     */
    public String buildAlignment() throws Exception {
        // prepare reruns on every build, so changes made through the setters take effect; it
        // throws when either sequence is empty.
        prepare();

        // THE DIRECTION FOR ADVANCING THROUGH NUMBERING
        int queryDirection = queryReversed ? -1 : +1;
        int subjectDirection = subjectReversed ? -1 : +1;

        int queryOffset = 0;
        int subjectOffset = 0;
        queryPosition = queryStart;
        subjectPosition = subjectStart;

        outputBuffer = new StringBuffer();

        // Stops as soon as either side is used up; any remainder of the other side is not
        // rendered.
        while (queryOffset < queryLength && subjectOffset < subjectLength) {
            resetBuffers();
            
            // QUERY
            int queryBases = Math.min(queryBlockSize, queryLength - queryOffset);
            
            // SUBJECT
            int subjectBases = Math.min(subjectBlockSize, subjectLength - subjectOffset);
            
            String queryChunk = query.substring(queryOffset, queryOffset + queryBases);
            String subjectChunk = subject.substring(subjectOffset, subjectOffset + subjectBases);
            
            // Reset for each line; alignSegment counts gap characters, which take a column but
            // carry no sequence position.
            queryGaps = 0;
            subjectGaps = 0;
            
            alignSegment(queryChunk, subjectChunk);
            
            // The marker is the last position shown on this line. Forward: start 1, 45 characters,
            // 3 gaps gives 1 + 45 - 3 - 1 = 42. Reversed: start 100, 15 characters, no gaps gives
            // 100 - 15 + 0 + 1 = 86.
            long queryMarker = queryPosition + queryBases - queryGaps - queryDirection;
            if (queryReversed) queryMarker = queryPosition - queryBases + queryGaps - queryDirection;
            
            long subjectMarker = subjectPosition + subjectBases - subjectGaps - subjectDirection;
            if (subjectReversed) subjectMarker = subjectPosition - subjectBases + subjectGaps - subjectDirection;
            
            if (!suppressHeaders) {
                queryLine.append(' ');
                queryLine.append(queryMarker);
            }
            
            queryLine.append(FileHelper.NEWLINE);
            outputBuffer.append(queryLine);
            
            // The middle and translation buffers are allocated in resetBuffers only when these
            // flags are true, so a subclass must return the same value on every call.
            if (usesMiddleLine()) {
                middleLine.append(FileHelper.NEWLINE);
                outputBuffer.append(middleLine);
            }
            
            matchLine.append(FileHelper.NEWLINE);
            outputBuffer.append(matchLine);
            
            if (hasTranslationLine()) {
                translationLine.append(FileHelper.NEWLINE);
                outputBuffer.append(translationLine);
            }
            
            if (!suppressHeaders) {
                subjectLine.append(' ');
                subjectLine.append(subjectMarker);
            }
            
            subjectLine.append(FileHelper.NEWLINE);
            outputBuffer.append(subjectLine);
            
            if (!suppressHeaders) {
                outputBuffer.append(FileHelper.NEWLINE);
                outputBuffer.append(FileHelper.NEWLINE);
            }
            
            // The next line starts one position past this line's marker, in the direction of
            // travel.
            queryPosition = queryMarker + queryDirection;
            subjectPosition = subjectMarker + subjectDirection;
            queryOffset += queryBases;
            subjectOffset += subjectBases;
        }
        return outputBuffer.toString();
    }
    
    /**
     * Fresh buffers for each output line; the labels use the positions at the start of that line.
     */
    private void resetBuffers() {
        queryLine = new StringBuffer();
        
        subjectLine = new StringBuffer();
        
        matchLine = new StringBuffer();
        
        if (usesMiddleLine()) middleLine = new StringBuffer();
        
        if (hasTranslationLine()) translationLine = new StringBuffer();
        
        if (!suppressHeaders) {
            queryLine.append("Query: " +queryPosition);
            subjectLine.append("Sbjct: " + subjectPosition);
            
            // The <= test pads every line to labelWidth + 1 characters, so the sequence columns
            // line up across rows.
            while (queryLine.length() <= labelWidth)
                queryLine.append(' ');
            
            while (subjectLine.length() <= labelWidth)
                subjectLine.append(' ');
            
            while (matchLine.length() <= labelWidth)
                matchLine.append(' ');
              
            if (usesMiddleLine()) {
                while (middleLine.length() <= labelWidth)
                    middleLine.append(' ');
            }
            
            if (hasTranslationLine()) {
                while (translationLine.length() <= labelWidth)
                    translationLine.append(' ');
            }
        }
    }

    /**
     * Scores residue pairs.
     */
    protected char scoreResidues(char c1, char c2) {
        return scoringMatrix.combineChars(c1, c2);
    }

    /**
     * Codon-dependent translation of a codon string; a codon holding a gap translates to a gap.
     */
    protected char translateCodon(String codon) {
        if (codon.indexOf('-') >= 0) return '-';
        return NucleotideTripletMapper.mapFirstTriplet(codon);
    }

    /**
     * Renders one segment of the alignment.
     */
    protected abstract void alignSegment(String queryChunk, String subjectChunk);

    /**
     * Returns the number of query characters in one aligned unit.
     */
    protected abstract int queryCodonLength();

    /**
     * Returns the number of subject characters in one aligned unit.
     */
    protected abstract int subjectCodonLength();
    
    /**
     * Returns true if the middle line is to be included.
     */
    protected abstract boolean usesMiddleLine();
    
    /**
     * Returns true if the translation line is to be included.
     */
    protected abstract boolean hasTranslationLine();
    
// ========= ACCESSORS =========

    /**
     * @return the sequenceSource
     */
    public Hsp getSequenceSource() {
        return sequenceSource;
    }

    /**
     * @param sequenceSource the sequenceSource to set
     */
    public void setSequenceSource(Hsp sequenceSource) {           
        this.sequenceSource = sequenceSource;
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @return the lineWidth
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * @param lineWidth the lineWidth to set
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
}
