/*
 * Opens a whole file or a byte range of it, passes the stream to a sequence's readRecords once per
 * call until no records remain or an error occurs, and then closes it. Errors are printed and end
 * reading rather than being thrown.
 */
package com.ixtenor.tools.patternHunter;

import com.jalvetra.util.RangeInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *	Reads sequence records from a file.
 */
public class SequenceReader
{
	/** Sequence file being read */

	private BufferedInputStream input;

	/** True if input file is still open. */

	private boolean open;

	protected String fileName;
	
	protected long startOffset = 0;
	
	protected long endOffset = 0;
	
	public SequenceReader (String name)
	{
		fileName = name;
		
		try {
			input = new BufferedInputStream (new FileInputStream (fileName));
			open = true;
		} catch (IOException e) {
			System.err.println ("Could not open " + fileName + ": " + e);
			open = false;
			input = null;
		}
	}

	public SequenceReader (String name, long start, long end)
	{
		fileName = name;
		startOffset = start;
		endOffset = end;
		
		try {
			// Only the bytes from start to end are read, so several readers can split one file.
			input = new RangeInputStream (new FileInputStream (fileName), start, end);
			open = true;
		} catch (IOException e) {
			System.err.println ("Could not open " + fileName + ": " + e);
			open = false;
			input = null;
		}
	}

	public boolean readSequence (
				SequenceBase seq, boolean rigorous, int bufsize
			)
	{
		if (! open)
			return false;
		
		try {
			// The batch just read still returns true even when readRecords reports no more
			// records; the call after it returns false.
			open = seq.readRecords (input, rigorous, bufsize);
		} catch (IOException e) {
			System.err.println ("Error reading " + fileName + ": " + e);
			open = false;
			return false;
		}
		
		return true;
	}
	
	/** Close the file. */

	public void close ()
	{
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
			System.err.println ("Error closing " + fileName + ": " + e);
		}
		// Cleared even if close failed.
		input = null;
		open = false;
	}

	public final boolean isOpen ()
	{
		return open;
	}
}
