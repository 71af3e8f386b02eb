/*
 * Tabular report that, for each record, prints an X header from getDbHitHeader and a Y line from
 * formatQueryHit. It then prints one numbered summary line per HSP in writeHit and the full
 * alignment in writeDetail. writeSummary sets hitNumber to 0 and writeHit increments it before
 * use, so the hits after each summary are numbered from 1. Both constructors forward every
 * argument to the base search class.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import java.io.PrintWriter;
import java.util.List;

public class TabularReport extends MatchSearch {



	public TabularReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength, writer);
	}


	public TabularReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength);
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
		
		// Reset once per record; a record with two HSPs gives summary lines numbered 1 and 2.
		hitNumber = 0;
	}


	@Override
	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {

		// Pre-incremented, so the first line after writeSummary gets 1.
		hitNumber++;
		String text = formatter.formatHspSummary(record, parts, hitNumber);
		writer.println(text);
	}


	@Override
	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {

		// Prints only the alignment; its numbered summary line comes from writeHit.
		String text = formatter.formatAlignment(record, parts);
		writer.println(text);
	}


}
