/*
 * Query report whose updateIfChanged reports a change once only: the first call returns true and
 * sets used, and every later call returns false. The query label and the database summary are the
 * stored queryHeader and subjectHeader. The finish, initialize and prepare hooks do nothing, and
 * closeWriter flushes the writer without closing it. Without a writer argument, output goes to a
 * new PrintWriter on System.out.
 */
package com.ixtenor.tools.patternHunter.report;

import java.io.PrintWriter;
import java.util.List;

public class OnceReport extends QueryReportBase {


	/**
	 * Stays false until the first updateIfChanged call; reporting again needs a new instance.
	 */
	private boolean used = false;


	public OnceReport(String hitsPath, String indexDir, List querySegments, List subjectSegments, long queryCount, long queryLetters, long subjectCount, long subjectLetters, PrintWriter writer) {

		super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, writer);
		used = false;
	}


	public OnceReport(String hitsPath, String indexDir, List querySegments, List subjectSegments, long queryCount, long queryLetters, long subjectCount, long subjectLetters) {

		super(hitsPath, indexDir, querySegments, subjectSegments, queryCount, queryLetters, subjectCount, subjectLetters, new PrintWriter(System.out));
		used = false;
	}


	@Override
	protected boolean updateIfChanged() {
		
		if(used) return false;
		used = true;
		return true;
	}


	@Override
	protected String getQueryLabel() {

		return queryHeader;
	}


	@Override
	protected String getDatabaseSummary() {

		return subjectHeader;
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

		// The null check lets closeWriter run even when no writer was set.
		if(writer != null) {
			writer.flush();
		}
	}


}
