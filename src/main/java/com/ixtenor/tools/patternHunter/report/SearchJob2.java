package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.PatternIndex;

import java.io.PrintWriter;

/**
 * Report source backed by a PatternIndex; reads alignment records and their matches in sequence
 * for the text report.
 */
public class SearchJob2 extends TextReport {

    protected PatternIndex database = null;

    private AlignmentRecord queryResult = null;

    public SearchJob2(String dbPath, String fastaPath, String dataPath,
            String indexPath, int pmPatternLength, int pmMatchQuality,
            int pmFmQuality, int pmFmHits, int pmFgHits) {
        this(dbPath, fastaPath, dataPath, indexPath, pmPatternLength,
                pmMatchQuality, pmFmQuality, pmFmHits, pmFgHits,
                new PrintWriter(System.out));
    }

    /**
     * Copies the search parameters into the inherited report fields; the FASTA path becomes the
     * base directory used to resolve file names.
     */
    public SearchJob2(String dbPath, String fastaPath, String dataPath,
            String indexPath, int pmPatternLength, int pmMatchQuality,
            int pmFmQuality, int pmFmHits, int pmFgHits, PrintWriter out) {
        this.dbPath = dbPath;
        baseDir = fastaPath;
        this.dataPath = dataPath;
        this.indexPath = indexPath;
        patternLength = pmPatternLength;
        matchQuality = pmMatchQuality;
        fmQuality = pmFmQuality;
        fmHits = pmFmHits;
        fgHits = pmFgHits;
        writer = out;
    }

    @Override
    protected void openDatabase() throws Exception {
        database = new PatternIndex(dbPath);
        database.open();
    }

    @Override
    protected void closeDatabase() throws Exception {
        // Close failures are swallowed so teardown can always finish; the field is cleared so a
        // second call does nothing.
        try {
            if (database != null) {
                database.closeInput();
                database = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected int getRecordCount() throws Exception {
        // Returns zero before the database is opened or after it is closed.
        if (database == null) {
            return 0;
        }
        return database.getRecordCount();
    }

    @Override
    protected AlignmentRecord readRecord() throws Exception {
        // A fresh record is filled for each read and kept as the current one, so getEntryCount and
        // readMatch work on it; callers get a copy of it.
        queryResult = new AlignmentRecord();
        database.readInto(queryResult);
        database.readNext(queryResult);
        return queryResult.copy();
    }

    @Override
    protected int getEntryCount() throws Exception {
        if (queryResult == null) {
            return 0;
        }
        return queryResult.getEntryCount();
    }

    @Override
    protected Hsp readMatch() throws Exception {
        // Reads the next match of the record last returned by readRecord, so readRecord must come
        // first.
        return database.readMatch(queryResult);
    }

    @Override
    protected void loadSettings() throws Exception {
        // dbs
        dbCount = database.getSequenceNames().size();
        dbNames = new String[dbCount];
        database.getSequenceNames().toArray(dbNames);
        dbFiles = new String[dbCount];
        dbSizes = new String[dbCount];
        for (int n = 0; n < dbCount; n++) {
            dbFiles[n] = FileNames.resolve(baseDir, dbNames[n]);
            dbSizes[n] = FileNames.sizeOf(dbFiles[n]);
        }

        // fastas
        fastaCount = database.getPaths().size();
        fastaNames = new String[fastaCount];
        database.getPaths().toArray(fastaNames);
        fastaFiles = new String[fastaCount];
        fastaSizes = new String[fastaCount];
        for (int n = 0; n < fastaCount; n++) {
            fastaFiles[n] = FileNames.resolve(baseDir, fastaNames[n]);
            fastaSizes[n] = FileNames.sizeOf(fastaFiles[n]);
        }

        flags = database.getFlags();
        groupCount = database.getGroupCount();
        labeled = database.hasLabel();
        label = database.getLabel();
        // Plain output only when the index has neither flags nor groups; otherwise a label
        // formatter is used, given the stored label when one exists.
        if (flags == 0 && groupCount == 0)
            formatter = new PlainFormatter();
        else
            if (labeled)
                formatter = new LabelFormatter(label);
            else
                formatter = new LabelFormatter();

        // Built last because it needs every array and the formatter filled in above.
        reportSettings = new ReportSettings(dbNames, dbFiles, dbSizes, fastaNames,
                fastaFiles, fastaSizes, flags, groupCount,
                formatter, matchQuality, patternLength, getOptions());

    }
}
