/*
 * Runs a seed-and-extend comparison of query sequences against subject sequences and writes the
 * chained hits as a text report, a tabular report or index records. searchToFile or searchToIndex
 * stores the inputs, calls configure and then searchLoop, which loads subject batches, builds seed
 * indexes over each, then loads query batches and divides each query batch among worker instances.
 * Each worker's run scans its query range for seed matches, extends them into Segment2 blocks,
 * chains nearby blocks through an AvlTree and moves finished chain roots into a bounded heap. The
 * master then merges the workers' heaps, drops contained blocks and writes the report. Settings
 * and the current sequences live in static fields shared by all instances and kept between
 * searches, and reset restores their defaults.
 */
package com.ixtenor.tools.patternHunter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import com.jalvetra.util.CommonUtil;

/**
 * Each instance is one worker whose run scans the query range seq1Start..seq1End; resetWorker
 * hands the instance to its AvlTree as the RetirementPolicy, and its isObsolete and onRetire
 * decide which segments leave the tree and which become heap candidates.
 */
public class PatternSearch implements RetirementPolicy, Runnable
{
	/**
	 * Min-heap of chain roots ordered by ScoreComparator during scanning; heapInsert keeps at most
	 * maxBlocks entries, and heapSort later reorders it for reporting, after which it is no longer
	 * a heap. Its size is taken from maxBlocks when the instance is built.
	 */
	private Segment2   blocks[]=
	      new Segment2[maxBlocks];
	/**
	 * Stack of retired chain ends waiting for processRetired; onRetire pushes and grows it, and
	 * resetWorker recreates it with BLOCK_LIMIT slots.
	 */
	private Segment2   retiredBlocks[];
	/**
	 * Keyed by diagonal times three plus the query position modulo three, so each frame of a
	 * diagonal has its own entry; run and alignBlock compare the position it returns with the
	 * current one to decide whether a match is already covered.
	 */
	private DiagonalTable hitTable;
	private HitFilter   hitFilter=new HitFilter();
	/**
	 * Holds the live segments of the current scan; addScore inserts into it, scanBlock walks it by
	 * diagonal to find chain predecessors, and run drains it at the end through retireObsolete.
	 */
	private AvlTree     blockTree;
	private int   retiredCount=0;
	private int   blockCount=0;
	private int   spare=0;
	/**
	 * Query position being scanned by run; isObsolete retires segments ending at or before
	 * currentPos-retireDistance, and run sets it past the query end to flush the tree.
	 */
	private int   currentPos;
	/**
	 * Counts heap roots evicted by heapInsert when the heap is full.
	 */
	private int   expiredCount=0;
	/**
	 * Scan ranges of this worker; searchLoop uses negative bounds for the second strand, for
	 * example seq2Start=-seq2.length with seq2End=seq2.length when both strands are searched.
	 */
	private int   seq1Start;
	private int   seq1End;
	private int   seq2Start;
	private int   seq2End;
	protected int unusedOffset;
	/**
	 * Read after each findBestSegment call to register the end of the new segment with hitFilter
	 * and hitTable.
	 */
	protected int scanEnd;
	private static ScoringMatrix  scoreMatrix;
	protected static WordIndex   seedModels[];
	/**
	 * Heap capacity; each instance sizes its blocks array from it when built, so a later change
	 * affects only instances built afterwards.
	 */
	protected static int maxBlocks=1<<20;
	protected static int strands=3;
	protected static int windowSize=36;
	protected static int maxGapLen=256;
	/**
	 * Evaluated from maxGapLen here and again in reset; assigning maxGapLen alone leaves it
	 * unchanged. With the default 256 it is 512.
	 */
	protected static int retireDistance=2*maxGapLen;
	protected static final int MAX_HIT_DIST=256;
	protected static int maxDiagDist=64;
	protected static boolean doubleHit =true;
	protected static final int EXT_RANGE = 64;
	protected static final int SENTINEL_SCORE = -24;
	protected static final int NO_MODEL=0;
	protected static int optimizeWindow = 0;
	protected static int minBlockScore = 16;
	protected static int modelWeight=5;
	protected static final int MAX_WEIGHT = 6;
	protected static int modelBase=1;
	protected static int modelCount=1;
	protected static final int FLAG_ALL=4; 
	protected static int modelTolerance=20;
	protected static int modelIndex=0;
	/**
	 * Bit set of FLAG_QUERY and FLAG_SUBJECT. A set bit makes the text-output loaders pack all
	 * remaining files of that side into one batch, and the reports then print per-sequence titles
	 * and record headers for that side. The default 2 batches subjects only.
	 */
	protected static int batchSequences=2;
	protected static final int FLAG_QUERY=1; 
	protected static final int FLAG_SUBJECT=2; 
	protected static int threadCount=1;
	protected static int memoryLimit=SearchEngine.DEFAULT_MEMORY_MB;
	/**
	 * Queries shorter than this run in a single worker; it is also the starting capacity of
	 * retiredBlocks.
	 */
	protected static final int BLOCK_LIMIT = 1<<8;
	protected static AbstractAligner seq1;
	protected static AbstractAligner seq2;
	/**
	 * Holds nWorkers+1 query cut positions for the current batch; searchLoop builds each worker's
	 * range from adjacent entries.
	 */
	protected static int[] cutPoints;
	protected static String textOutputPath = null;
	protected static String matrixSource = null;
	protected static String scoreMatrixPath=null;
	protected static SequenceFile[] queries=null;
	protected static SequenceFile[] subjects=null;
	protected static boolean exitOnError=true;
	protected static int queryIndex;
	protected static int subjectIndex;
	protected static long queryOffset;
	protected static long subjectOffset;
	protected static long querySkip;
	protected static long subjectSkip;
	protected static int printLimit=10;
	protected static boolean queryLcMask=false;
	protected static boolean subjectLcMask=false;
	protected static boolean queryPhMask=false;
	protected static boolean subjectPhMask=false;
	protected static boolean queryProtein=false;
	protected static boolean subjectProtein=false;
	protected static RepeatMaskParam repeatMask=new RepeatMaskParam();
	protected static boolean useProgress = true;
	protected static ProgressTracker progress = null;
	protected static boolean hasError = false;
	protected static StringBuffer errorBuffer = new StringBuffer();
	protected static PipeCallee logger=null;
	protected static IndexFile3 indexWriter = null;
	protected static PrintWriter outputWriter = null;
	private static final String MEMORY_ERROR= 
		"PatternHunter has exceeded its memory limits."+
		SearchParams.lineSeparator;
	private static final String UNEXPECTED_ERROR = 
		"PatternHunter has encountered an unexpected error."+
		SearchParams.lineSeparator+
		"Please contact us with the parameters that were used, and these details:";
	/**
	 * Readers stay open across batch loads so a file read over several calls resumes where it
	 * stopped; reset closes them.
	 */
	static SequenceReader subjectReader = null;
	static SequenceReader queryReader = null;
	/**
	 * Search key reused by scanBlock; only its diag is set before each find.
	 */
	private Segment2 scratch;

	/**
	 * Checks the static parameters and builds the score matrix and sequence types. On error it
	 * reports through logger and returns false, so logger must be set first.
	 */
	public static boolean configure() throws Exception {
		// Several models (modelCount != 1) use generated seeds, so modelIndex is cleared; a
		// nonzero modelIndex is an explicit seed whose weight is its bit count, and any weight
		// other than 5 drops back to a single model.
		if(modelCount != 1) modelIndex = 0;
		if(modelIndex != 0) modelWeight=SeedSearchBase.bitCount(modelIndex);
		if(modelWeight != 5) modelBase=modelCount=1;

		// A zero drop-off defaults to 16.
		if(SearchParams.dropoff==0) SearchParams.dropoff=16;

		if(modelWeight > MAX_WEIGHT) {
			errorBuffer.append("Model weight cannot exceed 6");
			hasError = true;
		}
		// threadCount is silently capped at LicenseCheck.licenseLevel rather than reported as an
		// error.
		if (threadCount > LicenseCheck.licenseLevel) {
			threadCount = LicenseCheck.licenseLevel;
			
		}
		// Errors gathered in errorBuffer before this call are sent together, and configure returns
		// before the score matrix and sequence types are built.
		if(hasError) {
			logger.sendError(errorBuffer.toString());
			logger.closeStreams();
			if(!exitOnError) System.exit(0);
			return false;
		}
		//  Read score matrix
		if(scoreMatrixPath == null) scoreMatrix=new ScoringMatrix();
		else {
			// A matrix file that cannot be read is reported through logger and configure returns
			// false.
			try {
				scoreMatrix=new ScoringMatrix(scoreMatrixPath);
			} catch(IOException ee) {
				logger.sendError("oops; "+ee);
				logger.closeStreams();
				if(!exitOnError) System.exit(0);
				return false;
			}
		}
		// These empty sequences give buildScoreMatrix the query and subject types; the batch
		// loaders later replace both with new filled instances.
		if(queryProtein) seq1= new ProteinSequence();
		else seq1= new NucleotideSequence();
		if(subjectProtein) seq2= new ProteinSequence();
		else seq2= new NucleotideSequence();
		AbstractAligner.buildScoreMatrix(scoreMatrix,seq1,seq2);
		Alignment.computeStats(scoreMatrix);
		return true;
	}
	
	/**
	 * Writes a text or tabular report to the output path, or to standard output when it is null,
	 * in which case the writer is only flushed so System.out stays open. logger must be set before
	 * the call because configure reports through it; exceptions are printed and rethrown.
	 */
	public static void searchToFile(
		SequenceFile[] queries, 
		SequenceFile[] subjects, 
		String output) throws Exception {
			
		PatternSearch.queries = queries;
		PatternSearch.subjects = subjects;
		textOutputPath = output;
		if(!configure()) return;
		
		try {
			if(textOutputPath != null) outputWriter = 
				new PrintWriter(new FileWriter(textOutputPath));	
			else outputWriter = new PrintWriter(System.out);
			Config.textOutput = true;
			searchLoop();
		} catch(Exception ee) {
			ee.printStackTrace();
			throw ee;
		} finally {
			// outputWriter is null when new FileWriter failed; its exception is the one to report
			if(textOutputPath != null) { if(outputWriter != null) outputWriter.close(); }
			else outputWriter.flush();
		}
	}
		
