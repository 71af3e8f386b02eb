package com.ixtenor.tools.patternHunter;

import java.io.BufferedInputStream;
import java.io.IOException;

/** A sequence of DNA. */
final public class NucleotideSequence2 extends SequenceBase
		implements Cloneable
{
	
	/** Copy this sequence, including its residues. */
	
	@Override
	public Object clone() {
		// Copies the residues into a new array so the clone can be changed without touching this
		// sequence.
		NucleotideSequence2 s = new NucleotideSequence2();
		if (residues != null && residues.length > 0) {
			s.residues = new byte [residues.length];
			System.arraycopy (residues, 0, s.residues, 0, residues.length);
		}
		s.continued = continued;
		s.bytesRead = bytesRead;
		s.length = length;
		s.letterCount = letterCount;
		s.runLength = runLength;
		s.skippedCount = skippedCount;
		s.entryCount = entryCount;
		s.uracilCount = uracilCount;
		s.totalLetters = totalLetters;
		s.addCount = addCount;
		return s;		
	}
	
	/** Return a new NucleotideSequence without any residues or
	records in it but with the same "state". */
	public NucleotideSequence2 copyState() {
		NucleotideSequence2 s = new NucleotideSequence2();
		s.continued = continued;
		s.bytesRead = bytesRead;
		s.length = length;
		s.letterCount = letterCount;
		s.runLength = runLength;
		s.skippedCount = skippedCount;
		s.entryCount = entryCount;
		s.uracilCount = uracilCount;
		s.totalLetters = totalLetters;
		s.addCount = addCount;
		return s;
	}
	
	/** Flag bit for lower case residue codes. */
	static protected final int caseFlag = 0x20;	// flag for lower case

	/** Character code for padding. */
	
	static private final byte gapCode = 0x40;
	
	/** Bits that mark a gap or ambiguous residue code. */
	
	static private final int voidMask = 0x7c;
	
	/** Score of any pair involving a code beyond the residue codes,
	such as padding. */
	
	static private final int impossibleScore = -1000000;
	
	/** Number of trailing pad characters needed at the end of a DNA
	sequence, so that it won't run over the end of its storage space
	while searching for maximum-scoring segments.  It is set when a
	sequence is constructed. */
	
	static private int paddingLength;
	
	/** List of all nucleotide codes as the are stored in the residues.
	Note that U is converted to T on input. */
	
	static private final String nucleotideCodes = "ACGTBDHKMNRSVWY";
	
	/** Letter for each residue code.  Codes with equal low two bits
	stand for the same base, so equality testing can be done on the
	basis of the low two bits of a residue code. */
	
	static private final String extendedCodes =
		"ACGTMMKKRYRYWSSWVVBBHHDDDBVHNNNN" +		// upper case
		"acgtmmkkryrywsswvvbbhhdddbvhnnnn" +		// lower case
		"#??#";										// pads and other funnies

	static private final int codeCount = extendedCodes.length();
	
	/** Look up the group number for a residue code.  Groups are
	numbered in the order of nucleotideCodes. */
	
	static private final int[] codeGroup;
	
	/** Look up the member codes of a group number. */
	
	static private final int[][] groupMembers;
	
	static {
		// Indexed by code; the literals are octal, so 010 is code 8. Entries left unset (0 and
		// 040) fall into group 0, A.
		codeGroup = new int [64];
		codeGroup [ 01] = 01;	// C
		codeGroup [ 02] = 02;	// G
		codeGroup [ 03] = 03;	// T
		codeGroup [ 04] = 8;	// M
		codeGroup [ 05] = 8;	// M
		codeGroup [ 06] = 7;	// K
		codeGroup [ 07] = 7;	// K
		codeGroup [ 010] = 10;	// R
		codeGroup [ 011] = 14;	// Y
		codeGroup [ 012] = 10;	// R
		codeGroup [ 013] = 14;	// Y
		codeGroup [ 014] = 13;	// W
		codeGroup [ 015] = 11;	// S
		codeGroup [ 016] = 11;	// S
		codeGroup [ 017] = 13;	// W
		codeGroup [ 020] = 12;	// V
		codeGroup [ 021] = 12;	// V
		codeGroup [ 022] = 4;	// B
		codeGroup [ 023] = 4;	// B
		codeGroup [ 024] = 6;	// H
		codeGroup [ 025] = 6;	// H
		codeGroup [ 026] = 5;	// D
		codeGroup [ 027] = 5;	// D
		codeGroup [ 030] = 5;	// D
		codeGroup [ 031] = 4;	// B
		codeGroup [ 032] = 12;	// V
		codeGroup [ 033] = 6;	// H
		codeGroup [ 034] = 9;	// N
		codeGroup [ 035] = 9;	// N
		codeGroup [ 036] = 9;	// N
		codeGroup [ 037] = 9;	// N
		codeGroup [ 041] = 01;	// c
		codeGroup [ 042] = 02;	// g
		codeGroup [ 043] = 03;	// t
		codeGroup [ 044] = 8;	// m
		codeGroup [ 045] = 8;	// m
		codeGroup [ 046] = 7;	// k
		codeGroup [ 047] = 7;	// k
		codeGroup [ 050] = 10;	// r
		codeGroup [ 051] = 14;	// y
		codeGroup [ 052] = 10;	// r
		codeGroup [ 053] = 14;	// y
		codeGroup [ 054] = 13;	// w
		codeGroup [ 055] = 11;	// s
		codeGroup [ 056] = 11;	// s
		codeGroup [ 057] = 13;	// w
		codeGroup [ 060] = 12;	// v
		codeGroup [ 061] = 12;	// v
		codeGroup [ 062] = 4;	// b
		codeGroup [ 063] = 4;	// b
		codeGroup [ 064] = 6;	// h
		codeGroup [ 065] = 6;	// h
		codeGroup [ 066] = 5;	// d
		codeGroup [ 067] = 5;	// d
		codeGroup [ 070] = 5;	// d
		codeGroup [ 071] = 4;	// b
		codeGroup [ 072] = 12;	// v
		codeGroup [ 073] = 6;	// h
		codeGroup [ 074] = 9;	// n
		codeGroup [ 075] = 9;	// n
		codeGroup [ 076] = 9;	// n
		codeGroup [ 077] = 9;	// n
		// Each member code's low two bits give one possible base, which buildScoreTable uses to
		// count overlap.
		groupMembers = new int [][] {			// in the order of nucleotideCodes
			new int[] { 0 },					// A
			new int[] { 1 },					// C
			new int[] { 2 },					// G
			new int[] { 3 },					// T
			new int[] { 25,18,19 },				// B
			new int[] { 24,22,23 },				// D
			new int[] { 20,21,27 },				// H
			new int[] { 6,7 },					// K
			new int[] { 4,5 },					// M
			new int[] { 28,29,30,31 },			// N
			new int[] { 8,10 },					// R
			new int[] { 13,14 },				// S
			new int[] { 16,17,26 },				// V
			new int[] { 12,15 },				// W
			new int[] { 9,11 }					// Y
			};
	}
	
	
	/** Build the score matrix from the match and mismatch scores.
	Unless <TT>strict</TT> is set, any pair with a lower case code
	scores as a mismatch. */
	
	public static void buildScoreTable (int match, int mismatch, boolean strict)
	{
		scoreMatrix = new int[codeCount][codeCount];
		for (int i=0; i < codeCount; ++i) {
			for (int j=0; j < codeCount; ++j) {
				// 0100 is octal 64, so pad codes score as impossible against everything.
				if (i >= 0100 || j >= 0100)
				{
					scoreMatrix[i][j] = impossibleScore;
				}
				else if (! strict && ((i & caseFlag) != 0 || (j & caseFlag) != 0)) {
					scoreMatrix[i][j] = mismatch;
				}
				else if ((i & 07 << 2) == 07 << 2  && (j & 07 << 2) == 07 << 2) {
					scoreMatrix[i][j] = 0;
				} else {
					int[] ixe = groupMembers[codeGroup[i]];
					int[] jxe = groupMembers[codeGroup[j]];
					int x = 0;
					int y = 0;
					for (int k=0; k < ixe.length; ++k)
						x |= 1 << (ixe[k] & 3);
					for (int k=0; k < jxe.length; ++k)
						y |= 1 << (jxe[k] & 3);
					x &= y;
					int xcount = 0;
					for ( ; x != 0 ; ++xcount)
						x &= x-1;
					// Scores by the share of member pairs that agree. For example, R against A
					// overlaps in one base of 2 x 1 pairs, so z = 18 and the score is the midpoint
					// of match and mismatch.
					int z = 36 * xcount / (ixe.length * jxe.length);
					scoreMatrix[i][j] = (z * match + (36-z) * mismatch) / 36;
				}
			}
		}
	}
	
	
	/** Score a match by comparing characters encoded by this object
	at position <TT>i</TT> with a character encoded by <TT>o</TT> at
	position <TT>j</TT>.  For nucleotides, the residue is strictly
	matched. */
	
	@Override
	public char symbolAt (int i, SequenceBase other, int j) {
		int x = getCode (i);
		int y = other.getCode (j);
		if (SearchParams.countMaskedMatches) {
			// With this flag set, lower case codes are shown like upper case ones.
			x &= ~ caseFlag;
			y &= ~ caseFlag;
		}
		if (this.isRepeatCode(x) || other.isRepeatCode(y))
			return ' ';
		// Equal low two bits mean the same base.
		return (((x ^ y) & 03) == 0 ? '|' : ' ');
	}
	
	/** Add together two sequences' scores again a match between the
	one encoded in this object and another one encoded in <TT>o</TT>.
	The two sequences run diagonally across position <TT>i</TT> of this
	one and position <TT>j</TT> of <TT>o</TT>.  The segment is
	<TT>seglen</TT> characters long.  Negative positions are read from
	the complementary strand. */
	
	@Override
	public int scoreDiagonal (
				int i, int seglen, SequenceBase other, int j
			)
	{ int sc = 0;
	  if (i >= 0) {
		if (i+j >= 0) {
			// For negative positions, ~p gives the index on the forward strand and ^3 gives the
			// complementary base.
			for ( ; i < seglen; ++i) {
				sc += scoreMatrix[residues[i]][other.residues[i+j]];
			}
		} else {
			for ( ; i < seglen; ++i) {
				sc += scoreMatrix[residues[i]][other.residues[~(i+j)]^03];
			}
		}
	  } else {
		if (i+j >= 0) {
			for ( ; i < seglen; ++i) {
				sc += scoreMatrix[residues[~i]^03][other.residues[i+j]];
			}
		} else {
			for ( ; i < seglen; ++i) {
				sc += scoreMatrix[residues[~i]^03][other.residues[~(i+j)]^03];
			}
		}
	  }
	  return sc;
	}
	
	/** Search the forward diagonal containing (apos,bpos) for the
	segment of best score. */
	
	public Segment2 alignForward (
		int apos, NucleotideSequence2 b, int bpos, SearchEngine coords)
	{ int minXoff, maxXoff;
	  int off = bpos - apos;
	  // Keeps i + off inside b for every i tested.
	  maxXoff = Math.min (length, b.length - off);
	  minXoff = Math.max (0, 0 - off);
	  return findBestForward (apos, b, bpos, minXoff, maxXoff,
		  SearchParams.dropoff, coords);
    }
	
	/** The worker for alignForward.  Within a given band
	of the comparison matrix, search for the segment of best score. */
	
	private Segment2 findBestForward (
						int apos, NucleotideSequence2 bseq, int bpos,
						int xlo, int xhi, int dropoff, SearchEngine coords
					)
	{
		int maxA = xhi;
		int off = bpos - apos;
		int bestSc = 0;
		int sc = 0;
		int segStart = apos;
		int segStop = apos;
		/* Scan forward. */
		int i = apos;

		for ( ; i < maxA; ++i) {
			sc += scoreMatrix [residues[i]][bseq.residues[i + off]];
			if (sc >= bestSc) {
				bestSc = sc;
				segStop = i+1;
			} else if (sc <= bestSc - dropoff) {
				break;
			}
		}
		if (coords != null ) {
			// Records one past the last position tested, for the caller.
			coords.scratch = i + 1;
		}
		/* Scan backward. */
		
		sc = bestSc;
		i = apos;
		for ( ; --i >= xlo; ) {
			sc += scoreMatrix [residues[i]][bseq.residues[i + off]];
			if (sc >= bestSc) {
				bestSc = sc;
				segStart = i;
			} else if (sc <= bestSc - dropoff) {
				break;
			}
		}
		if (coords != null) {
			// The first position not accepted, which can be one below xlo.
			coords.seedLimit = i;
		}
		Segment2 s = Segment2.obtain();
		s.init (segStart, segStop, off, bestSc);
		return s;
	}

	/** Search the diagonal containing (apos,bpos), with this sequence
	read on the complementary strand, for the segment of best score.
	If the scores drop by the drop-off below the best on each side
	of the search, stop.  When <TT>b</TT> is this sequence, the search
	is limited so that each pair is scanned only once. */
	
	public Segment2 alignReverse (
		int apos, NucleotideSequence2 b, int bpos, SearchEngine coords)
	{ int minXoff, maxXoff;
	  int off = bpos - apos;
	  maxXoff = Math.min (0, b.length - off);
	  minXoff = Math.max (-length, 0 - off);
	  if (this == b) {
		// On a self-comparison, only half of the positions are searched, so a palindromic pair is
		// not scored twice.
		minXoff = Math.max (minXoff, (apos - bpos - 1) / 2);
	  }
	  return findBestReverse (apos, b, bpos, minXoff, maxXoff,
		  SearchParams.dropoff, coords);
    }
	
	/** The worker for alignReverse.  Within a given band
	of the comparison matrix, search for the segment of best score. */
	
	private Segment2 findBestReverse (
						int apos, NucleotideSequence2 bseq, int bpos,
						int xlo, int xhi, int dropoff, SearchEngine coords
					)
	{
		int maxA = xhi;
		int off = bpos - apos;
		int bestSc = 0;
		int sc = 0;
		int segStart = apos;
		int segStop = apos;
		/* Scan forward. */
		int i = apos;

		for ( ; i < maxA; ++i) {
			// Reads this sequence on the complementary strand.
			sc += scoreMatrix [residues[~i]^03][bseq.residues[i + off]];
			if (sc >= bestSc) {
				bestSc = sc;
				segStop = i+1;
			} else if (sc <= bestSc - dropoff) {
				break;
			}
		}
		if (coords != null ) {
			coords.scratch = i + 1;
		}
		/* Scan backward. */
		
		sc = bestSc;
		i = apos;
		for ( ; --i >= xlo; ) {
			sc += scoreMatrix [residues[~i]^03][bseq.residues[i + off]];
			if (sc >= bestSc) {
				bestSc = sc;
				segStart = i;
			} else if (sc <= bestSc - dropoff) {
				break;
			}
		}
		if (coords != null) {
			coords.seedLimit = i;
		}
		Segment2 s = Segment2.obtain();
		s.init (segStart, segStop, off, bestSc);
		return s;
	}

	/** Append a residue code to this object.  No transformation is
	done.  The <TT>residues</TT> array is doubled if necessary. */
	
	@Override
	protected void appendCode (byte ch) {
		// Doubles the array as needed, so appends take constant time on average.
		if (length >= residues.length)
			resizeResidues (2 * residues.length);
		residues[length++] = ch;
	}
	
	/** Add padding at the end of the residue array, appropriate for
	nucleotide matrices. */
	
	@Override
	protected void prepareIndex() {
		// The pads let a scan run past the last residue into impossible scores instead of past the
		// end of the array.
		while (length + paddingLength > residues.length)
			resizeResidues (2 * residues.length);
		for (int k=0; k < paddingLength; ++k)
			residues [length++] = gapCode;
	}
	
	/** Return the entry number for a position in the nucleotide sequence.
	Negative positions are mapped with ~ before using the base class. */

	@Override
	public int findEntryIndex (int apos) {
		if (apos < 0)
			apos = ~apos;
		return super.findEntryIndex (apos);
	}
	
	/** Get the position within an entry for the app'th character. */

	@Override
	public int getAlphabetIndex (int apos) {
		int x;
		if (apos < 0)
			x = - getStart (findEntryIndex (apos));
		else
			x = getStart (findEntryIndex (apos));
		return apos - x;
	}

	/** Get a nucleotide residue code.  This takes a normal nucleotide
	position, and transforms it if it's in the backward sense. */

	@Override
	public int getCode (int apos) {
		return apos >= 0 ?
				(int) residues[apos] : (int) (residues [~apos] ^ 03);
	}
	
	/** Convert a code into a character.  This is just lookup into
	extendedCodes, but T is shown as U when uracil made up more than
	a sixteenth of the letters read. */
	
	@Override
	protected char decodeChar (int aa) {
		char ch = extendedCodes.charAt(aa);
		// 'U' comes right after 'T' in the character set, so ++ turns T into U and t into u.
		if (uracilCount > totalLetters >> 4) {
			if (ch == 'T' || ch == 't')
				++ch;
		}
		return ch;
	}
	
	/** Convert a character into a residue code, returning -1 if it's
	invalid.  This is a lookup into nucleotideCodes; ambiguous letters
	are mapped to a random member code of their group. */
	
	@Override
	protected int encodeChar (char ch) {
		int xchar = 0;
		if (Character.isLowerCase(ch)) {
			xchar |= caseFlag;
			ch = Character.toUpperCase(ch);
		}
		if (ch == 'U') {
			// Counts each U and u read, for decodeChar and sameContentAs.
			++uracilCount;
			ch = 'T';
		}
		int cp = nucleotideCodes.indexOf(ch);
		if (cp == -1)
			return cp;
		if (cp < 4)
			return cp + xchar;
		int[] table = groupMembers[cp];
		// The ambiguity is kept in the code's group while the low bits hold one chosen base.
		return xchar + table[SearchParams.randomBelow(table.length)];
	}
	
	/** The size of the alphabet is the length of extendedCodes.
	All of the possible codes, including gaps, are listed. */
	
	@Override
	protected int getAlphabetSize() {
		return codeCount;
	}
	
	/** Test for a residue code being a gap or ambig. */
	
	@Override
	public boolean isRepeatCode (int aa) {
		return (aa & voidMask) != 0;
	}
	
	/** Is a residue code ambiguous? */
	
	@Override
	public boolean isAmbiguous (int aa) {
		return (aa == gapCode);
	}

	/** Read the records from the input file and compile them.
	Signal success, failure or no more records. */
	
	@Override
	public boolean readRecords (BufferedInputStream s,
					boolean caseSens, int pageSize
				)
		throws IOException
	{ boolean more = super.readRecords (s, caseSens, pageSize);
	  return more;
	}
	
	/** Returns true if this sequence is the same as the other object.
	For a nucleotide, all the fields inherited from the base class
	are valid.  One more field is added, the count of uracil
	characters (u and U), which are considered to be equivalent
	to T and t. */
	
	@Override
	public boolean sameContentAs (SequenceBase o) {
		return super.sameContentAs (o)
		    && uracilCount
			== ((NucleotideSequence2) o).uracilCount;
	}

	private int uracilCount = 0;

	public NucleotideSequence2() {
		super();
		paddingLength = SearchEngine.maxGapLength + SearchEngine.maxDist + 4;
	}

	public NucleotideSequence2 (SequenceBase s) {
		super (s);
		paddingLength = SearchEngine.maxGapLength + SearchEngine.maxDist + 4;
	}
}
