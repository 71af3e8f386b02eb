/*
 * Maps records of the index at indexPath onto file numbers and 1-based positions in the query and
 * target pattern lists, supplying the hooks that ExtendedSearchRunnerBase calls. The first reader
 * is driven by openIndex, runQuery, getHitCount and getAlignments, and the second by openSource,
 * readHit, getAlignmentCount and readAlignment; each reader keeps its current group in its own
 * cursor field. loadSequences builds the name arrays, the matcher and the formatter, and
 * buildLocators then turns the Segment arrays into the two RangeLocators that buildMatch needs for
 * every record.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.io.PrintWriter;
import java.util.List;

/**
 * Same logic as MatchSearch; the second index handle is opened and closed by
 * ExtendedSearchRunnerBase.start and finish.
 */
public class ReverseMatchSearch extends ExtendedSearchRunnerBase {
    protected List firstPatterns = null;
    protected List secondPatterns = null;
    /**
     * RangeLocator over the query Segments; it stays null until buildLocators runs, and any
     * buildMatch call before that has no locator to use.
     */
    protected RangeLocator firstIndex = null;
    protected RangeLocator secondIndex = null;
    /**
     * Query Segments in list order; the index of a Segment here matches its slot in sequenceNames,
     * sequencePaths and sequenceBaseNames.
     */
    protected Segment[] firstArray = null;
    protected Segment[] secondArray = null;
    protected IndexFile3 firstSearcher = null;
    protected IndexFile3 secondSearcher = null;
    /**
     * Holds the group from the latest runQuery; a new group replaces it on every call.
     */
    private AlignmentGroup firstCursor = null;
    private AlignmentGroup secondCursor = null;