	/**
	 * Writes results as index records through IndexFile3; Config.textOutput=false makes searchLoop
	 * use the loaders that ignore batchSequences and send results to collectHits.
	 */
	public static void searchToIndex(
		SequenceFile[] queries, 
		SequenceFile[] subjects, 
		String output) throws Exception {
			
		PatternSearch.queries = queries;
		PatternSearch.subjects = subjects;
		textOutputPath = output;
		if(!configure()) return;
			
		try {
			indexWriter = new IndexFile3(
				textOutputPath,
			IndexFile3.TYPE_UNSORTED);
			indexWriter.openOutput();
			Config.textOutput = false;
			searchLoop();
		} catch(Exception ee) {
			throw ee;
		} finally {
			if(indexWriter != null) indexWriter.closeOutput();
		}
	}

	/**
	 * Outer loop over subject batches, inner loop over query batches, so every query batch is read
	 * again for each subject batch. For each pair it splits the query among workers, runs them
	 * with the master in the calling thread, merges, prunes and reports. Returns early when
	 * progress reports cancellation.
	 */
	protected static void searchLoop() throws Exception {
		boolean moreData;
		double subjectScale;
		double queryScale;
		PatternSearch threads[]=
			new PatternSearch[threadCount];
			
		// Workers are created once and reused for every batch pair; resetWorker clears each before
		// it is given a new range.
		for(int tt=0;tt<threadCount;++tt)
		   threads[tt]= new PatternSearch();
		int nWorkers;
		int tt;
		PatternSearch master = threads[0];
		subjectIndex = 0;
		subjectOffset = 0;
		subjectSkip = 0;
		while(true) {
			// The text path honours batchSequences; the index path loads all remaining subjects
			// into one seq2.
			if(Config.textOutput) moreData = loadSubjectBatch();
			else moreData = loadSubjectBatchNoMask();
			if(!moreData) break;
			subjectScale=seq2.bytesRead;
			// One WordIndex per model over the whole subject batch, rebuilt for each subject
			// batch.
			seedModels=
			   new WordIndex[modelCount-modelBase+1];
			for(tt=0;tt<=(modelCount-modelBase);++tt) {
				int seed = modelIndex;
				// With modelIndex 0 the seed is generated: -1 for a single model, otherwise model
				// numbers counted from modelBase-1. Example: modelBase=1 and modelCount=3 build
				// models 0, 1 and 2.
				if(seed == 0) seed = SeedSearchBase.seedFor(
					modelWeight,
					modelCount == 1? -1: tt+modelBase-1);
				seedModels[tt]=
				   new WordIndex(
					    seq2,
					    0,
					    seq2.length,
						seed,
						modelTolerance,
						strands);
			}
			// Query reading restarts from the first file for each subject batch.
			queryIndex = 0;
			queryOffset = 0;
			querySkip = 0;
			while(true) {
				if(Config.textOutput) moreData = loadQueryBatch();
				else moreData = loadQueryBatchNoMask();
				if(!moreData) break;
				queryScale=seq1.bytesRead;
				
				if(seq1.length < BLOCK_LIMIT) nWorkers = 1;
				else nWorkers=threadCount;
				// Cuts are requested every length/nWorkers positions; if computeCutPoints does not
				// return exactly nWorkers+1 points, the batch falls back to one worker spanning
				// the whole query.
				cutPoints=
			      seq1.computeCutPoints(seq1.length/nWorkers);
				if(nWorkers != cutPoints.length-1) {
					nWorkers=1;
					cutPoints=
				      seq1.computeCutPoints(seq1.length);
				}
				for(tt=0;tt<nWorkers;++tt) {
					threads[tt].resetWorker();
					// Protein queries and single-strand searches give worker tt the range
					// cutPoints[tt]..cutPoints[tt+1]; strands 2 uses the same cuts negated, from
					// -cutPoints[tt+1] to -cutPoints[tt].
					if (queryProtein || strands == 1) {
						threads[tt].seq1Start=cutPoints[tt];
						threads[tt].seq1End=cutPoints[tt+1];
					} else if(strands == 2) {
						threads[tt].seq1End=-cutPoints[tt];
						threads[tt].seq1Start=-cutPoints[tt+1];
					} else if(tt != 0) {
						if((tt % 2) == 1) {
							threads[tt].seq1Start=cutPoints[tt-1];
							threads[tt].seq1End=cutPoints[tt+1];
						} else {
							threads[tt].seq1End=-cutPoints[tt-2];
							threads[tt].seq1Start=-cutPoints[tt];
						}
					}
					// Subjects use the non-negative range for proteins or one strand, the negative
					// range for strands 2, and both for strands 3.
					if (subjectProtein || strands == 1) {
						threads[tt].seq2Start=0;
						threads[tt].seq2End=seq2.length;
					} else if(strands == 2) {
						threads[tt].seq2End=0;
						threads[tt].seq2Start=-seq2.length;
					} else {
						threads[tt].seq2Start=-seq2.length;
						threads[tt].seq2End=seq2.length;
					}
				}
				// Progress weight is the product of the bytes read for the two batches; the local
				// size doubles when a nucleotide query is scanned on both strands.
				if(useProgress) {
					if(progress.isCancelled()) return;
					progress.setSegmentWeight(queryScale*subjectScale);
					progress.setLocalSize((queryProtein || strands != 3)? seq1.length: 2*seq1.length);
				}
				Thread[] thread= new Thread[nWorkers];
				// Workers 1..nWorkers-1 get new threads; worker 0 is the master and runs in the
				// calling thread.
				for(tt=1;tt<nWorkers;++tt) {
					thread[tt]=new Thread(threads[tt]);
					thread[tt].start();
				}
				// Both-strand nucleotide case: with an even worker count the master takes the last
				// interval pair negated; with an odd count it runs the last single interval
				// forward here and then the same interval negated in the call below, keeping its
				// heap across both runs. Example: nWorkers=1 scans cut0..cut1, then -cut1..-cut0.
				if(! (queryProtein || strands != 3)) {
					if((nWorkers % 2) == 0) {
						master.seq1End=-cutPoints[nWorkers-2];
						master.seq1Start=-cutPoints[nWorkers];
					} else {
						master.seq1Start=cutPoints[nWorkers-1];
						master.seq1End=cutPoints[nWorkers];
						master.run();
						master.seq1End=-cutPoints[nWorkers-1];
						master.seq1Start=-cutPoints[nWorkers];
					}
				}
				master.run();
				// An interrupted join is logged and the merge still goes ahead.
				try {
				   for(tt=1;tt<nWorkers;++tt)
				      thread[tt].join();
				} catch(InterruptedException dummy) {
					logger.sendError("Main thread interrupted!");
				}
				// Every worker's heap is moved into the master's before pruning, so the report
				// covers the whole query batch.
				for(tt=1;tt<nWorkers;++tt)
					master.mergeFrom(threads[tt]);
				master.pruneOverlaps();
				// File names from the query and subject paths feed the batched summary lines.
				if(Config.textOutput) {
					StringBuffer sb = new StringBuffer();
					String[] queryNames = new String[queries.length];
					for(int i = 0; i < queryNames.length; ++i) {
						queryNames[i] =
							PathUtils.getFileName(queries[i].path);
					}
					String[] subjectNames = new String[subjects.length];
					for(int i = 0; i < subjectNames.length; ++i) {
						subjectNames[i] = 
							PathUtils.getFileName(subjects[i].path);
					}
					// tally 2 selects the tabular report with a comment header; other values give
					// the text report, where tally 0 adds two blank lines after the header.
					if(SearchParams.tally == 2) {
						sb.append("# PatternHunter 2.0\n");
						sb.append("# ");
						if((batchSequences & FLAG_QUERY) != 0) {
							sb.append(
								SequenceBase.formatSummary(true, queryNames, seq1.addCount,
								seq1.totalLetters));
						} else {
							sb.append(seq1.toSummary(true));
						}
						sb.append("\n");
						sb.append("# ");
						if((batchSequences & FLAG_SUBJECT) != 0) {
							sb.append(
								SequenceBase.formatSummary(false, subjectNames, seq2.addCount,
								seq2.totalLetters));		
						} else {
							sb.append(seq2.toSummary(false));
						}
						sb.append("\n");
						sb.append("# Fields: Query id, Subject id, % identity, alignment length, mismatches, gap openings, q. start, q. end, s. start, s. end, e-value, bit score\n");
						master.writeTabularReport(sb.toString(), outputWriter);
					} else {
						if((batchSequences & FLAG_QUERY) != 0) {
							sb.append(SequenceBase.formatWrappedSummary(
								true,
								queryNames, 
								seq1.addCount, 
								seq1.totalLetters));
						} else sb.append(seq1.formatHeader(true));
						sb.append("\n");
						if((batchSequences & FLAG_SUBJECT) != 0) {
							sb.append(SequenceBase.formatWrappedSummary(
								false,
								subjectNames, 
								seq2.addCount, 
								seq2.totalLetters));							
						} else sb.append(seq2.formatHeader(false));
						
						if (SearchParams.tally == 0) {
							sb.append("\n");
							sb.append("\n");
						}
						master.writeTextReport(sb.toString(), outputWriter);
					}
				} else {
					// Index path: the master writes its hits as AlignmentGroup records.
					master.collectHits(indexWriter);
				}
				if(useProgress && progress.isCancelled()) return;
			}
		}
	}

