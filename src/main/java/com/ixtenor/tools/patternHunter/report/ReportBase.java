package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.SequenceFetcher2;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Base of the pairwise reports of a partitioned run. execute() reads every record of the hits
 * index with its HSPs, lets the formatter load the sequences they need, then writes the report
 * through the output hooks.
 */
public abstract class ReportBase {


	/** Hits index file. */
	protected String indexPath = null;

	/** FASTA-index directory, ending with a separator. */
	protected String dataPath = null;

	/** Header describing the query files. */
	protected String title = null;

	/** Header describing the subject files. */
	protected String databaseName = null;

	/** Maximum length of summary lines. */
	protected int windowSize = FileHelper.WRAP_WIDTH;

	/** Maximum number of letters in an alignment line. */
	protected int hitLimit = FileHelper.DEFAULT_LINE_WIDTH;

	/** Width of a name in the description list. */
	protected int descriptionWidth = FileHelper.MAX_DISPLAY_CHARS;

	/** Width of a score in the description list. */
	protected int scoreWidth = 0;

	/** Stored, not read. */
	protected int seedLength = 0;

	/** Query (X) FASTA files, their index files and their offset files. */
	protected int sequenceCount = 0;
	protected String[] sequenceNames = null;
	protected String[] sequencePaths = null;
	protected String[] sequenceBaseNames = null;

	/** Subject (Y) FASTA files, their index files and their offset files. */
	protected int pathCount = 0;
	protected String[] paths = null;
	protected String[] pathFullNames = null;
	protected String[] pathBaseNames = null;

	/** Program type (query kind) and variant (subject kind) of the search. */
	protected int programType = 0;
	protected int variant = 0;

	/** True if label names the substitution matrix. */
	protected boolean hasLabel = false;
	protected String label = null;

	/** Scorer of aligned pairs. */
	protected MatchScorer matcher = null;

	/** Formatter of headers and alignments. */
	protected HitFormatter formatter = null;

	/** Formatted output report file. */
	protected PrintWriter writer = null;

	/** Number of the last hit written in the current group. */
	protected int hitNumber = 0;


	/**
	 * Writes the report. The output hooks run after every record has been read, because the
	 * formatter must know all hits before it can load their sequences.
	 */
	public void execute() throws Exception {

		try {
			// Opens the index and builds names, matcher and formatter before the record count is
			// read.
			start();

			int count = getSequenceCount();
			// With no records, only the no-hits block is written. finish still runs.
			if(count == 0) {
				writeNoHits();
				return;
			}

			AlignmentRecord[] records = new AlignmentRecord[count];
			for(int i = 0; i < count; i++) {
				// Call order matters. runQuery selects the record, and exactly getHitCount calls
				// to getAlignments then read its HSPs.
				records[i] = runQuery();
				int hits = getHitCount();
				for(int j = 0; j < hits; j++) {
					records[i].addAlignment(getAlignments());
				}
			}

			// Every record is held in memory, and loadHits runs before any write hook.
			formatter.loadHits(records);

			writeHeader();
			for(int i = 0; i < count; i++) {
				AlignmentRecord record = records[i];
				// A record without HSPs gets only writeEmpty, with no summary and no writeBody.
				if(record.getAlignmentCount() == 0) {
					writeEmpty(record);
					continue;
				}
				writeSummary(record);
				for(int j = 0; j < record.getAlignmentCount(); j++) {
					Hsp parts = (Hsp)record.getAlignments().get(j);
					// writeHit and writeDetail run per HSP in stored order. writeBody runs once
					// after all of them.
					writeHit(record, parts);
					writeDetail(record, parts);
				}
				writeBody();
			}
			writeFooter();

		} finally {
			finish();
		}
	}


	protected void start() throws Exception {

		buildLocators();
	}


	protected void finish() throws Exception {

		// The writer is closed even when closing the index fails.
		try {
			cleanup();
		} finally {
			closeWriter();
		}
	}


	protected void buildLocators() throws Exception {

		openIndex();
		loadSequences();
	}


	protected void cleanup() throws Exception {

		closeIndex();
	}


	protected boolean isTabular() {

		return false;
	}


