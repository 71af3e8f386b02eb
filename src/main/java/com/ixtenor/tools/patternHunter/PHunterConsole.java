/*
 * Command-line front end for the pattern search. It parses option/value arguments into private
 * fields, then copies those fields into the static settings of SearchEngine and SearchParams
 * before handing the sequence files to the engine. Each field starts from the static value it
 * mirrors, read when the console object is constructed, so any option that is not given keeps that
 * value. initSearch resets the statics and copies the fields back; search runs it and writes
 * results to a file, while runSearch skips it and writes to an index. Both search methods attach
 * the inherited pipe and progress tracker to SearchEngine's statics first, and main builds one
 * console and passes argv to the inherited run method.
 */
package com.ixtenor.tools.patternHunter;

import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.ixtenor.tools.patternHunter.report.FileHelper;

public class PHunterConsole extends AbstractPatternSearch {

  /**
   * Built once at class initialization, so each listed default is the value the static held at
   * that moment, not one later changed by options or resets. The parser also accepts -X, -qiagen,
   * -mr, -z, -p and arguments starting with -MPmg, none of which are listed here.
   */
  private static final String USAGE =
	  "PHunter arguments:" + SearchParams.lineSeparator +
	  SearchParams.lineSeparator +
	  "  -i  Query sequence(s) [Files In]" + SearchParams.lineSeparator +
	  "  -j  Subject sequence(s) [Files In]" + SearchParams.lineSeparator +
	  "\tdefault = none (finds repeats within first sequence)" + 
	  SearchParams.lineSeparator +	  
	  "  -o  Alignment output file [File Out]" + SearchParams.lineSeparator +
	  "\tdefault = stdout" + SearchParams.lineSeparator +
	  "  -db Process multiple input sequences at once (not in turn)" + SearchParams.lineSeparator +
	  "\t0=no, 1=query only, 2=subject only, 3=yes [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.batchMode + SearchParams.lineSeparator +
	  "  -S  Query sequence strands to search. 3=both, 1=top, 2=bottom [Integer]" + 
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.strands + SearchParams.lineSeparator +
	  "  -a  Number of processors to use [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.threadCount + SearchParams.lineSeparator +
	  "  -mi Treat lowercase letters as masked in query sequence(s)" +
	  SearchParams.lineSeparator +
	  "  -mj Treat lowercase letters as masked in subject sequence(s)" +
	  SearchParams.lineSeparator +
	  "  -phmaski Invoke PatternHunter's internal repeat masker on query sequence(s)" + 
	  SearchParams.lineSeparator +
	  "  -phmaskj Invoke PatternHunter's internal repeat masker on subject sequence(s)" +
	  SearchParams.lineSeparator +
	  "  -maskmatch Count matches among masked bases towards score" + 
	  SearchParams.lineSeparator +
	  "  -N  Number of highest scoring alignments to output per sequence pair" + 
	  SearchParams.lineSeparator +
	  "\t(max " + SearchEngine.maxBlocks + ") [Integer]" + 
	  SearchParams.lineSeparator +	  
	  "\tdefault = " + (SearchParams.defaultDepth) + SearchParams.lineSeparator +	  
	  "  -Ns Number of highest scoring sequences to output [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.maxLength + SearchParams.lineSeparator +
	  "  -O  Final alignment optimization amount (eg 16) [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.optimizeRange + SearchParams.lineSeparator +
	  "  -b  Alignment output format " + SearchParams.lineSeparator + "" +
	  "        0=Blast Pairwise  1=BSI Pairwise  2=Tabular [Integer]" + 
	  SearchParams.lineSeparator + "        default=0" +
	  SearchParams.lineSeparator + "" +
	  "  -e  Maximum alignment expectation value [Real]" + 
	  SearchParams.lineSeparator + "" +	  
	  "\tdefault = " + SearchParams.threshold + SearchParams.lineSeparator + "" +
	  "  -As Minimum alignment score [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.blockSize + SearchParams.lineSeparator +
	  "  -r  Reward for a nucleotide match [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.matchScore + SearchParams.lineSeparator +
	  "  -q  Penalty for a nucleotide mismatch [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.mismatchScore + SearchParams.lineSeparator +
	  "  -G  Cost to open a gap [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.gapOpen + SearchParams.lineSeparator +
	  "  -E  Cost to extend a gap [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.gapExtend + SearchParams.lineSeparator +
	  "  -W  Weight of model (memory use is exponential in W; max " + 
	  SearchEngine.MAX_MODEL_WEIGHT + ") [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.modelWeight + SearchParams.lineSeparator +
	  "  -multi Range of seeds to use simultaneously (up to " + SearchEngine.maxLocal + ") [Integer or Range]" + 
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.firstSeed + "-" + SearchEngine.lastSeed + 
	  SearchParams.lineSeparator +
	  "  -coding Use seed(s) optimized for DNA coding regions" + 
	  SearchParams.lineSeparator +
	  "  -model Specify model explicitly (eg 111010010100110111) [String]" + SearchParams.lineSeparator +
	  "\tdefault = (optimal for model weight)" + SearchParams.lineSeparator +
	  "  -H  Number of hits needed to trigger extension, 1 or 2 [Integer]" + SearchParams.lineSeparator +
	  "\tdefault = " + (SearchEngine.useDoubleHit?2:1) + SearchParams.lineSeparator +
	  "  -h  Number of hits needed to trigger local extension [Integer]" + 
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.nLocalHits + SearchParams.lineSeparator +  
	  "  -L  Length of maximum gap [Integer]" + 
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchEngine.maxGapLength + SearchParams.lineSeparator +
	  "  -s  Minimum score for a HighscoringSegmentPair [Integer]" +
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.seedLength + SearchParams.lineSeparator +
	  "  -l  Minimum length for a local HighscoringSegmentPair [Integer]" +
	  SearchParams.lineSeparator +
	  "\tdefault = " + SearchParams.minLocalLength + SearchParams.lineSeparator +
	  "  -t  Maximum distance between HSPs [Integer]" + SearchParams.lineSeparator + 
	  "\tdefault = " + SearchEngine.maxDist + SearchParams.lineSeparator + 
	  "  -m  Size limit on individual sequence partitions, in megabases [Integer]" + SearchParams.lineSeparator + 
	  "     (use -m option to reduce memory usage if sequence is extremely large)" + SearchParams.lineSeparator + 
	  "\tdefault = " + SearchEngine.DEFAULT_MEMORY_MB + SearchParams.lineSeparator + 
	  "  -P  Turn off progress meter" + SearchParams.lineSeparator;