	/**
	 * Loads the next subject batch into a fresh seq2: one readSequence call per batch, or, when
	 * FLAG_SUBJECT is set, reads until every remaining file is consumed. Returns false when no
	 * subjects remain or a read yields nothing, and then marks all subjects consumed.
	 */
	public static boolean loadSubjectBatch() throws Exception {
		int advanceOffset= 0;
		if(subjectIndex == subjects.length) return false;
		// Decided once per batch from the previous seq2: when it was marked continued,
		// subjectOffset is not advanced for the sequences read in this batch.
		advanceOffset = (seq2 != null && seq2.continued)? 0: 1;
		if(subjectProtein) seq2 = new ProteinSequence();
		else seq2 = new NucleotideSequence();
		do {
			// A reader is opened lazily for the current file, through MaskCache only for
			// nucleotide subjects with phMask set; opening a file resets subjectOffset and
			// subjectSkip to that file's firstSequence and skipCount.
			if(subjectReader == null) {
				SequenceFile gene=subjects[subjectIndex];
				if(subjectPhMask && !subjectProtein)
	   				subjectReader =
				      new MaskCache(gene.path,repeatMask,
				       gene.start,gene.length);
				else
	   				subjectReader =
				      new SequenceReader(gene.path,
				       gene.start,gene.length);
				subjectOffset=gene.firstSequence;
				subjectSkip=gene.skipCount;
			}
			if(!subjectReader.readSequence(
				seq2,
				subjectLcMask,
				Integer.MAX_VALUE)) {
				subjectReader.close();
				subjectReader=null;
				subjectIndex=subjects.length;
				return false;
			}
			// Stores the running sequence counter and skip count with the sequence just read;
			// collectHits reads them back through getScore and getBits to label hits.
			seq2.setScore(subjectOffset);
			seq2.setBits(subjectSkip);
			if(advanceOffset != 0)
			   ++subjectOffset;
			// A reader that is no longer open has finished its file, so the next pass moves on to
			// the next subject.
			if(!subjectReader.isOpen()) {
				subjectReader.close();
				subjectReader=null;
				++subjectIndex;
			} 
		} while((batchSequences & FLAG_SUBJECT) != 0 && 
			subjectIndex < subjects.length);
		seq2.trimResidues();
		String msg = LicenseCheck.checkDataLimit(seq2.letterCount);
		if(msg != null) {
			logger.sendError(msg);
			logger.closeStreams();
			if(!exitOnError) System.exit(0);
		}
		return true;
	}
	
	/**
	 * Same as loadSubjectBatch except that the loop ignores batchSequences and keeps reading until
	 * every subject file is consumed, so the index path searches all remaining subjects as one
	 * batch.
	 */
	public static boolean loadSubjectBatchNoMask() throws Exception {
		int advanceOffset= 0;
		if(subjectIndex == subjects.length) return false;
		advanceOffset = (seq2 != null && seq2.continued)? 0: 1;
		if(subjectProtein) seq2 = new ProteinSequence();
		else seq2 = new NucleotideSequence();
		do {
			if(subjectReader == null) {
				SequenceFile gene=subjects[subjectIndex];
				if(subjectPhMask && !subjectProtein)
	   				subjectReader =
				      new MaskCache(gene.path,repeatMask,
				       gene.start,gene.length);
				else
	   				subjectReader =
				      new SequenceReader(gene.path,
				       gene.start,gene.length);
				subjectOffset=gene.firstSequence;
				subjectSkip=gene.skipCount;
			}
			if(!subjectReader.readSequence(
				seq2,
				subjectLcMask,
				Integer.MAX_VALUE)) {
				subjectReader.close();
				subjectReader=null;
				subjectIndex=subjects.length;
				return false;
			}
			seq2.setScore(subjectOffset);
			seq2.setBits(subjectSkip);
			if(advanceOffset != 0)
			   ++subjectOffset;
			if(!subjectReader.isOpen()) {
				subjectReader.close();
				subjectReader=null;
				++subjectIndex;
			} 
		} while(subjectIndex < subjects.length);
		seq2.trimResidues();
		String msg = LicenseCheck.checkDataLimit(seq2.letterCount);
		if(msg != null) {
			logger.sendError(msg);
			logger.closeStreams();
			if(!exitOnError) System.exit(0);
		}
		return true;
	}

	/**
	 * Query counterpart of loadSubjectBatch: queryOffset advances for every sequence read, no
	 * trimResidues step runs, and a data-limit message is logged and the streams closed, after
	 * which the batch is still returned.
	 */
	public static boolean loadQueryBatch() throws Exception {
		if(queryIndex == queries.length) return false;
		if(queryProtein) seq1 = new ProteinSequence();
		else seq1 = new NucleotideSequence();
		do {
			if(queryReader == null) {
				SequenceFile gene=queries[queryIndex];
				if(queryPhMask && !queryProtein)
	   				queryReader =
				      new MaskCache(gene.path,repeatMask,
				       gene.start,gene.length);
				else
	   				queryReader =
				      new SequenceReader(gene.path,
				       gene.start,gene.length);
				queryOffset=gene.firstSequence;
				querySkip=gene.skipCount;
			}
			if(!queryReader.readSequence(
				seq1,
				queryLcMask,
				Integer.MAX_VALUE)) {
				queryReader.close();
				queryReader=null;
				queryIndex=queries.length;
				return false;
			}
			seq1.setScore(queryOffset);
			seq1.setBits(querySkip);
			++queryOffset;
			if(!queryReader.isOpen()) {
				queryReader.close();
				queryReader=null;
				++queryIndex;
			} 
		} while((batchSequences & FLAG_QUERY) != 0 && 
			queryIndex < queries.length);
		String msg = LicenseCheck.checkDataLimit(seq1.letterCount);
		if(msg != null) {
			logger.sendError(msg);
			logger.closeStreams();
		}
		return true;
	}

	/**
	 * Like loadQueryBatch but reads every remaining query file into one batch regardless of
	 * batchSequences.
	 */
	public static boolean loadQueryBatchNoMask() throws Exception {
		if(queryIndex == queries.length) return false;
		if(queryProtein) seq1 = new ProteinSequence();
		else seq1 = new NucleotideSequence();
		do {
			if(queryReader == null) {
				SequenceFile gene=queries[queryIndex];
				if(queryPhMask && !queryProtein)
	   				queryReader =
				      new MaskCache(gene.path,repeatMask,
				       gene.start,gene.length);
				else
	   				queryReader =
				      new SequenceReader(gene.path,
				       gene.start,gene.length);
				queryOffset=gene.firstSequence;
				querySkip=gene.skipCount;
			}
			if(!queryReader.readSequence(
				seq1,
				queryLcMask,
				Integer.MAX_VALUE)) {
				queryReader.close();
				queryReader=null;
				queryIndex=queries.length;
				return false;
			}
			seq1.setScore(queryOffset);
			seq1.setBits(querySkip);
			++queryOffset;
			if(!queryReader.isOpen()) {
				queryReader.close();
				queryReader=null;
				++queryIndex;
			} 
		} while(queryIndex < queries.length);
		String msg = LicenseCheck.checkDataLimit(seq1.letterCount);
		if(msg != null) {
			logger.sendError(msg);
			logger.closeStreams();
		}
		return true;
	}
	
	/**
	 * Ranks the master's blocks, then writes a summary table and the detailed alignments after the
	 * given header text. Writes nothing, header included, when the best block is below blockSize
	 * or above the e-value threshold.
	 */
	public void writeTextReport(String text, PrintWriter writer)
		throws Exception {
		int score;
		double evalue;
		int position=0;
		Alignment a = null;
		Alignment as[]=null;
		RankedSorter comp;
		boolean once = false;
		StringBuffer out = new StringBuffer();
		out.append(text);
		
		// With optimizeWindow set, every block is aligned first and its score field is overwritten
		// with its index into as, which later lookups use; otherwise ranking uses diagonal scores
		// and traceback runs only for blocks that pass the score filters.
		if(optimizeWindow > 0) {
			as= new Alignment[blockCount];
			for(int ii=0;ii < blockCount;++ii) {
				as[ii]=traceback(blocks[ii]);
				blocks[ii].score=ii;
			}
			comp= new CellRanker(
				as,seq1,seq2);
		} else {
			for(int ii=0;ii < blockCount;++ii)
			   blocks[ii].computeDiagScore(seq1,seq2);
			comp= new HashRanker(
				blocks,blockCount,seq1,seq2);
		}
		// heapSort leaves blocks ascending under comp, so the loops below walk from the end to
		// list the best first, and the checks below treat blocks[blockCount-1] as the best.
		heapSort(comp);
		if(blockCount == 0) return;
		if(comp.score(blocks[blockCount-1]) < SearchParams.blockSize)
			return;
		if (Alignment.evalueOf(
			comp.score(blocks[blockCount-1]),seq1,seq2) > SearchParams.threshold) {
			return;
		}
		int primaryHits=0, totalHits=0;
		// The summary appears only when either side is batched, since each line names a sequence.
		if((batchSequences & (FLAG_SUBJECT | FLAG_QUERY)) != 0) {
			out.append("                                                                   Score    E");
			out.append("\n");
			out.append("Sequences producing significant alignments:                        (bits) Value");
			out.append("\n");
			out.append("\n");
			for(int mm=blockCount;--mm>=0;) {
				Segment2 block=blocks[mm];
				int primaryNdx=comp.primaryKey(block);
				int secondaryNdx=comp.secondaryKey(block);
				// Adjacent blocks with the same primary and secondary keys share one summary line,
				// kept for the first and highest ranked of the run.
				if(mm < blockCount-1)
				  if(primaryNdx ==
				      comp.primaryKey(blocks[mm+1]) &&
					 secondaryNdx ==
					  comp.secondaryKey(blocks[mm+1]))
					continue;
				score=comp.score(block);
				if(score < SearchParams.blockSize)
					continue;
				evalue=
				Alignment.evalueOf(score,seq1,seq2);
				if(evalue > SearchParams.threshold)
					continue;
				// maxSpan bounds the number of summary lines, counted only after the score
				// filters.
				if(++primaryHits > SearchParams.maxSpan) {
					break;
				}
				double bits=Alignment.bitScore(score);
				String q1=null;
				if((batchSequences & FLAG_QUERY) != 0)
					q1=seq1.getTruncatedTitle(primaryNdx,67);
				if((batchSequences & FLAG_SUBJECT) != 0) {
					if(q1 != null) {
						out.append(q1);
						out.append("\n");
					}
					q1=seq2.getTruncatedTitle(secondaryNdx,67);
				}
				out.append(q1);
				// Titles are padded to 67 columns, and the bit score and e-value are each
				// right-aligned in six characters, so a five-character e-value gets one leading
				// space.
				for(int jj=q1.length();jj<67;++jj)
				   out.append(' ');
				q1=Alignment.formatSignificant(bits);
				for(int ll=q1.length();ll<=5;++ll)
				   out.append(' ');
				out.append(q1);
				q1=Alignment.formatSignificant(evalue);
				for(int ll=q1.length();ll<=5;++ll)
				   out.append(' ');
				out.append(q1);
				out.append("\n");
			}
			out.append("\n");
		}
		primaryHits=0; 
		// Detail pass: blocks that compare equal to the higher-ranked block just above are
		// skipped, and primaryHits counts alignments within one key pair, restarting when the pair
		// changes.
		for(int mm=blockCount;--mm>=0;) {
			Segment2 block=blocks[mm];
			if ( !block.isBoundary() ) {
				throw new RuntimeException("nonhead in blocks");
			}
			if(mm < blockCount-1)
			   if(comp.compare(block,blocks[mm+1]) == 0)
				  continue;
			int primaryNdx=comp.primaryKey(block);
			int secondaryNdx=comp.secondaryKey(block);
			if(mm == blockCount-1 || 
				primaryNdx != comp.primaryKey(blocks[mm+1]) ||
				secondaryNdx != comp.secondaryKey(blocks[mm+1]))
				primaryHits = 0;
			score=comp.score(block);
			if(score < SearchParams.blockSize)
				continue;
			if(Alignment.evalueOf(score, seq1, seq2) > SearchParams.threshold) {
				continue;
			}
			a=
			   as!=null? as[block.score]: traceback(block);
			// Alignments must pass identity, length, score and expect filters; position counts the
			// key pairs that have at least one passing alignment.
			if(a.getIdentityPercent() >= SearchParams.minIdentity &&
			   a.getLength() >= SearchParams.minAlignLength &&
			   a.score >= SearchParams.blockSize &&
			   a.computeExpect(seq1, seq2) <= SearchParams.threshold) {
				++totalHits;
				if(++primaryHits == 1) {
					++position;
				}
				// defaultDepth limits alignments per pair and maxLength limits pairs; passing
				// alignments beyond these still advance the counters but are not printed.
				if(primaryHits <= SearchParams.defaultDepth &&
				   position <= SearchParams.maxLength) {
					// The header is printed before the first printed alignment, so a result with
					// none prints nothing.
					if(!once) {
						once = true;
						writer.println(out.toString());
					}
					// Record headers for batched sides are printed before the first alignment of
					// each pair.
					if(primaryHits==1) {
						if((batchSequences & FLAG_QUERY) != 0) {
							writer.print(seq1.formatRecordHeader(
								primaryNdx));
						}
						if((batchSequences & FLAG_SUBJECT) != 0)
							writer.print(seq2.formatRecordHeader(
								secondaryNdx));
					}
					writer.print(a.format(primaryHits,seq1,seq2));
				}
				continue;
			}
			block.next.mark = 0;
		}
	}
	
