/*
 * Runs a translated sequence comparison from the command line and adapts the shared PatternSearch
 * and SearchParams settings to the base search driver. parseArguments stores each option in an
 * instance field, and those fields start from the static defaults. initSearch resets all static
 * search state, clears the pools and score tables, and then copies the fields back into the
 * statics. search and runSearch then point PatternSearch's logger and progress at this instance's
 * pipe and hand the query and subject files to PatternSearch. Because the settings live in static
 * fields shared by the whole process, the last initSearch call decides what any later search uses.
 */
package com.ixtenor.tools.patternHunter;

import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.ixtenor.tools.patternHunter.report.FileHelper;

/**
 * PatternHunter console program for comparing translated DNA sequences.
 */

public class TransPHunterConsole extends AbstractPatternSearch {
 
    /**
     * Field initializers run when the instance is built, so each setting begins as the static
     * default current at that moment and is changed only by parseArguments.
     */
    private int xDropoff = SearchParams.dropoff;
    private boolean queryIsProtein = PatternSearch.queryProtein;
    private boolean subjectIsProtein = PatternSearch.subjectProtein;

    private int modelBits = PatternSearch.modelIndex;
    private int modelWeight = PatternSearch.modelWeight;
    private int seedMin = PatternSearch.modelBase;
    private int seedMax = PatternSearch.modelCount;
    private boolean twoHitMode = PatternSearch.doubleHit;
    private boolean maskQuery = PatternSearch.queryLcMask;
    private boolean maskSubject = PatternSearch.subjectLcMask;
    
    private boolean countMaskedMatches = SearchParams.countMaskedMatches;
    private int outputFormat = SearchParams.tally;
    private int mismatchPenalty = SearchParams.mismatchScore;
    private int gapOpen = SearchParams.gapOpen;
    private int gapExtend = SearchParams.gapExtend;
    private int strand = PatternSearch.strands;
    private int threads = PatternSearch.threadCount;
    private int retireDistance = PatternSearch.retireDistance;
    private int maxGapLen = PatternSearch.maxGapLen;

    private int matchReward = SearchParams.matchScore;
    private int maxAlignments = SearchParams.defaultDepth;
    private int maxSequences = SearchParams.maxLength;
    private int optimization = PatternSearch.optimizeWindow;
    private int minSegmentScore = SearchParams.seedLength;
    private int minAlignScore = SearchParams.blockSize;
    private int localMinLength = SearchParams.minLocalLength;
    private int mergeRange = SearchParams.windowLength;
    /**
     * Written back to PatternSearch.maxDiagDist. Together with maxGapLen it sets the padding that
     * each NucleotideSequence computes when it is built.
     */
    private int maxDistance = PatternSearch.maxDiagDist;
    private int batchMode = PatternSearch.batchSequences;
    private int tolerance = PatternSearch.modelTolerance;
    private int frameshiftCost = SearchParams.offset;
    private int partitionLimit = PatternSearch.memoryLimit;
    
    private double maxExpect = SearchParams.threshold;
    private String scoringMatrix = PatternSearch.matrixSource;
    private String matrixFile = PatternSearch.scoreMatrixPath;
    
    /**
     * Stays 0 until -i or -ip is parsed; subjectMode works the same way for -j and -jp.
     */
    private int queryMode = 0;
    private int subjectMode = 0;
    
