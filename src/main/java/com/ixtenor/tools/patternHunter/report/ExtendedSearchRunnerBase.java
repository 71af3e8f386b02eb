package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.SequenceFetcher2;

import java.util.ArrayList;
import java.util.List;

/**
 *  Base for reports that list the query hits of each database entry,
 *  followed by their alignments.
 */
public abstract class ExtendedSearchRunnerBase extends ReportBase {


    /** Total number of hits to read. */
    protected int totalHits = 0;

    /** Number of hits read so far. */
    protected int hitsRead = 0;

    /** Key to the current database sequence. */
    protected long currentDbKey = -1;

    /** Key to the current query sequence. */
    protected long currentQueryKey = -1;

    /** One-based index to the current database file. */
    protected int currentDbIndex = -1;

    /** One-based index to the current query file. */
    protected int currentQueryIndex = -1;

    /** Hit that is one ahead of the current position. */
    protected AlignmentRecord pendingHit = null;

        /**
     *  By default, do nothing.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeHeader() throws Exception {
    }

    /**
     *  Process the next database hit header.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeSummary(AlignmentRecord rec) throws Exception {
        // Repeated calls for the same database entry do nothing. A new entry clears the query
        // tracking, so its first query header is written again.
        if (currentDbIndex == rec.getFileX() && currentDbKey == rec.getSeqXLength()) {
            return;
        }
        currentDbIndex = rec.getFileX();
        currentDbKey = rec.getSeqXLength();
        currentQueryIndex = -1;
        currentQueryKey = -1;
        // The key is narrowed to int to match describeDbHit.
        String line = this.formatter.describeDbHit(currentDbIndex, (int) currentDbKey);
        this.writer.println(line);
        this.writer.println(databaseName);
        this.writer.println(FileHelper.NEWLINE);

        line = formatDescriptions(currentDbIndex, currentDbKey);

        this.writer.println(line);
    }

    /**
     *  Format the list of database hits that match the query.
     *
     * @param  dbIndex database index (one-based)
     * @param  dbKey leading key of sequence hit
     * @return      formatted descriptions
     * @exception  Exception  if an error occurs
     */
    protected String formatDescriptions(int dbIndex, long dbKey)
            throws Exception {
        List fetchPositions = new ArrayList();
        List<String> tails = new ArrayList();

        // Keep going while hits remain to be read or a read-ahead hit is still held. Stop once all
        // are read and nothing is pending. With totalHits of 0, the loop never runs.
        while (hitsRead <= totalHits && !(hitsRead == totalHits && pendingHit == null)) {
            // pendingHit holds one hit read ahead. A hit for another database entry is left
            // pending, so the next writeSummary starts with it.
            if (pendingHit == null) {
                pendingHit = readHit();
                hitsRead++;
            }
            // If we are past the entries for the current database entry, return.
            if (pendingHit.getFileX() != dbIndex
                    || pendingHit.getSeqXLength() != dbKey) {
                return listDescriptions(this.pathFullNames, this.pathBaseNames, fetchPositions, tails);
            }
            // Consume all HSPs of this hit, keeping the first one.
            int nHsps = getAlignmentCount();
            Hsp hsp = null;
            for (int h = 0; h < nHsps; h++) {
                if (h == 0) {
                    hsp = readAlignment();
                } else {
                    readAlignment();
                }
            }
            // A hit with no HSPs is left out of the listing and consumed.
            if (hsp == null) {
                pendingHit = null;
                continue;
            }
            int queryIndex = pendingHit.getFileY();
            long queryKey = pendingHit.getSeqYLength();
            // Queue the tail and the sequence entry position
            fetchPositions.add(SequenceFetcher2.newPosition(queryIndex, (int) queryKey));
            // tails and fetchPositions grow together, and listDescriptions pairs them by index.
            tails.add(formatScores(hsp));
            pendingHit = null;
        }
        return listDescriptions(this.pathFullNames, this.pathBaseNames, fetchPositions, tails);
    }

    /**
     *  Emit the query header when the query changes.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeHit(AlignmentRecord rec, Hsp hsp) throws Exception {
        // A header is written only when the query file or key differs from the last one.
        if (currentQueryIndex == rec.getFileY()
                && currentQueryKey == rec.getSeqYLength()) {
            return;
        }
        currentQueryIndex = rec.getFileY();
        currentQueryKey = rec.getSeqYLength();
        StringBuffer buf = new StringBuffer();
        // If query changed, emit the query name
        buf.append(this.formatter.formatQueryHit(currentQueryIndex, (int) currentQueryKey));
        buf.append(FileHelper.NEWLINE);
        this.writer.println(buf.toString());
        this.writer.flush();
    }

    /**
     *  Format and write the given HSP.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeDetail(AlignmentRecord rec, Hsp hsp) throws Exception {
        String line = this.formatter.formatAlignmentDetails(rec,
                hsp);
        this.writer.println(line);
        this.writer.flush();
        line = this.formatter.formatAlignment(rec, hsp);
        this.writer.println(line);
        this.writer.flush();
    }

    /**
     *  Nothing to do in base class.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeEmpty(AlignmentRecord rec) throws Exception {
    }

    /**
     *  Nothing to do in base class.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeFooter() throws Exception {
    }

    /**
     *  Nothing to do in base class.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeBody() throws Exception {
    }

    /**
     *  Emit 0-hit report
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeNoHits() throws Exception {
        // With no writer, nothing is reported.
        if (this.writer != null) {
            this.writer.println(this.title);
            this.writer.println(this.databaseName);
            this.writer.println(FileHelper.NEWLINE);
            this.writer.println(" ***** No hits found ******");
        }
    }

		/**
	 *  Flush the report writer; the caller opened it (System.out when there is no -o) and closes it.
	 */
    @Override
    protected void closeWriter() throws Exception {
        if (this.writer != null) {
            this.writer.flush();
        }
    }

    /**
     * Open the hit source and reset the reading state.
     */
    @Override
    protected void start() throws Exception {
        super.start();
        // The source is opened before getQueryCount, and all reading state is reset so each run
        // starts with no pending hit.
        openSource();
        this.totalHits = getQueryCount();
        this.hitsRead = 0;
        this.currentDbKey = -1;
        this.currentQueryKey = -1;
        this.currentDbIndex = -1;
        this.currentQueryIndex = -1;
        this.pendingHit = null;
    }

		/**
	 *  Finish processing.
	 */
    @Override
    protected void finish() throws Exception {
        // The superclass finishes before the hit source is closed.
        super.finish();
        closeSource();
    }

    abstract protected void openSource() throws Exception;

    abstract protected void closeSource() throws Exception;

    abstract protected int getQueryCount();

    abstract protected int getAlignmentCount();

    abstract protected Hsp readAlignment() throws Exception;

    abstract protected AlignmentRecord readHit() throws Exception;


}