	/**
	 * Tabular form of writeTextReport with the same ranking, filters and limits; each printed
	 * alignment is one tab-separated line, and a blank line follows the last block.
	 */
	public void writeTabularReport(String text, PrintWriter writer)
		throws Exception {
		int score;
		int position=0;
		Alignment a = null;
		Alignment as[]=null;
		RankedSorter comp;
		boolean once = false;
		StringBuffer out = new StringBuffer();
		out.append(text);
		
		if(optimizeWindow > 0) {
			as= new Alignment[blockCount];
			for(int ii=0;ii < blockCount;++ii) {
				as[ii]=traceback(blocks[ii]);
				blocks[ii].score=ii;
			}
			comp= new CellRanker(
				as,seq1,seq2);
		} else {
			for(int ii=0;ii < blockCount;++ii)
			   blocks[ii].computeDiagScore(seq1,seq2);
			comp= new HashRanker(
				blocks,blockCount,seq1,seq2);
		}
		heapSort(comp);
		if(blockCount == 0) return;
		if(comp.score(blocks[blockCount-1]) < SearchParams.blockSize)
			return;
		if (Alignment.evalueOf(
			comp.score(blocks[blockCount-1]),seq1,seq2) > SearchParams.threshold) {
			return;
		}
		int primaryHits=0, totalHits=0;
		for(int mm=blockCount;--mm>=0;) {
			Segment2 block=blocks[mm];
			if ( !block.isBoundary() ) {
				throw new RuntimeException("nonhead in blocks");
			}
			if(mm < blockCount-1)
			   if(comp.compare(block,blocks[mm+1]) == 0) {
				// Every path through the last iteration, mm == 0, prints the line separator,
				// whatever happens to the final block.
				if(mm == 0) writer.print(SearchParams.lineSeparator);
				  continue;
			   }
			int primaryNdx=comp.primaryKey(block);
			int secondaryNdx=comp.secondaryKey(block);
			if(mm == blockCount-1 || 
				primaryNdx != comp.primaryKey(blocks[mm+1]) ||
				secondaryNdx != comp.secondaryKey(blocks[mm+1]))
				primaryHits = 0;
			score=comp.score(block);
			if(score < SearchParams.blockSize) {
				if(mm == 0) writer.print(SearchParams.lineSeparator);
				continue;
			}
			if(Alignment.evalueOf(score, seq1, seq2) > SearchParams.threshold) {
				if(mm == 0) writer.print(SearchParams.lineSeparator);
				continue;
			}
			a=
			   as!=null? as[block.score]: traceback(block);
			if(a.getIdentityPercent() >= SearchParams.minIdentity &&
			   a.getLength() >= SearchParams.minAlignLength &&
			   a.score >= SearchParams.blockSize &&
			   a.computeExpect(seq1, seq2) <= SearchParams.threshold) {
				++totalHits;
				if(++primaryHits == 1) {
					++position;
				}
				if(primaryHits <= SearchParams.defaultDepth &&
				   position <= SearchParams.maxLength) {
					if(!once) {
						once = true;
						writer.print(out.toString());
					}
					writer.print(CommonUtil.padRight(seq1.getTitleAt(primaryNdx), 35));
					writer.print("\t\t");
					writer.print(CommonUtil.padRight(seq2.getTitleAt(secondaryNdx), 35));
					writer.print("\t\t");
					writer.print(CommonUtil.padIntRight(a.getIdentityPercent(), 3) + "\t");
					writer.print(CommonUtil.padIntRight(a.getLength(), 5) + "\t");
					writer.print(CommonUtil.padIntRight(a.getMismatches(), 5) + "\t");
					writer.print(CommonUtil.padIntRight(a.getGapOpenings(), 3) + "\t");
					// Negative frames belong to the second strand and are mapped to positive
					// coordinates. Example: frame -10 and position -3 give start 9 and end 3, so
					// start exceeds end; frame 10 and position 50 give 10 and 49.
					int qStart = (a.getQueryFrame() > 0) ? a.getQueryFrame() : -(a.getQueryFrame()+1);
					int qEnd = (a.getQueryFrame() > 0) ? a.getQueryPos()-1 : - a.getQueryPos();
					writer.print(CommonUtil.padIntRight(qStart, 8) + "\t");
					writer.print(CommonUtil.padIntRight(qEnd, 8) + "\t");
					
					int sStart = (a.getSbjctFrame() > 0) ? a.getSbjctFrame() : -(a.getSbjctFrame()+1);
					int sEnd = (a.getSbjctFrame() > 0) ? a.getSbjctPos()-1 : -a.getSbjctPos();
					writer.print(CommonUtil.padIntRight(sStart, 8) + "\t");
					writer.print(CommonUtil.padIntRight(sEnd, 8) + "\t");
					writer.print(Alignment.formatSignificant(a.computeExpect(seq1, seq2)) + "\t");
					writer.print(Alignment.formatSignificant(a.getBitScore()));
					writer.print(SearchParams.lineSeparator);
				}
			} else {
				block.next.mark = 0;
			}
			if(mm == 0) writer.print(SearchParams.lineSeparator);
		}
	}

