/*
 * Builds one pairwise alignment column by column and reports its statistics. addColumn scores each
 * column with a substitution score or gap penalties and counts identities, positives and gaps. It
 * then either appends to query, middle and subject line buffers, which flushBlock moves into
 * output whenever a block fills, or run-length encodes letters and gaps when Config.textOutput is
 * false. Static methods solve lambda, entropy and K for a score distribution and keep them, with a
 * search-space cache, in fields shared by all instances; evalueOf and bitScore read them. Calls
 * go: constructor, addColumn per column, finish, then format.
 */
package com.ixtenor.tools.patternHunter;

public class Alignment
{
    /**
     * Finished text blocks collect here through flushBlock; format returns the summary followed by
     * this text.
     */
    public java.lang.StringBuffer output = new java.lang.StringBuffer();
    public java.lang.StringBuffer queryLine = new java.lang.StringBuffer();
    public java.lang.StringBuffer midLine = new java.lang.StringBuffer();
    public java.lang.StringBuffer sbjctLine = new java.lang.StringBuffer();
    /**
     * For a translated alignment with a nucleotide query, holds each codon's residue centred under
     * it, or a blank under a gap; it stays empty otherwise.
     */
    public java.lang.StringBuffer queryTags = new java.lang.StringBuffer();
    public java.lang.StringBuffer sbjctTags = new java.lang.StringBuffer();
    /**
     * Characters in the current unflushed block, adding 4 per translated column and 1 otherwise;
     * addColumn flushes once it reaches lineWidth.
     */
    public int blockLength = 0;
    /**
     * The constructor lowers this to 60 when SearchParams.tally is 0, so a plain block holds 60
     * columns and a translated one 15 (15 × 4 = 60); with 70 a translated block ends after 18
     * columns, as 17 × 4 = 68 is still short.
     */
    public int lineWidth = 70;
    /**
     * Columns counted for the statistics; unlike columns, it skips those where firstNucleotide is
     * set and both sides begin with N.
     */
    public int length = 0;
    public int identities = 0;
    public int positives = 0;
    public int gaps = 0;
    public int gapOpenings = 0;
    public int columns = 0;
    public int score = 0;
    public int queryStart;
    public int sbjctStart;
    private boolean firstNucleotide;
    private boolean translated;
    /**
     * Frame from getAlphabetIndex; unless tally is 1 the constructor moves it one step away from
     * zero, so its sign gives the strand.
     */
    protected int queryFrame;
    protected int sbjctFrame;
    /**
     * Running position, starting at the frame value and advanced by the letters each column
     * consumes; flushBlock prints it less one as a block's end.
     */
    private int queryPos;
    private int sbjctPos;
    private int blockQueryStart;
    private int blockSbjctStart;
    private int queryEnd;
    private int sbjctEnd;
    /**
     * Signed run lengths: positive entries count letters, negative ones gap characters, and signs
     * alternate because each switch of kind flushes the pending run.
     */
    private java.util.List queryGapRuns = null;
    private java.util.List sbjctGapRuns = null;
    /**
     * Pending runs for the two lists; within each list at most one of its pair is nonzero, since
     * starting a run of the other kind records and zeroes it.
     */
    private int pendingQueryRun = 0;
    private int pendingSbjctRun = 0;
    private int pendingSbjctGapRun = 0;
    private int pendingQueryGapRun = 0;
    /**
     * Statistics shared by all instances; infinite lambda and zero K mark them as not yet
     * computed.
     */
    private static double lambdaValue = Double.POSITIVE_INFINITY;
    private static double kValue = 0.0D;
    private static double entropyValue = 0.0D;
    /**
     * NaN means no alpha and beta were supplied, which makes computeSearchSpace use the entropy
     * form of the length correction.
     */
    private static double alphaValue = (0.0D / 0.0D);
    private static double betaValue = (0.0D / 0.0D);
    private static final int bisectIterations = 20;
    private static final int maxTerms = 100;
    private static final double convergenceEps = 1.0E-5D;
    private static final int refineSteps = 5;
    /**
     * True right after a gap column; addColumn charges gapOpen only while it is false.
     */
    private boolean gapOpen = false;
    /**
     * Key of the static search-space cache; the statistics methods set cachedLen1 to -1 to make
     * the next lookup miss.
     */
    private static long cachedLen1;
    private static long cachedLen2;
    private static long cachedLimit1;
    private static long cachedLimit2;
    private static double cachedValue;

    /**
     * Restores the not-yet-computed values, leaving the search-space cache untouched.
     */
    public static void resetStats()
    {
        lambdaValue = Double.POSITIVE_INFINITY;
        kValue = 0.0D;
        entropyValue = 0.0D;
        alphaValue = (0.0D / 0.0D);
        betaValue = (0.0D / 0.0D);
    }

