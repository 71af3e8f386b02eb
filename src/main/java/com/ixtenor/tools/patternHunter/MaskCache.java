package com.ixtenor.tools.patternHunter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * A SequenceReader that computes a RepeatMask for each sequence it reads.
 * 
 * <p> The masks are written to a binary file of serialized RepeatMask data,
 * along with a text report.  If a binary file from a previous run can be
 * opened when the reader starts, the masks are loaded from it instead of
 * being recomputed.
 */
public class MaskCache extends SequenceReader {
	
	private ObjectInputStream cacheInput;
	private ObjectOutputStream cacheOutput;
	private PrintWriter textOutput;
	private RepeatMaskParam maskParam;
	protected String binaryPath, textPath;
	
	private boolean writeFailed = false;
	private boolean firstRun    = true;
	

	/**
	 * Creates a new mask cache.
	 * 
	 * @param fileName Input file name
	 * @param maskParam The parameters to be used for RepeatMask search
	 */
	public MaskCache(String fileName, RepeatMaskParam maskParam) {
		
		super(fileName);
		this.maskParam = maskParam;
		initPaths();
		
	}
	
	/**
	 * Creates a new mask cache with start and end offsets
	 * 
	 * @param fileName Input file name
	 * @param maskParam The parameters to be used for RepeatMask search
	 * @param start Starting offset for beginning search
	 * @param end Ending offset
	 */
	public MaskCache(String fileName, RepeatMaskParam maskParam, 
					 long start, long end) {
		
		super(fileName, start, end);
		this.maskParam = maskParam;
		initPaths();
		
	}
	
	/**
	 * Paths are keyed on the file and both offsets, so each range has its own cache; for "chr1.fa"
	 * read from 0 to 1000 the binary file is "chr1.fa.0.1000.phmask.bin".
	 */
	private void initPaths() {
		
		binaryPath = 
			fileName + "." + startOffset + "." + endOffset + ".phmask.bin";
		textPath   = 
			fileName + "." + startOffset + "." + endOffset + ".phmask";

		// A reader that failed to open creates no cache files.
		if (!isOpen()) { return; };
		
		FileInputStream cacheFile = null;
		try {
			cacheFile = new FileInputStream(binaryPath);
			// The ObjectInputStream constructor reads the stream header, so a missing, empty or
			// truncated cache file lands in the catch.
			cacheInput = new ObjectInputStream(cacheFile);
		} catch (IOException e) {
			try {
				// Close the raw file here, since no object stream owns it yet.
				if (cacheFile != null) cacheFile.close();
			} catch (IOException e2) {}
			cacheInput = null;
			openOutput();
		}
		
	}

	private void openOutput() {
		
		try {
			cacheOutput =
				new ObjectOutputStream(new FileOutputStream(binaryPath));
		
		} catch (IOException ezpz) {
			cacheOutput = null;
			writeFailed = true;
			System.err.println("Could not open " + binaryPath + 
				               " for output: " + ezpz);			
		}
		
		try {
			textOutput  = new PrintWriter(new FileOutputStream(textPath));
		} catch (IOException e) {
			textOutput  = null;
			System.err.println("Could not open " + textPath + 
				               " for output: " + e);			
		}
		
	}
		
	/**
	 * Reads the next sequence and computes its repeat mask, or loads the mask
	 * from the cache file when one is open.  Computed masks are written to
	 * the cache file, and every mask is written to the text report when one
	 * is open.  If the cache cannot be read on the first sequence, new output
	 * files are opened; a later read failure marks the cache file for
	 * deletion on close.
	 */
	@Override
	public boolean readSequence(SequenceBase sequence,
								boolean lcmask, 
								int group)
	{

		if (!super.readSequence(sequence, lcmask, group)) { return false; }

		// Set before loading or computing, since both take maskParam.
		maskParam.lcmask = lcmask;

		RepeatMask mask = null; 

		if (cacheInput != null) {
			try {
				mask = RepeatMask.load(cacheInput, maskParam,
						               (NucleotideSequence2) sequence,
	                                   sequence.entryCount - 1);
				// A null mask is handled like a read error.
				if (mask == null) { throw new Exception("phmask parameter/sequence mismatch"); }
			} catch (Exception e) {
				try {
					// The input is closed before openOutput truncates the same path.
					cacheInput.close();
				} catch (IOException e2) {}
				cacheInput = null;
				mask = null;
				// Before the first sequence nothing has been written, so a fresh cache can be
				// built. Later, earlier masks were loaded rather than written, so the file is
				// marked for deletion instead.
				if (firstRun) {
					openOutput();
				} else {
					writeFailed = true;
					System.err.println("Error reading " + binaryPath +
							           ": " + e);
				}
			}
		}

		if (mask == null) {
			mask = new RepeatMask();
			mask.findRepeats(maskParam, (NucleotideSequence2) sequence,
					         sequence.entryCount - 1);
		}

		if (cacheOutput != null) {
			try {
				mask.save(cacheOutput);
			} catch (IOException e) {
				try {
					cacheOutput.close();
				} catch (IOException e2) {}
				cacheOutput = null;
				// A partially written cache file is deleted on close.
				writeFailed = true;
				System.err.println("Error writing to " + binaryPath +
						           ": " + e);
			}
		}
		
		// While masks are loaded from the cache no text report is open, so none is written.
		if (textOutput  != null) { mask.writeReport(textOutput); }
		
		mask.maskAll(false);
		// Cleared only after a sequence is fully handled, whether its mask was loaded or computed.
		firstRun = false;

		return true;
	}

	/**
	 * Closes all streams and deletes the cache file if reading or writing
	 * it failed.
	 */
	@Override
	public void close() {
		
		super.close();

		if (textOutput != null) {
			textOutput.close();
			textOutput = null;
		}

		try {
			if (cacheInput != null) {
				cacheInput.close();
				cacheInput = null;
			}
			if (cacheOutput != null) {
				cacheOutput.close();
				cacheOutput = null;
			}
			// Deletion comes after both streams are closed.
			if (writeFailed) {
				File deleteMe = new File (binaryPath);
				if (deleteMe.exists()) { deleteMe.delete(); }
			}
		} catch (IOException e) {
			System.err.println("Error closing " + binaryPath
					           + ": " + e);
		}
		
	}
	
}