	/**
	 * Writes passing alignments to the index as AlignmentGroup records, one group per run of
	 * adjacent hits that share the counters stored with setScore at load time. Uses the same
	 * ranking filters and limits as the text reports.
	 */
	public void collectHits(IndexFile3 indexWriter)
		throws Exception {
		int score;
		int position=0;
		AlignmentGroup aGroup = null;
		Alignment a = null;
		Alignment as[]=null;
		RankedSorter comp;
		if(indexWriter == null) return;
		if(optimizeWindow > 0) {
			as= new Alignment[blockCount];
			for(int ii=0;ii < blockCount;++ii) {
				as[ii]=traceback(blocks[ii]);
				blocks[ii].score=ii;
			}
			if (Config.textOutput) {
				comp= new CellRanker(as,seq1,seq2);
			} else {
				comp= new RowRanker(as,seq1,seq2);
			}
		} else {
			for(int ii=0;ii < blockCount;++ii)
			   blocks[ii].computeDiagScore(seq1,seq2);
			if (Config.textOutput) {
				comp= new HashRanker(			
					blocks,blockCount,seq1,seq2);
			} else {
				comp= new DiagonalBuffer(			
				  blocks,blockCount,seq1,seq2);
			}
		}
		heapSort(comp);
		if(blockCount == 0) return;
		int primaryHits=0, totalHits=0;
		for(int mm=blockCount;--mm>=0;) {
			Segment2 block=blocks[mm];
			if ( !block.isBoundary() ) {
				throw new RuntimeException("nonhead in blocks");
			}
			if(mm < blockCount-1)
			   if(comp.compare(block,blocks[mm+1]) == 0)
				  continue;
			int primaryNdx=comp.primaryKey(block);
			int secondaryNdx=comp.secondaryKey(block);
			if(mm == blockCount-1 || 
				primaryNdx != comp.primaryKey(blocks[mm+1]) ||
				secondaryNdx != comp.secondaryKey(blocks[mm+1]))
				primaryHits = 0;
			score=comp.score(block);
			if(score < SearchParams.blockSize)
				continue;
			if(Alignment.evalueOf(score,seq1,seq2) > SearchParams.threshold) {
				continue;
			}
			a=
			   as!=null? as[block.score]: traceback(block);
			if(a.getIdentityPercent() >= SearchParams.minIdentity &&
			   a.getLength() >= SearchParams.minAlignLength &&
			   a.score >= SearchParams.blockSize &&
			   a.computeExpect(seq1, seq2) <= SearchParams.threshold) {
				++totalHits;
				if(++primaryHits == 1) {
					++position;
				}
				if(primaryHits <= SearchParams.defaultDepth &&
				   position <= SearchParams.maxLength) {
					Hsp hsp = new Hsp();
					// getBits reads back the value stored with setBits at load time for the
					// alignment start; it is added to non-negative starts and subtracted from
					// negative ones so the sign still marks the strand. Example: frame 40 with
					// base 1000 gives 1040, frame -40 gives -1040.
					long queryBase=
						seq1.getBits(a.getQueryStart());
					long subjectBase=
						seq2.getBits(a.getSbjctStart());
					// Length is the distance from frame to pos; frame 40 and pos 140 give 100.
					hsp.setQueryLength(a.getQueryPos()-a.getQueryFrame());
					if(a.getQueryFrame() >= 0)
		   			   hsp.setQueryStart(a.getQueryFrame()+queryBase);
					else 
					   hsp.setQueryStart(a.getQueryFrame()-queryBase);
					hsp.setSubjectLength(a.getSbjctPos()-a.getSbjctFrame());
					if(a.getSbjctFrame() >= 0)
		   			   hsp.setSubjectStart(a.getSbjctFrame()+subjectBase);
					else
					   hsp.setSubjectStart(a.getSbjctFrame()-subjectBase);
					hsp.setQueryHsps(a.getQueryGaps());
					hsp.setSubjectHsps(a.getSbjctGaps());
					hsp.setBitScore(a.getBitScore());
					hsp.setScore(a.getScore());
					hsp.setEValue(a.computeExpect(seq1,seq2));
					hsp.setNMatches(a.getIdentities());
					hsp.setIdLength(a.getLength());
					hsp.setNPositives(a.getPositives());
					hsp.setPositivePercent(a.getPositivePercent());
					hsp.setNGaps(a.getGaps());
					hsp.setPercent(a.getIdentityPercent());
					// The first hit opens a group; a later hit with a different query or subject
					// counter writes the current group and opens a new one, so only hits the
					// ranker places next to each other share a group.
					if(aGroup == null) {
						aGroup = new AlignmentGroup();
						aGroup.setSeqXLength(seq1.getScore(a.getQueryStart()));
						aGroup.setSeqYLength(seq2.getScore(a.getSbjctStart()));
						aGroup.setDNA(a.isFirstNucleotide());
						aGroup.setTransDNA(a.isTranslated());
						aGroup.addAlignment(hsp);
						continue;
					}
					if(aGroup.getSeqXLength() != seq1.getScore(a.getQueryStart()) ||
						aGroup.getSeqYLength() != seq2.getScore(a.getSbjctStart())) {
						indexWriter.writeRecord(aGroup);
						aGroup = new AlignmentGroup();
						aGroup.setSeqXLength(seq1.getScore(a.getQueryStart()));
						aGroup.setSeqYLength(seq2.getScore(a.getSbjctStart()));
						aGroup.setDNA(a.isFirstNucleotide());
						aGroup.setTransDNA(a.isTranslated());
						aGroup.addAlignment(hsp);
						continue;
					}
					aGroup.addAlignment(hsp);
				}
				continue;
			}
			block.next.mark = 0;
		}
		// The last open group is written after the loop.
		if(aGroup != null)
		   indexWriter.writeRecord(aGroup);
	}
			
	/**
	 * Restores the static settings shown here to their initial values, closing any open readers
	 * first, so another search can be configured; of SearchParams only dropoff is reset, and
	 * memoryLimit is left as it is.
	 */
	public static void reset() {
		scoreMatrix = null;
		seedModels = null;
		maxBlocks = 1<<20;
		strands = 3;
		windowSize = 36;
		maxGapLen = 256;
		retireDistance = 2*maxGapLen;
		maxDiagDist = 64;
		doubleHit = true;
		optimizeWindow = 0;
		minBlockScore = 16;
		modelWeight=5;
		modelBase=1;
		modelCount=1;
		modelTolerance=20;
		modelIndex=0;
		batchSequences=2;
		threadCount=1;
		seq1=null;
		seq2=null;
		cutPoints= null;
		textOutputPath=null;
		matrixSource=null;
		scoreMatrixPath=null;
		queries=null;
		subjects=null;
		exitOnError=true;
		queryIndex=0;
		subjectIndex=0;
		queryOffset=0L;
		subjectOffset=0L;
		querySkip=0L;
		subjectSkip=0L;
		indexWriter=null;
		outputWriter=null;
		if(queryReader != null) queryReader.close();
		if(subjectReader != null) subjectReader.close();
		queryReader=null;
		subjectReader=null;
		queryLcMask=false;
		subjectLcMask=false;
		queryPhMask=false;
		subjectPhMask=false;
		queryProtein=false;
		subjectProtein=false;
		repeatMask = new RepeatMaskParam();
		useProgress = true;
		progress = null;
		hasError = false;
		errorBuffer = new StringBuffer();
		logger = null;
		SearchParams.dropoff=16;
	}

	/**
	 * Instances are made by searchLoop, one per thread; each takes a Segment2 from Segment2.obtain
	 * for scanBlock's search key.
	 */
	private PatternSearch(){
		scratch = Segment2.obtain();
	}

	/**
	 * Prints the effective settings as %name=value lines; seq1 and seq2 must be loaded, and when
	 * both are the same object seq2 is printed as seq1 without its own length.
	 */
	public static void printParameters(PrintWriter stream) {
		stream.println("%seq1= "+seq1.getTitleAt(0)+SearchParams.lineSeparator+
				"%length1="+seq1.length);
		stream.println("%seq2= "+
				(seq1 == seq2? "seq1": seq2.getTitleAt(0)+SearchParams.lineSeparator+
				"%length2="+seq2.length));
		stream.println("%strands="+strands);
		stream.println("%nthreads="+threadCount);
		stream.println("%modelweight="+modelWeight);
		stream.println("%modeltolerance="+modelTolerance);
		stream.println("%model="+modelIndex);
		stream.println("%doublehit="+doubleHit);
		stream.println("%maxgaplen="+maxGapLen);
		stream.println("%basematch="+SearchParams.matchScore);
		stream.println("%basemismatch="+SearchParams.mismatchScore);
		stream.println("%gapopen="+SearchParams.gapOpen);
		stream.println("%gapextend="+SearchParams.gapExtend);
		stream.println("%gapframeshift="+SearchParams.offset);
		stream.println("%lcmaski="+queryLcMask);
		stream.println("%lcmaskj="+subjectLcMask);
		stream.println("%phmaski="+queryPhMask);
		stream.println("%phmaskj="+subjectPhMask);
		stream.println("%cutoff="+SearchParams.seedLength);
		stream.println("%maxalnevalue="+SearchParams.threshold);
		stream.println("%minalnscore="+SearchParams.blockSize);
		stream.println("%minalnidentity="+SearchParams.minIdentity);
		stream.println("%minalnlen="+SearchParams.minAlignLength);
		stream.println("%minlength="+SearchParams.minLocalLength);
		stream.println("%maxdist="+maxDiagDist);
		stream.println("%dropoff="+SearchParams.dropoff);
		stream.println("%retire="+retireDistance);
		stream.println("%extrange="+EXT_RANGE);
		stream.println("%maxhitdist="+MAX_HIT_DIST);
		stream.println("%nblocks="+maxBlocks);
		stream.println("%noutput="+SearchParams.defaultDepth);
		stream.println("%nsequence="+SearchParams.maxLength);
		stream.println("%textoutput="+textOutputPath);
		stream.println("%scorematrix="+scoreMatrixPath);
		stream.println("%batchsequences="+batchSequences);
		stream.println("%blastoutput="+SearchParams.tally);
	}
	
	/**
	 * Inserts or repositions seg in the min-heap under comp. A non-negative seg.score is read as a
	 * slot marker, Integer.MAX_VALUE minus the slot, and seg is sifted down from that slot; a
	 * negative score marks a new entry, appended and sifted up while room remains.
	 */
	private void heapInsert(Segment2 seg, PairComparator comp) {
		// For a new entry with score -1, Integer.MAX_VALUE+1 wraps to Integer.MIN_VALUE, so offset
		// < 0 marks it as new; for an entry with score Integer.MAX_VALUE-3, offset is 3.
		int offset=Integer.MAX_VALUE-seg.score;
	  	if(seg.score >= 0 || blockCount == maxBlocks) {
	  		// Full heap: a newcomer smaller than the root, the smallest entry, is dropped;
	  		// otherwise the root is evicted, its score set to -1, and the newcomer is sifted down
	  		// from slot 0.
	  		if(offset < 0) {
				Segment2 top = blocks[0];
				if(comp.compare(seg,top) < 0){
					return;
				}
				top.score=-1;
				offset=0;
				++expiredCount;
	  		}		
	  		// A non-negative score too small to be a slot marker gives an offset of maxBlocks or
	  		// more and is refused; score 5, for example, gives Integer.MAX_VALUE-5.
	  		if(offset >= maxBlocks) {
	  			System.err.println("ERROR: retired MatchBlock added to scores!");
	  			return;
	  		}
	  		//  It's a keeper.
	  		while((2*offset+1) < blockCount) {
	  			int go=2*offset+1;
	  			if(go+1 < blockCount)
	  			  if(comp.compare(blocks[go+1],blocks[go])<0)
	  				  ++go;
	  			
	  			if(comp.compare(blocks[go],seg)>=0) 
				  break;
	  			blocks[offset]=blocks[go];
	  			offset=go;
	      }
	  	} else {
   			// Room left: seg is appended and larger parents move down.
   			offset = blockCount++;
			while(offset > 0) {
				int parent = (offset-1)/2;
				
				if (comp.compare(blocks[parent], seg) > 0) {
					blocks[offset] = blocks[parent];
					offset = parent;
				} else {
					break;
				}
			}
		}
		blocks[offset]=seg;
		seg.score=Integer.MAX_VALUE-offset;
	}

	/**
	 * Moves every block of worker sl into this heap, so the master keeps the best maxBlocks of the
	 * union under ScoreComparator; the worker's slots are nulled but its blockCount stays until
	 * resetWorker.
	 */
	private void mergeFrom(PatternSearch sl) {
		for(int offset=0;offset<sl.blockCount;++offset) {
			/*  Clear the heap position so it is inserted as a new entry. */
			sl.blocks[offset].score=-1;
			this.heapInsert(sl.blocks[offset],
			 ScoreComparator.INSTANCE);
			sl.blocks[offset]=null;
		}
	}

