/*
 * Finds partner words for a spaced seed. buildTables precomputes, for each half-word over a
 * 20-letter alphabet, its partner half-words sorted by descending substitution score with
 * cumulative counts per score; these static tables are shared by all instances. search encodes the
 * seed into a base-20 value and splits it into halves, and nextMatch walks the partner pairs whose
 * summed score reaches tolerance, looking each combined word up in params.headTable and following
 * its chain. buildTables must run before search, and search before nextMatch.
 */
package com.ixtenor.tools.patternHunter;

final class SeedTable {

	final static int ALPHABET_SIZE = 20;

	private final WordIndex params;

	/**
	 * Chain links from params: entry baseOffset + p holds the next entry in p's chain, or -1.
	 */
	protected final int nextIndex[];

	protected final int baseOffset;

	private static int modelWeight;

	private static int tolerance;

	private static int firstHalfSize;

	private static int secondHalfSize;

	private static short[][] firstHalfHits;

	private static short[][] secondHalfHits;

	private static int[][] firstHalfBounds;

	private static int[][] secondHalfBounds;

	private static int minOffset;

	private short firstHits[];

	private short secondHits[];

	private int firstBounds[];

	private int secondBounds[];

	/**
	 * Cursor of nextMatch: row indexes firstHits, col indexes secondHits, and index is the
	 * first-half score now being visited.
	 */
	private int row;

	private int col;

	private int index;

	/**
	 * Counts of partners scoring at least index (first half) and at least tolerance - index
	 * (second half).
	 */
	private int firstLimit;

	private int secondLimit;

	private int result;

	SeedTable(WordIndex params) {
		this.params = params;

		baseOffset = params.chainLength;

		nextIndex = params.chainNext;
	}

	/**
	 * Clears the shared lookup tables.
	 */
	public static void reset() {
		modelWeight = 0;
		tolerance = 0;
		firstHalfSize = 0;
		secondHalfSize = 0;
		minOffset = 0;
		// A null firstHalfHits forces the next buildTables call to rebuild.
		firstHalfHits = null;
		secondHalfHits = null;
		firstHalfBounds = null;
		secondHalfBounds = null;
	}

