/*
 * Tabular report that writes one block per distinct pair of Y file and Y length key. writeSummary
 * returns early when the record's pair equals lastYFile and lastYKey. Otherwise it prints the
 * title, the Y description, a blank gap and the text from buildMatch. writeDetail then prints a
 * numbered summary line and the alignment for each HSP. At each new block, lastHitId and
 * lastHitOffset are set to -1 and hitNumber to 0.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import java.io.PrintWriter;
import java.util.List;

public class SummaryReport extends SimpleMatchSearch {



	public SummaryReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength, writer);
	}


	public SummaryReport(String indexPath, String dataPath, List queryPaths, List subjectPaths, int programType, int variant, boolean hasLabel, String label, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength) {

		super (indexPath, dataPath, queryPaths, subjectPaths, programType, variant, hasLabel, label, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength);
	}


	@Override
	protected boolean isTabular() {

		return true;
	}


	@Override
	protected void writeSummary(AlignmentRecord record) throws Exception {

		int yFile = record.getFileY();
		// The Y file index and the Y length together form the group key.
		long yKey = record.getSeqYLength();
				
		// If Y changed
		if(lastYFile == yFile && lastYKey == yKey) {

			// Already wrote group
			return;
		}
		
		// The pair is recorded before printing, so a repeated key such as file 1 with key 300
		// twice prints the block only once.
		lastYFile = yFile;
		lastYKey = yKey;
				
		// Reset ids
		lastHitId = -1;
		lastHitOffset = -1;

		// Group header
		writer.println(title);
		
		// Y range
		String text = formatter.describeQueryHit(lastYFile, (int)lastYKey);
		writer.println(text);
		// Printing NEWLINE with println adds that line end plus its own, which gives a blank gap
		// before the match text.
		writer.println(FileHelper.NEWLINE);
		
		// Match
		String matchText = buildMatch(lastYFile, lastYKey);
		// buildMatch receives the stored pair, which at this point equals the current record's
		// pair.
		writer.println(matchText);
		
		hitNumber = 0;
	}


	@Override
	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {

		// Counted in writeDetail because this class does not override writeHit; the first detail
		// after a new block gets 1.
		hitNumber++;
		
		// Tab summary
		String text = formatter.formatHspSummary(record, parts, hitNumber);
		writer.println(text);

		// Detail
		text = formatter.formatAlignment(record, parts);
		writer.println(text);
	}


}
