/*
 * Tabular report that groups output by the Y side of each record. writeHit prints a Y heading only
 * when the record's Y file or length key differs from the pair held in currentQueryIndex and
 * currentQueryKey, and writes nothing otherwise. writeDetail prints a numbered summary line and
 * the full alignment for each HSP. It uses hitNumber, which writeHit resets at each new group. The
 * writer is flushed after every heading.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import java.io.PrintWriter;
import java.util.List;

public class GroupedReport extends ReverseMatchSearch {



	public GroupedReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength, writer);
	}


	public GroupedReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength);
	}


	@Override
	protected boolean isTabular() {

		return true;
	}


	@Override
	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {

		int yFile = record.getFileY();
		// The Y length serves as the second half of the group key, together with the Y file index.
		long yKey = record.getSeqYLength();
				
		// If Y changed
		if( ! (currentQueryIndex == yFile && currentQueryKey == yKey) ) {
			
			// Stores the new pair so that later records with the same Y file and key skip the
			// heading; records with keys (2, 500), (2, 500) and (3, 500) print two headings.
			currentQueryIndex = yFile;
			currentQueryKey = yKey;
			
			StringBuffer buf = new StringBuffer();
			
			// Y
			String text = formatter.formatQueryHit(currentQueryIndex, (int)currentQueryKey);
			buf.append(text);
			// The appended NEWLINE plus println's own line end leave an empty line after the
			// heading.
			buf.append(FileHelper.NEWLINE);
			
			writer.println(buf.toString());
			writer.flush();
			
			// Restarts numbering for the new group, so its first detail line is numbered 1.
			hitNumber = 0;
		}
	}


	@Override
	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {

		// Counted here rather than in writeHit, because writeHit does work only when the group
		// changes.
		hitNumber++;

		// Tab summary
		String text = formatter.formatHspSummary(record, parts, hitNumber);
		writer.println(text);

		// Detail
		text = formatter.formatAlignment(record, parts);
		writer.println(text);
	}


}