	/**
	 * Offers seg as successor to each tree segment whose diagonal lies within maxGapLen below or
	 * above seg's, then updates its chain root's best end. Example: maxGapLen 256 and diag 1000
	 * start at the node found for diagonal 744 and stop before 1256.
	 */
	private void scanBlock(Segment2 seg) {
		Segment2 startSegment;
		scratch.diag=seg.diag-(maxGapLen);
		// If the lower bound would move seg's subject start from non-negative to negative
		// coordinates, it is clamped to stay on the same side. Example: start 100, diag 50,
		// maxGapLen 256 gives -106, so scratch.diag becomes -100.
		if(seg.start+scratch.diag < 0 
			&& seg.start+seg.diag >= 0)
		   scratch.diag = -seg.start; 
		MBTreeNode cursor = blockTree.find(scratch);
				
		while(cursor != blockTree.sentinel) {
			startSegment=cursor.segment;
			
			if(startSegment.diag >=
			    seg.diag+(maxGapLen))
			  break;
			
			extendChain(startSegment,seg);
			cursor=cursor.successor();
		}
		
		Segment2 root=seg.next.findRoot();
		
		if(root.next.mark < seg.mark)
		  /*  Keep the best-scoring chain end on the root. */
		  root.next=seg;
		
	}
	
	public void addScore(Segment2 seg) {
		// Only segments the tree accepts, where insert returns null, are extended and chained.
		if(blockTree.insert(seg) == null)
		  {
		  // Backward extension reaches at most EXT_RANGE before seg.start, so this keeps it above
		  // the retirement line. Example: currentPos 10000 and retireDistance 512 need seg.start
		  // of at least 9552.
		  if(seg.start  >= (currentPos-retireDistance)+EXT_RANGE)
			alignBlock(seg);
		  scanBlock(seg);
		  }
	}

	/**
	 * Removes heap blocks whose chain lies inside another block's on both sequences, then packs
	 * the survivors to the front; the order is left by PatternComparator, so the report methods
	 * sort again.
	 */
	public void pruneOverlaps() {
		PatternComparator posComp= new PatternComparator();
		heapSort(posComp);
		for(int mm=0;mm < blockCount;++mm) {
			Segment2 seg;
			
			if((seg=blocks[mm]) == null)
			 continue;
			// Only entries still carrying a slot marker, a score of at least
			// Integer.MAX_VALUE-maxBlocks, are checked as containers.
			if(seg.score < Integer.MAX_VALUE-maxBlocks)
			 continue;
			int startA=seg.start;
			int startExtent=seg.getStartExtent();
			int endA=seg.next.endPos;
			int endB=seg.next.getEndExtent();
			// Diagonal bounds for the two scans: the backward scan stops at the first neighbour
			// below limit1 and the forward scan at the first above limit2.
			int limit1=startExtent-(endA);
			int limit2=endB-(startA);
			for(int lx=mm-1;lx>=0;--lx) {
			  Segment2 out1;
			  if((out1=blocks[lx]) == null)
				continue;
			  if(out1.score < Integer.MAX_VALUE-maxBlocks)
				continue;
			  if(out1.diag < limit1)
				break;
			  int outerStartA=out1.start;
			  int outerStartExtent=out1.getStartExtent();
			  int outerEndA= out1.next.endPos;
			  if(out1.next.getEndExtent() > startExtent &&
			      outerStartA < endA &&
				  outerStartExtent >= startExtent &&
				  outerEndA <= endA)
				/*  Contained within the current block; drop it. */
   				blocks[lx]= null;
		  }
		  
		  for(int lx=mm+1;lx < blockCount;++lx) {
			  Segment2 out1;
			  if((out1=blocks[lx]) == null)
				continue;
  		      if(out1.diag > limit2)
			    break;
			  int outerStartA=out1.start;
			  int outerStartExtent=out1.getStartExtent();
			  int outerEndA=out1.next.endPos;
			  int outerEndB= out1.next.getEndExtent();
			  if(outerEndA > startA &&
			      outerStartExtent < endB &&
				  outerStartA >= startA &&
				  outerEndB <= endB)
				/*  Contained within the current block; drop it. */
   				blocks[lx]= null;
		  }
		}
		// Packing fills each hole from the end, so order is not kept. Example: A,null,B,null,C
		// becomes A,C,B with blockCount 3, and slots 3 and 4 are nulled.
		int oldCount=blockCount;
		
  
		/*  Pack the list */
		int site=0;
		while(site < blockCount) {
			if(blocks[site] == null)
			  blocks[site]=blocks[--blockCount];
			else
			  ++site;
		}
		while(site < oldCount) blocks[site++]=null;
		
	}
	

	/**
	 * Moves retired chain ends into the heap as their roots; a root whose score already marks a
	 * slot is sifted from that slot instead of being added again.
	 */
	public void processRetired() {
		while(retiredCount > 0) {
			Segment2 seg =
			   retiredBlocks[--retiredCount];
			retiredBlocks[retiredCount] = null;
			// Segments that are not chain ends are dropped from the stack without further work.
			if(seg.isChainEnd()) {
				//  Add to list of best regions
				seg=seg.findRoot();
				heapInsert(seg,
				  ScoreComparator.INSTANCE);
			}
		}
	}
	
	/**
	 * Tries to make seg the predecessor of block. The candidate is seg's chain score plus block's
	 * own rank, the score of the gap or overlap between them and the gap penalties; it replaces
	 * block's link only when it beats block.mark, and the return value tells whether it did.
	 */
	private boolean extendChain(Segment2 seg, Segment2 block) {
		int newScore, diffScore;
		int offsetA;
		int diff = block.diag-seg.diag;
		int frame1, frame2;
		
		// Chains never join a negative coordinate to a non-negative one on either sequence.
		if(seg.getStartExtent() < 0 && block.getStartExtent() >= 0)
		   return false;
		if(seg.start < 0 && block.start >= 0)
		   return false;
			 // For a lower diagonal (diff < 0) seg must start and end before block in subject
			 // coordinates, otherwise in query coordinates.
			 if(diff < 0) {
				if(seg.getStartExtent() >= block.getStartExtent() ||
				   seg.getEndExtent() >= block.getEndExtent()) 
				  return false;
			} else if(seg.start >= block.start ||
							  seg.endPos >= block.endPos) 
						return false;
            /*  Check the distance */
            offsetA=diff < 0? block.getStartExtent()-seg.getEndExtent(): block.start-seg.endPos;
			// offsetA is the gap to bridge on that sequence; a negative value means the two
			// overlap.
			if(offsetA >= maxDiagDist)
			  return false;
			newScore=0;
   			// frame1 and frame2 are the query and subject gap lengths modulo 3, made non-negative.
   			// Both zero: a plain gap of |diff|/3 extensions, so diff 6 costs 2*gapExtend plus
   			// gapOpen. Otherwise a frameshift costs offset plus extensions for the diagonal shift
   			// corrected by the frame difference, with a zero frame counted as 3 on the side the
   			// diff direction selects.
   			frame1 = (((block.start-seg.endPos)%3)+3)%3;
			frame2 = (((block.getStartExtent()-seg.getEndExtent())%3)+3)%3;
			if(frame1 == 0 && frame2 == 0)
			 newScore-=SearchParams.gapExtend*(Math.abs(diff)/3);
			else {
				if(frame1 == 0 && diff < 0)
				  frame1 = 3;
				if(frame2 == 0 && diff > 0)
				  frame2 = 3;
				newScore-=SearchParams.offset;
				if(diff < 0) 
				   newScore-=((-diff)+(frame2-frame1))/3*SearchParams.gapExtend;
				else
				   newScore-=(diff+(frame1-frame2))/3*
				   SearchParams.gapExtend;
			}
			// Linking on the same diagonal with both frames zero gives newScore 0, so no gapOpen
			// is charged.
			if(newScore != 0) newScore-=SearchParams.gapOpen;
			// Overlap: seg is cut back by the overlap rounded up to a multiple of 3, and the score
			// of the removed part of seg's diagonal is subtracted. Example: overlap -1 or -3 cuts
			// 3 and -4 cuts 6; a cut reaching past seg.start refuses the link.
			if(offsetA < 0) {
				offsetA=seg.endPos+(((offsetA-2)/3)*3);
				if(offsetA < seg.start)
				  return false;
				diffScore =
				   -seq1.scoreDiagonal(offsetA,seg.endPos,
				   seq2,seg.diag);
			} else {
				// A gap is scored by maxScoreSegment over the query stretch from seg.endPos to
				// block.start on seg's diagonal.
				diffScore=
				  SequenceBase.maxScoreSegment(
				  seq1,seg.endPos,block.start,
				  seq2,seg.diag,diff);
			}
		newScore+=seg.mark+block.rank+diffScore;
			// Only strictly better chains relink, so a tie keeps the existing predecessor.
			if(newScore <= block.mark)
			   return false;
			block.mark=newScore;
			// The old predecessor loses one reference before block is relinked to seg.
			if(!block.isBoundary()) --block.next.flags;
			block.next = seg;
			++seg.flags;
			return true;
	
	}
	
