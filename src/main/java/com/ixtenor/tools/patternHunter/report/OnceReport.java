package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

/**
 * Report that runs its single query exactly once.
 */
public class OnceReport extends QueryReportBase {


	private boolean used = false;


	public OnceReport(String title, String databaseName, List queryPaths, List subjectPaths, long minimumScore, long init1, long init2, long gap, PrintWriter writer) {

		super(title, databaseName, queryPaths, subjectPaths, minimumScore, init1, init2, gap, writer);
		used = false;
	}


	public OnceReport(String title, String databaseName, List queryPaths, List subjectPaths, long minimumScore, long init1, long init2, long gap) {

		super(title, databaseName, queryPaths, subjectPaths, minimumScore, init1, init2, gap, new PrintWriter(System.out));
		used = false;
	}


	@Override
	protected boolean hasNextQuery() {
		
		// Returns true on the first call only and false on every later call.
		if(used) return false;
		used = true;
		return true;
	}


	@Override
	protected String describeQuery() {

		return title;
	}


	@Override
	protected String getQueryName() {

		return queryName;
	}


	@Override
	protected void finish() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void begin() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void writeHeader() throws Exception {

		// Default implementation does nothing
	}


	/**
	 * Closes the writer and clears it so later calls skip the close.
	 */
	@Override
	protected void closeWriter() throws Exception {

		PrintWriter defaultWriter = new PrintWriter(System.out);
		
		if(writer != null && writer != defaultWriter) {
			writer.close();
			writer = null;
		}
	}


}
