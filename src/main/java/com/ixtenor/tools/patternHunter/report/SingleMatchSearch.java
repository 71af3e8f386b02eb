package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.io.PrintWriter;
import java.util.List;

/**
 * Single-reader version: it reads groups only through firstSearcher and has no second index
 * handle.
 */
public class SingleMatchSearch extends TextReport {
    protected List firstPatterns = null;
    protected List secondPatterns = null;
    protected RangeLocator firstIndex = null;
    protected RangeLocator secondIndex = null;
    protected Segment[] firstArray = null;
    protected Segment[] secondArray = null;
    protected IndexFile3 firstSearcher = null;
    /**
     * Holds the group last read by runQuery; getHitCount and getAlignments depend on it.
     */
    protected AlignmentGroup firstCursor = null;

    /**
     * Stores settings only; the index is opened later by openIndex.
     */
    public SingleMatchSearch(String indexPath,
                             String sequencePath,
                             List queryPatterns,
                             List targetPatterns,
                             int queryWordSize,
                             int targetWordSize,
                             boolean useScoreMatrix,
                             String scoreMatrixPath,
                             String algorithm,
                             String outputDirectory,
                             int firstSequenceLength,
                             int secondSequenceLength,
                             int hitCount,
                             int windowSize,
                             int continuation,
                             PrintWriter writer) {
        this.indexPath = indexPath;
        this.sequencePath = sequencePath;
        this.firstPatterns = queryPatterns;
        this.secondPatterns = targetPatterns;
        this.queryWordSize = queryWordSize;
        this.targetWordSize = targetWordSize;
        this.useScoreMatrix = useScoreMatrix;
        this.scoreMatrixPath = scoreMatrixPath;
        this.algorithm = algorithm;
        this.outputDirectory = outputDirectory;
        this.firstSequenceLength = firstSequenceLength;
        this.secondSequenceLength = secondSequenceLength;
        this.hitCount = hitCount;
        this.windowSize = windowSize;
        this.continuation = continuation;
        this.writer = writer;
    }

    public SingleMatchSearch(String indexPath,
                             String sequencePath,
                             List queryPatterns,
                             List targetPatterns,
                             int queryWordSize,
                             int targetWordSize,
                             boolean useScoreMatrix,
                             String scoreMatrixPath,
                             String algorithm,
                             String outputDirectory,
                             int firstSequenceLength,
                             int secondSequenceLength,
                             int hitCount,
                             int windowSize,
                             int continuation) {
        // The default writer wraps System.out and is never closed here.
        this(indexPath, sequencePath, queryPatterns, targetPatterns,
                queryWordSize, targetWordSize, useScoreMatrix, scoreMatrixPath,
                algorithm, outputDirectory, firstSequenceLength, secondSequenceLength,
                hitCount, windowSize, continuation, new PrintWriter(System.out));
    }

    @Override
    protected void openIndex() throws Exception {
        this.firstSearcher = new IndexFile3(this.indexPath);
        this.firstSearcher.open();
    }

