/*
 * Report variant that starts a new section only when the database file or position changes. It
 * labels queries with their raw header and summarises the database as name and letter count. Its
 * setup, prepare and finish hooks do nothing, and closing only flushes the writer.
 */
package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

public class DatabaseReport extends QueryReportBase {
    public DatabaseReport(String hitsPath, String indexDir,
            List querySegments, List subjectSegments, long queryCount,
            long queryLetters, long subjectCount, long subjectLetters, PrintWriter writer) {
        super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, writer);
    }

    public DatabaseReport(String hitsPath, String indexDir,
            List querySegments, List subjectSegments, long queryCount,
            long queryLetters, long subjectCount, long subjectLetters) {
        // Without a writer, output goes to a PrintWriter wrapping System.out, which closeWriter
        // flushes but never closes.
        super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, new PrintWriter(System.out));
    }

    @Override
    protected boolean updateIfChanged() {
        // Only the database file and index are compared; the query fields are recorded as well, so
        // a change in the query alone returns false.
        if (lastDbFile != dbFile || lastDbIndex != dbIndex) {
            lastQueryFile = queryFile;
            lastQueryIndex = queryIndex;
            lastDbFile = dbFile;
            lastDbIndex = dbIndex;
            return true;
        }
        return false;
    }

    @Override
    protected String getQueryLabel() {
        return queryHeader;
    }

    @Override
    protected String getDatabaseSummary() {
        StringBuffer sb = new StringBuffer();

        // For name db and size 500 this yields "Database= db (500 letters)".
        sb.append("Database= ");
        sb.append(databaseName);
        sb.append(" (");
        sb.append(databaseSize);
        sb.append(" letters");
        sb.append(")");
        return sb.toString();
    }

    @Override
    protected void initialize() throws Exception {
    }

    @Override
    protected void prepare() throws Exception {
    }

    @Override
    protected void finish() throws Exception {
    }

    @Override
    protected void closeWriter() throws Exception {
        // Flushes only: the caller opened the writer (System.out when there is no -o) and closes it.
        if (writer != null) {
            writer.flush();
        }
    }

}