    /**
     * Models a two-score system: after dividing both scores by their gcd, the low score gets
     * probability 0.75 and the high score 0.25. Lambda, entropy and K follow in that order, since
     * computeEntropy reads lambdaValue and computeK reads both. For a finite lambda the mean score
     * must be negative, e.g. 0.75 × -3 + 0.25 × 2 = -1.75.
     */
    public static void estimateParams(int highScore, int lowScore) {
        // New statistics make the cached search space stale.
        cachedLen1 = -1;
        // Example: 4 and -2 give divisor 2, so highNorm 2, lowNorm -1 and a 4-slot array whose
        // slot 0 is score -1 and slot 3 is score 2. Both scores zero would make the divisor 0 and
        // the division throw.
        int divisor = gcd(highScore, lowScore);
        int highNorm = highScore / divisor;
        int lowNorm = lowScore / divisor;
        double[] pos = new double[highNorm - lowNorm + 1];
        pos[0] = 0.75D;
        pos[(highNorm - lowNorm)] = 0.25D;
        solveLambda(pos, lowNorm, highNorm);
        computeEntropy(pos, lowNorm, highNorm);
        computeK(pos, lowNorm, highNorm);
        // Lambda was found for gcd-reduced scores; dividing converts it to raw-score units, so
        // exp(lambda × raw) is unchanged.
        lambdaValue /= divisor;
    }

