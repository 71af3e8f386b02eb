package com.ixtenor.tools.patternHunter;

/**
 * Class to contain a range of integers.
 */
public class IntRange
{
	/**
	 * Leaves start and end at zero.
	 */
	public IntRange()
	{
	}

	/**
	 * End point of range.
	 */
	public int end;

	public int start;

	/**
	 * Formats as start, a space, then end, e.g. "3 9".
	 */
	public String toString()
	{
		return start + " " + end;
	}
}
