package com.ixtenor.tools.patternHunter;

public class Config {

	/**
	 * Shared by all code in the process; false until assigned.
	 */
	public static boolean enabled = false;
	
}
