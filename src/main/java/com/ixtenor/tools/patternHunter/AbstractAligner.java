package com.ixtenor.tools.patternHunter;

/** Sequences whose residues are scored with a substitution matrix. */

public abstract class AbstractAligner extends SequenceBase {

	/** Width of the search band. */

	static protected final int bandWidth = 20;

	/** The substitution matrix for all of the matching algorithms. */

	static protected ScoringMatrix substitutionMatrix;

	/** This is the set of valid residues for a protein sequence. */

	static protected final String residueAlphabet =

		"ARNDCQEGHILKMFPSTWYV" +		// basic IUB codes
		"??????????????BB?ZZ?????????????????????????" +
		"arndcqeghilkmfpstwyv" +
		"??????????????bb?zz?????????????" +
		"UuXx*#";							// pads and other funnies

	/** Score of any pair involving an ambiguous code. */

	static private final int impossibleScore = -1000000;

	/** Discard the substitution matrix. */

	public static void clearScoreMatrix() {
		substitutionMatrix = null;
	}

	
	/** Initialize the substitution matrix for two sequences from
	scratch.  This should be done only when the substitution matrix
	changes or the search params are changed. */

	public static void buildScoreMatrix (
			ScoringMatrix m, AbstractAligner a, AbstractAligner b)
		{

		substitutionMatrix = m;
		// The table is shared by all sequences, so building it for one pair replaces the scores
		// used by every other pair.
		scoreMatrix = new int [a.getAlphabetSize()][b.getAlphabetSize()];
		for (int i=0; i < a.getAlphabetSize(); ++i)
		for (int j=0; j < b.getAlphabetSize(); ++j) {
			// A pad code on either side scores so low that any segment crossing it falls below the
			// drop-off and ends there.
			if (a.isAmbiguous(i) || b.isAmbiguous(j)) {
				scoreMatrix[i][j] = impossibleScore;
			} else {
				int x = m.columnAlphabet.indexOf(a.decodeChar(i));
				int y = m.rowAlphabet.indexOf(b.decodeChar(j));
				// Residues missing from the matrix alphabet are scored as 'X'.
				if (x == -1)
					x = m.columnAlphabet.indexOf('X');
				if (y == -1)
					y = m.rowAlphabet.indexOf('X');
				scoreMatrix[i][j] = m.scores[x][y];
			}
		  }
	}

	/** Score a match by comparing characters encoded by this object
	at position <TT>i</TT> with a character encoded by <TT>o</TT> at
	position <TT>j</TT>.  For proteins, this depends on the scoring
	matrix. */

	@Override
	public char symbolAt (int i, SequenceBase other, int j) {
		int x = getCode (i);
		int y = other.getCode (j);
		if (isRepeatCode(x) || other.isRepeatCode(y))
			return ' ';
		char rx = decodeChar (x);
		char ry = other.decodeChar (y);
		if (rx == ry)
			return rx;
		return (scoreMatrix [x][y] > 0 ? '+' : ' ');
	}

	
	/** Add together two sequences' scores again a match between the
	one encoded in this object and another one encoded in <TT>o</TT>.
	The two sequences run diagonally across position <TT>i</TT> of this
	one and position <TT>j</TT> of <TT>o</TT>.  The segment is
	<TT>seglen</TT> characters long. */

	@Override
	public int scoreDiagonal (int i, int seglen, SequenceBase other, int j) {
		int sc = 0;
		// Stopping two short of the end keeps the last step, which moves three positions at a
		// time, inside the segment.
		seglen -= 2;
		while (i < seglen) {
			int x = getCode (i);
			int y = other.getCode (i+j);
			sc += scoreMatrix [x][y];
			i += 3;
		}
		return sc;
	}
	
	/** The worker for <TT>findBestSegment</TT>.  Within a given band
	of the comparison matrix and given a known starting point in the
	surface of the matrix, search for the segment of best score.  */

	private Segment2 scanBestSegment (
				int apos, AbstractAligner b, int bpos,
				int minOff, int maxOff, int dropOff,
				PatternSearch parent)
	{
		/* Diagonal offset. */

		int off = bpos - apos;

		/* Scan forward. */

		int bestSc = 0;
		int sc = 0;
		int segStart = apos;
		int segStop = apos;
		int i = apos;
		int x, stop;

		// Positions advance by 3 because each protein residue fills three units of length.
		for ( ; i < maxOff; i += 3) {
			x = getCode (i);
			sc += scoreMatrix [x][b.getCode (i + off)];
			if (sc >= bestSc) {
				bestSc = sc;
				segStop = i + 3;
			} else if (sc <= bestSc - dropOff) {
				break;
			}
		}
		// The caller is told how far the scan reached, one step past the last position read.
		parent.scanEnd = i + 3;

		/* Scan backward. */
		
		sc = bestSc;
		i = apos;
		while ((i -= 3) >= minOff) {
			sc += scoreMatrix [getCode(i)][b.getCode (i + off)];
			if (sc >= bestSc) {
				bestSc = sc;
				segStart = i;
			} else if (sc <= bestSc - dropOff) {
				break;
			}
		}
		// This is the first position not accepted, which is minOff - 3 when the scan runs off the
		// low bound.
		parent.unusedOffset = i;

		/* Return the segment. */

		Segment2 s = Segment2.obtain();
		s.init (segStart, segStop, off, bestSc);
		return s;
	}

	/** Search for the best segment on the diagonal containing
	(apos,bpos).  If the scores drop by the drop-off below the best
	on each side of the search, stop.
	Return the best segment found within the search bounds.  */

	public Segment2 findBestSegment (
		int apos, AbstractAligner b, int bpos, PatternSearch parent)
	{
		/* Diagonal offset and search bounds. */

		int off = bpos - apos;
		int minOff, maxOff;
		// Negative positions address the other strand as ~p, so they run from -length up to -1.
		if (apos >= 0) {
			minOff = 0;
			maxOff = length - 2;
		} else {
			minOff = -length;
			maxOff = -2;
		}
		if (bpos >= 0) {
			// The bounds are narrowed so that i + off also stays inside b on the strand bpos
			// selects.
			minOff = Math.max (minOff, 0 - off);
			maxOff = Math.min (maxOff, b.length - off - 2);
		} else {
			minOff = Math.max (minOff, -b.length - off);
			maxOff = Math.min (maxOff, -off - 2);
		}
	
		/* Search this band. */

		return scanBestSegment (apos, b, bpos,
			minOff, maxOff, SearchParams.dropoff, parent);
	}

	/** Get the residue code at a position. */

	abstract public int residueAt ( int apos );



}
