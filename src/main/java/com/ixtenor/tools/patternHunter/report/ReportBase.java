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
	protected int flags = 0;
	protected int groupCount = 0;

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
			start();

			int count = getSequenceCount();
			if(count == 0) {
				writeNoHits();
				return;
			}

			AlignmentRecord[] records = new AlignmentRecord[count];
			for(int i = 0; i < count; i++) {
				records[i] = runQuery();
				int hits = getHitCount();
				for(int j = 0; j < hits; j++) {
					records[i].addAlignment(getAlignments());
				}
			}

			formatter.loadHits(records);

			writeHeader();
			for(int i = 0; i < count; i++) {
				AlignmentRecord record = records[i];
				if(record.getAlignmentCount() == 0) {
					writeEmpty(record);
					continue;
				}
				writeSummary(record);
				for(int j = 0; j < record.getAlignmentCount(); j++) {
					Hsp parts = (Hsp)record.getAlignments().get(j);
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

		StringBuffer buf = new StringBuffer();
		String[] values = {FileHelper.formatNumber(hsp.getBitScore()), FileHelper.formatNumber(hsp.getEValue())};
		for(int v = 0; v < values.length; v++) {
			for(int i = values[v].length(); i <= scoreWidth; i++) {
				buf.append(' ');
			}
			buf.append(values[v]);
		}
		buf.append(FileHelper.NEWLINE);
		return buf.toString();
	}


	/**
	 * Appends to buf the name of each queued position (SequenceFetcher2.Position), padded to
	 * descriptionWidth, followed by its tail; keyPaths and labelPaths are the index files of the
	 * side the positions belong to.
	 */
	protected String listDescriptions(StringBuffer buf, String[] keyPaths, String[] labelPaths, List positions, List tails) {

		Map names = SequenceFetcher2.fetchAll(keyPaths, labelPaths, positions, descriptionWidth);
		if(names == null) {
			return buf.toString();
		}
		for(int i = 0; i < positions.size(); i++) {
			SequenceFetcher2.Position position = (SequenceFetcher2.Position)positions.get(i);
			Object name = names.get(SequenceFetcher2.formatKey(position.sequence, position.position));
			String text = (name == null) ? "" : (String)name;
			buf.append(text);
			for(int j = text.length(); j < descriptionWidth; j++) {
				buf.append(' ');
			}
			buf.append(tails.get(i));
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
	}

	protected void closeWriter() throws Exception {
	}


}
