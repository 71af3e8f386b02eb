package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

public class QueryReport extends QueryReportBase {



	public QueryReport(String hitsPath, String indexDir, List querySegments, List subjectSegments, long queryCount, long queryLetters, long subjectCount, long subjectLetters, PrintWriter writer) {

		super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, writer);
	}


	public QueryReport(String hitsPath, String indexDir, List querySegments, List subjectSegments, long queryCount, long queryLetters, long subjectCount, long subjectLetters) {

		super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, new PrintWriter(System.out));
	}


	/**
	 * Reports a new query only when queryFile or queryIndex differs from the values recorded on the
	 * previous true return.
	 */
	@Override
	protected boolean updateIfChanged() {

		// Return true only when the current record differs from the last one seen
		
		if(lastQueryFile == queryFile && lastQueryIndex == queryIndex) {
			
			return false;
		}
		
		// Records the current state so a repeat call with unchanged values returns false.
		lastQueryFile = queryFile;
		lastQueryIndex = queryIndex;
        lastDbFile = dbFile;
		lastDbIndex = dbIndex;
		return true;
	}


	@Override
	protected String getQueryLabel() {

		 // Produces text of the form "Query= <text> (<n> letters)", e.g. "Query= abc (3 letters)".
		 StringBuffer text = new StringBuffer();

		 text.append("Query= ");
		 text.append(title);
		 text.append(" (");
		 text.append(querySize);
		 text.append(" letters");
		 text.append(")");
		 
		 return text.toString();
	}


	@Override
	protected String getDatabaseSummary() {

		return subjectHeader;
	}


	@Override
	protected void finish() throws Exception {

	}


	@Override
	protected void initialize() throws Exception {

		// Do nothing
	}


	@Override
	protected void prepare() throws Exception {

		// Do nothing
	}


	@Override
	protected void closeWriter() throws Exception {

		// Flushes only: the caller opened the writer (System.out when there is no -o) and closes it.
		if(writer != null) {
			writer.flush();
		}
	}


}