	/**
	 * Formats the bit score and expect value of a description line, each right-aligned in
	 * scoreWidth + 1 columns.
	 */
	protected String formatScores(Hsp hsp) {

		StringBuffer boundOut = new StringBuffer();
		// Right-align the bit score
		String formattedScore
				= FileHelper.formatNumber(hsp.getBitScore());
		// The text is padded to scoreWidth + 1 characters. Example: with a scoreWidth of 8,
		// the text "45.2" gets 5 leading spaces. Longer text gets no padding.
		for (int i = formattedScore.length(); i <= this.scoreWidth; i++) {
			boundOut.append(' ');
		}
		boundOut.append(formattedScore);

		// Right-align the expect value
		String formattedEValue = FileHelper.formatNumber(hsp.getEValue());
		// Same padding as the bit score, so with no longer text both columns take 2 * (scoreWidth
		// + 1) characters.
		for (int i = formattedEValue.length(); i <= this.scoreWidth; i++) {
			boundOut.append(' ');
		}
		boundOut.append(formattedEValue);
		// Write end of line
		boundOut.append(FileHelper.NEWLINE);
		return boundOut.toString();
	}


	/**
	 *  The "Sequences producing significant alignments" list: the header lines, then the name of
	 *  each queued position (SequenceFetcher2.Position), padded to descriptionWidth, followed by
	 *  its tail. keyPaths and labelPaths are the index files of the side the positions belong to.
	 *
	 * @param  positionList queued list of sequence entry positions
	 * @param  tailList     queued list of description tails for those positions
	 * @return              the list as a string
	 */
	protected String listDescriptions(String[] keyPaths, String[] labelPaths,
			List positionList, List tailList) {
		StringBuffer buf = new StringBuffer();

		// Append header lines
		buf.append("                                                                   Score    E");
		buf.append(FileHelper.NEWLINE);
		buf.append("Sequences producing significant alignments:                        (bits) Value");
		buf.append(FileHelper.NEWLINE);
		buf.append(FileHelper.NEWLINE);

		// An empty or null list returns only the header lines, without calling fetchAll.
		if (positionList == null
				|| positionList.size() == 0) {
			return buf.toString();
		}
		// Names for all queued positions are fetched in one call. A null result leaves only the
		// header lines.
		Map map = SequenceFetcher2.fetchAll(keyPaths, labelPaths,
				positionList, this.descriptionWidth);

		if (map == null) {
			return buf.toString();
		}
		int nItems = positionList.size();
		for (int i = 0; i < nItems; i++) {
			SequenceFetcher2.Position position =
					(SequenceFetcher2.Position) positionList.get(i);
			// Looked up under the same formatKey of sequence and position that fetchAll is given.
			Object temp = map.get(SequenceFetcher2.formatKey(position.sequence,
					position.position));
			// A position with no fetched name still gets a padded blank name so that its score
			// columns line up.
			String name = (temp == null) ? "" : (String) temp;
			// Description name
			buf.append(name);
			int nameLength = name.length();
			// Names shorter than descriptionWidth are padded with spaces. Longer names are written
			// unpadded.
			for (int j = nameLength; j < this.descriptionWidth; j++) {
				buf.append(' ');
			}
			// tailList is read at the same index, so it must be at least as long as positionList.
			buf.append(tailList.get(i));
		}
		return buf.toString();
	}


	protected abstract void openIndex() throws Exception;

	protected abstract void closeIndex() throws Exception;

	/** Returns the number of records in the hits index. */
	protected abstract int getSequenceCount() throws Exception;

	/** Reads the next record; getHitCount and getAlignments then work on it. */
	protected abstract AlignmentRecord runQuery() throws Exception;

	protected abstract int getHitCount() throws Exception;

	/** Reads the next HSP of the current record. */
	protected abstract Hsp getAlignments() throws Exception;

	/** Builds the name and path arrays, matcher and formatter. */
	protected abstract void loadSequences() throws Exception;


	protected void writeHeader() throws Exception {
	}

	protected void writeSummary(AlignmentRecord record) throws Exception {
	}

	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {
	}

	protected void writeEmpty(AlignmentRecord record) throws Exception {
	}

	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {
	}

	protected void writeFooter() throws Exception {
	}

	protected void writeBody() throws Exception {
	}

	protected void writeNoHits() throws Exception {

		// When writer is null, the whole no-hits block is skipped.
		if(writer != null) {
			// title and databaseName print as "null" if they were never set.
			writer.println(title);
			writer.println(databaseName);
			writer.println(FileHelper.NEWLINE);
			writer.println(" ***** No hits found ******");
		}
	}

	protected void closeWriter() throws Exception {

		// Flushes only: the caller opened the writer (System.out when there is no -o) and closes it.
		if(writer != null) {
			writer.flush();
		}
	}


}