    @Override
    protected void closeIndex() throws Exception {
        // Close errors are ignored, and the field is cleared only when close succeeds.
        try {
            if (this.firstSearcher != null) {
                this.firstSearcher.close();
                this.firstSearcher = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected int getSequenceCount() throws Exception {
        // Returns 0 when the index is not open.
        if (this.firstSearcher == null) return 0;
        return this.firstSearcher.getRecordCount();
    }

    @Override
    protected AlignmentRecord runQuery() throws Exception {
        // A fresh group per query leaves earlier records unchanged.
        this.firstCursor = new AlignmentGroup();
        this.firstSearcher.prepareGroup(this.firstCursor);
        this.firstSearcher.readGroup(this.firstCursor);
        AlignmentRecord record = this.buildMatch(this.firstCursor);
        return record;
    }

    @Override
    protected int getHitCount() throws Exception {
        // Returns 0 until runQuery has run.
        if (this.firstCursor == null) return 0;
        return this.firstCursor.getHspCount();
    }

    @Override
    protected Hsp getAlignments() throws Exception {
        return this.firstSearcher.readHsp(this.firstCursor);
    }

    @Override
    protected void loadSequences() throws Exception {
        // List elements must be Segments, otherwise toArray throws ArrayStoreException.
        this.firstCount = this.firstPatterns.size();
        this.firstArray = new Segment[this.firstCount];
        this.firstPatterns.toArray(this.firstArray);
        this.firstNames = new String[this.firstCount];
        this.firstPaths = new String[this.firstCount];
        this.firstDerivedPaths = new String[this.firstCount];

        int index;
        for (index = 0; index < this.firstCount; ++index) {
            this.firstNames[index] = this.firstArray[index].getSequenceName();
            this.firstPaths[index] = FileHelper.combinePath(this.sequencePath, this.firstNames[index]);
            this.firstDerivedPaths[index] = FileHelper.derivePath(this.firstPaths[index]);
        }

        this.secondCount = this.secondPatterns.size();
        this.secondArray = new Segment[this.secondCount];
        this.secondPatterns.toArray(this.secondArray);
        this.secondNames = new String[this.secondCount];
        this.secondPaths = new String[this.secondCount];
        this.secondDerivedPaths = new String[this.secondCount];

        for (index = 0; index < this.secondCount; ++index) {
            this.secondNames[index] = this.secondArray[index].getSequenceName();
            this.secondPaths[index] = FileHelper.combinePath(this.sequencePath, this.secondNames[index]);
            this.secondDerivedPaths[index] = FileHelper.derivePath(this.secondPaths[index]);
        }

        // Exact matching only when both word sizes are 0; otherwise a substitution matrix is used,
        // loaded from a file or the built-in one.
        if (this.queryWordSize == 0 && this.targetWordSize == 0) {
            this.matcher = new ExactMatcher();
        } else if (this.useScoreMatrix) {
            this.matcher = new SubstitutionMatrix(this.scoreMatrixPath);
        } else {
            this.matcher = new SubstitutionMatrix();
        }

        // The second sequence length is passed before the first.
        this.hitFormatter = new HitFormatter(this.firstNames, this.firstPaths, this.firstDerivedPaths, this.secondNames, this.secondPaths, this.secondDerivedPaths, this.queryWordSize, this.targetWordSize, this.matcher, this.secondSequenceLength, this.firstSequenceLength, this.getFormatOption());
    }

    @Override
    protected void buildLocators() throws Exception {
        // Requires loadSequences to have filled firstArray and secondArray.
        super.buildLocators();
        this.firstIndex = new RangeLocator(this.firstArray);
        this.secondIndex = new RangeLocator(this.secondArray);
    }

    @Override
    protected void cleanup() throws Exception {
        // Unlike the other variants, exceptions from the base cleanup propagate to the caller.
        super.cleanup();
    }

    // Converts the group's global positions into file numbers and 1-based positions within those files.
    protected AlignmentRecord buildMatch(AlignmentGroup group) throws Exception {
        Tally xRange = this.firstIndex.lookup(group.getSeqXLength());
        Tally yRange = this.secondIndex.lookup(group.getSeqYLength());
        int fileX = xRange.count;
        int fileY = yRange.count;
        // Example: global 10 with totalLength 0 gives position 11; the subtraction is done in
        // long.
        long positionX = group.getSeqXLength() - xRange.totalLength + 1L;
        long positionY = group.getSeqYLength() - yRange.totalLength + 1L;
        AlignmentRecord record = new AlignmentRecord();
        record.setFileX(fileX);
        record.setFileY(fileY);
        record.setPositionX(positionX);
        record.setPositionY(positionY);
        record.setDNA(group.isDNA());
        record.setTransDNA(group.isTransDNA());
        return record;
    }
}
