/*
 * Reads alignment records from the index file at indexPath and turns each one into an
 * AlignmentRecord that names a query file, a target file and 1-based positions in them, for the
 * TextResultWriter hooks it overrides. Two IndexFile3 readers are opened on the same path, one by
 * openIndex and one by openSource, and each has its own current AlignmentGroup. loadSequences must
 * run before buildLocators, because the locators are built from the Segment arrays it fills, and
 * every record read afterwards passes through buildMatch, which needs those locators.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.io.PrintWriter;
import java.util.List;

public class MatchSearch extends TextResultWriter {
    protected List firstPatterns = null;
    protected List secondPatterns = null;
    /**
     * Built by buildLocators from firstArray; buildMatch looks up each group's first position
     * here, so it is null until buildLocators has run.
     */
    protected RangeLocator firstIndex = null;
    protected RangeLocator secondIndex = null;
    /**
     * Filled by loadSequences; entry i lines up with entry i of sequenceNames, sequencePaths and
     * sequenceBaseNames.
     */
    protected Segment[] firstArray = null;
    protected Segment[] secondArray = null;
    protected IndexFile3 firstSearcher = null;
    protected IndexFile3 secondSearcher = null;
    /**
     * Replaced by each runQuery, so getHitCount and getAlignments always refer to the latest
     * record read through the first reader.
     */
    private AlignmentGroup firstCursor = null;
    private AlignmentGroup secondCursor = null;

    /**
     * The pattern lists are stored by reference and are only read later, when loadSequences runs.
     */
    public MatchSearch(String indexPath,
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

    public MatchSearch(String indexPath,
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
        // This PrintWriter is created without automatic flushing, so text reaches standard output
        // only once the writer is flushed or closed.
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
        // An Exception from closeInput is swallowed; the field is cleared only when closeInput
        // returns normally.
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
        // Returns 0 while no reader is open, for example before openIndex or after a successful
        // closeIndex.
        if (this.firstSearcher == null) return 0;
        return this.firstSearcher.getRecordCount();
    }

    @Override
    protected AlignmentRecord runQuery() throws Exception {
        // A new group is made for each record; the header and then the count are read into it
        // before buildMatch uses its positions and flags.
        this.firstCursor = new AlignmentGroup();
        this.firstSearcher.readRecordHeader(this.firstCursor);
        this.firstSearcher.readCount(this.firstCursor);
        AlignmentRecord record = this.buildMatch(this.firstCursor);
        return record;
    }

    @Override
    protected int getHitCount() throws Exception {
        if (this.firstCursor == null) return 0;
        return this.firstCursor.getAlignmentCount();
    }

    @Override
    protected Hsp getAlignments() throws Exception {
        // Reads through the first reader for the group set by the latest runQuery, so runQuery has
        // to come first.
        return this.firstSearcher.readHsp(this.firstCursor);
    }

    @Override
    protected void loadSequences() throws Exception {
        // Every per-sequence array is sized from this count; an empty list leaves all of them
        // empty and the loop below does nothing.
        this.sequenceCount = this.firstPatterns.size();
        this.firstArray = new Segment[this.sequenceCount];
        // The array has exactly the list's size, so toArray fills it in place; an element that is
        // not a Segment makes it throw ArrayStoreException.
        this.firstPatterns.toArray(this.firstArray);
        this.sequenceNames = new String[this.sequenceCount];
        this.sequencePaths = new String[this.sequenceCount];
        this.sequenceBaseNames = new String[this.sequenceCount];

        int index;
        for (index = 0; index < this.sequenceCount; ++index) {
            this.sequenceNames[index] = this.firstArray[index].getSequenceName();
            // The file name is built from dataPath and the sequence name, and the base name is
            // derived from that file name.
            this.sequencePaths[index] = FileHelper.indexFileName(this.dataPath, this.sequenceNames[index]);
            this.sequenceBaseNames[index] = FileHelper.indexNameOf(this.sequencePaths[index]);
        }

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

        // Exact matching is used only when both programType and variant are 0; otherwise scoring uses the
        // matrix file if one was requested, or else the built-in matrix.
        if (this.programType == 0 && this.variant == 0) {
            this.matcher = new ExactMatcher();
        } else if (this.hasLabel) {
            this.matcher = new SubstitutionMatrix(this.label);
        } else {
            this.matcher = new SubstitutionMatrix();
        }

        // Built last because it takes the matcher chosen just above together with all six name
        // arrays.
        this.formatter = new HitFormatter(this.sequenceNames, this.sequencePaths, this.sequenceBaseNames, this.paths, this.pathFullNames, this.pathBaseNames, this.programType, this.variant, this.matcher, this.hitLimit, this.windowSize, this.isTabular());
    }

    @Override
    protected void buildLocators() throws Exception {
        // Both locators read the arrays from loadSequences, which must already have run.
        super.buildLocators();
        this.firstIndex = new RangeLocator(this.firstArray);
        this.secondIndex = new RangeLocator(this.secondArray);
    }

    @Override
    protected void cleanup() throws Exception {
        // An exception from the inherited cleanup is swallowed, so this call does not fail because
        // of it.
        try {
            super.cleanup();
        } catch (Exception ignored) {
        }
    }

    // Converts the group's global positions into file numbers and 1-based positions within those files.
    protected AlignmentRecord buildMatch(AlignmentGroup group) throws Exception {
        // Example: if the located range has start 1000 and the global position is 1000,
        // positionX is 1, the first base of that file.
        Tally xRange = this.firstIndex.lookup(group.getSeqXLength());
        // The second position is located in the target patterns, independently of the first; count
        // becomes the file number and start the global start of that file.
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
        record.setDNA(group.isDNA());
        record.setTransDNA(group.isTransDNA());
        return record;
    }

    @Override
    protected void openSource() throws Exception {
        // A second, separate reader on the same indexPath; records read through it are tracked in
        // secondCursor and not in firstCursor.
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
        if (this.secondCursor == null) return 0;
        return this.secondCursor.getAlignmentCount();
    }

    @Override
    protected Hsp readAlignment() throws Exception {
        return this.secondSearcher.readHsp(this.secondCursor);
    }

    @Override
    protected AlignmentRecord readHit() throws Exception {
        // Mirrors runQuery on the second reader, so getAlignmentCount and readAlignment refer to
        // the group read here.
        this.secondCursor = new AlignmentGroup();
        this.secondSearcher.readRecordHeader(this.secondCursor);
        this.secondSearcher.readCount(this.secondCursor);
        return this.buildMatch(this.secondCursor);
    }

    @Override
    protected void closeSource() throws Exception {
        try {
            if (this.secondSearcher != null) {
                this.secondSearcher.closeInput();
                this.secondSearcher = null;
            }
        } catch (Exception ignored) {
        }
    }
}