	/*  Extends a new block backwards with a banded gapped alignment and
	 *  seeds further blocks from well-scoring cells.
	 */
	private void alignBlock(Segment2 seg) {
		// The backward window is EXT_RANGE, shortened to the distance from seg's query and subject
		// starts to the start of their coordinate range (negative positions count from -length),
		// then rounded down to a multiple of 3. Example: 64 becomes 63; a start 2 positions from
		// the range start gives 0 and returns.
		int limit=Math.min(Math.min(EXT_RANGE,
		   seg.start < 0? seg.start+seq1.length: seg.start),
		   seg.getStartExtent() < 0? seg.getStartExtent()+seq2.length: seg.getStartExtent());
		int tempLimit= 
			limit-(((limit%3)+3)%3);
		if(tempLimit == 0) return;
		int step1, step2;
		// Protein sequences move three coordinates per residue, nucleotides one.
		step1=(seq1 instanceof NucleotideSequence)? 1: 3;
		step2=(seq2 instanceof NucleotideSequence)? 1: 3;
		// Band index i maps to subject position startB+i, with index tempLimit at seg's subject
		// start; scoreList holds each cell's score and gapScore the score to continue a gap from
		// it.
		int startB=seg.getStartExtent()-tempLimit;
		int startA=seg.start;
   		int aBase=startA-tempLimit;
		int scoreList[]= new int[tempLimit+1];
		int gapScore[]=new int[tempLimit+1];
		int firstNdx=tempLimit;
		int endNdx=tempLimit;
		// Substitution scores are tripled below, so the gap open is tripled too and extensions
		// scale by each side's step; cells under -72 are dropped from the band.
		int gapOpen=SearchParams.gapOpen*3;
		int extendA=SearchParams.gapExtend*step1;
		int extendB=SearchParams.gapExtend*step2;
		int minScore=0;
		int dropOff=-72;
		scoreList[endNdx]=0;
		gapScore[endNdx]=-gapOpen;
		while(true) {
			/*  Extend the gap run to the left while it stays above the drop-off */
			if(firstNdx > 0) {
				int gapped=gapScore[firstNdx]-extendB;
				if(gapped >= dropOff) {
					firstNdx-=step2;
					gapScore[firstNdx]=gapped;
					scoreList[firstNdx]=gapped;
					continue;
				}
			}
 			// Steps one query letter back and fetches its substitution row.
 			int probeScore[]=SequenceBase.scoreMatrix[
  			  seq1.getCode(startA-=step1)];
			int diagScore=scoreList[endNdx];
			// The rightmost cell can only be reached by a gap along the query.
			scoreList[endNdx]=gapScore[endNdx]-=extendA;
			int i;
			// Sweeps right to left; diagScore carries the previous row's score of the cell to the
			// right, which is the diagonal predecessor.
			for(i=endNdx-step2;i >= firstNdx;i-=step2) {
				int gapped=Math.max(gapScore[i+step2]-extendB,gapScore[i]-extendA);
				int matched=diagScore+probeScore[seq2.getCode(startB+i)]*3;
				diagScore=scoreList[i];
				scoreList[i]=Math.max(matched,gapped);
				gapScore[i]=Math.max(matched-gapOpen,gapped);
			}
			// While the band can still widen, one more cell on the left is filled from the gap on
			// its right and the diagonal.
			if(firstNdx > 0) {
				int gapped=gapScore[i+step2]-extendB;
				int matched=diagScore+probeScore[seq2.getCode(startB+i)]*3;
				scoreList[i]=Math.max(matched,gapped);
				gapScore[i]=Math.max(matched-gapOpen,gapped);
				firstNdx-=step2;
			}
			/*  Revise for filtering */
			for(;firstNdx <= endNdx && scoreList[firstNdx] < dropOff;firstNdx+=step2) {}
			// Trims the right band edge the same way the loop before trims the left.
			for(;firstNdx <= endNdx && scoreList[endNdx] < dropOff;endNdx-=step2) {}
			// Cells reaching minScore whose query and subject offsets are both in frame, or that
			// still reach it after the frameshift adjustment, may seed a new block.
			for(i=firstNdx;i<=endNdx;i+=step2) {
				if(scoreList[i] >= minScore) {
					int frameA=(seg.start-startA)%3;
					int frameB=(endNdx-i)%3;
					if(frameA == 0 && frameB == 0 ||
					   scoreList[i]+(frameA+frameB)*SearchParams.gapExtend-SearchParams.offset*3 >= minScore) {
					   hitFilter.isFresh(startA,startB+i-startA,0);
					   // Only positions hitTable does not already cover for this diagonal and
					   // frame seed findBestSegment; the new segment's end is registered in turn,
					   // and it is added, and so extended and chained again, only if its mark
					   // reaches minBlockScore.
					   if(startA > hitTable.lookupOrInsert(
					        startA,(startB+i-startA)*3+(startA%3),
					         currentPos-retireDistance)) {
						   Segment2 originator=
						    seq1.findBestSegment(startA,
							  seq2,startB+i,
							  this);
						   hitFilter.isFresh(this.scanEnd,originator.diag,0);
						   hitTable.lookupOrInsert(this.scanEnd,originator.diag*3+(this.scanEnd%3),
						     currentPos-retireDistance);
						   if(originator.mark >= minBlockScore) {
							   this.addScore(originator);
	   					   } else 
							  originator.recycle();
					   }
					}
				}
			}
			// Stops when the band is empty or the window's query start aBase is reached.
			if(firstNdx > endNdx || startA <= aBase)
			  return;
		}
	}

	/*  Re-aligns the chain around the block within optimizeWindow and
	 *  traces the best-scoring path back into an Alignment.
	 */
	private Alignment traceback(Segment2 seg) {
		// Requires a chain root; falls back to the chain's own alignment when optimizeWindow is 0,
		// when the rescored best is below the chain score, or when the arrays cannot be allocated.
		if ( !seg.isBoundary() ) {
			throw new RuntimeException("nonhead passed to optimizer");
		}
		if(optimizeWindow == 0) return seg.buildAlignment(seq1, seq2);
		try {
		int step1, step2;
		step1=(seq1 instanceof NucleotideSequence)? 1: 3;
		step2=(seq2 instanceof NucleotideSequence)? 1: 3;
		//  First span the extended alignment area
		int lowLimit=Math.max(seg.start-optimizeWindow,
		  seg.start >= 0? 0: -seq1.length);
		// The query window spans the chain from seg.start to its best end seg.next.endPos, widened
		// by optimizeWindow, clamped to the range of seg's sign, and rounded outward to multiples
		// of 3. Example: 10..100 becomes 9..102.
		int highLimit=Math.min(seg.next.endPos+optimizeWindow,
		 seg.start >= 0? seq1.length: 0);
		lowLimit-=(((lowLimit%3)+3)%3);
		highLimit+=2;
		highLimit-=(((highLimit%3)+3)%3);
		int col1[] = new int[highLimit-lowLimit];
		int scores[][] = new int[highLimit-lowLimit][];
		int bScores[][] = new int[highLimit-lowLimit][];
		Segment2 segList=seg.next;
		// For each query column, from the end backwards, the band of subject positions comes from
		// the diagonal of the chain segment in force, or both diagonals where two segments meet,
		// widened by optimizeWindow, clamped to the subject range of the same sign and rounded to
		// multiples of 3; col1 keeps its lower edge.
		for(int cursor=highLimit-step1;cursor>=lowLimit;cursor-=step1) {
			// The walk follows next links back along the chain as the cursor passes each segment's
			// start less the window.
			if(cursor <= segList.start-optimizeWindow-1)
			   segList=segList.next;
			int highDiag;
			if(segList.isBoundary() || cursor >= segList.next.endPos+optimizeWindow ) {
				col1[cursor-lowLimit]=highDiag=
				  cursor+segList.diag;
			} else {
			  col1[cursor-lowLimit]=
				 Math.min(cursor+segList.diag,
				 cursor+segList.next.diag);
			  highDiag=
				 Math.max(cursor+segList.diag,
				 cursor+segList.next.diag);
			}
			if(segList.getStartExtent() >= 0) {
			  col1[cursor-lowLimit]=Math.max(col1[cursor-lowLimit]-optimizeWindow,0);
			  highDiag = Math.min(
				 highDiag+optimizeWindow,seq2.length-3);		
			} else {
			  col1[cursor-lowLimit]=Math.max(col1[cursor-lowLimit]-optimizeWindow,-seq2.length);
			  highDiag = Math.min(
				 highDiag+optimizeWindow,-3);		
			}
			col1[cursor-lowLimit]-=(((col1[cursor-lowLimit]%3)+3)%3);
			highDiag+=2;
        	highDiag-=(((highDiag%3)+3)%3);
			scores[cursor-lowLimit]=
			  new int[highDiag-col1[cursor-lowLimit]+step2];
			bScores[cursor-lowLimit]=
			  new int[highDiag-col1[cursor-lowLimit]+step2];
		}
		int frontier[]=
		  scores[highLimit-lowLimit-step1];
		int backFrontier[]=scores[highLimit-lowLimit-step1];
		int backDiag=col1[highLimit-lowLimit-step1];
		// Fills rows from high query positions to low, each from the row three positions later;
		// predecessors below zero count as zero, scores holds each cell's best score and bScores
		// the value with gapOpen charged, used by gap and frameshift moves.
		for(int a=highLimit-3-step1;a>=lowLimit;a-= step1) {
	   		int subst[]=
	   		   SequenceBase.scoreMatrix[seq1.getCode(a)];
			int nextFrontier[]=
			  scores[a+3-lowLimit];
			int prevFrontier[]=
			  scores[a-lowLimit];
			int nextBack[]=
  			  bScores[a+3-lowLimit];
			int prevBack[]=
			  bScores[a-lowLimit];
			int nextFrontDiag=col1[a+3-lowLimit];
			int prevFrontDiag=col1[a-lowLimit];
			int topBack=prevFrontDiag+prevFrontier.length;
			int upperEdge=nextFrontDiag+nextFrontier.length-3;
			if(upperEdge >= prevFrontDiag &&
			  topBack+3 > nextFrontDiag) {
			  if(upperEdge < topBack) {
				int edgeScore=Math.max(0, upperEdge >=
			     nextFrontDiag? nextBack[upperEdge-nextFrontDiag]-SearchParams.gapExtend: 0);
				prevFrontier[upperEdge-prevFrontDiag]=edgeScore;
				prevBack[upperEdge-prevFrontDiag]=edgeScore;
			  } else upperEdge=topBack;
			  for(int j=upperEdge-step2;j>=prevFrontDiag;j-=step2) {
				int diagScore=0;
				int gapScore=0;
				if(j+3 < topBack)
				  gapScore=Math.max(gapScore, prevBack[j+3-prevFrontDiag]);
				if(j >= nextFrontDiag)
				  gapScore=Math.max(gapScore, nextBack[j-nextFrontDiag]);
				int extended=gapScore-SearchParams.gapExtend;
				if(j+3 >= nextFrontDiag)
				  diagScore=Math.max(diagScore, nextFrontier[j+3-nextFrontDiag]);
			    int currentScore=Math.max(diagScore+subst[
			       seq2.getCode(j)],extended);
			    // Frameshift moves: any bScores cell within three positions on both axes, less the
			    // frameshift offset, may beat the match or gap score.
			    for(int i=a;i<=a+3;i+=step1) {
			      int lb=col1[i-lowLimit];
			      int hi=Math.min(j+4,
			        lb+bScores[i-lowLimit].length);
			      for(int k=Math.max(j,lb);k < hi;k+=step2)
			       currentScore=
				     Math.max(currentScore,
				     bScores[i-lowLimit][k-lb]-SearchParams.offset);
				}
			    prevFrontier[j-prevFrontDiag]=currentScore;
			    prevBack[j-prevFrontDiag]=
			     Math.max(currentScore-SearchParams.gapOpen,extended);
   			  }
			}
		}
		// Picks the best cell overall; among equal scores the first found is kept.
		int best=0, bestB=0, bestNdx=0;
		for(int ii=0 ; ii < scores.length; ii+=step1) {
		  int row[]=scores[ii];
		  for(int b=0;b < row.length;b+=step2)
			if(row[b] > best) {
				best=row[b];
				bestNdx=ii;
				bestB=b;
			}
		}
		if(best < seg.next.mark) return seg.buildAlignment(seq1, seq2);		
		Alignment aList=
		    new Alignment(seq1, lowLimit+bestNdx, seq2, bestB+col1[bestNdx]);
		int currentScore=best;
		// Traces forward from the best cell until the score is used up, trying a step along the
		// subject alone, then along the query alone, then a frameshift step, and otherwise a match
		// column whose substitution score is removed.
		currentLooper: while(currentScore > 0) {
				if(currentScore+SearchParams.gapOpen == scores[bestNdx][bestB])
				  currentScore+=SearchParams.gapOpen;
				if(bestB < scores[bestNdx].length-3 &&	
				 currentScore+SearchParams.gapExtend ==
				bScores[bestNdx][bestB+3]) {
				  aList.addColumn(seq1,lowLimit+bestNdx,3,seq2,bestB+col1[bestNdx],0);
				  bestB+=3;
				  currentScore+=SearchParams.gapExtend;
				  continue;
				}
				int nextDiff=(bestNdx+3 < scores.length)?
				 bestB+col1[bestNdx]-col1[bestNdx+3]: -1000;
				if(nextDiff >= 0 && nextDiff < bScores[bestNdx+3].length &&
				 currentScore+SearchParams.gapExtend ==
				bScores[bestNdx+3][nextDiff]) {
				  aList.addColumn(seq1,lowLimit+bestNdx,0,seq2,bestB+col1[bestNdx],3);
				  bestNdx+=3;
				  bestB=nextDiff;
				  currentScore+=SearchParams.gapExtend;
				  continue;
				}
				for(int i=bestNdx;i <= bestNdx+3 && i < scores.length;i+=step1) {
				  int low=bestB+col1[bestNdx]-(col1[i]);
				  for(int ll=Math.max(low,0);ll <= low+3 && ll < scores[i].length;ll+=step2) {
				   if(currentScore+SearchParams.offset == bScores[i][ll]) {
					  aList.addColumn(seq1,lowLimit+bestNdx,3-(i-bestNdx),seq2,bestB+col1[bestNdx],3-(ll-low));					
					  bestNdx=i;
					  bestB=ll;
					  currentScore+=SearchParams.offset;
					  continue currentLooper;
				   }
				  }
				}
				nextDiff=(bestNdx+3 < scores.length)?
				 bestB+col1[bestNdx]-col1[bestNdx+3]: -1000;
				aList.addColumn(seq1, lowLimit+bestNdx, 0, seq2, bestB+col1[bestNdx],0);
				currentScore-=SequenceBase.scoreMatrix[seq1.getCode(lowLimit+bestNdx)][
					  seq2.getCode(bestB+col1[bestNdx])];
				bestNdx+=3;
				bestB=nextDiff+3;
		}
		aList.finish();
		return aList;
		} catch(OutOfMemoryError noMem) {
			return seg.buildAlignment(seq1, seq2);
		}
	}

