package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.SequenceFetcher2;

import java.util.ArrayList;
import java.util.List;

/**
 *  Base for reports of hits sorted by subject (Y): each subject entry is listed with the query
 *  hits that align to it, followed by their alignments. The second reader, which reads ahead for
 *  that list, is opened and closed by the subclasses.
 */
public abstract class StreamingTextWriter extends ReportBase {

    /** Total number of hits to read through the second reader. */
    protected int totalHits = 0;

    /** Number of hits read so far. */
    protected int hitsRead = 0;

    /** One-based index to the current subject file. */
    protected int lastYFile = -1;

    /** Key to the current subject sequence. */
    protected long lastYKey = -1;

    /** One-based index to the current query file. */
    protected int lastHitId = -1;

    /** Key to the current query sequence. */
    protected long lastHitOffset = -1;

    /** Hit that is one ahead of the current position. */
    protected AlignmentRecord pendingHit = null;

    /**
     *  Process the next subject entry.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeSummary(AlignmentRecord rec) throws Exception {
        // A subject is identified by the pair of getFileY and getSeqYLength. A record for the same
        // subject as the previous one writes nothing, so the header and hit list appear once per
        // run of records with one subject.
        if (lastYFile == rec.getFileY() && lastYKey == rec.getSeqYLength()) {
            return;
        }
        lastYFile = rec.getFileY();
        lastYKey = rec.getSeqYLength();
        // Clearing the query tracking makes writeHit print the query header again under the new
        // subject, even when the query is unchanged.
        lastHitId = -1;
        lastHitOffset = -1;
        this.writer.println(this.formatter.describeQueryHit(lastYFile, (int) lastYKey));
        this.writer.println(title);
        this.writer.println(FileHelper.NEWLINE);
        // The listing reads hits up to the first hit of another subject, which is left in
        // pendingHit.
        this.writer.println(buildMatch(lastYFile, lastYKey));
    }

    /**
     *  Format the list of query hits that align to the given subject entry.
     *
     * @param  yFile subject file (one-based)
     * @param  yKey key of the subject sequence
     * @return      formatted descriptions
     * @exception  Exception  if an error occurs
     */
    protected String buildMatch(int yFile, long yKey) throws Exception {
        List fetchPositions = new ArrayList();
        List tails = new ArrayList();

        // pendingHit holds one hit read ahead; a hit for another subject entry is left pending
        // for the next entry.
        while (pendingHit != null || hitsRead < totalHits) {
            // hitsRead counts hits taken from the reader, not hits listed. The loop ends once
            // totalHits have been read and none is pending.
            if (pendingHit == null) {
                pendingHit = readHit();
                hitsRead++;
            }
            // Hits must come in the same subject order as the records passed to writeSummary. A
            // hit for an earlier subject stops every later listing and stays pending.
            if (pendingHit.getFileY() != yFile || pendingHit.getSeqYLength() != yKey) {
                break;
            }
            // Consume all HSPs of this hit, keeping the first one.
            int nHsps = getAlignmentCount();
            Hsp hsp = null;
            // All HSPs are read so that the next readHit starts at the following hit.
            for (int h = 0; h < nHsps; h++) {
                Hsp next = readAlignment();
                if (h == 0) {
                    hsp = next;
                }
            }
            // A hit with no HSPs is left out of the listing and consumed.
            if (hsp == null) {
                pendingHit = null;
                continue;
            }
            // The listed position is the query (X) side of the hit.
            fetchPositions.add(SequenceFetcher2.newPosition(pendingHit.getFileX(), (int) pendingHit.getSeqXLength()));
            tails.add(formatScores(hsp));
            pendingHit = null;
        }
        return listDescriptions(sequencePaths, sequenceBaseNames, fetchPositions, tails);
    }

    /**
     *  Emit the query header when the query changes.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeHit(AlignmentRecord rec, Hsp hsp) throws Exception {
        if (lastHitId == rec.getFileX() && lastHitOffset == rec.getSeqXLength()) {
            return;
        }
        lastHitId = rec.getFileX();
        lastHitOffset = rec.getSeqXLength();
        this.writer.println(this.formatter.getDbHitHeader(lastHitId, (int) lastHitOffset) + FileHelper.NEWLINE);
        this.writer.flush();
    }

    /**
     *  Format and write the given HSP.
     *
     * @exception  Exception  if an error occurs
     */
    @Override
    protected void writeDetail(AlignmentRecord rec, Hsp hsp) throws Exception {
        this.writer.println(this.formatter.formatAlignmentDetails(rec, hsp));
        this.writer.println(this.formatter.formatAlignment(rec, hsp));
        this.writer.flush();
    }

    /**
     * Reset the reading state; the subclass has opened the second reader in buildLocators.
     */
    @Override
    protected void start() throws Exception {
        super.start();
        // totalHits bounds the read-ahead in buildMatch. The second reader must already be open
        // here.
        this.totalHits = getQueryCount();
        this.hitsRead = 0;
        this.lastYFile = -1;
        this.lastYKey = -1;
        this.lastHitId = -1;
        this.lastHitOffset = -1;
        // Drops any hit left read ahead from an earlier run.
        this.pendingHit = null;
    }

    abstract protected void openSource() throws Exception;

    abstract protected void closeSource() throws Exception;

    abstract protected int getQueryCount();

    abstract protected int getAlignmentCount();

    abstract protected Hsp readAlignment() throws Exception;

    abstract protected AlignmentRecord readHit() throws Exception;
}
