/*
 * Converts records of the index at indexPath into AlignmentRecords with query and target file
 * numbers and 1-based positions, for the TextReport hooks it overrides. Only one IndexFile3 reader
 * is used: openIndex opens it, runQuery reads one group per record, and getHitCount and
 * getAlignments then work on that group. loadSequences must run before buildLocators, because the
 * two RangeLocators are built from the Segment arrays it fills, and buildMatch needs both locators
 * for every record.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.io.PrintWriter;
import java.util.List;

public class SingleMatchSearch extends TextReport {
    protected List firstPatterns = null;
    protected List secondPatterns = null;
    /**
     * Query locator built by buildLocators and used by buildMatch for each group's first position.
     */
    protected RangeLocator firstIndex = null;
    protected RangeLocator secondIndex = null;
    /**
     * Query Segments in list order, aligned by index with sequenceNames, sequencePaths and
     * sequenceBaseNames.
     */
    protected Segment[] firstArray = null;
    protected Segment[] secondArray = null;
    protected IndexFile3 firstSearcher = null;
    /**
     * Protected here, so subclasses can read the group from the latest runQuery.
     */
    protected AlignmentGroup firstCursor = null;

    /**
     * Stores the arguments only; the pattern lists are kept by reference and read in
     * loadSequences.
     */
    public SingleMatchSearch(String indexPath,
                             String dataPath,
                             List queryPatterns,
                             List targetPatterns,
                             int programType,
                             int variant,
                             boolean hasLabel,
                             String label,
                             String title,
                             String databaseName,
                             int windowSize,
                             int hitLimit,
                             int descriptionWidth,
                             int scoreWidth,
                             int seedLength,
                             PrintWriter writer) {
        this.indexPath = indexPath;
        this.dataPath = dataPath;
        this.firstPatterns = queryPatterns;
        this.secondPatterns = targetPatterns;
        this.programType = programType;
        this.variant = variant;
        this.hasLabel = hasLabel;
        this.label = label;
        this.title = title;
        this.databaseName = databaseName;
        this.windowSize = windowSize;
        this.hitLimit = hitLimit;
        this.descriptionWidth = descriptionWidth;
        this.scoreWidth = scoreWidth;
        this.seedLength = seedLength;
        this.writer = writer;
    }

    public SingleMatchSearch(String indexPath,
                             String dataPath,
                             List queryPatterns,
                             List targetPatterns,
                             int programType,
                             int variant,
                             boolean hasLabel,
                             String label,
                             String title,
                             String databaseName,
                             int windowSize,
                             int hitLimit,
                             int descriptionWidth,
                             int scoreWidth,
                             int seedLength) {
        // The default PrintWriter over System.out has no automatic flushing, so output appears
        // once it is flushed or closed.
        this(indexPath, dataPath, queryPatterns, targetPatterns,
                programType, variant, hasLabel, label,
                title, databaseName, windowSize, hitLimit,
                descriptionWidth, scoreWidth, seedLength, new PrintWriter(System.out));
    }

    @Override
    protected void openIndex() throws Exception {
        this.firstSearcher = new IndexFile3(this.indexPath);
        this.firstSearcher.open();
    }

    @Override
    protected void closeIndex() throws Exception {
        // Exceptions from closeInput are swallowed; the field becomes null only after a normal
        // close.
        try {
            if (this.firstSearcher != null) {
                this.firstSearcher.closeInput();
                this.firstSearcher = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected int getSequenceCount() throws Exception {
        // 0 while no reader is open.
        if (this.firstSearcher == null) return 0;
        return this.firstSearcher.getRecordCount();
    }

    @Override
    protected AlignmentRecord runQuery() throws Exception {
        // Each record gets a new group, filled by the header and then the count before buildMatch
        // reads it.
        this.firstCursor = new AlignmentGroup();
        this.firstSearcher.readRecordHeader(this.firstCursor);
        this.firstSearcher.readCount(this.firstCursor);
        AlignmentRecord record = this.buildMatch(this.firstCursor);
        return record;
    }

    @Override
    protected int getHitCount() throws Exception {
        // With no runQuery yet there is no group, and the count is 0.
        if (this.firstCursor == null) return 0;
        return this.firstCursor.getAlignmentCount();
    }

    @Override
    protected Hsp getAlignments() throws Exception {
        // Reads for the group from the latest runQuery, so runQuery must come first.
        return this.firstSearcher.readHsp(this.firstCursor);
    }

    @Override
    protected void loadSequences() throws Exception {
        // Every query array is sized from this count; an empty list leaves them all empty.
        this.sequenceCount = this.firstPatterns.size();
        this.firstArray = new Segment[this.sequenceCount];
        // Since the array has the list's size, toArray fills it directly; an element that is not a
        // Segment throws ArrayStoreException.
        this.firstPatterns.toArray(this.firstArray);
        this.sequenceNames = new String[this.sequenceCount];
        this.sequencePaths = new String[this.sequenceCount];
        this.sequenceBaseNames = new String[this.sequenceCount];

        int index;
        for (index = 0; index < this.sequenceCount; ++index) {
            this.sequenceNames[index] = this.firstArray[index].getSequenceName();
            // The file name is built from dataPath and the name, and the base name is taken from
            // that file name.
            this.sequencePaths[index] = FileHelper.indexFileName(this.dataPath, this.sequenceNames[index]);
            this.sequenceBaseNames[index] = FileHelper.indexNameOf(this.sequencePaths[index]);
        }

        // Targets get the same three arrays, counted by pathCount.
        this.pathCount = this.secondPatterns.size();
        this.secondArray = new Segment[this.pathCount];
        this.secondPatterns.toArray(this.secondArray);
        this.paths = new String[this.pathCount];
        this.pathFullNames = new String[this.pathCount];
        this.pathBaseNames = new String[this.pathCount];

        for (index = 0; index < this.pathCount; ++index) {
            this.paths[index] = this.secondArray[index].getSequenceName();
            this.pathFullNames[index] = FileHelper.indexFileName(this.dataPath, this.paths[index]);
            this.pathBaseNames[index] = FileHelper.indexNameOf(this.pathFullNames[index]);
        }

        // Exact matching only when both programType and variant are 0; otherwise a substitution matrix is used,
        // loaded from a file or the built-in one.
        if (this.programType == 0 && this.variant == 0) {
            this.matcher = new ExactMatcher();
        } else if (this.hasLabel) {
            this.matcher = new SubstitutionMatrix(this.label);
        } else {
            this.matcher = new SubstitutionMatrix();
        }

        // Created after the matcher, which it receives along with all six name arrays.
        this.formatter = new HitFormatter(this.sequenceNames, this.sequencePaths, this.sequenceBaseNames, this.paths, this.pathFullNames, this.pathBaseNames, this.programType, this.variant, this.matcher, this.hitLimit, this.windowSize, this.isTabular());
    }

    @Override
    protected void buildLocators() throws Exception {
        super.buildLocators();
        // Both locators use the arrays from loadSequences, which has to have run first.
        this.firstIndex = new RangeLocator(this.firstArray);
        this.secondIndex = new RangeLocator(this.secondArray);
    }

    @Override
    protected void cleanup() throws Exception {
        // Unlike the other hooks here, a failure in the inherited cleanup is not caught and
        // reaches the caller.
        super.cleanup();
    }

    // Converts the group's global positions into file numbers and 1-based positions within those files.
    protected AlignmentRecord buildMatch(AlignmentGroup group) throws Exception {
        Tally xRange = this.firstIndex.lookup(group.getSeqXLength());
        // The target position is looked up in its own locator; the Tally's count is the file
        // number and its start the global start of that file.
        Tally yRange = this.secondIndex.lookup(group.getSeqYLength());
        int fileX = xRange.count;
        int fileY = yRange.count;
        // Example: global 10 with start 0 gives position 11; the subtraction is done in
        // long.
        long positionX = group.getSeqXLength() - xRange.start + 1L;
        long positionY = group.getSeqYLength() - yRange.start + 1L;
        AlignmentRecord record = new AlignmentRecord();
        record.setFileX(fileX);
        record.setFileY(fileY);
        record.setSeqXLength(positionX);
        record.setSeqYLength(positionY);
        record.setDNA(group.isDNA());
        // The DNA and translated-DNA flags are copied unchanged from the group.
        record.setTransDNA(group.isTransDNA());
        return record;
    }
}
