package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.io.PrintWriter;
import java.util.List;

/**
 * Same logic as MatchSearch, except that the second index handle is opened while the locators are
 * built and closed during cleanup.
 */
public class ReverseMatchSearch extends ExtendedSearchRunnerBase {
    protected List firstPatterns = null;
    protected List secondPatterns = null;
    protected RangeLocator firstIndex = null;
    protected RangeLocator secondIndex = null;
    protected Segment[] firstArray = null;
    protected Segment[] secondArray = null;
    protected IndexFile3 firstSearcher = null;
    protected IndexFile3 secondSearcher = null;
    /**
     * Holds the group last loaded by runQuery; the hit count and alignment readers work from it.
     */
    private AlignmentGroup firstCursor = null;
    private AlignmentGroup secondCursor = null;

    /**
     * Stores settings only; all opening of files is left to the lifecycle hooks.
     */
    public ReverseMatchSearch(String indexPath, String sequencePath, List queryPatterns,
                              List targetPatterns, int queryWordSize, int targetWordSize,
                              boolean useScoreMatrix, String scoreMatrixPath, String algorithm,
                              String outputDirectory, int firstSequenceLength, int secondSequenceLength,
                              int hitCount, int windowSize, int continuation, PrintWriter writer) {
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

    public ReverseMatchSearch(String indexPath, String sequencePath, List queryPatterns,
                              List targetPatterns, int queryWordSize, int targetWordSize,
                              boolean useScoreMatrix, String scoreMatrixPath, String algorithm,
                              String outputDirectory, int firstSequenceLength, int secondSequenceLength,
                              int hitCount, int windowSize, int continuation) {
        // The default writer wraps System.out and is never closed by this class.
        this(indexPath, sequencePath, queryPatterns, targetPatterns, queryWordSize, targetWordSize,
                useScoreMatrix, scoreMatrixPath, algorithm, outputDirectory, firstSequenceLength,
                secondSequenceLength, hitCount, windowSize, continuation, new PrintWriter(System.out));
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
        // A fresh group is used for each query so that earlier results stay intact.
        this.firstCursor = new AlignmentGroup();
        this.firstSearcher.prepareGroup(this.firstCursor);
        this.firstSearcher.readGroup(this.firstCursor);
        AlignmentRecord record = this.buildMatch(this.firstCursor);
        return record;
    }

    @Override
    protected int getHitCount() throws Exception {
        // Returns 0 before the first query.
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

        // Both word sizes must be 0 for exact matching; otherwise a substitution matrix is used,
        // loaded from a file or the built-in one.
        if (this.queryWordSize == 0 && this.targetWordSize == 0) {
            this.matcher = new ExactMatcher();
        } else if (this.useScoreMatrix) {
            this.matcher = new SubstitutionMatrix(this.scoreMatrixPath);
        } else {
            this.matcher = new SubstitutionMatrix();
        }

        // The second sequence length comes before the first in this argument list.
        this.hitFormatter = new HitFormatter(this.firstNames, this.firstPaths, this.firstDerivedPaths, this.secondNames, this.secondPaths, this.secondDerivedPaths, this.queryWordSize, this.targetWordSize, this.matcher, this.secondSequenceLength, this.firstSequenceLength, this.getFormatOption());
    }

    @Override
    protected void buildLocators() throws Exception {
        // loadSequences must already have filled the arrays that the locators are built from.
        super.buildLocators();
        this.firstIndex = new RangeLocator(this.firstArray);
        this.secondIndex = new RangeLocator(this.secondArray);
        // The second reader opens here, so getQueryCount returns 0 until the locators have been
        // built.
        this.openSource();
    }

    @Override
    protected void cleanup() throws Exception {
        // Each step has its own try block, so a failing base cleanup still lets closeSource run.
        try {
            super.cleanup();
        } catch (Exception ignored) {
        }

        try {
            this.closeSource();
        } catch (Exception ignored) {
        }

    }

    // Converts the group's global positions into file numbers and 1-based positions within those files.
    protected AlignmentRecord buildMatch(AlignmentGroup group) throws Exception {
        // Example: a global position of 1500 in a range whose totalLength is 1200 gives positionX
        // 301.
        Tally xRange = this.firstIndex.lookup(group.getSeqXLength());
        Tally yRange = this.secondIndex.lookup(group.getSeqYLength());
        int fileX = xRange.count;
        int fileY = yRange.count;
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

    @Override
    protected void openSource() throws Exception {
        // Opens its own handle on the same index, separate from firstSearcher.
        this.secondSearcher = new IndexFile3(this.indexPath);
        this.secondSearcher.open();
    }

    @Override
    protected int getQueryCount() {
        if (this.secondSearcher == null) return 0;
        return this.secondSearcher.getRecordCount();
    }

    @Override
    protected int getAlignmentCount() {
        // Returns 0 until readHit has loaded a group.
        if (this.secondCursor == null) return 0;
        return this.secondCursor.getHspCount();
    }

    @Override
    protected Hsp readAlignment() throws Exception {
        return this.secondSearcher.readHsp(this.secondCursor);
    }

    @Override
    protected AlignmentRecord readHit() throws Exception {
        // Replaces the cursor, so readAlignment then works on this new group.
        this.secondCursor = new AlignmentGroup();
        this.secondSearcher.prepareGroup(this.secondCursor);
        this.secondSearcher.readGroup(this.secondCursor);
        return this.buildMatch(this.secondCursor);
    }

    @Override
    protected void closeSource() throws Exception {
        // Close exceptions are swallowed, so cleanup cannot fail here.
        try {
            if (this.secondSearcher != null) {
                this.secondSearcher.close();
                this.secondSearcher = null;
            }
        } catch (Exception ignored) {
        }
    }
}
