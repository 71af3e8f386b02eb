package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

public class QueryReport extends QueryReportBase {



	public QueryReport(String title, String databaseName, List queryPaths, List subjectPaths, long score, long init1, long init2, long gap, PrintWriter writer) {

		super(title, databaseName, queryPaths, subjectPaths, score, init1, init2, gap, writer);
	}


	public QueryReport(String title, String databaseName, List queryPaths, List subjectPaths, long score, long init1, long init2, long gap) {

		super(title, databaseName, queryPaths, subjectPaths, score, init1, init2, gap, new PrintWriter(System.out));
	}


	/**
	 * Reports a new query only when recordIndex or databaseName differs from the values recorded
	 * on the previous true return.
	 */
	@Override
	protected boolean hasNextQuery() {

		// Return true only when the current record differs from the last one seen
		
		if(lastRecordIndex == recordIndex && lastDatabaseName == databaseName) {
			
			return false;
		}
		
		// Records the current state so a repeat call with unchanged values returns false.
		lastRecordIndex = recordIndex;
		lastDatabaseName = databaseName;
        lastWindowSize = windowSize;
		lastHasLabel = hasLabel;
		return true;
	}


	@Override
	protected String describeQuery() {

		 // Produces text of the form "Query= <text> (<n> letters)", e.g. "Query= abc (3 letters)".
		 StringBuffer text = new StringBuffer();

		 text.append("Query= ");
		 text.append(queryText);
		 text.append(" (");
		 text.append(queryLength);
		 text.append(" letters");
		 text.append(")");
		 
		 return text.toString();
	}


	@Override
	protected String getQueryName() {

		return queryName;
	}


	@Override
	protected void finish() throws Exception {

	}


	@Override
	protected void begin() throws Exception {

		// Do nothing
	}


	@Override
	protected void writeHeader() throws Exception {

		// Do nothing
	}


	@Override
	protected void closeWriter() throws Exception {

		// Closes the writer and clears it so later calls skip the close.
		PrintWriter defaultWriter = new PrintWriter(System.out);
		
		if(writer != null && writer != defaultWriter) {
			writer.close();
			writer = null;
		}
	}


}