	/**
	 * Retires a segment whose end is at least retireDistance behind currentPos and passes it to
	 * onRetire. Example: currentPos 5000 and retireDistance 512 make any endPos of 4488 or less
	 * obsolete.
	 */
	public boolean isObsolete(Segment2 seg) {
		boolean val = seg.endPos <=
		currentPos-retireDistance;
		if(val) onRetire(seg);
		return val;
	}

	/**
	 * Clears this worker before a new range: heap, expiredCount, retired stack, hit table and
	 * tree; hitFilter is reset at the start of run.
	 */
	private void resetWorker() {
		for(int jj=0;jj < blockCount;++jj)
		   blocks[jj]=null;
		blockCount=0;
		expiredCount=0;
		retiredBlocks= new Segment2[BLOCK_LIMIT];
		hitTable = new DiagonalTable();
		blockTree= new AvlTree(this);
	}

	/**
	 * Scans query positions seq1Start..seq1End-span, one letter at a time (three coordinates for
	 * protein queries), looking each up in every seed model. New matches are extended by
	 * findBestSegment and strong ones added to the tree; after each position processRetired moves
	 * finished chains into the heap, and at the end all remaining segments are retired.
	 */
	public void run() {
		// span is the widest seed, so the last position scanned still fits every seed.
		int span=seedModels[0].span;
		int lastPos=seq1Start;
		for(int i=1;i < seedModels.length;++i)
		 span=Math.max(span,seedModels[i].span);
		int step=queryProtein? 3: 1;
		SeedTable searchTable[]=
		 new SeedTable[seedModels.length];
		for(int i=0;i < seedModels.length;++i)
   		  searchTable[i]= new SeedTable(seedModels[i]);
		// The filter covers every diagonal key-currentPos can take in these ranges; query 0..1000
		// against subject 0..5000 gives -1000..5000.
		hitFilter.reset(seq2Start-seq1End,
		 seq2End-seq1Start);
		for(currentPos=seq1Start;currentPos <=
		  seq1End-span;currentPos+=step) {
			for(int j=0;j < searchTable.length;++j) {
				int nStarts=0;
				for(int key=searchTable[j].search(seq1,
				  currentPos);
				  key != -1;key=searchTable[j].
				  nextMatch()) {
				  // With doubleHit, a match goes on only when isFresh accepts it for its diagonal,
				  // looking back MAX_HIT_DIST positions.
				  if(!doubleHit ||
	                 hitFilter.isFresh(currentPos,
					key-currentPos,
	                 currentPos-MAX_HIT_DIST)) {
				 	// The key packs diagonal and query frame; a stored position beyond currentPos
				 	// means this stretch was already extended, so the match is skipped.
				 	int startA=hitTable.lookupOrInsert(currentPos,
					 (key-currentPos)*3+currentPos%3,
					 currentPos-retireDistance);
					if(currentPos < startA) {
					  ++nStarts;
					  continue;
					}
					Segment2 originator=
					 seq1.findBestSegment(currentPos,
					  seq2,key,this);
					// The segment's end, as left in scanEnd, is registered so later matches inside
					// it are skipped.
					hitFilter.isFresh(this.scanEnd,originator.diag,0);
					hitTable.lookupOrInsert(this.scanEnd,originator.diag*3+(this.scanEnd%3),
					  currentPos-retireDistance);
					// Segments under seedLength go back through recycle and are not chained.
					if(originator.mark < SearchParams.seedLength) {
    				  originator.recycle();
					} else {
					  ++nStarts;
	   				  addScore(originator);
					}
				  }
				}
			}
			processRetired();
			if(useProgress) {
				// Progress is reported every 256 query positions; cancellation stops the scan, but
				// the tree is still drained below.
				if((currentPos & 0xff) == 0) {
					progress.advance(currentPos-lastPos);
					lastPos=currentPos;
					if(progress.isCancelled()) break;
				}
			}
		}
		if(useProgress)
		   progress.advance(seq1End-lastPos);
		hitTable.clear();
		// Moving currentPos to seq1.length plus retireDistance makes isObsolete true for every
		// segment ending at or before seq1.length, and the loop repeats until the tree is empty.
		currentPos=seq1.length+retireDistance;
		do {
			blockTree.retireObsolete();
			processRetired();
		} while(blockTree.size() > 0);
	}

	/**
	 * Queues only chain ends whose chain score reaches blockSize; the stack doubles when full, so
	 * 256 slots grow to 512.
	 */
	public void onRetire(Segment2 seg) {
	  if(seg.isChainEnd() && seg.mark >= SearchParams.blockSize) {
	  	  if(retiredCount == retiredBlocks.length) {
	  	  	Segment2 temp[]=
	  	  	 new Segment2[2*retiredBlocks.length];
	  	  	 System.arraycopy(retiredBlocks,0,
	  	  	  temp,0,retiredBlocks.length);
	  	  	  retiredBlocks = temp;
	      }
		  retiredBlocks[retiredCount++] = seg;
	  }
	}
	/**
	 * Heapsort under comp: builds a max-heap, then moves the largest to the end repeatedly,
	 * leaving blocks ascending. The slot markers in score are not updated.
	 */
	public void heapSort(PairComparator comp) {
		int i;
		Segment2 tempBlock;

		for(i=blockCount/2;--i>=0;) {
			tempBlock=blocks[i];
			int offset = i;
			while((2*offset+1) < blockCount) {
				int go=2*offset+1;
			  	if(go+1 < blockCount)
			  	  if(comp.compare(blocks[go],
		                blocks[go+1])<0)
			  		  ++go;
			  	if(comp.compare(blocks[go],tempBlock)
				  <=0) break;
			  	blocks[offset]=blocks[go];
			  	offset = go;
			} 
			blocks[offset]=tempBlock;
		}
		for(i=blockCount;--i > 0;) {
			tempBlock=blocks[i];
			int offset = 0;
			blocks[i]=blocks[0];
			while((2*offset+1) < i) {
				int go=2*offset+1;
			  	if(go+1 < i)
			  	  if(comp.compare(blocks[go],
		                blocks[go+1])<0)
			  		  ++go;
			  	if(comp.compare(blocks[go],tempBlock)
				  <=0) break;
			  	blocks[offset]=blocks[go];
			  	offset = go;
			} 
			blocks[offset]=tempBlock;
		}
	}

}