  /**
   * Each option field below takes its default from the matching static when the console is
   * constructed; parseArguments overwrites it and initSearch writes it back into a static. Field
   * and static names differ, so pair them through the assignments in initSearch.
   */
  private int xLimit = SearchParams.dropoff;
  private boolean qiagenMode = SearchEngine.customModel;
  private int modelBits = SearchEngine.modelIndex;
  private int seedWeight = SearchEngine.modelWeight;
    private int maxSeeds = SearchEngine.maxLocal;
    private int seedMin = SearchEngine.firstSeed;
    private int seedMax = SearchEngine.lastSeed;
  private boolean codingSeeds = SearchEngine.codingMode;
  private boolean twoHits = SearchEngine.useDoubleHit;
  
  private boolean maskQuery = SearchEngine.lcMaskQuery;
  private boolean maskSubject = SearchEngine.lcMaskSubject;
  private boolean repeatMaskQuery = SearchEngine.phMaskQuery;
  private boolean repeatMaskSubject = SearchEngine.phMaskSubject;  
  private boolean countMaskedMatches = SearchParams.countMaskedMatches;

  private int outputFormat = SearchParams.tally;
  private int localHits = SearchEngine.nLocalHits; 
  private int mismatchPenalty = SearchParams.mismatchScore;
  private int gapOpenCost = SearchParams.gapOpen;
  private int gapExtendCost = SearchParams.gapExtend;
  private int strands = SearchEngine.strands;
  private int processors = SearchEngine.threadCount;
  private int retireDistance = SearchEngine.retireDistance;
  private int maxGapLength = SearchEngine.maxGapLength;
  private int matchReward = SearchParams.matchScore;