    /**
     * Only stores its arguments; no file is opened and the pattern lists are not read until
     * loadSequences.
     */
    public ReverseMatchSearch(String indexPath, String dataPath, List queryPatterns,
                              List targetPatterns, int programType, int variant,
                              boolean hasLabel, String label, String title,
                              String databaseName, int windowSize, int hitLimit,
                              int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {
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

    public ReverseMatchSearch(String indexPath, String dataPath, List queryPatterns,
                              List targetPatterns, int programType, int variant,
                              boolean hasLabel, String label, String title,
                              String databaseName, int windowSize, int hitLimit,
                              int descriptionWidth, int scoreWidth, int seedLength) {
        // Writes to System.out through a PrintWriter that does not flush on its own, so output
        // appears once it is flushed or closed.
        this(indexPath, dataPath, queryPatterns, targetPatterns, programType, variant,
                hasLabel, label, title, databaseName, windowSize,
                hitLimit, descriptionWidth, scoreWidth, seedLength, new PrintWriter(System.out));
    }

    @Override
    protected void openIndex() throws Exception {
        this.firstSearcher = new IndexFile3(this.indexPath);
        this.firstSearcher.open();
    }

    @Override
    protected void closeIndex() throws Exception {
        // Closing errors are swallowed; after a normal close the field is null again and
        // getSequenceCount returns 0.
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
        if (this.firstSearcher == null) return 0;
        return this.firstSearcher.getRecordCount();
    }

    @Override
    protected AlignmentRecord runQuery() throws Exception {
        // Each record gets a new group, filled by reading the header and then the count, before
        // buildMatch converts its positions.
        this.firstCursor = new AlignmentGroup();
        this.firstSearcher.readRecordHeader(this.firstCursor);
        this.firstSearcher.readCount(this.firstCursor);
        AlignmentRecord record = this.buildMatch(this.firstCursor);
        return record;
    }

    @Override
    protected int getHitCount() throws Exception {
        // 0 before the first runQuery, since there is no group yet.
        if (this.firstCursor == null) return 0;
        return this.firstCursor.getAlignmentCount();
    }

    @Override
    protected Hsp getAlignments() throws Exception {
        return this.firstSearcher.readHsp(this.firstCursor);
    }

    @Override
    protected void loadSequences() throws Exception {
        // With an empty query list sequenceCount is 0 and every query array is empty.
        this.sequenceCount = this.firstPatterns.size();
        this.firstArray = new Segment[this.sequenceCount];
        // Because the array is sized to the list, toArray stores the elements in it; any element
        // that is not a Segment raises ArrayStoreException.
        this.firstPatterns.toArray(this.firstArray);
        this.sequenceNames = new String[this.sequenceCount];
        this.sequencePaths = new String[this.sequenceCount];
        this.sequenceBaseNames = new String[this.sequenceCount];

        int index;
        for (index = 0; index < this.sequenceCount; ++index) {
            this.sequenceNames[index] = this.firstArray[index].getSequenceName();
            // Each file name is built from dataPath plus the sequence name, and its base name is
            // then taken from that file name.
            this.sequencePaths[index] = FileHelper.indexFileName(this.dataPath, this.sequenceNames[index]);
            this.sequenceBaseNames[index] = FileHelper.indexNameOf(this.sequencePaths[index]);
        }

        // The target list gets the same three-array layout, counted by pathCount.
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

        // programType and variant must both be 0 for exact matching; otherwise a substitution matrix is used,
        // loaded from a file or the built-in one.
        if (this.programType == 0 && this.variant == 0) {
            this.matcher = new ExactMatcher();
        } else if (this.hasLabel) {
            this.matcher = new SubstitutionMatrix(this.label);
        } else {
            this.matcher = new SubstitutionMatrix();
        }

        // The matcher is passed in here, so it has to be chosen before the formatter is created.
        this.formatter = new HitFormatter(this.sequenceNames, this.sequencePaths, this.sequenceBaseNames, this.paths, this.pathFullNames, this.pathBaseNames, this.programType, this.variant, this.matcher, this.hitLimit, this.windowSize, this.isTabular());
    }

    @Override
    protected void buildLocators() throws Exception {
        super.buildLocators();
        // The Segment arrays come from loadSequences, so that method has to have run before this
        // one.
        this.firstIndex = new RangeLocator(this.firstArray);
        this.secondIndex = new RangeLocator(this.secondArray);
    }

    @Override
    protected void cleanup() throws Exception {
        // The second reader is opened and closed by ExtendedSearchRunnerBase.start and finish.
        try {
            // The inherited cleanup's exceptions are swallowed here.
            super.cleanup();
        } catch (Exception ignored) {
        }

    }

    // Converts the group's global positions into file numbers and 1-based positions within those files.
    protected AlignmentRecord buildMatch(AlignmentGroup group) throws Exception {
        // Example: a global position of 1500 in a range whose start is 1200 gives positionX
        // 301.
        Tally xRange = this.firstIndex.lookup(group.getSeqXLength());
        // The target position is looked up in the second locator; the Tally's count gives the file
        // number and its start the global start of that file.
        Tally yRange = this.secondIndex.lookup(group.getSeqYLength());
        int fileX = xRange.count;
        int fileY = yRange.count;
        long positionX = group.getSeqXLength() - xRange.start + 1L;
        long positionY = group.getSeqYLength() - yRange.start + 1L;
        AlignmentRecord record = new AlignmentRecord();
        record.setFileX(fileX);
        record.setFileY(fileY);
        record.setSeqXLength(positionX);
        record.setSeqYLength(positionY);
        // The two DNA flags are copied from the group as they are.
        record.setDNA(group.isDNA());
        record.setTransDNA(group.isTransDNA());
        return record;
    }

    @Override
    protected void openSource() throws Exception {
        // Opens its own reader on the same indexPath, whose groups are kept in secondCursor.
        this.secondSearcher = new IndexFile3(this.indexPath);
        this.secondSearcher.open();
    }

    @Override
    protected int getQueryCount() {
        // 0 until openSource has created the second reader.
        if (this.secondSearcher == null) return 0;
        return this.secondSearcher.getRecordCount();
    }

    @Override
    protected int getAlignmentCount() {
        if (this.secondCursor == null) return 0;
        return this.secondCursor.getAlignmentCount();
    }

    @Override
    protected Hsp readAlignment() throws Exception {
        return this.secondSearcher.readHsp(this.secondCursor);
    }

    @Override
    protected AlignmentRecord readHit() throws Exception {
        // The second-reader form of runQuery: a new group, header then count, then buildMatch.
        this.secondCursor = new AlignmentGroup();
        this.secondSearcher.readRecordHeader(this.secondCursor);
        this.secondSearcher.readCount(this.secondCursor);
        return this.buildMatch(this.secondCursor);
    }

    @Override
    protected void closeSource() throws Exception {
        // Same handling as closeIndex: an Exception from closeInput is swallowed, and the field is
        // cleared after a normal close.
        try {
            if (this.secondSearcher != null) {
                this.secondSearcher.closeInput();
                this.secondSearcher = null;
            }
        } catch (Exception ignored) {
        }
    }
}
