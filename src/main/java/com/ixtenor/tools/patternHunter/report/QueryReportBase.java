package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.IndexManager;
import com.ixtenor.tools.patternHunter.index.IndexRecord;
import com.ixtenor.tools.patternHunter.index.Segment;
import com.jalvetra.util.CommonUtil;

import java.io.PrintWriter;
import java.util.List;

/**
 * Base of the tabular (-b 2) reports of a partitioned run: reads the groups of a hit file, names
 * the query (X) and subject (Y) of each through the FASTA indexes, prints the section labels
 * whenever the subclass sees a new section, and one tab-separated line per HSP with the columns of
 * the in-memory tabular output.
 */
public abstract class QueryReportBase {
// ========= INSTANCE VARIABLES =========

    protected PrintWriter writer = null;

    /**
     * Name and letters of the current query.
     */
    protected String title = null;
    protected long querySize = 0;

    /**
     * Name and letters of the current subject.
     */
    protected String databaseName = null;
    protected long databaseSize = 0;

    /**
     * Summaries of all queries (queryHeader) and of all subjects (subjectHeader).
     */
    protected String queryHeader = null;
    protected String subjectHeader = null;

    /**
     * Section key: 1-based file number and ordinal within that file of the current query and
     * subject, with the values of the last section.
     */
    protected int queryFile = -1;
    protected long queryIndex = -1;
    protected int dbFile = -1;
    protected long dbIndex = -1;
    protected int lastQueryFile = -1;
    protected long lastQueryIndex = -1;
    protected int lastDbFile = -1;
    protected long lastDbIndex = -1;

    private String hitsPath = null;
    private String indexDir = null;
    private Segment[] querySegments = null;
    private Segment[] subjectSegments = null;

// ========= CONSTRUCTORS =========

    /**
     * @param hitsPath        the hit file
     * @param indexDir        the directory of the FASTA indexes
     * @param querySegments   one Segment (FASTA path, first and last ordinal) per query file
     * @param subjectSegments the same for the subject files
     */
    public QueryReportBase(String hitsPath, String indexDir, List querySegments, List subjectSegments,
            long queryCount, long queryLetters, long subjectCount, long subjectLetters, PrintWriter writer) {
        this.hitsPath = hitsPath;
        this.indexDir = indexDir;
        // Entry i of each array is file number i + 1, as the locators and readRecord use it.
        this.querySegments = (Segment[]) querySegments.toArray(new Segment[querySegments.size()]);
        this.subjectSegments = (Segment[]) subjectSegments.toArray(new Segment[subjectSegments.size()]);
        this.writer = writer;
        try {
            // If either header cannot be built, both are left empty instead of failing
            // construction.
            queryHeader = FileHelper.buildHeader(true, pathsOf(this.querySegments), queryCount, queryLetters).trim();
            subjectHeader = FileHelper.buildHeader(false, pathsOf(this.subjectSegments), subjectCount, subjectLetters).trim();
        } catch (Exception e) {
            queryHeader = "";
            subjectHeader = "";
        }
    }

// ========= HOOKS =========

    /**
     * Returns true when the current group starts a new section, and records its key.
     */
    protected abstract boolean updateIfChanged();

    protected abstract String getQueryLabel();

    protected abstract String getDatabaseSummary();

    protected abstract void initialize() throws Exception;

    protected abstract void prepare() throws Exception;

    protected abstract void finish() throws Exception;

    protected abstract void closeWriter() throws Exception;

// ========= INSTANCE METHODS =========

    public void execute() throws Exception {
        IndexFile3 hits = new IndexFile3(hitsPath);
        RangeLocator queryLocator = new RangeLocator(querySegments);
        RangeLocator subjectLocator = new RangeLocator(subjectSegments);
        IndexManager[] queryIndexes = new IndexManager[querySegments.length];
        IndexManager[] subjectIndexes = new IndexManager[subjectSegments.length];
        try {
            initialize();
            prepare();
            // Written once, after initialize and prepare and before the first group.
            writer.print("# Fields: Query id, Subject id, % identity, alignment length, mismatches, gap openings, q. start, q. end, s. start, s. end, e-value, bit score" + FileHelper.NEWLINE);
            hits.open();
            // A record (with all its spans) is read only when the group's X or Y differs from the
            // group before.
            long lastX = -1;
            long lastY = -1;
            // The group's X and Y values are used as global sequence ordinals. If a file's range
            // begins at 101, ordinal 105 is record 5 of that file.
            for (int i = 0, count = hits.getRecordCount(); i < count; i++) {
                AlignmentGroup group = hits.createRecord();
                // Only a repeat of the immediately preceding value skips the lookup. A value that
                // returns later is read again.
                if (group.getSeqXLength() != lastX) {
                    lastX = group.getSeqXLength();
                    Tally query = queryLocator.lookup(lastX);
                    queryFile = query.count;
                    queryIndex = lastX - query.start + 1;
                    IndexRecord record = readRecord(queryIndexes, querySegments, queryFile, queryIndex);
                    title = record.getName();
                    querySize = record.getLetterCount();
                }
                if (group.getSeqYLength() != lastY) {
                    lastY = group.getSeqYLength();
                    Tally subject = subjectLocator.lookup(lastY);
                    dbFile = subject.count;
                    dbIndex = lastY - subject.start + 1;
                    IndexRecord record = readRecord(subjectIndexes, subjectSegments, dbFile, dbIndex);
                    databaseName = record.getName();
                    databaseSize = record.getLetterCount();
                }

                // Called after both keys are set, so the subclass compares the current group's
                // keys.
                if (updateIfChanged()) {
                    writer.print(comment(getQueryLabel()));
                    writer.print(comment(getDatabaseSummary()));
                }
                for (int j = 0; j < group.getAlignmentCount(); j++) {
                    writeHsp((Hsp) group.getAlignments().get(j));
                }
            }
            finish();
        } finally {
            hits.closeInput();
            closeIndexes(queryIndexes);
            closeIndexes(subjectIndexes);
            closeWriter();
        }
    }