  private int maxAlignments = SearchParams.defaultDepth;   
  private int maxSequences = SearchParams.maxLength;
  private int finalOptimization = SearchEngine.optimizeRange;
  private int minHspScore = SearchParams.seedLength;
  private int minAlignScore = SearchParams.blockSize;
  private int minLocalLength = SearchParams.minLocalLength;
  private int mergeRange = SearchParams.windowLength;

  private int maxHspDistance = SearchEngine.maxDist;
  private int hspDropLimit = SearchEngine.localMask;
  /**
   * Reaches the engine only through getMemoryMb in initSearch, never by direct assignment to the
   * static.
   */
  private int partitionMegabases = SearchEngine.subjectBatchFactor;
  private int multiMode = SearchEngine.batchMode;

  private double maxExpectation = SearchParams.threshold;
  private String outputPrefix = SearchEngine.indexDir;

  /**
   * Exceptions thrown by run are printed as a stack trace and main then returns normally instead
   * of rethrowing.
   */
  public static void main(String[] args) {    
	  PHunterConsole phunter = new PHunterConsole();
	  try {
	       phunter.run(args);
	  } catch (Exception ex) {
	      ex.printStackTrace();
	  }
   }

  @Override
  protected int getOutputFormat() {
	  return this.outputFormat;
  }
  
  @Override
  protected int getAlgorithm() {
	return this.multiMode;
  }
 
  @Override
  protected int getMemoryMb() {
	// A zero or negative -m value falls back to SearchEngine.DEFAULT_MEMORY_MB.
	return this.partitionMegabases > 0 ? this.partitionMegabases : SearchEngine.DEFAULT_MEMORY_MB;
  }

  /**
   * Returns 0 regardless of -mi, -mj, -phmaski or -phmaskj; masking reaches the engine only
   * through the lcMask and phMask statics set in initSearch.
   */
  @Override
  protected int getQueryMode() {
    return 0;
  }
  
  /**
   * Also fixed at 0, independent of every subject option.
   */
  @Override
  protected int getSubjectMode() {
        return 0;
  }

  /**
   * Chooses workPrefix inside the temp directory. With -o given, it is the temp dir followed by
   * the file name PathUtils extracts from outputPath; without -o, FileHelper supplies the name. In
   * both cases the chosen prefix is then passed to PathUtils.ensureParentDirs.
   */
  @Override
  protected void initialize() {
	if(this.outputPath != null) {
	   String outputFileName = PathUtils.getFileName(this.outputPath);
	   this.workPrefix = this.getTempDir() + outputFileName;
	} else {
	   this.workPrefix = FileHelper.createNamedOutputFile(this.getTempDir());
	}
	PathUtils.ensureParentDirs(this.workPrefix);
  }
  

  @Override
  protected boolean hasMatrixFile() {
	 return false;	 
  }
  
  @Override
  protected String getMatrixFile() {
	 return null;	 
  }
  
  @Override
  protected void search(SequenceFile[] query, SequenceFile[] subject, String output) 
    throws Exception {
	
    // initSearch runs first, so the engine statics are reset and reloaded from this console's
    // fields before the shared pipe and progress tracker are attached.
    this.initSearch();
    SearchEngine.console = this.pipe;
    this.progress.setListener(this.pipe);
    SearchEngine.progress = this.progress;	
	// Results go to this.outputPath from -o, which is null if -o was not given; the output
	// argument is not read in this method.
	SearchEngine.searchToFile(query, subject, this.outputPath);	
  }  
  
