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
	protected boolean updateIfChanged() {
		
		// Returns true on the first call only and false on every later call.
		if(used) return false;
		used = true;
		return true;
	}


	@Override
	protected String getQueryLabel() {

		return header;
	}


	@Override
	protected String getDatabaseSummary() {

		return queryName;
	}


	@Override
	protected void finish() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void initialize() throws Exception {

		// Default implementation does nothing
	}


	@Override
	protected void prepare() throws Exception {

		// Default implementation does nothing
	}


	/**
	 * Flushes only: the caller opened the writer (System.out when there is no -o) and closes it.
	 */
	@Override
	protected void closeWriter() throws Exception {

		if(writer != null) {
			writer.flush();
		}
	}


}
