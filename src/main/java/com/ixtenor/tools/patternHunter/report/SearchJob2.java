/*
 * Text report that reads alignment results from a PatternIndex and formats them. openIndex must
 * run before the read methods. runQuery reads one record's header and alignment count into a
 * record kept in a field; getHitCount reports that count and getAlignments reads matches against
 * it. loadSequences resolves sequence and file names against the data path and picks a matcher
 * from the stored flags before building the formatter.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.PatternIndex;

import java.io.PrintWriter;

public class SearchJob2 extends TextReport {

    protected PatternIndex database = null;

    private AlignmentRecord queryResult = null;

    /**
     * Uses System.out wrapped in a new PrintWriter as the output.
     */
    public SearchJob2(String indexPath, String fastaPath, String title,
            String databaseName, int windowSize, int hitLimit,
            int descriptionWidth, int scoreWidth, int seedLength) {
        this(indexPath, fastaPath, title, databaseName, windowSize,
                hitLimit, descriptionWidth, scoreWidth, seedLength,
                new PrintWriter(System.out));
    }

    public SearchJob2(String indexPath, String fastaPath, String title,
            String databaseName, int windowSize, int hitLimit,
            int descriptionWidth, int scoreWidth, int seedLength, PrintWriter out) {
        this.indexPath = indexPath;
        // The fasta path is the base that loadSequences passes to FileHelper.indexFileName with
        // each stored name.
        dataPath = fastaPath;
        this.title = title;
        this.databaseName = databaseName;
        this.windowSize = windowSize;
        this.hitLimit = hitLimit;
        this.descriptionWidth = descriptionWidth;
        this.scoreWidth = scoreWidth;
        this.seedLength = seedLength;
        writer = out;
    }

    @Override
    protected void openIndex() throws Exception {
        database = new PatternIndex(indexPath);
        database.open();
    }

    @Override
    protected void closeIndex() throws Exception {
        // Exceptions from closeInput are dropped so closing never throws; database is cleared only
        // if closeInput returns normally, so a failed close leaves it set.
        try {
            if (database != null) {
                database.closeInput();
                database = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected int getSequenceCount() throws Exception {
        // Returns 0 before openIndex or after closeIndex, instead of reading the index.
        if (database == null) {
            return 0;
        }
        return database.getRecordCount();
    }

    @Override
    protected AlignmentRecord runQuery() throws Exception {
        // A fresh record is filled for each read and kept as the current one, so getHitCount and
        // getAlignments work on it; callers get a copy of it.
        queryResult = new AlignmentRecord();
        // The header is read before the alignment count, and getAlignments later reads matches
        // through this same stored record.
        database.readRecordHeader(queryResult);
        database.readCount(queryResult);
        return queryResult.copy();
    }

    @Override
    protected int getHitCount() throws Exception {
        // Zero until runQuery has filled a record.
        if (queryResult == null) {
            return 0;
        }
        return queryResult.getAlignmentCount();
    }

    @Override
    protected Hsp getAlignments() throws Exception {
        // Reads a match through the record filled by the last runQuery; before any runQuery it
        // passes null.
        return database.readMatch(queryResult);
    }

    @Override
    protected void loadSequences() throws Exception {
        // dbs
        sequenceCount = database.getSequenceNames().size();
        // The count and the names both come from getSequenceNames, called twice, so the two
        // results must have the same size.
        sequenceNames = new String[sequenceCount];
        database.getSequenceNames().toArray(sequenceNames);
        sequencePaths = new String[sequenceCount];
        sequenceBaseNames = new String[sequenceCount];
        for (int n = 0; n < sequenceCount; n++) {
            // Each name is joined with the data path into a full path, and the base name is then
            // derived from that path.
            sequencePaths[n] = FileHelper.indexFileName(dataPath, sequenceNames[n]);
            sequenceBaseNames[n] = FileHelper.indexNameOf(sequencePaths[n]);
        }

        // fastas
        pathCount = database.getPaths().size();
        paths = new String[pathCount];
        database.getPaths().toArray(paths);
        pathFullNames = new String[pathCount];
        pathBaseNames = new String[pathCount];
        for (int n = 0; n < pathCount; n++) {
            pathFullNames[n] = FileHelper.indexFileName(dataPath, paths[n]);
            pathBaseNames[n] = FileHelper.indexNameOf(pathFullNames[n]);
        }

        programType = database.getFlags();
        variant = database.getGroupCount();
        hasLabel = database.hasLabel();
        label = database.getLabel();
        // Plain output only when both program type and variant are 0; otherwise a label
        // matcher is used, given the stored label when one exists.
        if (programType == 0 && variant == 0)
            matcher = new ExactMatcher();
        else
            if (hasLabel)
                matcher = new SubstitutionMatrix(label);
            else
                matcher = new SubstitutionMatrix();

        // Built last because it needs every array and the matcher filled in above.
        formatter = new HitFormatter(sequenceNames, sequencePaths, sequenceBaseNames, paths,
                pathFullNames, pathBaseNames, programType, variant,
                matcher, hitLimit, windowSize, isTabular());

    }
}
