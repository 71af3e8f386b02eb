package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import java.io.PrintWriter;
import java.util.List;

/**
 * Tabular report that numbers its hits within each record's summary.
 */
public class TabularReport extends MatchSearch {



	public TabularReport(String databaseName, String title, List queryPaths, List subjectPaths, int antigenLength, int tagCount, boolean groupFlag, String indexPath, String dataPath, String phaseCode, int seqLimitX, int seqLimitY, int seedLength, int dropOffScore, int xDrop, PrintWriter writer) {

		super (databaseName, title, queryPaths, subjectPaths, antigenLength, tagCount, groupFlag, indexPath, dataPath, phaseCode, seqLimitX, seqLimitY, seedLength, dropOffScore, xDrop, writer);
	}


	public TabularReport(String databaseName, String title, List queryPaths, List subjectPaths, int antigenLength, int tagCount, boolean groupFlag, String indexPath, String dataPath, String phaseCode, int seqLimitX, int seqLimitY, int seedLength, int dropOffScore, int xDrop) {

		super (databaseName, title, queryPaths, subjectPaths, antigenLength, tagCount, groupFlag, indexPath, dataPath, phaseCode, seqLimitX, seqLimitY, seedLength, dropOffScore, xDrop);
	}


	@Override
	protected boolean isTabular() {

		return true;
	}


	@Override
	protected void writeSummary(AlignmentRecord record) throws Exception {

		String text = null;
		
		// X
		text = formatter.getDbHitHeader(record.getFileX(), (int)record.getSeqXLength());
		writer.println(text);
		
		// Y
		text = formatter.formatQueryHit(record.getFileY(), (int)record.getSeqYLength());
		writer.println(text);
		
		// Restarts numbering so the first hit after this summary is numbered 1.
		hitNumber = 0;
	}


	@Override
	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {

		// Incremented before formatting, so numbering starts at 1.
		hitNumber++;
		String text = formatter.formatHspSummary(record, parts, hitNumber);
		writer.println(text);
	}


	@Override
	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {

		// Detail lines carry no number and do not advance hitNumber.
		String text = formatter.formatAlignment(record, parts);
		writer.println(text);
	}


}