    /**
     * Building this text also assigns SearchParams.blockSize 50, gapOpen 11, gapExtend 4, offset
     * 10 and seedLength 32. Static initialization runs before any instance exists, so
     * minAlignScore, gapOpen, gapExtend, frameshiftCost and minSegmentScore start from these
     * values.
     */
    final private static String usageText = 
    	        "TransPHunter arguments:" + SearchParams.lineSeparator + SearchParams.lineSeparator +
    	        "  -i  Query sequence(s) [Files In]" + SearchParams.lineSeparator +
    	        "  -j  Subject sequence(s) [Files In]" + SearchParams.lineSeparator +
    	        "  -ip Query protein sequence(s) (don't mix with -i) [Files In]" + SearchParams.lineSeparator +
    	        "  -jp Subject protein sequence(s) (don't mix with -j) [Files In]" + SearchParams.lineSeparator +  
    	        "\tdefault = none (finds repeats within first sequence)" + SearchParams.lineSeparator +
    	        "  -o  Alignment output file [File Out]" + SearchParams.lineSeparator +
    	        "\tdefault = stdout" + SearchParams.lineSeparator + 
    	        "  -db Process multiple input sequences at once (not in turn)" + SearchParams.lineSeparator +
    	        "\t0=no, 1=query only, 2=subject only, 3=yes [Integer]" 	+ SearchParams.lineSeparator + 
    	        "\tdefault = " + PatternSearch.batchSequences + SearchParams.lineSeparator +
    	        "  -S  Sequence strands to search. 3=both, 1=top, 2=bottom [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.strands + SearchParams.lineSeparator +
    	        "  -a  Number of processors to use [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.threadCount + SearchParams.lineSeparator +
    	        "  -mi Treat lowercase letters as masked in query sequence(s)" + SearchParams.lineSeparator +
    	        "  -mj Treat lowercase letters as masked in subject sequence(s)" + SearchParams.lineSeparator +
    	        "  -M  Scoring matrix file [File In]" + SearchParams.lineSeparator +
    	        "\tdefault = BLOSUM62" + SearchParams.lineSeparator +
    	        "  -N  Number of highest scoring alignments to output per sequence pair" + SearchParams.lineSeparator +
    	        "\t(max " + PatternSearch.maxBlocks + 
    	           ") [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + SearchParams.defaultDepth + SearchParams.lineSeparator +            
    	        "  -Ns Number of highest scoring sequences to output [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + SearchParams.maxLength + SearchParams.lineSeparator + 
    	        "  -O  Final alignment optimization amount (eg 16) [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.optimizeWindow  + SearchParams.lineSeparator +
    	        "  -b  Alignment output format " + SearchParams.lineSeparator +
    	        "        0=Blast Pairwise  1=Acme Pairwise  2=Tabular [Integer]" + SearchParams.lineSeparator +
    	        "        default=0" + SearchParams.lineSeparator +
    	        "  -e  Maximum alignment expectation value [Real]" + SearchParams.lineSeparator +
    	        "\tdefault = " + SearchParams.threshold + SearchParams.lineSeparator +
    	        "  -As Minimum alignment score [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + (SearchParams.blockSize = 50)  + SearchParams.lineSeparator +
    	        "  -G  Cost to open a gap [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + (SearchParams.gapOpen = 11) + SearchParams.lineSeparator +
    	        "  -E  Cost to extend a gap [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + (SearchParams.gapExtend = 4)  + SearchParams.lineSeparator + 
    	        "  -F  Cost for frameshift in a gap [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + (SearchParams.offset = 10) + SearchParams.lineSeparator +
    	        "  -W  Weight of model (memory use is exponential in W; max " +  
    	         PatternSearch.MAX_WEIGHT +") [Integer]" + SearchParams.lineSeparator + 
    	        "\tdefault = " + PatternSearch.modelWeight + SearchParams.lineSeparator +
    	        "  -multi Range of seeds to use simultaneously (up to " + 
    	         4 + ") [Integer or Range]" + SearchParams.lineSeparator + 
    	        "\tdefault = " + PatternSearch.modelBase + "-" + 
    	         PatternSearch.modelCount +  SearchParams.lineSeparator + 
    	        "  -model Specify model explicitly (eg 1101011) [String]" + SearchParams.lineSeparator +
    	        "\tdefault = (optimal for model weight)" + SearchParams.lineSeparator +
    	        "  -T  Tolerance of model hits [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.modelTolerance + SearchParams.lineSeparator +
    	        "  -H  Number of hits needed to trigger extension, 1 or 2 [Integer]" +
    	         SearchParams.lineSeparator +
    	        "\tdefault = " + (PatternSearch.doubleHit ? 2: 1)  + SearchParams.lineSeparator +
    	        "  -L  Length of maximum gap [Integer]" + SearchParams.lineSeparator + 
    	        "\tdefault = " + PatternSearch.maxGapLen + SearchParams.lineSeparator + 
    	        "  -s  Minimum score for a HighscoringSegmentPair [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + (SearchParams.seedLength = 32)  + SearchParams.lineSeparator +
    	        "  -l  Minimum length for a local HighscoringSegmentPair [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + SearchParams.minLocalLength + SearchParams.lineSeparator +   	        
    	        "  -t  Maximum distance between HSPs [Integer]" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.maxDiagDist + SearchParams.lineSeparator +
    	        "  -m  Size limit on individual sequence partitions, in megabases [Integer]" + SearchParams.lineSeparator +
    	        "     (use -m option to reduce memory usage if sequence is extremely large)" + SearchParams.lineSeparator +
    	        "\tdefault = " + PatternSearch.memoryLimit + SearchParams.lineSeparator + 
    	        "  -P  Turn off progress meter" + SearchParams.lineSeparator;  
    	       
    
	/**
	 * Host program for TransPHunter as a console application.
	 * All aspects of configuring the algorithm are based
	 * on arguments passed on the command line.
	 * 
	 * Usage syntax is given in the usageText field.
	 */
		
