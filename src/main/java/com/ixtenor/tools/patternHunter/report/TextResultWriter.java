package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.SequenceFetcher2;

import java.util.ArrayList;
import java.util.List;

/**
 *  Base for reports of hits in score order: one list of all subject hits, best first, then each
 *  record with its alignments. The second reader, which reads that list, is opened and closed
 *  here.
 */
public abstract class TextResultWriter extends ReportBase {

    /**
     *  Write the headers and the list of all hits, read through the second reader.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeHeader() throws Exception {
        List fetchPositions = new ArrayList();
        List tails = new ArrayList();

        this.writer.println(this.title);
        this.writer.println(this.databaseName);
        this.writer.println(FileHelper.NEWLINE);

        // Every hit is read, with every one of its HSPs, so the second reader is left at its end
        // after the list.
        int totalHits = getQueryCount();
        for (int i = 0; i < totalHits; i++) {
            AlignmentRecord hit = readHit();
            // Consume all HSPs of this hit, keeping the first one.
            int nHsps = getAlignmentCount();
            Hsp hsp = null;
            for (int h = 0; h < nHsps; h++) {
                Hsp next = readAlignment();
                if (h == 0) {
                    hsp = next;
                }
            }
            // A hit with no HSPs is read but not listed.
            if (hsp != null) {
                // Here the listed position is the subject (Y) side, while StreamingTextWriter
                // lists the query (X) side.
                fetchPositions.add(SequenceFetcher2.newPosition(hit.getFileY(), (int) hit.getSeqYLength()));
                tails.add(formatScores(hsp));
            }
        }
        this.writer.println(listDescriptions(pathFullNames, pathBaseNames, fetchPositions, tails));
    }

    /**
     *  Write the query and subject headers of a record.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeSummary(AlignmentRecord rec) throws Exception {
        this.writer.println(this.formatter.describeDbHit(rec.getFileX(), (int) rec.getSeqXLength()));
        this.writer.println(this.formatter.formatQueryHit(rec.getFileY(), (int) rec.getSeqYLength()) + FileHelper.NEWLINE);
    }

    /**
     *  Write the score lines of the given HSP.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeHit(AlignmentRecord rec, Hsp hsp) throws Exception {
        this.writer.println(this.formatter.formatAlignmentDetails(rec, hsp));
    }

    /**
     *  Write the alignment of the given HSP.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeDetail(AlignmentRecord rec, Hsp hsp) throws Exception {
        this.writer.println(this.formatter.formatAlignment(rec, hsp));
        this.writer.flush();
    }

    /**
     * Open the second reader after the index and locators.
     */
    @Override
    protected void start() throws Exception {
        super.start();
        // openSource runs only after super.start returns, so if super.start throws, the second
        // reader is never opened.
        openSource();
    }

    /**
     *  Close the second reader after the index and the writer.
     */
    @Override
    protected void finish() throws Exception {
        // closeSource runs even when super.finish throws. An exception from closeSource then
        // replaces the one from super.finish.
        try {
            super.finish();
        } finally {
            closeSource();
        }
    }

    abstract protected void openSource() throws Exception;

    abstract protected void closeSource() throws Exception;

    abstract protected int getQueryCount();

    abstract protected int getAlignmentCount();

    abstract protected Hsp readAlignment() throws Exception;

    abstract protected AlignmentRecord readHit() throws Exception;
}