	/**
	 * Builds the shared lookup tables for the given WordIndex, unless they
	 * already exist for the same model weight and tolerance.
	 */
	protected static void buildTables(WordIndex params) {
		if (firstHalfHits == null || params.weightBits != modelWeight || params.length != tolerance) { // missing or parameters changed
			// Weights above 6 are rejected and reported through PatternSearch.logger.
			if (params.weightBits > PatternSearch.MAX_WEIGHT) {
				PatternSearch.logger.sendError("Invalid model weight for hash table: " + params.weightBits);
				PatternSearch.logger.closeStreams();
			}

			modelWeight = params.weightBits;
			tolerance = params.length;
			// The weight splits into floor and ceiling halves, so 5 gives 2 and 3 (400 and 8000
			// words); up to 3, the second half takes the whole weight.
			int firstHalfWeight = modelWeight / 2;
			int secondHalfWeight = (modelWeight + 1) / 2;

			if (modelWeight <= 3) {
				firstHalfWeight = 0;
				secondHalfWeight = modelWeight;
			}

			firstHalfSize = (int) Math.pow(ALPHABET_SIZE, firstHalfWeight);
			secondHalfSize = (int) Math.pow(ALPHABET_SIZE, secondHalfWeight);
			firstHalfHits = new short[firstHalfSize][];
			firstHalfBounds = new int[firstHalfSize][];
			secondHalfHits = new short[secondHalfSize][];
			secondHalfBounds = new int[secondHalfSize][];

			// build the tables
			int minVal = 0;
			int maxVal = 0;
			ScoringMatrix subMatrix = AbstractAligner.substitutionMatrix;
			int columnMap[] = new int[ALPHABET_SIZE];
			int rowMap[] = new int[ALPHABET_SIZE];
			String alphabet = AbstractAligner.residueAlphabet;
			for (int index = 0; index < ALPHABET_SIZE; ++index) {
				columnMap[index] = subMatrix.columnAlphabet.indexOf(alphabet.charAt(index % alphabet.length()));
			}

			for (int index = 0; index < ALPHABET_SIZE; ++index) {
				rowMap[index] = subMatrix.rowAlphabet.indexOf(alphabet.charAt(index % alphabet.length()));
			}

			// Extremes over all 400 letter pairs; starting both at 0 keeps minVal at or below 0
			// and maxVal at or above 0.
			for (int refIndex1 = 0; refIndex1 < ALPHABET_SIZE; ++refIndex1) {
				for (int refIndex2 = 0; refIndex2 < ALPHABET_SIZE; ++refIndex2) {
					minVal = Math.min(minVal, subMatrix.scores[columnMap[refIndex1 % ALPHABET_SIZE]][rowMap[refIndex2 % ALPHABET_SIZE]]);
					maxVal = Math.max(maxVal, subMatrix.scores[columnMap[refIndex1 % ALPHABET_SIZE]][rowMap[refIndex2 % ALPHABET_SIZE]]);
				}
			}

			// No word of this weight can reach tolerance when even maxVal at every letter falls
			// short.
			if (maxVal * modelWeight < tolerance) {
				PatternSearch.logger.sendError("Tolerance is set too high for this model weight.");
				PatternSearch.logger.closeStreams();
			}

			// The lowest half scores that could still reach tolerance if the other half scored
			// maxVal at every letter.
			int minFirstHalfScore = tolerance - maxVal * secondHalfWeight;
			int minSecondHalfScore = tolerance - maxVal * firstHalfWeight;
			minOffset = Math.min(minVal * 3, minFirstHalfScore) - 1;
			int maxOffset = Math.max(maxVal * 3, tolerance - minFirstHalfScore) + 1;
			short[][] tempHits = new short[maxOffset - minOffset + 1][secondHalfSize];
			int[] tempCounts = new int[maxOffset - minOffset + 1];
			int i;
			int j;
			int k;
			int maxScore;
			int score;
			int start;
			int fill;

			// Words are always decoded as three base-20 digits; a shorter half pads with digit 0,
			// and constScore cancels the score[0][0] that each padding pair adds.
			int constScore = (3 - firstHalfWeight) * -subMatrix.scores[columnMap[0]][rowMap[0]];

			for (i = 0; i < firstHalfHits.length; ++i) {
				for (j = 0; j < tempCounts.length; ++j) {
					tempCounts[j] = 0;
				}

				maxScore = 0;

				for (k = 0; k < firstHalfHits.length; ++k) {
					if (subMatrix.scores[columnMap[i % ALPHABET_SIZE]][rowMap[k % ALPHABET_SIZE]] > 0 &&
							subMatrix.scores[columnMap[(i / ALPHABET_SIZE) % ALPHABET_SIZE]][rowMap[(k / ALPHABET_SIZE) % ALPHABET_SIZE]] > 0 &&
							subMatrix.scores[columnMap[i / (ALPHABET_SIZE * ALPHABET_SIZE)]][rowMap[k / (ALPHABET_SIZE * ALPHABET_SIZE)]] > 0) {

						score = constScore +
								subMatrix.scores[columnMap[i % ALPHABET_SIZE]][rowMap[k % ALPHABET_SIZE]] +
								subMatrix.scores[columnMap[(i / ALPHABET_SIZE) % ALPHABET_SIZE]][rowMap[(k / ALPHABET_SIZE) % ALPHABET_SIZE]] +
								subMatrix.scores[columnMap[i / (ALPHABET_SIZE * ALPHABET_SIZE)]][rowMap[k / (ALPHABET_SIZE * ALPHABET_SIZE)]];
						tempHits[score - minOffset][tempCounts[score - minOffset]++] = (short) k;
						maxScore = Math.max(maxScore, score);
					}
				}

				// Entry j - minOffset ends up holding how many partners score at least j; the hits
				// are copied in the same descending order, so the first bounds[j] hits score j or
				// more.
				firstHalfBounds[i] = new int[maxScore - minOffset + 1];
				start = 0;
				fill = 0;

				for (j = maxScore; j >= minFirstHalfScore; --j) {
					fill = firstHalfBounds[i][j - minOffset] = start + tempCounts[j - minOffset];
					start = fill;
				}

				firstHalfHits[i] = new short[firstHalfBounds[i][minFirstHalfScore - minOffset]];
				fill = 0;

				for (j = maxScore; j >= minFirstHalfScore; --j) {
					System.arraycopy(tempHits[j - minOffset], 0, firstHalfHits[i], fill, tempCounts[j - minOffset]);
					fill += tempCounts[j - minOffset];
				}
			}

			// Table for second half of W
			constScore = (3 - secondHalfWeight) * -subMatrix.scores[columnMap[0]][rowMap[0]];

			for (i = 0; i < secondHalfHits.length; ++i) {
				for (j = 0; j < tempCounts.length; ++j) {
					tempCounts[j] = 0;
				}

				// Starts above what a second half can score, so the bounds reach tolerance - s
				// once the first-half score s drops below minFirstHalfScore; that entry is 0, and
				// nextMatch stops there.
				maxScore = tolerance - minFirstHalfScore + 1;

				for (k = 0; k < secondHalfHits.length; ++k) {
					if (subMatrix.scores[columnMap[i % ALPHABET_SIZE]][rowMap[k % ALPHABET_SIZE]] > 0 &&
							subMatrix.scores[columnMap[(i / ALPHABET_SIZE) % ALPHABET_SIZE]][rowMap[(k / ALPHABET_SIZE) % ALPHABET_SIZE]] > 0 &&
							subMatrix.scores[columnMap[i / (ALPHABET_SIZE * ALPHABET_SIZE)]][rowMap[k / (ALPHABET_SIZE * ALPHABET_SIZE)]] > 0) {

						score = constScore +
								subMatrix.scores[columnMap[i % ALPHABET_SIZE]][rowMap[k % ALPHABET_SIZE]] +
								subMatrix.scores[columnMap[(i / ALPHABET_SIZE) % ALPHABET_SIZE]][rowMap[(k / ALPHABET_SIZE) % ALPHABET_SIZE]] +
								subMatrix.scores[columnMap[i / (ALPHABET_SIZE * ALPHABET_SIZE)]][rowMap[k / (ALPHABET_SIZE * ALPHABET_SIZE)]];
						tempHits[score - minOffset][tempCounts[score - minOffset]++] = (short) k;
						maxScore = Math.max(maxScore, score);
					}
				}

				secondHalfBounds[i] = new int[maxScore - minOffset + 1];
				start = 0;
				fill = 0;

				for (j = maxScore; j >= minSecondHalfScore; --j) {
					fill = secondHalfBounds[i][j - minOffset] = start + tempCounts[j - minOffset];
					start = fill;
				}

				secondHalfHits[i] = new short[secondHalfBounds[i][minSecondHalfScore - minOffset]];
				fill = 0;

				for (j = maxScore; j >= minSecondHalfScore; --j) {
					System.arraycopy(tempHits[j - minOffset], 0, secondHalfHits[i], fill, tempCounts[j - minOffset]);
					fill += tempCounts[j - minOffset];
				}
			}
		}
	}