    /**
     * One line: query and subject names, % identity, length, mismatches, gap openings, query and
     * subject start and end (a minus strand is written from its high end down), e-value, bits.
     */
    protected void writeHsp(Hsp hsp) {
        // Gap openings are the gap runs (negative entries) of both indel lists.
        int gapOpenings = 0;
        // Either list may be null, which counts as no gaps. Entries must be Integers.
        List[] indels = { hsp.getQueryHsps(), hsp.getSubjectHsps() };
        for (int k = 0; k < indels.length; k++) {
            for (int n = 0; indels[k] != null && n < indels[k].size(); n++) {
                if (((Integer) indels[k].get(n)).intValue() < 0) gapOpenings++;
            }
        }
        boolean queryReversed = hsp.isQueryReversed();
        boolean subjectReversed = hsp.isSubjectReversed();
        StringBuffer line = new StringBuffer();
        line.append(CommonUtil.padRight(title, 35)).append("\t\t");
        line.append(CommonUtil.padRight(databaseName, 35)).append("\t\t");
        line.append(CommonUtil.padIntRight(hsp.getPercent(), 3)).append("\t");
        line.append(CommonUtil.padIntRight(hsp.getIdLength(), 5)).append("\t");
        // Mismatches as Alignment.getMismatches: columns that are neither identities nor gaps.
        line.append(CommonUtil.padIntRight(hsp.getIdLength() - hsp.getNMatches() - hsp.getNGaps(), 3)).append("\t");
        line.append(CommonUtil.padIntRight(gapOpenings, 5)).append("\t");
        // For a reversed query at forward 10..50, the start column shows 50 and the end column
        // shows 10.
        line.append(CommonUtil.padIntRight((int) (queryReversed ? hsp.getQueryEndForward() : hsp.getQueryStartForward()), 8)).append("\t");
        line.append(CommonUtil.padIntRight((int) (queryReversed ? hsp.getQueryStartForward() : hsp.getQueryEndForward()), 8)).append("\t");
        line.append(CommonUtil.padIntRight((int) (subjectReversed ? hsp.getSubjectEndForward() : hsp.getSubjectStartForward()), 8)).append("\t");
        line.append(CommonUtil.padIntRight((int) (subjectReversed ? hsp.getSubjectStartForward() : hsp.getSubjectEndForward()), 8)).append("\t");
        line.append(FileHelper.formatNumber(hsp.getEValue())).append("\t");
        line.append(FileHelper.formatNumber(hsp.getBitScore()));
        writer.print(line.toString() + FileHelper.NEWLINE);
    }

    /**
     * Reads record ordinal of file number file (both 1-based), opening that file's index once.
     */
    private IndexRecord readRecord(IndexManager[] indexes, Segment[] segments, int file, long ordinal) throws Exception {
        // Each file's index is opened on first use and stays open until closeIndexes.
        if (indexes[file - 1] == null) {
            String index = FileHelper.indexFileName(indexDir, segments[file - 1].getSequenceName());
            indexes[file - 1] = new IndexManager(index, FileHelper.indexNameOf(index));
            indexes[file - 1].open();
        }
        return indexes[file - 1].readRecordAt((int) ordinal);
    }

    private void closeIndexes(IndexManager[] indexes) throws Exception {
        for (int i = 0; indexes != null && i < indexes.length; i++) {
            if (indexes[i] != null) {
                indexes[i].close();
                // Cleared so that a second call skips indexes that are already closed.
                indexes[i] = null;
            }
        }
    }

    /**
     * Prefixes every line of a label with "# ", so the labels stay apart from the tabular lines.
     */
    private static String comment(String label) {
        // A null or empty label prints nothing at all, not even "# ".
        if (label == null || label.length() == 0) return "";
        // The label is trimmed first, so a trailing newline adds no empty "# " line. "a\nb"
        // becomes "# a" and "# b", each on its own line.
        return "# " + label.trim().replaceAll("\r?\n", FileHelper.NEWLINE + "# ") + FileHelper.NEWLINE;
    }

    private static String[] pathsOf(Segment[] segments) {
        String[] paths = new String[segments.length];
        for (int i = 0; i < segments.length; i++) {
            paths[i] = segments[i].getSequenceName();
        }
        return paths;
    }
}