  /**
   * Unlike search, this does not call initSearch, so the engine runs with whatever values the
   * statics already hold. Results go to the index location named by output.
   */
  @Override
  protected void runSearch(SequenceFile[] query, SequenceFile[] subject, String output) 
    throws Exception {
	
    SearchEngine.console = this.pipe;
    this.progress.setListener(this.pipe);
    SearchEngine.progress = this.progress;	
	SearchEngine.searchToIndex(query, subject, output);	
  }
    
  /**
   * Order matters: every reset runs first and every copy after, so each copied value overrides
   * whatever the resets installed. Because search calls this at the start of each run, values left
   * in the statics by an earlier search in the same JVM are replaced.
   */
  @Override
  protected void initSearch() throws Exception {
	
	  //defaults
	  SearchEngine.resetState();
	  SearchParams.resetDefaults();

	  Alignment.resetStats();
	  PooledRange.clearPool();
	  Segment2.clearPool();
	  SequenceBase.clearScoreMatrix();

	  //user defined
	  SearchParams.dropoff = xLimit;
	  SearchParams.countMaskedMatches = countMaskedMatches;
      SearchParams.tally = this.outputFormat;
      SearchParams.mismatchScore = this.mismatchPenalty;
      SearchParams.gapOpen = this.gapOpenCost;
      SearchParams.gapExtend = this.gapExtendCost;
      SearchParams.matchScore = this.matchReward;
      SearchParams.defaultDepth = this.maxAlignments;
      SearchParams.maxLength = this.maxSequences;
      SearchParams.seedLength = this.minHspScore;
      SearchParams.blockSize = this.minAlignScore;
      SearchParams.minLocalLength = this.minLocalLength;
      SearchParams.windowLength = this.mergeRange;
      SearchParams.threshold = this.maxExpectation;

      SearchEngine.customModel = this.qiagenMode;
      SearchEngine.modelIndex = this.modelBits;
      SearchEngine.modelWeight = this.seedWeight;
      SearchEngine.maxLocal = this.maxSeeds;
      SearchEngine.firstSeed = this.seedMin;
      SearchEngine.lastSeed = this.seedMax;
      
      SearchEngine.codingMode = this.codingSeeds;
      SearchEngine.useDoubleHit = this.twoHits;

      SearchEngine.lcMaskQuery = this.maskQuery;
      SearchEngine.lcMaskSubject = this.maskSubject;
      SearchEngine.phMaskQuery = this.repeatMaskQuery;
      SearchEngine.phMaskSubject = this.repeatMaskSubject;
            
      SearchEngine.nLocalHits = this.localHits;
	  SearchEngine.strands = this.strands;
      SearchEngine.threadCount = this.processors;
      SearchEngine.retireDistance = this.retireDistance;
      SearchEngine.optimizeRange = this.finalOptimization;
      
      SearchEngine.maxDist = this.maxHspDistance;
      SearchEngine.localMask = this.hspDropLimit;
      // Goes through getMemoryMb, so a non-positive -m value never reaches subjectBatchFactor.
      SearchEngine.subjectBatchFactor = getMemoryMb();
    SearchEngine.maxGapLength = this.maxGapLength;
    SearchEngine.batchMode = this.multiMode;
    // showProgress is an inherited field that -P clears; copying it here is what lets the engine
    // see that choice.
    SearchEngine.useProgress = this.showProgress;
      SearchEngine.indexDir = this.outputPrefix;
      
  }

  @Override
  protected String getUsage() {
	return USAGE;
  }
  
  /**
   * Left empty; the options of this console are all read in parseArguments below.
   */
  @Override
  protected void parseArgument(String option, String value, StringBuffer input) {
	  // nothing to do here
  }
  
