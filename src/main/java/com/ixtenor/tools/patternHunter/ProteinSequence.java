package com.ixtenor.tools.patternHunter;

import java.io.BufferedInputStream;
import java.io.IOException;

/** A protein sequence. */

final public class ProteinSequence extends AbstractAligner implements Cloneable {
	
	/** Copy this sequence, including its residues and code counts. */
	
	@Override
	public Object clone() { 
		ProteinSequence s = new ProteinSequence();
		if (residues != null && residues.length > 0) {
			s.residues = new byte [residues.length];
			System.arraycopy (residues, 0, s.residues, 0, residues.length);
		}
		if (codeCounts != null && codeCounts.length > 0) {
			s.codeCounts = new int [codeCounts.length];
			System.arraycopy (codeCounts, 0, s.codeCounts, 0, codeCounts.length);
		}
		s.continued = continued;
		s.bytesRead = bytesRead;
		s.length = length;
		s.letterCount = letterCount;
		s.runLength = runLength;
		s.skippedCount = skippedCount;
		s.entryCount = entryCount;
		s.totalLetters = totalLetters;
		s.addCount = addCount;
		return s;
	}
	
	/** Return position cut points up to length 'len'.  These fall only
	on codon boundaries. */
	
	@Override
	int[] computeCutPoints (int len) {
		int[] x = super.computeCutPoints (len);
		for (int k=0; k < x.length; ++k)
			x[k] = x[k] / 3 * 3;
		return x;
	}

	/** Codes from this value up are not scored as residues. */
	
	static private final int maxCode = 64;

	/** Score used for pairs with an inter-protein gap. */
	
	static private final int impossibleScore2 = -1000000;
	
	/** Ambiguous letters; each is mapped at random to its own code or
	the next one. */
	
	static private final String ambiguousLetters = "BbZz";
	
	/** Number of residue codes. */
	
	static private final int alphabetLength = residueAlphabet.length();

	/** Number of trailing pad characters needed at the end of a FASTA
	protein sequence, so that it won't run over the end of its storage
	space while searching for maximum-scoring segments. */
	
	static private int paddingLength;

	/** These are the codes for the pad character.  Since they are in the
	alphabet, they must be marked explicitly as ambiguous. */
	
	static private final byte paddingCode
		= (byte) residueAlphabet.indexOf('#');

	/** Count the number of times that each residue appears in this sequence. */
	private int[] codeCounts;

	/** Append a residue code.  Each residue occupies 3 positions of
	the length. */

	@Override
	protected void appendCode (byte ch) {
		// residues is indexed by length/3, since length counts three units per residue.
		if (length/3 >= residues.length)
			resizeResidues (2 * residues.length);
		residues[length/3] = ch;
		length += 3;
		// codeCounts must be allocated first, which readRecords does.
		codeCounts[ch]++;
	}
	
	/** Add padding at the end of the residue array, appropriate for an
	amino acid matrix. */
	
	@Override
	protected void prepareIndex() {
		while (length/3 + paddingLength > residues.length)
			resizeResidues (2 * residues.length);
		// paddingLength counts length units, so this writes about paddingLength/3 pad residues.
		for (int k=0; k < paddingLength; k += 3) {
			residues [length/3] = paddingCode;
			length += 3;
		}
	}

	/** Re-define <TT>getLength</TT> so that it counts residues.  Note
	that the addresses in the <TT>residues</TT> array are 3* this
	length. */

	@Override
	public int getLength (int j) {
		return super.getLength(j) / 3;
	}
	
	/** Residue count, zero based, within its entry. */
	
	@Override
	public int getAlphabetIndex (int apos) {
		return (apos - getStart (findEntryIndex (apos))) / 3;
	}

	
	/** Get a code. All of the positions are in multiples of 3. */
	
	@Override
	public int getCode (int apos) { return residues [apos/3]; }

	/** Get the residue code at a position. */

	@Override
	public int residueAt (int apos) { return getCode (apos); }
	
	/** Test for a residue code being lower case or otherwise not
	scored as a residue. */
	
	@Override
	public boolean isRepeatCode (int aa) { return aa >= maxCode; }
	
	/** Is code aa ambiguous? */

	@Override
	public boolean isAmbiguous (int aa) { return aa == paddingCode; }
	
	/** Convert a residue code into a character. */
	
	@Override
	protected char decodeChar (int aa) {
		return residueAlphabet.charAt(aa);
	}
	
	/** Convert an ASCII character into a residue code, returning -1 if
	it's invalid.  The ambiguous amino acids (B and Z) are mapped at
	random to one of two codes. */
	
	@Override
	protected int encodeChar (char ch) {
		int i = residueAlphabet.indexOf(ch);
		// '?' marks places in the alphabet that no input letter maps to.
		if (i == -1 || residueAlphabet.charAt(i) == '?')
			return -1;
		if (ambiguousLetters.indexOf(ch) != -1)
			i += SearchParams.randomBelow (2);
		return i;
	}
	
	/** The size of the alphabet is the length of the alphabet list string. */
	
	@Override
	protected int getAlphabetSize() {
		return alphabetLength;
	}
	
	/** Return the frequency of the given code. */
	
	public double frequencyOf (int aa) {
		// Gives NaN or infinity when letterCount is 0.
		return (double) codeCounts[aa] / letterCount;
	}

	/** Read the records from the input file and compile them.
	Signal success, failure or no more records. */
	
	@Override
	public boolean readRecords (BufferedInputStream s,
					boolean lcMask, int letterLimit
				)
		throws IOException
	{
		codeCounts = new int [alphabetLength];
		return super.readRecords (s, lcMask, letterLimit);
	}

	public ProteinSequence() {
		super();
		// Static field, so this sets the padding for every protein sequence.
		paddingLength = PatternSearch.maxGapLen + PatternSearch.maxDiagDist + 4;
	}
}