	public static void main (String [] args) {
		// Field defaults are captured here, after the usageText static initializer has already
		// reassigned several SearchParams values.
		TransPHunterConsole self = new TransPHunterConsole();
		try { 
			self.run(args);
			
		} catch (Exception ioe) {
			// An exception from run is only printed, and main then returns.
			ioe.printStackTrace();
		}
	}
	    	
	/**
	 * Returns usage definition for parsing arguments in the command line.
	 */
	
	@Override
	protected String getUsage () {
		return usageText;
	}
	    


	/** Returns the alignment output format (-b) */
	@Override
	protected int getOutputFormat () {
		return outputFormat;
	}



	/** Returns the -db setting, which tells whether multiple input
	 *  sequences are processed at once rather than in turn */
	
	@Override
	protected int getAlgorithm  () {
		return batchMode;
	}

	/** Returns the partition size limit, or the default when none is set */
	
	@Override
	protected int getMemoryMb () {
		// A zero or negative -m value, including the default when it is not positive, selects
		// SearchEngine.DEFAULT_MEMORY_MB.
		return partitionLimit <= 0 ?  SearchEngine.DEFAULT_MEMORY_MB : partitionLimit;
	}

	/** Returns the query input mode: 1 for -i, 2 for -ip, 0 if neither was given */
	@Override
	protected int getQueryMode () {
		return queryMode;
	}

	/** Returns the subject input mode: 1 for -j, 2 for -jp, 0 if neither was given */
	@Override
	protected int getSubjectMode () {
		return subjectMode;
	}
	
	/** Sets the job name in the temporary directory, from the output file name if one was given */
	@Override
	protected void initialize () {
		// With -o given, the work prefix is the temp directory plus the output file's name. For
		// example, -o results/out.txt gives the temp directory followed by out.txt.
		if (outputPath != null) {
			String fileName = PathUtils.getFileName(outputPath);
			workPrefix = getTempDir() + fileName;
		}
		else {
			// Without -o, FileHelper supplies the prefix from a temporary output file in the temp
			// directory.
			workPrefix = FileHelper.createTempOutputFile(getTempDir());
		}
		// Creates the missing parent directories of the prefix before anything is written under
		// it.
		PathUtils.ensureParentDirs(workPrefix);
	}

	/** Returns true when a scoring matrix file was given */
	@Override
	protected boolean hasMatrixFile () {
		// A blank or whitespace-only -M value counts as no file, the same as null.
		return matrixFile == null || matrixFile.trim().length() == 0 ?
			false : true;
	}

	/** Returns the scoring matrix file, or null when none was given */
	@Override
	protected String getMatrixFile () {
		return matrixFile == null || matrixFile.trim().length() == 0 ?
			null : matrixFile;
	}

	@Override
	protected void search (SequenceFile [] queries, 
			SequenceFile [] subjects, String output) throws Exception {
		// Static state is reset and reloaded from this instance's fields before the run, so
		// settings left over from an earlier search in the same process do not leak into this one.
		initSearch();
		PatternSearch.logger = pipe;
		progress.setListener(pipe);
		PatternSearch.progress = progress;
		// Writes to outputPath, the -o value, rather than the output parameter.
		PatternSearch.searchToFile(queries, subjects, outputPath);
	}
	
