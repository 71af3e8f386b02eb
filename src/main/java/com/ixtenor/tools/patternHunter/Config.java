package com.ixtenor.tools.patternHunter;

public class Config {

	/**
	 * True while a search writes a text report, false while it writes index records; shared by
	 * all code in the process, false until assigned.
	 */
	public static boolean textOutput = false;
	
}