    /**
     * Uses the stored matrix parameters when present; otherwise derives a score distribution from
     * the 20×20 score table and solves for the statistics as estimateParams does.
     */
    public static void computeStats(ScoringMatrix matrix) {
        cachedLen1 = -1;
        if (matrix.params != null)
        {
            lambdaValue = matrix.params.lambda;
            entropyValue = matrix.params.H;
            kValue = matrix.params.K;
            alphaValue = matrix.params.alpha;
            betaValue = matrix.params.beta;
            return;
        }

        // Starting at 0 keeps lowNorm ≤ 0 ≤ highNorm, which computeK's offset needs; divisor
        // starts at 0 because gcd(x, 0) is |x|, and an all-zero table leaves it 0 so the division
        // throws ArithmeticException.
        int lowest = 0;
        int highest = 0;
        int divisor = 0;

        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                lowest = Math.min(lowest, matrix.scores[i][j]);
                highest = Math.max(highest, matrix.scores[i][j]);
                divisor = gcd(matrix.scores[i][j], divisor);
            }
        }
        int lowNorm = lowest / divisor;
        int highNorm = highest / divisor;
        double[] pos = new double[highNorm - lowNorm + 1];

        // each of the 20x20 residue pairs is taken as equally likely
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                // 0.0025 is 1/400, so slot k ends up holding the fraction of the 400 pairs whose
                // reduced score is k + lowNorm.
                pos[matrix.scores[i][j] / divisor - lowNorm] += 0.0025D;
            }
        }
        solveLambda(pos, lowNorm, highNorm);
        computeEntropy(pos, lowNorm, highNorm);
        computeK(pos, lowNorm, highNorm);
        lambdaValue /= divisor;
    }

    /**
     * Euclid's algorithm with Java's signed remainder, taking the absolute value only at the end:
     * gcd(4, -2) → gcd(-2, 0) → 2, and gcd(0, 0) is 0.
     */
    private static int gcd(int a, int b) {
        if (b == 0)
            return Math.abs(a);
        return gcd(b, a % b);
    }

    /**
     * Finds lambda > 0 where sumWeights equals 1 by bracketing, then bisecting; failing to bracket
     * within 20 doublings leaves lambdaValue infinite.
     */
    private static void solveLambda(double[] pos, int lowest, int highest) {
        double lowBound = 0.0D;
        double highBound = 1.0D;
        lambdaValue = (1.0D / 0.0D);

        int i = 0;
        // Doubles highBound from 1 until the weighted sum reaches 1; each too-small bound becomes
        // the new lowBound, so the root lies between the two.
        for (; (i < 20) && !(sumWeights(pos, lowest, highest, highBound) >= 1.0D); i++) {
            lowBound = highBound;
            highBound *= 2.0D;
        }

        if (i == 20) return;

        // Twenty halvings narrow the bracket to 2^-20 of its width; a [1, 2] bracket ends about
        // 1e-6 wide.
        for (i = 0; i < 20; i++) {
            double mid = (highBound + lowBound) / 2.0D;

            if (sumWeights(pos, lowest, highest, mid) < 1.0D)
                lowBound = mid;
            else
                highBound = mid;
        }

        lambdaValue = ((highBound + lowBound) / 2.0D);
    }

    /**
     * Returns the sum over scores j of pos[j - lowest] × e^(lam × j), building each power by one
     * multiplication from e^(lam × lowest); for a 0.75/0.25 split of -1 and 2 this is 0.75e^-lam +
     * 0.25e^(2lam).
     */
    private static double sumWeights(double[] pos, int lowest, int highest, double lam) {
        double total = 0.0D;
        double factor = Math.exp(lam * lowest);
        double step = Math.exp(lam);

        for (int j = lowest; j <= highest; j++) {
            total += pos[(j - lowest)] * factor;
            factor *= step;
        }

        return total;
    }

    /**
     * Computes H = lambda × Σ j · p_j · e^(lambda · j) with the same incremental powers; it runs
     * before lambda is divided by the gcd, so H pairs reduced scores with reduced lambda.
     */
    private static void computeEntropy(double[] pos, int lowest, int highest) {
        double factor = Math.exp(lambdaValue * lowest);
        double lamFactor = Math.exp(lambdaValue);
        entropyValue = 0.0D;

        for (int j = lowest; j <= highest; j++) {
            entropyValue += j * pos[(j - lowest)] * factor;
            factor *= lamFactor;
        }

        entropyValue *= lambdaValue;
    }

    /**
     * Computes K from the distributions of sums of 1 to 100 independent scores: each length adds
     * (1/len) × (Σ over negative sums of P·e^(lambda·sum) + P(sum ≥ 0)) to total, and the last
     * lines apply K = e^(-2·total) · lambda / (H · (1 − e^(−lambda))).
     */
    private static void computeK(double[] pos, int lowest, int highest) {
        // Slots cover every sum reachable in 100 steps, 100·lowest to 100·highest, and offset maps
        // sum 0 to slot 100·(−lowest); lowest -1 and highest 2 give 301 slots with sum 0 at slot
        // 100.
        double[] accum = new double[100 * (highest - lowest) + 1];
        double[] prev = new double[100 * (highest - lowest) + 1];
        int offset = 100 * -lowest;
        double total = 0.0D;
        double lamFactor = Math.exp(lambdaValue);
        // Before any step the sum is 0 with probability 1.
        accum[offset] = 1.0D;
        // Range of sums reachable after the previous length; it widens by lowest and highest per
        // step.
        int endLow = 0;
        int endHigh = 0;

        for (int len = 1; len <= 100; len++) {
            // Copies the current distribution so the convolution reads old values while accum is
            // rebuilt in place.
            for (int j = endLow; j <= endHigh; j++) {
                prev[(j + offset)] = accum[(j + offset)];
            }

            // Clears exactly the range the new distribution can occupy.
            for (int j = endLow + lowest; j <= endHigh + highest; j++) {
                accum[(j + offset)] = 0.0D;
            }

            // Convolves with the one-step distribution: probability at j moves to j + k with
            // weight pos[k - lowest].
            for (int j = endLow; j <= endHigh; j++) {
                for (int k = lowest; k <= highest; k++) {
                    accum[(j + k + offset)] += prev[(j + offset)] * pos[(k - lowest)];
                }

            }

            endLow += lowest;
            endHigh += highest;
            double sum = 0.0D;
            double factor = Math.exp(lambdaValue * endLow);

            // Negative sums are weighted by e^(lambda·j), with powers built upward from
            // e^(lambda·endLow).
            for (int j = endLow; j < 0; j++) {
                sum += accum[(j + offset)] * factor;
                factor *= lamFactor;
            }

            // Sums of zero or more count with weight 1.
            for (int j = 0; j <= endHigh; j++) {
                sum += accum[(j + offset)];
            }

            double increment;
            total += (increment = sum / len);

            // Stops once a length adds less than 1e-5; otherwise the loop ends after 100 lengths,
            // the most the arrays hold.
            if (increment < 1.0E-5D) break;
        }

        kValue = (Math.exp(-2.0D * total) / entropyValue);
        kValue *= lambdaValue / (1.0D - 1.0D / lamFactor);
    }

    /**
     * Prints about three significant figures with the default locale's NumberFormat: 123.4 →
     * "123", 12.34 → "12.3", 1.234 → "1.23", 0.01234 → "0.012". Values of 99999.5 or more, and
     * those from 9.5e-100 up to 0.00095, use "0E00" (3.2e-7 → "3E-07"). Smaller, negative and NaN
     * inputs give "0.0".
     */
    public static java.lang.String formatSignificant(double x) {
        java.text.NumberFormat fmt = java.text.NumberFormat.getInstance();

        // Grouping off so 12345 prints without a separator.
        fmt.setGroupingUsed(false);

        // Each threshold is a rounding boundary: 99.95 would print as 100.0 with one decimal, so
        // it already takes the integer branch.
        if (x >= 99999.5D) {
            // The exponent pattern needs a DecimalFormat; otherwise fixed strings are returned.
            if (!(fmt instanceof java.text.DecimalFormat)) return "inf";
            ((java.text.DecimalFormat)fmt).applyPattern("0E00");
        }
        else if (x >= 99.95D) {
            fmt.setMaximumFractionDigits(0);
        } else if (x >= 9.995D) {
            fmt.setMaximumFractionDigits(1);
            fmt.setMinimumFractionDigits(1);
        } else if (x >= 0.9995D) {
            fmt.setMaximumFractionDigits(2);
            fmt.setMinimumFractionDigits(2);
        } else if (x >= 0.00095D) {
            fmt.setMaximumFractionDigits(3);
            fmt.setMinimumFractionDigits(3);
        } else if (x >= 9.5E-100D) {
            if (!(fmt instanceof java.text.DecimalFormat)) return "0.0";
            ((java.text.DecimalFormat)fmt).applyPattern("0E00");
        } else {
            return "0.0";
        }

        return fmt.format(x);
    }
    
    /**
     * Reads entry starts, frames and ends for both sequences at the starting positions queryPach
     * and sbjctPach, and sets up empty gap-run state.
     */
    public Alignment(SequenceBase query, int queryPach, SequenceBase sbjct, int sbjctPach)
    {
        if (SearchParams.tally == 0) this.lineWidth = 60;
        this.queryStart = query.findEntryIndex(queryPach);
        this.sbjctStart = sbjct.findEntryIndex(sbjctPach);
        this.queryFrame = query.getAlphabetIndex(queryPach);
        this.sbjctFrame = sbjct.getAlphabetIndex(sbjctPach);
        // Ends are lengths less one; the block below adds the one back unless tally is 1.
        this.queryEnd = (query.getLength(this.queryStart) - 1);
        this.sbjctEnd = (sbjct.getLength(this.sbjctStart) - 1);
        this.sbjctStart += sbjct.addCount - sbjct.entryCount;
        // firstNucleotide needs a NucleotideSequence2 query; translated holds when either side is
        // a NucleotideSequence, whose columns are codons.
        this.firstNucleotide = (query instanceof NucleotideSequence2);
        this.translated = ((query instanceof NucleotideSequence)||(sbjct instanceof NucleotideSequence));

        // With tally other than 1, frames move one step from zero: 0 → 1, 2 → 3, -1 → -2. As
        // positions start at the frame, a plus-strand alignment in frame 0 shows its first
        // position as 1, and flushBlock's ~ turns a minus-strand -2 into 1 too.
        if (SearchParams.tally != 1) {
            this.queryEnd += 1;
            this.sbjctEnd += 1;

            if (this.queryFrame >= 0)
                this.queryFrame += 1;
            else {
                this.queryFrame -= 1;
            }
            if (this.sbjctFrame >= 0)
                this.sbjctFrame += 1;
            else {
                this.sbjctFrame -= 1;
            }

        }

        // Starting positions at the frame makes queryPos − queryFrame in format equal the letters
        // consumed.
        this.queryPos = this.queryFrame;
        this.sbjctPos = this.sbjctFrame;
        this.queryGapRuns = new java.util.ArrayList();
        this.pendingQueryRun = 0;
        this.pendingSbjctRun = 0;
        this.sbjctGapRuns = new java.util.ArrayList();
        this.pendingSbjctGapRun = 0;
        this.pendingQueryGapRun = 0;
    }

    /**
     * Appends one column built from the residue or codon at queryPach and sbjctPach, where
     * queryGaps and sbjctGaps give how many trailing letters of each side are gaps. It updates
     * score and counters, writes text or gap runs, advances positions and flushes a full block.
     */
    public void addColumn(SequenceBase query, int queryPach, int queryGaps, SequenceBase sbjct, int sbjctPach, int sbjctGaps)
    {
        char symbol = ' ';
        java.lang.String queryCodon;
        java.lang.String sbjctCodon;
        if ((query instanceof NucleotideSequence))
            queryCodon = ((NucleotideSequence)query).codonString(queryPach);
        else {
            queryCodon = query.getResidue(queryPach) + "";
            // A single-residue side is either one letter or one gap, so any positive gap count
            // becomes 1.
            queryGaps = queryGaps > 0 ? 1 : 0;
        }

        if ((sbjct instanceof NucleotideSequence))
            sbjctCodon = ((NucleotideSequence)sbjct).codonString(sbjctPach);
        else {
            sbjctCodon = sbjct.getResidue(sbjctPach) + "";
            sbjctGaps = sbjctGaps > 0 ? 1 : 0;
        }

        // Gap letters replace the tail of the codon: a 3-letter codon with 1 gap keeps 2 letters
        // and gets one '-'. When Config.textOutput is false, letter and gap runs are recorded instead
        // of text.
        if ((queryGaps != 0) || (sbjctGaps != 0)) {
            // gapCol first holds the letters kept before the gaps, later the loop index.
            int gapCol;
            // For each side, records the kept letters and then the gaps; a gap-free side is all
            // letters. A codon with 2 gaps records 1 letter, then 2 gap characters.
            if (!Config.textOutput) {
                if (queryGaps == 0)
                    recordQueryGap(queryCodon.length(), 0);
                else {
                    gapCol = queryCodon.length() - queryGaps;
                    if (gapCol > 0) recordQueryGap(gapCol, 0);
                    recordQueryGap(0, queryGaps);
                }
                if (sbjctGaps == 0)
                    recordSbjctGap(sbjctCodon.length(), 0);
                else {
                    gapCol = sbjctCodon.length() - sbjctGaps;
                    if (gapCol > 0) recordSbjctGap(gapCol, 0);
                    recordSbjctGap(0, sbjctGaps);
                }

            }

            // The gap-filled codon keeps its original width, so text columns stay lined up.
            queryCodon = queryCodon.substring(0, queryCodon.length() - queryGaps);
            for (gapCol = 0; gapCol < queryGaps; gapCol++) queryCodon = queryCodon + '-';
            sbjctCodon = sbjctCodon.substring(0, sbjctCodon.length() - sbjctGaps);
            for (gapCol = 0; gapCol < sbjctGaps; gapCol++) sbjctCodon = sbjctCodon + '-';

            // The open penalty gapOpen is charged once per run of gap columns. Every gap column,
            // the first included, also pays gapExtend when each translated side's gap is a whole
            // number of codons, and offset otherwise. A three-column protein gap costs gapOpen +
            // 3*gapExtend.
            if (!this.gapOpen) {
                this.score -= SearchParams.gapOpen;
                this.gapOpenings += 1;
            }
            this.gapOpen = true;
            // a gap that is not a whole codon in a translated sequence costs more
            if (((queryGaps % 3 == 0) || (!(query instanceof NucleotideSequence)))
                    && ((sbjctGaps % 3 == 0) || (!(sbjct instanceof NucleotideSequence))))
                this.score -= SearchParams.gapExtend;
            else
                this.score -= SearchParams.offset;
        }
        else {
            // Any gap-free column ends the run, so the next gap pays gapOpen again.
            this.gapOpen = false;
            // The mid-line symbol comes from symbolAt; the score adds the static matrix entry for
            // the two residue codes.
            symbol = query.symbolAt(queryPach, sbjct, sbjctPach);
            this.score += SequenceBase.scoreMatrix[query.getCode(queryPach)][sbjct
                    .getCode(sbjctPach)];

            // Gap-free columns add a letter run of each side's full width to both run lists.
            if (!Config.textOutput) {
                recordQueryGap(queryCodon.length(), 0);
                recordSbjctGap(sbjctCodon.length(), 0);
            }
        }

        if (Config.textOutput) {
            if (this.translated) {
                // The separator goes between translated columns but not before a block's first,
                // since flushBlock empties queryLine.
                java.lang.String space = this.queryLine.length() > 0 ? " " : "";

                if ((query instanceof NucleotideSequence)) {
                    this.queryLine.append(space + queryCodon);
                    // The tag line centres the translated residue under its 3-letter codon, or a
                    // blank under a gapped codon.
                    this.queryTags.append(space + " " + (queryGaps > 0 ? ' ' : query.getResidue(queryPach)) + " ");
                }
                else
                {
                    // A protein residue is padded to codon width so both lines keep 4 characters
                    // per column, matching blockLength += 4.
                    this.queryLine.append(space + " " + queryCodon + " ");
                }

                if ((sbjct instanceof NucleotideSequence)) {
                    this.sbjctLine.append(space + sbjctCodon);
                    this.sbjctTags.append(space + " " + (sbjctGaps > 0 ? ' ' : sbjct.getResidue(sbjctPach)) + " ");
                }
                else
                {
                    this.sbjctLine.append(space + " " + sbjctCodon + " ");
                }

                this.midLine.append(space + " " + symbol + " ");
            } else {
                this.queryLine.append(queryCodon);
                this.sbjctLine.append(sbjctCodon);
                this.midLine.append(symbol);
            }

        }

        this.columns += 1;

        // With firstNucleotide false every column counts; otherwise a column is skipped only when
        // both first letters are N or n.
        if ((!this.firstNucleotide) || 
          (Character.toUpperCase(queryCodon.charAt(0)) != 'N') || 
          (Character.toUpperCase(sbjctCodon.charAt(0)) != 'N'))
        {
          this.length += 1;
          // '+' counts as positive but not identity, '|' as identity but not positive, any other
          // nonblank symbol as both, and a blank as neither.
          if ((symbol != ' ') && (symbol != '+')) this.identities += 1;
          if ((symbol != ' ') && (symbol != '|')) this.positives += 1;
          // A gap column adds 1 to gaps whatever its number of gap letters.
          this.gaps += ((queryGaps == 0 && sbjctGaps == 0) ? 0 : 1);
        }

        // A block's first column records the positions its labels start from.
        if (this.blockLength == 0) {
          this.blockQueryStart = this.queryPos;
          this.blockSbjctStart = this.sbjctPos;
        }

        // Positions move by letters only: a codon with one gap advances 2.
        this.queryPos += queryCodon.length() - queryGaps;
        this.sbjctPos += sbjctCodon.length() - sbjctGaps;
        this.blockLength += (this.translated ? 4 : 1);
        if (this.blockLength >= this.lineWidth) flushBlock();

    }

    /**
     * Flushes the last partial block and closes any pending gap runs; format needs this first,
     * since only flushed blocks reach output. Afterwards the line buffers are null, so addColumn
     * with text output, or reset, throws NullPointerException.
     */
    public void finish()
    {
        flushBlock();

        this.sbjctTags = null;
        this.queryTags = null;

        this.sbjctLine = null;
        this.midLine = null;
        this.queryLine = null;
        if (!Config.textOutput) {
            // A (0, 0) call records whichever run is still pending.
            recordQueryGap(0, 0);
            recordSbjctGap(0, 0);
        }
    }

    // effective search space with edge-effect length correction, cached per sequence pair sizes
    private static double computeSearchSpace(SequenceBase query, SequenceBase sbjct)
    {
        // The cache is static and keyed on both sequences' addCount and totalLetters, so all
        // alignments share it; estimateParams and computeStats clear it.
        if ((cachedLen1 == query.addCount) && (cachedLen2 == sbjct.addCount) && 
          (cachedLimit1 == query.totalLetters) && (cachedLimit2 == sbjct.totalLetters))
        {
          return cachedValue;
        }

        cachedLen1 = query.addCount;
        cachedLen2 = sbjct.addCount;
        cachedLimit1 = query.totalLetters;
        cachedLimit2 = sbjct.totalLetters;

        // hcap is the length correction; hlo caps it at the smaller of the two mean sequence
        // lengths (letters per addCount) less 1/K.
        double hcap = 0.0D;
        double hlo = Math.min((double)cachedLimit1 / cachedLen1 - 1.0D / kValue, 
          (double)cachedLimit2 / cachedLen2 - 1.0D / kValue);

        // Each round sets effective lengths to max(count, letters − count × hcap), then hcap =
        // ln(K·len1·len2) / H + 0.5, or alpha/lambda · ln(K·len1·len2) + beta + 0.5 when alpha is
        // known. With K 0.1, H 0.5, alpha NaN, one 300-letter query and 10 subjects totalling
        // 50000 letters: hlo is 290, hcap goes 0 → 28.94 → 28.73 and settles, rounds to 29, and
        // the space is 271 × 49710 = 13471410.
        for (int iter = 0; iter < 5; iter++) {
          double len1 = Math.max(cachedLen1, cachedLimit1 - cachedLen1 * hcap);
          double len2 = Math.max(cachedLen2, cachedLimit2 - cachedLen2 * hcap);

          if (!Double.isNaN(alphaValue)) {
            hcap = Math.log(kValue * len1 * len2) * alphaValue / lambdaValue + betaValue + 
              0.5D;
          }
          else {
            hcap = Math.log(kValue * len1 * len2) / entropyValue + 0.5D;
          }

          // Clamping at either bound ends the iteration early.
          if (hcap < 0.0D) {
            hcap = 0.0D;
            break;
          }

          if (hcap > hlo) {
            hcap = hlo;
            break;
          }
        }

        // hcap and both effective lengths are rounded to whole numbers, half up for positive
        // values.
        hcap = (int)(hcap + 0.5D);
        double effectiveLen1 = (int)(Math.max(cachedLen1, cachedLimit1 - cachedLen1 * hcap) + 0.5D);
        double effectiveLen2 = (int)(Math.max(cachedLen2, cachedLimit2 - cachedLen2 * hcap) + 0.5D);

        return cachedValue = effectiveLen1 * effectiveLen2;
    }

    /**
     * Expect value E = search space × K × e^(−lambda × score); it reads the static statistics, so
     * one of the statistics methods must run first.
     */
    public static double evalueOf(int score, SequenceBase query, SequenceBase sbjct)
    {
        return computeSearchSpace(query, sbjct) * kValue * Math.exp(-lambdaValue * score);
    }

    /**
     * Bits = (lambda × score − ln K) / ln 2; lambda 0.267, K 0.041 and score 50 give (13.35 +
     * 3.19) / 0.693 ≈ 23.9.
     */
    public static double bitScore(int rawScore)
    {
        return (lambdaValue * rawScore - Math.log(kValue)) / Math.log(2.0D);
    }

    public double computeExpect(SequenceBase query, SequenceBase sbjct)
    {
        return evalueOf(this.score, query, sbjct);
    }

    public double getBitScore() {
        return bitScore(this.score);
    }

    public int getScore() {
        return this.score;
    }

    public int getScaledScore() {
        return SearchParams.unscale(this.score);
    }

    public int getIdentities() {
        return this.identities;
    }

    public int getLength() {
        return this.length;
    }

    public int getPositives() {
        return this.positives;
    }

    public int getGaps() {
        return this.gaps;
    }

    /** Gap-free columns whose letters differ (counted columns that are neither gaps nor identities). */
    public int getMismatches() {
        return this.length - this.identities - this.gaps;
    }

    /** Number of gap runs. */
    public int getGapOpenings() {
        return this.gapOpenings;
    }

    /**
     * Integer percentages truncate: 2 of 3 gives 66; an empty alignment gives 0 instead of
     * dividing by zero.
     */
    public int getIdentityPercent() {
        return this.length > 0 ? 100 * this.identities / this.length : 0;
    }

    public int getPositivePercent() {
        return this.length > 0 ? 100 * this.positives / this.length : 0;
    }

    public int getGapPercent() {
        return this.length > 0 ? 100 * this.gaps / this.length : 0;
    }

    public int getColumns() {
        return this.columns;
    }

    public boolean isFirstNucleotide() {
        return this.firstNucleotide;
    }

    public boolean isTranslated() {
        return this.translated;
    }

    public int getQueryFrame() {
        return this.queryFrame;
    }

    public int getSbjctFrame() {
        return this.sbjctFrame;
    }

    public int getQueryPos() {
        return this.queryPos;
    }

    public int getSbjctPos() {
        return this.sbjctPos;
    }

    public int getBlockQueryStart() {
        return this.blockQueryStart;
    }

    public int getBlockSbjctStart() {
        return this.blockSbjctStart;
    }

    public int getQueryStart() {
        return this.queryStart;
    }

    public int getSbjctStart() {
        return this.sbjctStart;
    }

    /**
     * Clears text buffers, counters and the gap-open state, but not positions, frames, block
     * starts or gap-run lists, so later columns continue from the current positions.
     */
    public void reset() {
        this.output.setLength(0);
        this.queryLine.setLength(0);
        this.midLine.setLength(0);
        this.sbjctLine.setLength(0);
        this.blockLength = 0;
        this.score = 0;
        this.columns = 0;
        this.gaps = 0;
        this.gapOpenings = 0;
        this.identities = 0;
        this.positives = 0;
        this.length = 0;
        this.queryTags.setLength(0);
        this.sbjctTags.setLength(0);
        this.gapOpen = false;
    }

    /**
     * Moves the buffered lines into output, then empties them. Tally 0 prints labelled Query and
     * Sbjct lines with start and end positions and indents the other lines to the label width;
     * tally 1 prints the bare lines; other tally values and non-text output only clear the
     * buffers.
     */
    public void flushBlock()
    {
        if (this.blockLength > 0) {
            if (Config.textOutput) {
                if (SearchParams.tally == 0) {
                    // On the minus strand ~ maps stored position p to −p − 1, e.g. −5 → 4.
                    int queryOrigin = this.queryFrame < 0 ? ~this.blockQueryStart : this.blockQueryStart;
                    int sbjctOrigin = this.sbjctFrame < 0 ? ~this.blockSbjctStart : this.blockSbjctStart;
                    StringBuffer queryLabel = new StringBuffer("Query: " + queryOrigin + ' ');
                    StringBuffer sbjctLabel = new StringBuffer("Sbjct: " + sbjctOrigin + ' ');
                    // Labels are padded to the largest end's digit count plus 8: with ends up to
                    // 1234, "Query: 1 " grows to 12 characters.
                    String pos = Math.max(this.queryEnd, this.sbjctEnd) + "";

                    while (queryLabel.length() < pos.length() + 8) queryLabel.append(' ');
                    while (sbjctLabel.length() < pos.length() + 8) sbjctLabel.append(' ');

                    // The end is the last position consumed, one below the running position.
                    int queryEndPos = this.queryFrame < 0 ? ~(this.queryPos - 1) : this.queryPos - 1;
                    int sbjctEndPos = this.sbjctFrame < 0 ? ~(this.sbjctPos - 1) : this.sbjctPos - 1;

                    this.output.append(queryLabel.toString());
                    this.output.append(this.queryLine.toString());
                    this.output.append(" " + queryEndPos + SearchParams.lineSeparator);

                    if (this.queryTags.length() > 0) {
                        for (int i = 0; i < queryLabel.length(); i++) this.output.append(' ');
                        this.output.append(this.queryTags + SearchParams.lineSeparator);
                    }

                    for (int i = 0; i < queryLabel.length(); i++) this.output.append(' ');
                    this.output.append(this.midLine + SearchParams.lineSeparator);

                    if (this.sbjctTags.length() > 0) {
                        for (int i = 0; i < queryLabel.length(); i++) this.output.append(' ');
                        this.output.append(this.sbjctTags + SearchParams.lineSeparator);
                    }

                    this.output.append(sbjctLabel.toString());
                    this.output.append(this.sbjctLine.toString());
                    this.output.append(" " + sbjctEndPos + SearchParams.lineSeparator + SearchParams.lineSeparator + SearchParams.lineSeparator);
                } else if (SearchParams.tally == 1) {
                    this.output.append(this.queryLine + SearchParams.lineSeparator);
                    if (this.queryTags.length() > 0) {
                        this.output.append(this.queryTags + SearchParams.lineSeparator);
                    }
                    this.output.append(this.midLine + SearchParams.lineSeparator);
                    if (this.sbjctTags.length() > 0) {
                        this.output.append(this.sbjctTags + SearchParams.lineSeparator);
                    }
                    this.output.append(this.sbjctLine + SearchParams.lineSeparator + SearchParams.lineSeparator);
                }

            }

            this.queryLine.setLength(0);
            this.midLine.setLength(0);
            this.sbjctLine.setLength(0);
            this.queryTags.setLength(0);
            this.sbjctTags.setLength(0);
            this.blockLength = 0;
        }
    }

    /**
     * Builds the header for this alignment and appends output. Tally 0 gives bits, raw score,
     * expect, identities, optional positives and gaps, and strands; tally 1 gives one compact line
     * index:(queryFrame,sbjctFrame)<query letters,subject letters>score E=...; other tally values
     * return an empty string.
     */
    public String format(int index, SequenceBase query, SequenceBase sbjct) {
        StringBuffer summary = new StringBuffer();

        if (SearchParams.tally == 0) {
            summary.append(SearchParams.lineSeparator + " Score = " + formatSignificant(getBitScore()) + " bits");
            summary.append(" (" + SearchParams.unscale(this.score) + ")");
            summary.append(", Expect = " + formatSignificant(computeExpect(query, sbjct)) + SearchParams.lineSeparator);
            summary.append(" Identities = " + this.identities + "/" + this.length);
            summary.append(" (" + getIdentityPercent() + "%)");

            // Positives and Gaps parts are left out when their counts are zero.
            if (this.positives != 0) {
                summary.append(", Positives = " + this.positives + "/" + this.length);
                summary.append(" (" + getPositivePercent() + "%)");
            }

            if (this.gaps != 0) {
                summary.append(", Gaps = " + this.gaps + "/" + this.length);
                summary.append(" (" + getGapPercent() + "%)");
            }

            summary.append(SearchParams.lineSeparator);

            // Each strand comes from the sign of its frame.
            if ((this.firstNucleotide) || (this.translated)) {
                summary.append(" Strand = ");
                summary.append(this.queryFrame < 0 ? "Minus" : "Plus");
                summary.append(" / ");
                summary.append(this.sbjctFrame < 0 ? "Minus" : "Plus");
                summary.append(SearchParams.lineSeparator + SearchParams.lineSeparator);
            }

            summary.append(SearchParams.lineSeparator);
        } else {
            if (SearchParams.tally != 1) return "";

            summary.append(index + "");
            summary.append(":(" + this.queryFrame + "," + this.sbjctFrame);
            // Position minus frame is the letters consumed on each side.
            summary.append(")<" + (this.queryPos - this.queryFrame) + "," + 
              (this.sbjctPos - this.sbjctFrame) + ">");
            summary.append(SearchParams.unscale(this.score) + "");
            summary.append(" E=" + formatSignificant(computeExpect(query, sbjct)) + SearchParams.lineSeparator);
        }

        return summary.toString() + this.output.toString();
    }

    /**
     * Run-length encodes the query line: the first argument is a letter count, the second a gap
     * count, and (0, 0) flushes. Calls (6,0), (1,0), (0,2), (3,0), (0,0) give [7, −2, 3].
     */
    private void recordQueryGap(int queryLen, int sbjctLen) {
        if ((queryLen > 0) && (sbjctLen == 0)) {
            if (this.pendingSbjctRun > 0) {
                this.queryGapRuns.add(new java.lang.Integer(-this.pendingSbjctRun));
                this.pendingSbjctRun = 0;
                this.pendingQueryRun = queryLen;
            } else {
                this.pendingQueryRun += queryLen;
            }
        }
        else if ((queryLen == 0) && (sbjctLen > 0)) {
            if (this.pendingQueryRun > 0) {
                this.queryGapRuns.add(new java.lang.Integer(this.pendingQueryRun));
                this.pendingQueryRun = 0;
                this.pendingSbjctRun = sbjctLen;
            } else {
                this.pendingSbjctRun += sbjctLen;
            }
        }

        // Only one pending count can be nonzero here, so at most one entry is added.
        if ((queryLen == 0) && (sbjctLen == 0)) {
            if (this.pendingQueryRun > 0) {
                this.queryGapRuns.add(new java.lang.Integer(this.pendingQueryRun));
                this.pendingQueryRun = 0;
            } else if (this.pendingSbjctRun > 0) {
                this.queryGapRuns.add(new java.lang.Integer(-this.pendingSbjctRun));
                this.pendingSbjctRun = 0;
            }
        }
    }

    /**
     * Returns the list itself; it holds the final run only after finish.
     */
    public java.util.List getQueryGaps() {
        return this.queryGapRuns;
    }

    /**
     * Same encoding for the subject line: positive entries for letters passed as the first
     * argument, negative for gaps passed as the second.
     */
    private void recordSbjctGap(int queryLen, int sbjctLen) {
        if ((queryLen > 0) && (sbjctLen == 0)) {
            if (this.pendingQueryGapRun > 0) {
                this.sbjctGapRuns.add(new java.lang.Integer(-this.pendingQueryGapRun));
                this.pendingQueryGapRun = 0;
                this.pendingSbjctGapRun = queryLen;
            } else {
                this.pendingSbjctGapRun += queryLen;
            }
        }
        else if ((queryLen == 0) && (sbjctLen > 0)) {
            if (this.pendingSbjctGapRun > 0) {
                this.sbjctGapRuns.add(new java.lang.Integer(this.pendingSbjctGapRun));
                this.pendingSbjctGapRun = 0;
                this.pendingQueryGapRun = sbjctLen;
            } else {
                this.pendingQueryGapRun += sbjctLen;
            }
        }

        if ((queryLen == 0) && (sbjctLen == 0)) {
            if (this.pendingSbjctGapRun > 0) {
                this.sbjctGapRuns.add(new java.lang.Integer(this.pendingSbjctGapRun));
                this.pendingSbjctGapRun = 0;
            } else if (this.pendingQueryGapRun > 0) {
                this.sbjctGapRuns.add(new java.lang.Integer(-this.pendingQueryGapRun));
                this.pendingQueryGapRun = 0;
            }
        }
    }

    /**
     * Returns the list itself; it holds the final run only after finish.
     */
    public java.util.List getSbjctGaps() {
        return this.sbjctGapRuns;
    }
}
