/*
 * Report variant that treats any change in the query or database file or position as a new
 * section. Its query label shows the title with the query's letter count, and its database summary
 * shows name and size. The setup, prepare and finish hooks do nothing, and closing only flushes
 * the writer.
 */
package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

public class QueryReport2 extends QueryReportBase {
    public QueryReport2(String hitsPath, String indexDir,
            List querySegments, List subjectSegments, long queryCount,
            long queryLetters, long subjectCount, long subjectLetters, PrintWriter writer) {
        super(hitsPath, indexDir, querySegments, subjectSegments, queryCount,
                queryLetters, subjectCount, subjectLetters, writer);
    }

    public QueryReport2(String hitsPath, String indexDir,
            List querySegments, List subjectSegments, long queryCount,
            long queryLetters, long subjectCount, long subjectLetters) {
        // Defaults to a PrintWriter around System.out; closeWriter flushes it but leaves it open.
        super(hitsPath, indexDir, querySegments, subjectSegments, queryCount,
                queryLetters, subjectCount, subjectLetters,
                new PrintWriter(System.out));
    }

    @Override
    protected boolean updateIfChanged() {
        // All four positions are compared, and all are recorded together so the next call sees the
        // current pair.
        if (lastQueryFile != queryFile || lastQueryIndex != queryIndex
                || lastDbFile != dbFile || lastDbIndex != dbIndex) {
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
        StringBuffer sb = new StringBuffer();
        // With title q1 and size 120 the label reads "Query=q1 (120 letters)", with no space after
        // the equals sign, unlike the database summary.
        sb.append("Query=");
        sb.append(title);
        sb.append(" (");
        sb.append(querySize);
        sb.append(" letters");
        sb.append(")");
        return sb.toString();
    }

    @Override
    protected String getDatabaseSummary() {
        StringBuffer sb = new StringBuffer();

        // Same format as DatabaseReport's summary, for example "Database= db (500 letters)".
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