	@Override
	protected void runSearch (SequenceFile [] queries, 
			SequenceFile [] subjects, String output) throws Exception {
		
		// This method does not call initSearch, so it runs with whatever static settings are
		// current when it is called.
		PatternSearch.logger = pipe;
		progress.setListener(pipe);
		PatternSearch.progress = progress;
		PatternSearch.searchToIndex(queries, subjects, output);
	}

	@Override
	protected void initSearch () throws Exception {
		// All resets run before the assignments below. Running SearchParams.resetDefaults after
		// them would overwrite the parsed values.
		PatternSearch.reset();
		SearchParams.resetDefaults();
		Alignment.resetStats();
		PooledRange.clearPool();
		Segment2.clearPool();
		SequenceBase.clearScoreMatrix();
		SeedTable.reset();
		AbstractAligner.clearScoreMatrix();
		// Rebuilds aminoIndex by looking up each codon's amino acid letter in residueAlphabet.
		NucleotideSequence.clearScoreMatrix();
		// SearchParams.dropoff comes from -X, which parseArguments accepts even though the usage
		// text does not list it.
		SearchParams.dropoff = xDropoff;
		SearchParams.countMaskedMatches = countMaskedMatches;
		SearchParams.tally = outputFormat;
		SearchParams.mismatchScore = mismatchPenalty;
		SearchParams.gapOpen = gapOpen;
		SearchParams.gapExtend = gapExtend;
		SearchParams.matchScore = matchReward;
		SearchParams.defaultDepth = maxAlignments;
		SearchParams.maxLength = maxSequences;
		SearchParams.seedLength = minSegmentScore;
		SearchParams.blockSize = minAlignScore;
		SearchParams.minLocalLength = localMinLength;
		SearchParams.windowLength = mergeRange;
		SearchParams.threshold = maxExpect;
		SearchParams.offset = frameshiftCost;

		PatternSearch.modelIndex = modelBits;
		PatternSearch.modelWeight = modelWeight;
		PatternSearch.modelBase = seedMin;
		PatternSearch.modelCount = seedMax;
		PatternSearch.doubleHit = twoHitMode;
		PatternSearch.queryLcMask = maskQuery;
		PatternSearch.subjectLcMask = maskSubject;
		PatternSearch.strands = strand;
		PatternSearch.threadCount = threads;
		PatternSearch.retireDistance = retireDistance;
		// NucleotideSequence reads maxGapLen and maxDiagDist in its constructor, so only sequences
		// built after this point pick up the parsed -L and -t.
		PatternSearch.maxGapLen = maxGapLen;
		PatternSearch.optimizeWindow = optimization;	
		PatternSearch.maxDiagDist = maxDistance;
		PatternSearch.batchSequences = batchMode;
		PatternSearch.useProgress = showProgress;
		PatternSearch.matrixSource = scoringMatrix;
		PatternSearch.scoreMatrixPath = matrixFile;
		PatternSearch.memoryLimit = partitionLimit;
		PatternSearch.modelTolerance = tolerance;
		PatternSearch.queryProtein = queryIsProtein;
		PatternSearch.subjectProtein = subjectIsProtein;
	}
	