	public int search(AbstractAligner aligner, int index) {
		int seedWord = params.model;
		int shiftedIndex = index;
		int seedValue = 0;

		// Each set bit of the model is a seed position; a clear bit skips 3 positions of index.
		while (seedWord > 0) {
			while ((seedWord & 1) == 0) {
				seedWord >>= 1;
				shiftedIndex += 3;
			}

			// Clearing the set bit lets the next pass shift it out with +3, so every bit moves 3
			// positions: a model of binary 101 reads index and index + 6.
			--seedWord;

			if (aligner.isRepeatCode(aligner.getCode(shiftedIndex))) {
				return -1;
			}

			seedValue = ALPHABET_SIZE * seedValue + (aligner.residueAt(shiftedIndex) & 0x1f);
		}

		// High digits select the first-half word: with 8000 second-half words, value 16005 gives
		// first word 2 and second word 5.
		firstHits = firstHalfHits[seedValue / secondHalfHits.length];
		firstBounds = firstHalfBounds[seedValue / secondHalfHits.length];
		secondHits = secondHalfHits[seedValue % secondHalfHits.length];
		secondBounds = secondHalfBounds[seedValue % secondHalfHits.length];
		// Starts at the first half's best partner score; secondLimit counts the partners that lift
		// the sum to tolerance.
		this.index = firstBounds.length - 1 + minOffset;
		firstLimit = firstBounds[this.index - minOffset];
		secondLimit = secondBounds[tolerance - this.index - minOffset];
		row = 0;
		col = -1;
		result = -1;

		return nextMatch();
	}

	public int nextMatch() {
		if ((result == -1) || ((result = nextIndex[baseOffset + result]) == -1)) {
			while (true) {
				// Lowering index adds the rows that score exactly the new index and shrinks the
				// columns, so each row pairs only with the second-half partners that reach
				// tolerance with its own score.
				if (row >= firstLimit) {
					firstLimit = firstBounds[--index - minOffset];
					secondLimit = secondBounds[tolerance - index - minOffset];

					if (secondLimit <= 0) {
						return -1;
					}

					continue;
				}

				while (++col < secondLimit) {
					// The combined partner word indexes headTable; an entry other than -1 is
					// returned and starts a chain through nextIndex.
					result = params.headTable[firstHits[row] * secondHalfHits.length +
							secondHits[col]];

					if (result != -1) {
						return result;
					}
				}

				// col resets only at the end of a row, so a return mid-row resumes at the next
				// column.
				col = -1;
				++row;
			}
		}

		return result;
	}
}