  @Override
  protected void parseArguments(String[] args) {
	
	// Declared outside the try so the catch can name the option being parsed when a failure
	// occurs.
	int I = 0;
	// Any argument that begins with this five-character text is skipped together with the argument
	// after it, since continue still adds two to I.
	String MISC_OPTIONS = new String("-MPmg");

	try {

	  for (; I<args.length; I+=2) {
	  if (args[I].equals("-i")) { // Query sequence file(s) [In]			  
	      // take every argument up to the next option
		  var index = I + 1;
		  var searchCount = 0;
		  // The list ends at the first argument starting with '-' or at the end of args. A file
		  // name beginning with '-' therefore ends the list and is read as an option. An empty
		  // argument makes charAt throw, which reaches the catch.
		  while ( index < args.length && args[index].charAt(0) != '-') {
              searchCount++;
              index++;
		  }
	      
		  this.fqNames = new String[searchCount];
		  for(index = 0; index < searchCount; index++) {
		    this.fqNames[index] = args[I + 1 + index];
		  }
		  I += searchCount - 1;
	  } else if (args[I].equals("-j")) { // Subject sequence file(s) [In] 
	      // take every argument up to the next option
		  var index = I + 1;
		  var searchCount = 0;
		  while ( index < args.length && args[index].charAt(0) != '-') {
            searchCount++;
            index++;
		  }
		    
		  this.fsNames = new String[searchCount];
		  for(index = 0; index < searchCount; index++) {
		    this.fsNames[index] = args[I + 1 + index];
		  }
		  // Same stepping as -i; fsNames is an empty array when no names follow -j.
		  I += searchCount - 1;
	  }
	  else if (args[I].equals("-X"))
	      this.xLimit = Integer.parseInt(args[I + 1]);
	  else if (args[I].equals("-W")) {
	      // A later -qiagen replaces this with 9, so -W must come after -qiagen for its value to
	      // survive.
	      this.seedWeight = Integer.parseInt(args[I + 1]);		  
	  } else if (args[I].equals("-multi") || args[I].equals("-qiagen")) {
	      // -qiagen raises maxSeeds to 40 before the range check, so its range is validated
	      // against 40.
	      if (args[I].equals("-qiagen")) {
				this.qiagenMode = true;
				this.seedWeight = 9;
				this.maxSeeds = 40;
	      }
		  // A value with a leading '-' puts dash at 0, so the empty substring fails to parse and
		  // the error lands in the catch.
		  int dash = args[I+1].indexOf('-');
		  // A single number N means the range 1..N; "a-b" gives a..b. The range must satisfy 1 <=
		  // seedMin <= seedMax <= maxSeeds.
		  if (dash==-1) {
		      this.seedMin = 1;
		      this.seedMax = Integer.parseInt(args[I+1]);
		  } else {
		      this.seedMin = Integer.parseInt(args[I+1].substring(0,dash));
		      this.seedMax = Integer.parseInt(args[I+1].substring(dash+1));
		  }
		  // With -multi 3-7, the range passes only if maxSeeds is at least 7. maxSeeds changes
		  // only through -qiagen, so once -qiagen appears, any later -multi is checked against 40.
		  // A failed check prints a message and exits with status 0.
		  if (this.seedMin<1 || this.seedMax>this.maxSeeds || this.seedMin>this.seedMax) {
		      System.out.println("Invalid seed range");
		      System.exit(0);
		  }
	  } else if (args[I].equals("-coding")) {
	      this.codingSeeds = true;
	      I--;
	  } else if (args[I].equals("-model")) {
	      // The check counts characters, allowing at most 31 binary digits so the base-2 parse
	      // stays within a positive int; for example, 1101 becomes 13. Any character other than 0
	      // or 1 fails the parse and reaches the catch.
	      if(args[I+1].length() > 31) {
	        System.out.println("Model cannot exceed 31 bits");
	        System.exit(0);
	      }
	      this.modelBits = Integer.parseInt(args[I+1],2);	      
	} else if (args[I].equals("-H")) {
	      // Only the exact strings 1 and 2 are accepted, and twoHits is true for 2. Anything else
	      // throws to the catch.
	      if (args[I+1].equals("1") || args[I+1].equals("2"))
	          this.twoHits = args[I+1].equals("2");
	      else throw new Exception();
	  } else if (args[I].equals("-h")) {
	      this.localHits = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-q")) {
	      this.mismatchPenalty = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-P")) {
	      this.showProgress = false;
	      I--;
	  } else if (args[I].equals("-G")) {
	      this.gapOpenCost = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-E")) {
	      this.gapExtendCost = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-mi")) {
	      this.maskQuery = true;
	      I--;
	  } else if (args[I].equals("-mj")) {
	      this.maskSubject = true;
	      I--;
	  } else if (args[I].equals("-phmaski")) {
	      this.repeatMaskQuery = true;
	      I--;
	  } else if (args[I].equals("-phmaskj")) {
	      this.repeatMaskSubject = true;
	      I--;
	  } else if (args[I].equals("-maskmatch")) {
	      this.countMaskedMatches = true;
	      I--;
	  } else if (args[I].equals("-b")) { // Alignment output format
	      this.outputFormat = Integer.parseInt(args[I + 1]);
	  } else if (args[I].equals("-S")) {
	      this.strands = Integer.parseInt(args[I+1]);
	      // Values outside 1 to 3 throw to the catch, which exits with the invalid-value message.
	      if (this.strands<1 || this.strands>3) throw new Exception();
	  } else if (args[I].equals("-a")) {
		  this.processors = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-L")) {
	      this.maxGapLength = Integer.parseInt(args[I+1]);
	      // retireDistance is always twice the gap limit, so -L 50 gives 100.
	      this.retireDistance = 2*this.maxGapLength;
	  } else if (args[I].equals("-r")) {
	      this.matchReward = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-N")) { // Number of alignments per sequence pair to output.
	      this.maxAlignments = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-Ns")) { // Number of sequences to output.
	      this.maxSequences = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-O")) { // Final alignment optimization amount (eg 16)
	      this.finalOptimization = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-s")) { // Minimum score for a HighscoringSegmentPair
	      this.minHspScore = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-e")) { // Maximum alignment expectation value
	      // Double.valueOf accepts exponent forms such as 1e-5 as well as plain decimals.
	      this.maxExpectation = Double.valueOf(args[I+1]).doubleValue();
	  } else if (args[I].equals("-As")) { // Minimum alignment score
	      this.minAlignScore = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-l")) { // Minimum length for a local HighscoringSegmentPair
	      this.minLocalLength = Integer.parseInt(args[I+1]); 
	  } else if (args[I].equals("-mr")) {
	    this.mergeRange = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-t")) { // Maximum distance between HSPs
	      this.maxHspDistance = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-z")) {
	      this.hspDropLimit = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-m")) {
	      this.partitionMegabases = Integer.parseInt(args[I+1]);
	  } else if (args[I].equals("-o")) { // Output file
	      // Stored here only; initialize derives the work prefix from it, and search writes
	      // results to it.
	      this.outputPath = args[I+1];
	  } else if (args[I].equals("-p")) {
	      this.outputPrefix = args[I+1];
	  } else if (args[I].equals("-db")) {
	      this.multiMode = Integer.parseInt(args[I+1]);
	      // Accepted modes are 0 to 3. The value is returned by getAlgorithm and copied to
	      // SearchEngine.batchMode.
	      if (this.multiMode<0 || this.multiMode>3)
	        throw new Exception();
	    } else if (args[I].startsWith(MISC_OPTIONS)) {
	      continue;
	    } else {
	      // Any option not matched above is named on stderr, and the run ends here with status 0.
	      System.err.println("Unknown option " + args[I]);
	      System.exit(0);
	    }
	  }
	} catch (Exception ex) {
	  // args[I] is the option whose value failed. If the value was missing entirely, reading index
	  // I+1 past the end throws, and that exception arrives here too.
	  System.err.println("Invalid value after parameter " + args[I]);
	  System.exit(0);
	}

}

}