	@Override
	protected void parseArguments (String [] args) {
		int i = 0;
		int count;
		int pos;

		try {
			// The loop steps two tokens at a time, one option plus its value. Options that take no
			// value step back one. Multi-file options move i themselves.
			for (i = 0; i < args.length; i += 2)  {
				// A later -i or -ip replaces the earlier file list and mode, and queryIsProtein
				// follows the last flag given.
				if (args[i].equals("-i") || args[i].equals("-ip")) {
					queryMode = args[i].equals("-i") ? 1 : 2;
					queryIsProtein = args[i].equals("-ip");
					count = 0;
					for (int j = i + 1; j < args.length; j++) {
						// File names end at the first token that begins with '-'.
						if (args[j].charAt(0) == '-') break;
						count++;
					}
					fqNames = new String[count];
					for (int j = 0; j < count; j++) 
						fqNames[j] = args[i + 1 + j];
					// After the loop's +2, i lands on the token just past the names. For "-i a.fa
					// b.fa -o x", count is 2, so i goes 0 → 1 → 3, which is -o. With no names, i
					// goes to -1 and then 1.
					i += count - 1;
				}
				else if (args[i].equals("-j") || args[i].equals("-jp")) {
					subjectMode = args[i].equals("-j") ? 1 : 2;
					subjectIsProtein = args[i].equals("-jp");
					count = 0;
					for (int j = i + 1; j < args.length; j++) {
						if (args[j].charAt(0) == '-') break;
						count++;
					}
					fsNames = new String[count];
					for (int j = 0; j < count; j++) 
						fsNames[j] = args[i + 1 + j];
					i += count - 1;
				}
				else if (args[i].equals("-M"))
					matrixFile = args[i + 1];
				else if (args[i].equals("-X"))
					xDropoff = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-T"))
					tolerance = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-W"))  
					modelWeight = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-multi")) {
					// A single number N means seeds 1 to N, and "a-b" means seeds a to b. For
					// example, "3" gives 1-3 and "2-4" gives 2-4.
					pos = args[i + 1].indexOf('-');
					if (pos == -1)  {
						seedMin = 1;
						seedMax = Integer.parseInt(args[i + 1]);
					}
					else {
						seedMin = Integer.parseInt(args[i + 1].substring(0, pos));
						seedMax = Integer.parseInt(args[i + 1].substring(pos + 1));
					}
					// The range must keep 1 ≤ seedMin ≤ seedMax ≤ 4; anything else ends the
					// process with status 0.
					if (seedMin < 1 || seedMax > 4 
							|| seedMin > seedMax) {
						System.out.println("Invalid seed range");
						System.exit(0);
					}
				}
				else if (args[i].equals("-model")) {
					// An int holds at most 31 bits of a non-negative value, so longer patterns are
					// refused.
					if (args[i + 1].length() > 31) {
						System.out.println("Model cannot exceed 31 bits");
						System.exit(0);
					}
					// The pattern is read as binary. For example, "1101011" gives 107.
					modelBits = Integer.parseInt(args[i + 1], 2);
				}
				else if (args[i].equals("-H"))
					twoHitMode = args[i+1].equals("2");
				else if (args[i].equals("-P")) {
					// -P takes no value, so i-- makes this step advance by only one token. -mi and
					// -mj do the same.
					showProgress = false;
					i--;
				}
				else if (args[i].equals("-G"))
					gapOpen = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-E"))
					gapExtend = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-F"))
					frameshiftCost = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-mi")) {
					maskQuery = true;
					i--;
				}
				else if (args[i].equals("-mj")) {
					maskSubject = true;
					i--;
				}
				else if (args[i].equals("-b"))
					outputFormat = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-S")) {
					strand = Integer.parseInt(args[i + 1]);
					// A strand outside 1 to 3 throws, and the catch below reports it as an invalid
					// value.
					if (strand < 1 || strand > 3) throw new Exception();
				}
				else if (args[i].equals("-a"))
					threads = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-L"))
					retireDistance = 2 * (maxGapLen = Integer.parseInt(args[i + 1]));
				else if (args[i].equals("-N"))
					maxAlignments = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-Ns"))
					maxSequences = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-O"))
					optimization = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-s"))
					minSegmentScore = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-e"))
					maxExpect = Double.valueOf(args[i + 1]).doubleValue();
				else if (args[i].equals("-As"))
					minAlignScore = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-l"))
					localMinLength = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-t"))
					maxDistance = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-o"))
					outputPath = args[i + 1];
				else if (args[i].equals("-m"))
					partitionLimit = Integer.parseInt(args[i + 1]);
				else if (args[i].equals("-p"))
					scoringMatrix = args [i+1];
				else if (args[i].equals("-db")) {
					// Only 0 to 3 are accepted. Other values go to the invalid-value exit.
					batchMode = Integer.parseInt(args[i + 1]);
					if (batchMode < 0 || batchMode > 3) throw new Exception();
				}
				else
					System.out.println("Unknown option " + args[i]);
			}
		}
		catch (Exception ex) {
			// A missing value (index past the end of args), a non-numeric value and the explicit
			// range throws all end here. Each prints the current option and exits with status 0.
			System.err.println("Invalid value after parameter " + args[i]);
			System.exit(0);
		}
	}
	

	/**
	 * Left empty; this class reads every option in parseArguments.
	 */
	@Override
	protected void parseArgument (String arg, String value, StringBuffer status) {
		
	}



	
}
