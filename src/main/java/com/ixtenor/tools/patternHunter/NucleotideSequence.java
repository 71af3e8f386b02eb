package com.ixtenor.tools.patternHunter;

import java.io.BufferedInputStream;
import java.io.IOException;

/** 
 * Nucleotide sequence stored as codon codes for translated searches.
 * Each position holds the code of the codon starting there; negative
 * positions give the reverse complement codon. Codons containing letters
 * other than A, C, G and T get the code of 'X'.
 */

public final class NucleotideSequence 
	extends AbstractAligner 
	implements Cloneable {
	
	/** Number of padding codes appended after a sequence. */
	
	private static int paddingLength;

	/**
	 * Nucleotide symbols; A, C, G and T are coded 0 to 3.
	 */
	
	private static final String nucleotides = "ACGTBDHKMNRSVWY";
	
	
	/** 
	* Amino acid letter for each codon code. Codes 0 to 63 are
	* (first << 4) + (second << 2) + third, with bases coded as in
	* nucleotides; the codes after them stand for unknown codons.
	*/

	private static final String codonTable =
		"KNKNTTTTRSRSIIMIQHQHPPPPRRRRLLLLEDEDAAAAGGGGVVVV"
		+
		"*Y*YSSSS*CWCLFLF"
		+
		"???X???#???#???X";
	
	/**
	 * 80 codes: 64 real codons followed by 16 codes for unknown codons.
	 */
	private static final int codonCount = codonTable.length();
	
	/** Code for codons with one or more unknown characters in the codon. */
	
	private static final byte unknownCode = 
								(byte)codonTable.indexOf('X');
	
	/** Code used to pad the end of a sequence. */
	
	private static final byte padCode =
									 (byte)codonTable.indexOf('#');		
	/** 
	* Index of each codon code's amino acid in the scoring alphabet.
	*/

	
	protected static int [] aminoIndex;
	
	/** Number of U letters read; codons are printed with U when they are common. */
	
	private int uridineCount = 0;
	
    /** Rebuilds the codon to amino acid index table. */
	
	static public void clearScoreMatrix () {
		// aminoIndex is static, so rebuilding it affects every instance.
		aminoIndex = new int [codonCount];
    	for (int i = 0; i < codonCount; i++) 
    		aminoIndex[i] = residueAlphabet.indexOf(codonTable.charAt(i));
	}
    
	/** Clones this object */
	
	@Override
	public Object clone () {	
		NucleotideSequence copy = new NucleotideSequence();
		
		if (residues != null && residues.length > 0) {
			copy.residues = new byte [residues.length];
			// The buffer is copied, so changes to the clone's residues leave this sequence
			// unchanged.
			System.arraycopy(residues, 0, copy.residues, 0, residues.length);
		}
		 
		copy.continued = continued;
     	copy.bytesRead = bytesRead;     	
     	copy.length = length;     	
     	copy.letterCount = letterCount;     	
     	copy.runLength = runLength;     	
     	copy.skippedCount = skippedCount;     	
     	copy.entryCount = entryCount;     	
     	copy.uridineCount = uridineCount;
     	copy.totalLetters = totalLetters;     	
     	copy.addCount = addCount;
		
		return copy;
	}
	
	/** 
	 * Appends one code, doubling the buffer when it is full.
	 */
	
	@Override
	protected void appendCode (byte b) {
		// residues must be non-empty, since doubling a zero-length buffer leaves no room.
		if (length >= residues.length) 
			resizeResidues (residues.length << 1);
		residues[length++] = b;
	}
		
	@Override
	protected void prepareIndex () {
		while (length + paddingLength > residues.length)
			resizeResidues (residues.length << 1);
		for (int i = 0; i < paddingLength; i++) 
			residues[length++] = padCode;
	}
	
	/**
	 * Looks up the entry containing the position; a negative position
	 * is looked up by its complement.
	 */
	
	@Override
	public int findEntryIndex (int position) {
		// ~position maps -1 to 0, -2 to 1, and so on.
		return position < 0 ? super.findEntryIndex(~position) : 
					super.findEntryIndex(position);
	}
		
	/** 
	 * Returns the position relative to the start of the entry
	 * containing it.
	 */
	
	@Override
	public int getAlphabetIndex (int position) {	
		// A negative position keeps its complement form. With entry start 100, position ~105 gives
		// ~5.
		int result = position < 0 ? 
				-getStart(findEntryIndex(~position)) : getStart(findEntryIndex(position));
		return position - result;
	}
		
	/**
	 * Returns the codon code at the given position. Negative positions
	 * give the reverse complement codon.
	 */
	
	@Override
	public int getCode (int i) {
		if (i >= 0) return residues[i];
		// XOR with 0x3f complements all three bases, because A and T, and C and G, are code pairs
		// summing to 3. The next line swaps the first and third bases. Example: ACG is 6, the XOR
		// gives 57, and the swap gives 27, which is CGT. ~i must be at least 2.
		int j = residues[~i-2] ^ 0x3f;
		return (j&0x4C) + ((j&0x3)<<4) + ((j&0x30)>>4);
	}
		
	/** Returns the amino acid index of the codon at the given position */
	
	@Override
	public int residueAt (int i) {
		return aminoIndex[getCode(i)];
	}
		
	/**
	 * Returns the three letters of the codon at the position, or ???
	 * for an unknown codon. T is printed as U when U letters make up
	 * more than a sixteenth of the letters read.
	 */
	
	public String codonString (int position) {
		String result = "";
		int b = getCode(position);
		// Codes from unknownCode up, padding included, print as ???.
		if (b >= unknownCode) return "???";
		
		for (int i = 0; i < 3; i++) {
			// The string is built from the third base back to the first.
			char c = nucleotides.charAt(b&0x3);
			// c++ turns T into U. With 1000 letters read, at least 63 U letters are needed.
			if (uridineCount > totalLetters>>4 && c == 'T') c++;
			result = c+result;
			b >>= 2;
		}
		return result;
	}

	/** Returns the amino acid letter for the given codon code */
	
	@Override
	protected char decodeChar (int i) {
		return codonTable.charAt(i);
	}
	
	/** Returns index of the given character within the symbol set;
	 *  lowercase letters give 4 and U is counted and read as T */
	
	@Override
	protected int encodeChar (char c) {
		// 4 lies outside the A, C, G, T codes 0 to 3, so a stored 4 fails the check in readRecords and
		// its codon becomes unknown.
		if (Character.isLowerCase(c))
			return 4;
		if (c == 'U') {
			uridineCount++;
			c = 'T';
		}
		return nucleotides.indexOf(c);
	}

	/** Returns the number of codon codes */
	
	@Override
	protected int getAlphabetSize () {
		return codonCount;
	}
	
	/** Returns true if the code is a stop codon or not a known codon */
	
	@Override
	public boolean isRepeatCode (int i) {
		if (i < unknownCode && codonTable.charAt(i) != '*') return false;
		return true;
	}

	/** Returns true if the code is the padding code */
	
	@Override
	public boolean isAmbiguous (int i) {
		if (i == padCode) return true;
		return false;
	}
	
	/**
    * Reads a sequence through the base class, then replaces each
    * position of the last entry with the code of the codon starting
    * there. The last two positions are set to the padding code.
    * 
    * @return	the result of the base class read
	* @throws	IOException  If error occurs on input.
    */

	@Override
	public boolean readRecords (BufferedInputStream is, boolean lcMask,
			int letterLimit) throws IOException {
		boolean result = super.readRecords(is, lcMask, letterLimit);

		// Pack each run of three bases into one codon code
		int pos = getStart(entryCount-1);
		int end = getEnd(entryCount-1);
		// In-place packing must run front to back. Each step overwrites residues[pos] but reads
		// pos+1 and pos+2, which still hold single bases.
		for ( ; pos < end-2; pos++) 
			if ((residues[pos]&0xFC) != 0 || (residues[pos+1]&0xFC) != 0 
					|| (residues[pos+2]&0xFC) != 0)
				residues[pos] = unknownCode;
			else
				residues[pos] = (byte)(((residues[pos]&0x3)<<4) + 
					((residues[pos+1]&0x3)<<2) + (residues[pos+2]&0x3));

		// Pad end region 
		for (; pos < end; pos++) residues[pos] = padCode;
		
		return result;
	}
	
	/** 
	 * Returns true if this sequence contents matches those in that sequence.
	 * In addition to base class identity test, here the uridine count must
	 * be equal.
	 */
	
	@Override
	public boolean sameContentAs (SequenceBase that) {
		if (!super.sameContentAs(that)) return false;
		// Once the base test passes, that must be a NucleotideSequence, or the cast throws.
		if (this.uridineCount != ((NucleotideSequence)that).uridineCount) 
			return false;
		return true;
	}
	
	/** 
	* Builds the codon index table and sets the padding length from the
	* maximum gap length and maximum distance between HSPs.
	*/
	
	public NucleotideSequence () {
		aminoIndex = new int[codonCount];
    	for (int i = 0; i < codonCount; i++) 
    		aminoIndex[i] = residueAlphabet.indexOf(codonTable.charAt(i));
    	
    	// paddingLength is static, so the most recently built sequence sets the padding for all
    	// sequences. -L and -t must be applied before construction. Example: maxGapLen 50 and
    	// maxDiagDist 10 give 64.
    	paddingLength = PatternSearch.maxGapLen + PatternSearch.maxDiagDist + 4;
	}
	
}
