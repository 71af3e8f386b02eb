/*
 * Abstract plain-text report that writes each record's X side through describeDbHit and its Y side
 * through describeQueryHit. Each HSP is written through formatAlignmentDetails in writeHit, and
 * the alignment through formatAlignment in writeDetail. The header, footer, body and empty-record
 * hooks write nothing.
 */
package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;

public abstract class TextReport extends ReportBase {


	@Override
	protected void writeHeader() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void writeSummary(AlignmentRecord record) throws Exception {

		String text = null;
		
		// X
		int file = record.getFileX();
		// The long length is narrowed to int to match the key parameter of the describe methods.
		int key = (int)record.getSeqXLength();
	 	text = formatter.describeDbHit(file, key);
		writer.println(text);
		
		// Y
		file = record.getFileY();
		// file and key are reused for the Y side once the X line is written.
		key = (int)record.getSeqYLength();
	 	text = formatter.describeQueryHit(file, key);
		writer.println(text);
	}


	@Override
	protected void writeHit(AlignmentRecord record, Hsp parts) throws Exception {

		String text = formatter.formatAlignmentDetails(record, parts);
		writer.println(text);
	}


	@Override
	protected void writeEmpty(AlignmentRecord record) throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void writeDetail(AlignmentRecord record, Hsp parts) throws Exception {

		String text = formatter.formatAlignment(record, parts);
		writer.println(text);
	}


	@Override
	protected void writeFooter() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void writeBody() throws Exception {

		// Default implementation does nothing
	}


}
