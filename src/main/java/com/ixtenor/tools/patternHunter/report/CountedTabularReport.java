package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import java.io.PrintWriter;
import java.util.List;

/**
 * Tabular report that prints full X and Y ranges per record and numbers the hits under each one.
 */
public class CountedTabularReport extends SingleMatchSearch {



	public CountedTabularReport(String databaseName, String title, List queryPaths, List subjectPaths, int antigenLength, int tagCount, boolean groupFlag, String indexPath, String dataPath, String phaseCode, int seqLimitX, int seqLimitY, int seedLength, int dropOffScore, int xDrop, PrintWriter writer) {

		super (databaseName, title, queryPaths, subjectPaths, antigenLength, tagCount, groupFlag, indexPath, dataPath, phaseCode, seqLimitX, seqLimitY, seedLength, dropOffScore, xDrop, writer);
	}


	public CountedTabularReport(String databaseName, String title, List queryPaths, List subjectPaths, int antigenLength, int tagCount, boolean groupFlag, String indexPath, String dataPath, String phaseCode, int seqLimitX, int seqLimitY, int seedLength, int dropOffScore, int xDrop) {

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
		text = formatter.describeDbHit(record.getFileX(), (int)record.getSeqXLength());
		writer.println(text);
		
		// Y
		text = formatter.describeQueryHit(record.getFileY(), (int)record.getSeqYLength());
		writer.println(text);
		
		// Restarts numbering so the first hit under this record is numbered 1.
		hitNumber = 0;
	}


	@Override
	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {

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
