/*
 * Searches query nucleotide sequences against subject sequences through seed hits, ungapped
 * extension and chaining, then reports the best chains as text, tabular rows or binary index
 * records. Static fields hold the configuration and the shared run state: file lists, open
 * readers, the loaded query and subject blocks, seed indexes and pass counters. Each instance is a
 * worker that scans a slice of query positions, keeps live segments in an AVL tree, retires old
 * ones through the RetirementPolicy callbacks and collects finished chains in a bounded heap.
 * runSearch loads subject and query batches, runs the workers, merges their heaps into the first
 * worker, prunes overlaps and writes output; configure must run first.
 */
package com.ixtenor.tools.patternHunter;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import com.jalvetra.util.CommonUtil;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * An instance is one search worker. reset hands it to a new AvlTree as the RetirementPolicy, so
 * the tree calls isObsolete and onRetire while run scans; the first worker's run is also called
 * directly on the calling thread.
 */
public class SearchEngine implements RetirementPolicy, Runnable {
    /**
     * Min-heap of chain roots, sized maxBlocks (1,048,576 by default). While a segment sits in
     * slot i its score holds Integer.MAX_VALUE - i, so slot 0 stores 2,147,483,647; a negative
     * score marks a segment that is not in the heap. After heapSort or restoreMarks these values
     * no longer match slots.
     */
    protected Segment2[] heap;
    /**
     * Stack of segments waiting for processRetired; reset allocates MAX_RETIRED slots and
     * addRetired doubles it when full.
     */
    protected Segment2[] retired;
    /**
     * Per-diagonal stamps from lookupOrInsert: run and the seeding helpers skip a hit whose query
     * position is below the stamp returned for its diagonal, and pass scratch for the diagonal
     * after each extension.
     */
    protected DiagonalTable diagonals;
    /**
     * Double-hit filter consulted by run when useDoubleHit is set; reset to the worker's diagonal
     * range at the start of run.
     */
    protected HitFilter hitFilter;
    /**
     * Live segments looked up by diagonal, searched by scanRange for chaining partners; rebuilt by
     * reset for every query batch.
     */
    protected AvlTree tree;
    protected int retiredCount;
    protected int heapSize;
    protected int hashRepeats;
    /**
     * Query position being scanned by run; isObsolete and the seeding helpers measure age against
     * it, and after the scan it is pushed past the query end so every segment counts as old.
     */
    protected int currentPos;
    protected int overflowCount;
    /**
     * Query slice [qStart, qEnd) scanned by run. Reverse-strand slices are stored negated, e.g.
     * piece [100, 200) becomes [-200, -100), and a negative qStart selects reverse extension.
     */
    protected int qStart;
    protected int qEnd;
    /**
     * Subject range the worker searches; runSearch sets it to the whole subject block. Index
     * offsets are relative to sBase, so a hit at offset c has subject position c + sBase and
     * diagonal c + sBase - currentPos.
     */
    protected int sBase;
    protected int sEnd;
    protected int seedLimit;
    /**
     * Position read right after alignForward or alignReverse, which receive this worker; the code
     * feeds it with the new segment's diag into hitFilter and diagonals.
     */
    protected int scratch;
    protected long hashCodes;
    protected int minStart;
    protected int hashPos;
    /**
     * Reusable search key for tree.find in scanRange; only its diag is set.
     */
    protected Segment2 probe;
    /**
     * One index per seed number from firstSeed to lastSeed, built over the whole subject block and
     * shared by all workers; the subject loaders set it to null so runSearch rebuilds it for each
     * subject batch.
     */
    protected static HashIndexBase[] indexes;
    protected static int maxBlocks;
    protected static final int LOCAL_MODEL = 11;
    /**
     * 1 scans the forward strand only, 2 the reverse only, and 3 both, as runSearch assigns
     * slices.
     */
    protected static int strands;
    protected static int scanWindow;
    protected static int maxGapLength;
    /**
     * Defaults to 2 × maxGapLength = 512. A segment whose endPos is at or below currentPos -
     * retireDistance is obsolete, and the diagonal stamps are passed the same horizon.
     */
    protected static int retireDistance;
    /**
     * Largest window, in letters, that seedAround and seedFromChain search beside a segment;
     * addCandidate also uses it as the margin that decides whether upstream seeding runs.
     */
    protected static final int EXTENSION_RANGE = 64;
    protected static int maxDist;
    protected static boolean useDoubleHit;
    /**
     * How far back, in query positions, run asks hitFilter to look for an earlier hit on the same
     * diagonal.
     */
    protected static final int MAX_HIT_DISTANCE = 64;
    protected static int optimizeRange;
    protected static int nLocalHits;
    protected static final int SEED_CODE_LIMIT = 257;
    protected static int localMask;
    protected static int modelWeight;
    protected static final int MAX_MODEL_WEIGHT = 15;
    protected static int firstSeed;
    protected static int lastSeed;
    protected static boolean codingMode;
    protected static boolean customModel;
    protected static int maxLocal;
    protected static int modelIndex;
    /**
     * Bit 0x1 packs several query sequences into one block and bit 0x2 does the same for subjects;
     * the default 2 packs subjects only. Report headers and summary lines also switch on these
     * bits.
     */
    protected static int batchMode;
    protected static final int FORWARD_STRAND = 1;
    protected static final int REVERSE_STRAND = 2;
    /**
     * Megabase multiplier for the masked subject loader: it sets both the per-read cap and the
     * batch length target.
     */
    protected static int subjectBatchFactor;
    /** Default of subjectBatchFactor (-m), in megabases. */
    public static final int DEFAULT_MEMORY_MB = 20;
    /** Default of the -N output cap (SearchParams.defaultDepth); a compile-time constant. */
    public static final int defaultDepth = 250;
    protected static final int SCORE_CEILING = 110;
    protected static int threadCount;
    protected static final int MAX_RETIRED = 256;
    protected static NucleotideSequence2 queryBlock;
    protected static NucleotideSequence2 subjectBlock;
    /**
     * Cut points of the query block; piece p spans [threadBounds[p], threadBounds[p + 1]), so
     * there is one more bound than pieces.
     */
    protected static int[] threadBounds;
    /**
     * Number of subject batches already finished for the current query batch. restoreMarks tags
     * heap entries with it, and the report writers reload subjects from the first file so each
     * tagged entry is traced back against its own batch.
     */
    protected static int passNumber;
    /**
     * True when the last subject load left a record unfinished or, with subject batching, more
     * files remain; runSearch then runs another pass.
     */
    protected static boolean moreSubjects;
    protected static String textPath;
    protected static String indexDir;
    protected static SequenceFile[] queryFiles;
    protected static SequenceFile[] subjectFiles;
    /**
     * Read wherever errors stop a run: System.exit(0) is called only when this is false, otherwise
     * the method returns instead.
     */
    protected static boolean exitOnError;
    protected static int queryFileIndex;
    protected static int subjectFileIndex;
    protected static long queryPosition;
    protected static long subjectPosition;
    protected static long queryOffset;
    protected static long subjectOffset;
    protected static boolean verboseFlag;
    protected static boolean hasErrors;
    protected static StringBuffer errorBuffer;
    public static PipeCallee console;
    protected static boolean lcMaskQuery;
    protected static boolean lcMaskSubject;
    protected static boolean phMaskQuery;
    protected static boolean phMaskSubject;
    protected static RepeatMaskParam maskParam;
    protected static boolean useProgress;
    protected static ProgressTracker progress;
    protected static final String MEMORY_MESSAGE;
    protected static IndexFile3 indexWriter;
    protected static PrintWriter writer;
    protected static final String UNEXPECTED_ERROR_MESSAGE;
    /**
     * Readers persist between loader calls so one file can feed several batches; a loader closes
     * and clears its reader once isOpen reports false, and moves to the next file.
     */
    static SequenceReader queryReader;
    static SequenceReader subjectReader;

    /**
     * Derives dependent parameters and validates them before a search. A lastSeed other than 1
     * clears modelIndex, and a nonzero modelIndex sets the weight from its bit count. Any pending
     * error is sent to the console, whose streams then close; the scale and score tables are built
     * only when no error is pending.
     */
    private static void configure() throws Exception {
        if (SearchEngine.lastSeed != 1) {
            SearchEngine.modelIndex = 0;
        }
        if (SearchEngine.modelIndex != 0) {
            SearchEngine.modelWeight = HashIndexBase.bitCount(SearchEngine.modelIndex);
        }
        // A zero dropoff is derived from the mismatch score, e.g. mismatchScore -3 gives 24.
        if (SearchParams.dropoff == 0) {
            SearchParams.dropoff = -8 * SearchParams.mismatchScore;
        }
        if (SearchEngine.modelWeight > SearchEngine.MAX_MODEL_WEIGHT) {
            SearchEngine.errorBuffer.append("Model weight cannot exceed 15");
            SearchEngine.hasErrors = true;
        }
        // Too many threads is reported and clamped, but it also sets hasErrors, so this configure
        // call stops before building the score tables.
        if (SearchEngine.threadCount > LicenseCheck.licenseLevel) {
            SearchEngine.errorBuffer
                    .append("The maximum thread number by license is " + LicenseCheck.licenseLevel + ", the number of thread is reset to " + LicenseCheck.licenseLevel + ".");
            SearchEngine.hasErrors = true;
            SearchEngine.threadCount = LicenseCheck.licenseLevel;
        }
        // hasErrors and errorBuffer persist between calls; resetState clears only hasErrors.
        if (SearchEngine.hasErrors) {
            SearchEngine.console.sendError(SearchEngine.errorBuffer.toString());
            SearchEngine.console.closeStreams();
            if (!SearchEngine.exitOnError) {
                System.exit(0);
            }
            return;
        }
        // Scale and score tables depend on the final parameters, so they are built last;
        // buildScoreTable takes the match and mismatch scores and whether masked matches count.
        SearchParams.setScale(SearchEngine.scanWindow);
        NucleotideSequence2.buildScoreTable(SearchParams.matchScore, SearchParams.mismatchScore, SearchParams.countMaskedMatches);
        Alignment.estimateParams(SearchParams.matchScore, SearchParams.mismatchScore);
    }

    /**
     * Writes text results to path, or to stdout when path is null. A file writer is closed
     * afterwards, while stdout is only flushed so it stays usable.
     */
    public static void searchToFile(final SequenceFile[] queries, final SequenceFile[] subjects, final String path) throws Exception {
        // runSearch and the loaders read these statics rather than parameters.
        SearchEngine.queryFiles = queries;
        SearchEngine.subjectFiles = subjects;
        SearchEngine.textPath = path;
        configure();
        try {
            if (SearchEngine.textPath != null) {
                SearchEngine.writer = new PrintWriter(new FileWriter(SearchEngine.textPath));
            } else {
                SearchEngine.writer = new PrintWriter(System.out);
            }
            // Text mode makes runSearch use the masked, size-capped loaders and the text or
            // tabular writers.
            Config.textOutput = true;
            runSearch();
        } catch (Exception e) {
            throw e;
        } finally {
            if (SearchEngine.textPath != null) {
                // null when new FileWriter failed; its exception is the one to report
                if (SearchEngine.writer != null) SearchEngine.writer.close();
            } else {
                SearchEngine.writer.flush();
            }
        }
    }

    /**
     * Writes binary index records to path. The output is always closed, even on failure.
     */
    public static void searchToIndex(final SequenceFile[] queries, final SequenceFile[] subjects, final String path) throws Exception {
        SearchEngine.queryFiles = queries;
        SearchEngine.subjectFiles = subjects;
        SearchEngine.textPath = path;
        configure();
        try {
            // The index file is created unsorted; closeOutput in finally runs only once the object
            // exists.
            SearchEngine.indexWriter = new IndexFile3(SearchEngine.textPath, IndexFile3.TYPE_UNSORTED);
            SearchEngine.indexWriter.openOutput();
            // Index mode selects the NoMask loaders, which read every remaining file into one
            // batch, and writeIndex.
            Config.textOutput = false;
            runSearch();
        } catch (Exception e) {
            throw e;
        } finally {
            if (SearchEngine.indexWriter != null) SearchEngine.indexWriter.closeOutput();
        }
    }

    /**
     * Drives a whole search. The outer loop takes subject batches and the inner do-while takes
     * query batches; for each query batch the innermost loop runs all workers once per subject
     * pass. Workers persist across batches and are reset per query batch, so results from every
     * pass of one query batch accumulate in the first worker's heap until the report is written.
     * Returns when subjects run out, a load fails, or progress is cancelled.
     */
    protected static void runSearch() throws Exception {
        final boolean fullStart = SearchEngine.indexDir == null;
        double queryWeight = 0.0;
        double subjectWeight = 0.0;
        // Each worker allocates a heap of maxBlocks slots up front, so memory grows with
        // threadCount.
        final SearchEngine[] workers = new SearchEngine[SearchEngine.threadCount];
        for (int i = 0; i < SearchEngine.threadCount; ++i) {
            workers[i] = new SearchEngine();
        }
        // The first worker runs on the calling thread and receives every other worker's results.
        final SearchEngine main = workers[0];
        SearchEngine.subjectFileIndex = 0;
        SearchEngine.subjectPosition = 0L;
        SearchEngine.subjectOffset = 0L;
        // Each pass of this loop starts from a fresh subject batch; it repeats only through
        // continue subjectLoop when the query files run out, and the return after the query loop
        // ends the search once progress is cancelled.
        subjectLoop:
        while (true) {
            boolean moreWork;
            if (Config.textOutput) {
                moreWork = loadSubjectBatch();
            } else {
                moreWork = loadSubjectBatchNoMask();
            }
            if (!moreWork) {
                return;
            }
            subjectWeight = SearchEngine.subjectBlock.bytesRead;
            // A subject that does not fit one batch needs subject batching (bit 0x2); without it
            // the search stops here after reporting.
            if (SearchEngine.moreSubjects && (SearchEngine.batchMode & 0x2) == 0x0) {
                SearchEngine.console.sendError("Cannot partition unbatched Subject sequences; don't use -db parameter here.");
                SearchEngine.console.closeStreams();
                if (!SearchEngine.exitOnError) {
                    System.exit(0);
                }
                return;
            }
            // Query reading restarts from the first file for every subject batch.
            SearchEngine.queryFileIndex = 0;
            SearchEngine.queryPosition = 0L;
            SearchEngine.queryOffset = 0L;
            do {
                boolean isMore;
                if (Config.textOutput) {
                    isMore = loadQueryBatch();
                } else {
                    isMore = loadQueryBatchNoMask();
                }
                if (!isMore) {
                    continue subjectLoop;
                }
                queryWeight = SearchEngine.queryBlock.bytesRead;
                // Query blocks under 256 letters use one thread. The cut target is length / nt,
                // e.g. 10,000 letters on 4 threads asks for pieces near 2,500; if the cut points
                // do not give exactly nt pieces, the whole block becomes one piece on one thread.
                int nt = (SearchEngine.queryBlock.length < 256) ? 1 : SearchEngine.threadCount;
                SearchEngine.threadBounds = SearchEngine.queryBlock.computeCutPoints(SearchEngine.queryBlock.length / nt);
                if (nt != SearchEngine.threadBounds.length - 1) {
                    SearchEngine.threadBounds = SearchEngine.queryBlock.computeCutPoints(SearchEngine.queryBlock.length);
                    nt = 1;
                }
                // Slices per worker. With strands 3, worker 0 is set up later; odd j scans pieces
                // j-1 and j forward and even j scans pieces j-2 and j-1 reversed. With nt = 4:
                // worker 1 takes [b0, b2), worker 2 [-b2, -b0), worker 3 [b2, b4), and the first
                // worker later takes [-b4, -b2).
                for (int j = 0; j < nt; ++j) {
                    workers[j].reset();
                    if (SearchEngine.strands == 1) {
                        workers[j].qStart = SearchEngine.threadBounds[j];
                        workers[j].qEnd = SearchEngine.threadBounds[j + 1];
                    } else if (SearchEngine.strands == 2) {
                        workers[j].qEnd = -SearchEngine.threadBounds[j];
                        workers[j].qStart = -SearchEngine.threadBounds[j + 1];
                    } else if (j != 0) {
                        if (j % 2 == 1) {
                            workers[j].qStart = SearchEngine.threadBounds[j - 1];
                            workers[j].qEnd = SearchEngine.threadBounds[j + 1];
                        } else {
                            workers[j].qEnd = -SearchEngine.threadBounds[j - 2];
                            workers[j].qStart = -SearchEngine.threadBounds[j];
                        }
                    }
                }
                // A previous query batch may have left a later subject batch loaded; text mode
                // reloads from the first subject file so this query batch starts at pass 0.
                if (SearchEngine.passNumber > 0) {
                    SearchEngine.passNumber = 0;
                    SearchEngine.subjectFileIndex = 0;
                    if (Config.textOutput && !loadSubjectBatch()) {
                        return;
                    }
                }
                // One iteration per subject pass over the current query batch.
                while (true) {
                    if (SearchEngine.useProgress) {
                        if (SearchEngine.progress.isCancelled()) {
                            break;
                        }
                        // Progress weight is the product of query and subject bytes read; with
                        // both strands the scanned length counts twice.
                        SearchEngine.progress.setSegmentWeight(queryWeight * subjectWeight);
                        SearchEngine.progress.setLocalSize((SearchEngine.strands == 3) ? (SearchEngine.queryBlock.length * 2) : SearchEngine.queryBlock.length);
                    }
                    // Indexes are rebuilt only after a subject load cleared them, so query batches
                    // against the same subject batch reuse them.
                    if (SearchEngine.indexes == null) {
                        SearchEngine.indexes = new HashIndexBase[SearchEngine.lastSeed - SearchEngine.firstSeed + 1];
                        for (int k = 0; k <= SearchEngine.lastSeed - SearchEngine.firstSeed; ++k) {
                            // Weights below 14 use ChainedHashIndex, heavier seeds use SeedIndex.
                            if (SearchEngine.modelWeight < 14) {
                                SearchEngine.indexes[k] = new ChainedHashIndex();
                            } else {
                                SearchEngine.indexes[k] = new SeedIndex();
                            }
                            // Seed choice: customModel takes seed number k + firstSeed - 1 from
                            // getSeed; otherwise a nonzero modelIndex is used, and a zero
                            // modelIndex falls back to getWeight for the weight, seed number and
                            // coding mode.
                            int index = SearchEngine.modelIndex;
                            if (SearchEngine.customModel) {
                                index = HashIndexBase.getSeed(k + SearchEngine.firstSeed - 1);
                            } else if (index == 0) {
                                index = HashIndexBase.getWeight(SearchEngine.modelWeight, k + SearchEngine.firstSeed - 1, SearchEngine.codingMode);
                            }
                            SearchEngine.indexes[k].build(SearchEngine.subjectBlock, 0, SearchEngine.subjectBlock.length, index, main);
                            // Multiplication binds before the shift, so the shift is 2 ×
                            // modelWeight bits, below 32 since weight is at most 15. E.g.
                            // 22,000,000 letters at weight 11 shift by 22 to 5, so removeMatching
                            // gets 80; small blocks get at least 64.
                            int indexCap = Math.max(4, SearchEngine.subjectBlock.length >> 2 * SearchEngine.modelWeight);
                            SearchEngine.indexes[k].removeMatching(16 * indexCap);
                        }
                    }
                    // Every worker searches the whole subject block; only query slices differ.
                    for (int j = 0; j < nt; ++j) {
                        workers[j].sBase = 0;
                        workers[j].sEnd = SearchEngine.subjectBlock.length;
                    }
                    // Workers 1 to nt - 1 run on new threads while the first worker runs here.
                    final Thread[] threads = new Thread[nt];
                    for (int l = 1; l < nt; ++l) {
                        threads[l] = new Thread(workers[l]);
                        threads[l].start();
                    }
                    // With both strands the first worker takes the last piece: an even nt gives it
                    // a reverse slice only, an odd nt makes it run the last forward piece and then
                    // the same piece reversed, e.g. nt = 3 runs [b2, b3) and then [-b3, -b2).
                    if (SearchEngine.strands == 3) {
                        if (nt % 2 == 0) {
                            main.qEnd = -SearchEngine.threadBounds[nt - 2];
                            main.qStart = -SearchEngine.threadBounds[nt];
                        } else {
                            main.qStart = SearchEngine.threadBounds[nt - 1];
                            main.qEnd = SearchEngine.threadBounds[nt];
                            main.run();
                            main.qEnd = -SearchEngine.threadBounds[nt - 1];
                            main.qStart = -SearchEngine.threadBounds[nt];
                        }
                    }
                    main.run();
                    // An interrupt is reported, but merging still goes ahead with whatever the
                    // threads produced.
                    try {
                        for (int l = 1; l < nt; ++l) {
                            threads[l].join();
                        }
                    } catch (InterruptedException e) {
                        SearchEngine.console.sendError("Main thread interrupted!");
                    }
                    // mergeFrom moves every entry through heapInsert, so the merged heap keeps at
                    // most maxBlocks entries and drops the weakest beyond that.
                    for (int j = 1; j < nt; ++j) {
                        main.mergeFrom(workers[j]);
                    }
                    // Pruning compares only entries from this pass, whose score still holds a slot
                    // number; restoreMarks then replaces those numbers with the pass tag.
                    main.pruneOverlaps();
                    main.restoreMarks();
                    // With more subjects the heap is kept and the next pass adds to it; only text
                    // mode loads the next subject batch here.
                    if (!SearchEngine.moreSubjects) {
                        break;
                    }
                    ++SearchEngine.passNumber;
                    if (Config.textOutput) {
                        if (!loadSubjectBatch()) {
                            return;
                        }
                        subjectWeight = SearchEngine.subjectBlock.bytesRead;
                    }
                }
                // The buffer named fileName holds the report header, handed to the writer, which
                // prints it only before its first hit.
                if (Config.textOutput) {
                    final StringBuffer fileName = new StringBuffer();
                    final String[] queryTitle = new String[SearchEngine.queryFiles.length];
                    for (int l = 0; l < queryTitle.length; ++l) {
                        queryTitle[l] = PathUtils.getFileName(SearchEngine.queryFiles[l].path);
                    }
                    final String[] subjectTitle = new String[SearchEngine.subjectFiles.length];
                    for (int l = 0; l < subjectTitle.length; ++l) {
                        subjectTitle[l] = PathUtils.getFileName(SearchEngine.subjectFiles[l].path);
                    }
                    // tally 2 selects tabular output with comment header lines; any other value
                    // gives the text report, and tally 0 adds two blank lines after the header.
                    if (SearchParams.tally == 2) {
                        fileName.append("# PatternHunter 2.0\n");
                        fileName.append("# ");
                        // With query batching the header is built from the file names, addCount
                        // and totalLetters; otherwise it describes the loaded block itself.
                        if ((SearchEngine.batchMode & 0x1) != 0x0) {
                            fileName.append(SequenceBase.formatSummary(true, queryTitle, SearchEngine.queryBlock.addCount, SearchEngine.queryBlock.totalLetters));
                        } else {
                            fileName.append(SearchEngine.queryBlock.toSummary(true));
                        }
                        fileName.append("\n");
                        fileName.append("# ");
                        if ((SearchEngine.batchMode & 0x2) != 0x0) {
                            fileName.append(SequenceBase.formatSummary(false, subjectTitle, SearchEngine.subjectBlock.addCount, SearchEngine.subjectBlock.totalLetters));
                        } else {
                            fileName.append(SearchEngine.subjectBlock.toSummary(false));
                        }
                        fileName.append("\n");
                        fileName.append(
                                "# Fields: Query id, Subject id, % identity, alignment length, mismatches, gap openings, q. start, q. end, s. start, s. end, e-value, bit score\n");
                        main.writeTabularReport(fileName.toString(), SearchEngine.writer);
                    } else {
                        if ((SearchEngine.batchMode & 0x1) != 0x0) {
                            fileName.append(SequenceBase.formatWrappedSummary(true, queryTitle, SearchEngine.queryBlock.addCount, SearchEngine.queryBlock.totalLetters));
                        } else {
                            fileName.append(SearchEngine.queryBlock.formatHeader(true));
                        }
                        fileName.append("\n");
                        if ((SearchEngine.batchMode & 0x2) != 0x0) {
                            fileName.append(SequenceBase.formatWrappedSummary(false, subjectTitle, SearchEngine.subjectBlock.addCount, SearchEngine.subjectBlock.totalLetters));
                        } else {
                            fileName.append(SearchEngine.subjectBlock.formatHeader(false));
                        }
                        if (SearchParams.tally == 0) {
                            fileName.append("\n");
                            fileName.append("\n");
                        }
                        main.writeTextReport(fileName.toString(), SearchEngine.writer);
                    }
                } else {
                    // Index mode writes records instead of a text report.
                    main.writeIndex(SearchEngine.indexWriter);
                }
            } while (!SearchEngine.useProgress || !SearchEngine.progress.isCancelled());
            return;
        }
    }

    /**
     * Loads the next query batch into a new queryBlock and returns false once every query file is
     * used. With bit 0x1 set, sequences are appended until the files run out; without it each call
     * takes one sequence. Each read tags the block through setScore with the running sequence
     * number and through setBits with the file's skipCount, which writeIndex reads back through
     * getScore and getBits.
     */
    public static boolean loadQueryBatch() throws Exception {
        if (SearchEngine.queryFileIndex == SearchEngine.queryFiles.length) {
            return false;
        }
        SearchEngine.queryBlock = new NucleotideSequence2();
        do {
            if (SearchEngine.queryReader == null) {
                final SequenceFile file = SearchEngine.queryFiles[SearchEngine.queryFileIndex];
                if (SearchEngine.phMaskQuery) {
                    SearchEngine.queryReader = new MaskCache(file.path, SearchEngine.maskParam, file.start, file.length);
                } else {
                    SearchEngine.queryReader = new SequenceReader(file.path, file.start, file.length);
                }
                SearchEngine.queryPosition = file.firstSequence;
                SearchEngine.queryOffset = file.skipCount;
            }
            // A failed read ends the whole query list: the reader closes, the file index jumps to
            // the end and false is returned even if this call had already appended sequences.
            if (!SearchEngine.queryReader.readSequence(SearchEngine.queryBlock, SearchEngine.lcMaskQuery, Integer.MAX_VALUE)) {
                SearchEngine.queryReader.close();
                SearchEngine.queryReader = null;
                SearchEngine.queryFileIndex = SearchEngine.queryFiles.length;
                return false;
            }
            SearchEngine.queryBlock.setScore(SearchEngine.queryPosition);
            SearchEngine.queryBlock.setBits(SearchEngine.queryOffset);
            ++SearchEngine.queryPosition;
            // isOpen false means the reader's range is used up, so the next iteration opens the
            // next file.
            if (!SearchEngine.queryReader.isOpen()) {
                SearchEngine.queryReader.close();
                SearchEngine.queryReader = null;
                ++SearchEngine.queryFileIndex;
            }
        } while ((SearchEngine.batchMode & 0x1) != 0x0 && SearchEngine.queryFileIndex < SearchEngine.queryFiles.length);
        // Equal content makes the query share the subject object; self-comparison is detected by
        // reference equality in run, seedAround, seedFromChain and printParameters.
        if (SearchEngine.queryBlock.sameContentAs(SearchEngine.subjectBlock)) {
            SearchEngine.queryBlock = SearchEngine.subjectBlock;
        }
        // The limit message is reported and the streams closed, yet true is still returned unless
        // the process exits.
        final String msg = LicenseCheck.checkDataLimit(SearchEngine.queryBlock.letterCount);
        if (msg != null) {
            SearchEngine.console.sendError(msg);
            SearchEngine.console.closeStreams();
            if (!SearchEngine.exitOnError) {
                System.exit(0);
            }
        }
        return true;
    }

    /**
     * Same as loadQueryBatch except that it keeps appending until every query file is read,
     * regardless of the batch bits, so index mode gets at most one query batch.
     */
    public static boolean loadQueryBatchNoMask() throws Exception {
        if (SearchEngine.queryFileIndex == SearchEngine.queryFiles.length) {
            return false;
        }
        SearchEngine.queryBlock = new NucleotideSequence2();
        do {
            if (SearchEngine.queryReader == null) {
                final SequenceFile file = SearchEngine.queryFiles[SearchEngine.queryFileIndex];
                if (SearchEngine.phMaskQuery) {
                    SearchEngine.queryReader = new MaskCache(file.path, SearchEngine.maskParam, file.start, file.length);
                } else {
                    SearchEngine.queryReader = new SequenceReader(file.path, file.start, file.length);
                }
                SearchEngine.queryPosition = file.firstSequence;
                SearchEngine.queryOffset = file.skipCount;
            }
            if (!SearchEngine.queryReader.readSequence(SearchEngine.queryBlock, SearchEngine.lcMaskQuery, Integer.MAX_VALUE)) {
                SearchEngine.queryReader.close();
                SearchEngine.queryReader = null;
                SearchEngine.queryFileIndex = SearchEngine.queryFiles.length;
                return false;
            }
            SearchEngine.queryBlock.setScore(SearchEngine.queryPosition);
            SearchEngine.queryBlock.setBits(SearchEngine.queryOffset);
            ++SearchEngine.queryPosition;
            if (!SearchEngine.queryReader.isOpen()) {
                SearchEngine.queryReader.close();
                SearchEngine.queryReader = null;
                ++SearchEngine.queryFileIndex;
            }
        } while (SearchEngine.queryFileIndex < SearchEngine.queryFiles.length);
        if (SearchEngine.queryBlock.sameContentAs(SearchEngine.subjectBlock)) {
            SearchEngine.queryBlock = SearchEngine.subjectBlock;
        }
        final String msg = LicenseCheck.checkDataLimit(SearchEngine.queryBlock.letterCount);
        if (msg != null) {
            SearchEngine.console.sendError(msg);
            SearchEngine.console.closeStreams();
            if (!SearchEngine.exitOnError) {
                System.exit(0);
            }
        }
        return true;
    }

    /**
     * Loads the next subject batch and clears the indexes so runSearch rebuilds them. Reads go
     * into a fresh block on pass 0 and, on later passes, into a block built from the previous one.
     * With bit 0x2, sequences are appended until the block reaches 1,000,000 × subjectBatchFactor
     * letters or the files run out; without it each call makes one read. Sets moreSubjects for
     * another pass.
     */
    public static boolean loadSubjectBatch() throws Exception {
        if (SearchEngine.subjectFileIndex == SearchEngine.subjectFiles.length) {
            return false;
        }
        // When the previous block was flagged continued, subjectPosition is not advanced by any
        // read in this call.
        final boolean needNewPos = SearchEngine.subjectBlock == null || !SearchEngine.subjectBlock.continued;
        SearchEngine.indexes = null;
        SearchEngine.subjectBlock = ((SearchEngine.passNumber == 0) ? new NucleotideSequence2() : new NucleotideSequence2(SearchEngine.subjectBlock));
        do {
            if (SearchEngine.subjectReader == null) {
                final SequenceFile file = SearchEngine.subjectFiles[SearchEngine.subjectFileIndex];
                if (SearchEngine.phMaskSubject) {
                    SearchEngine.subjectReader = new MaskCache(file.path, SearchEngine.maskParam, file.start, file.length);
                } else {
                    SearchEngine.subjectReader = new SequenceReader(file.path, file.start, file.length);
                }
                SearchEngine.subjectPosition = file.firstSequence;
                SearchEngine.subjectOffset = file.skipCount;
            }
            // Reads are capped at 1,100,000 × subjectBatchFactor letters (22,000,000 by default, at
            // most the int maximum). Batching stops once 1,000,000 × factor are loaded.
            if (!SearchEngine.subjectReader.readSequence(SearchEngine.subjectBlock, SearchEngine.lcMaskSubject, (int) Math.min(Integer.MAX_VALUE, 1100000L * SearchEngine.subjectBatchFactor))) {
                SearchEngine.subjectReader.close();
                SearchEngine.subjectReader = null;
                SearchEngine.subjectFileIndex = SearchEngine.subjectFiles.length;
                return false;
            }
            SearchEngine.subjectBlock.setScore(SearchEngine.subjectPosition);
            SearchEngine.subjectBlock.setBits(SearchEngine.subjectOffset);
            if (needNewPos) {
                ++SearchEngine.subjectPosition;
            }
            if (!SearchEngine.subjectReader.isOpen()) {
                SearchEngine.subjectReader.close();
                SearchEngine.subjectReader = null;
                ++SearchEngine.subjectFileIndex;
            }
        } while (SearchEngine.subjectBlock.length < 1000000L * SearchEngine.subjectBatchFactor && (SearchEngine.batchMode & 0x2) != 0x0 && SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length);
        // Another pass is needed if the block is flagged continued or, with subject batching,
        // files remain.
        SearchEngine.moreSubjects = (SearchEngine.subjectBlock.continued || ((SearchEngine.batchMode & 0x2) != 0x0 && SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length));
        SearchEngine.subjectBlock.trimResidues();
        final String msg = LicenseCheck.checkDataLimit(SearchEngine.subjectBlock.letterCount);
        if (msg != null) {
            SearchEngine.console.sendError(msg);
            SearchEngine.console.closeStreams();
            if (!SearchEngine.exitOnError) {
                System.exit(0);
            }
        }
        return true;
    }

    /**
     * Index-mode subject loader: reads have no letter cap and it reads every remaining file into
     * one block regardless of the batch bits, so after a successful load moreSubjects can only
     * come from a continued block.
     */
    public static boolean loadSubjectBatchNoMask() throws Exception {
        if (SearchEngine.subjectFileIndex == SearchEngine.subjectFiles.length) {
            return false;
        }
        final boolean needNewPos = SearchEngine.subjectBlock == null || !SearchEngine.subjectBlock.continued;
        SearchEngine.indexes = null;
        SearchEngine.subjectBlock = ((SearchEngine.passNumber == 0) ? new NucleotideSequence2() : new NucleotideSequence2(SearchEngine.subjectBlock));
        do {
            if (SearchEngine.subjectReader == null) {
                final SequenceFile file = SearchEngine.subjectFiles[SearchEngine.subjectFileIndex];
                if (SearchEngine.phMaskSubject) {
                    SearchEngine.subjectReader = new MaskCache(file.path, SearchEngine.maskParam, file.start, file.length);
                } else {
                    SearchEngine.subjectReader = new SequenceReader(file.path, file.start, file.length);
                }
                SearchEngine.subjectPosition = file.firstSequence;
                SearchEngine.subjectOffset = file.skipCount;
            }
            if (!SearchEngine.subjectReader.readSequence(SearchEngine.subjectBlock, SearchEngine.lcMaskSubject, Integer.MAX_VALUE)) {
                SearchEngine.subjectReader.close();
                SearchEngine.subjectReader = null;
                SearchEngine.subjectFileIndex = SearchEngine.subjectFiles.length;
                return false;
            }
            SearchEngine.subjectBlock.setScore(SearchEngine.subjectPosition);
            SearchEngine.subjectBlock.setBits(SearchEngine.subjectOffset);
            if (needNewPos) {
                ++SearchEngine.subjectPosition;
            }
            if (!SearchEngine.subjectReader.isOpen()) {
                SearchEngine.subjectReader.close();
                SearchEngine.subjectReader = null;
                ++SearchEngine.subjectFileIndex;
            }
        } while (SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length);
        SearchEngine.moreSubjects = (SearchEngine.subjectBlock.continued || ((SearchEngine.batchMode & 0x2) != 0x0 && SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length));
        SearchEngine.subjectBlock.trimResidues();
        final String msg = LicenseCheck.checkDataLimit(SearchEngine.subjectBlock.letterCount);
        if (msg != null) {
            SearchEngine.console.sendError(msg);
            SearchEngine.console.closeStreams();
            if (!SearchEngine.exitOnError) {
                System.exit(0);
            }
        }
        return true;
    }

    /**
     * Writes the text report for the merged heap: a header, an optional summary table, then each
     * alignment. Ranking takes one of three paths: multi-pass results are traced back pass by pass
     * against reloaded subjects, optimizeRange above zero traces back everything now, and
     * otherwise chains are ranked by diagonal score with traceback deferred to printing. Nothing,
     * not even the header, is printed unless an alignment passes every filter.
     */
    public void writeTextReport(final String header, final PrintWriter pw) throws Exception {
        String[] chainTitle = (String[]) null;
        String[] connectTitle = (String[]) null;
        Alignment[] optimalAlignments = (Alignment[]) null;
        boolean first = false;
        final StringBuffer out = new StringBuffer();
        out.append(header);
        RankedSorter ranker;
        // Heap entries carry the pass tag from restoreMarks. Inverting each score keeps a tag from
        // colliding with the slot index i written after traceback: tag t becomes ~t, e.g. pass 2
        // becomes -3, while indices are non-negative.
        if (SearchEngine.passNumber > 0) {
            chainTitle = new String[SearchEngine.subjectBlock.addCount];
            connectTitle = new String[SearchEngine.subjectBlock.addCount];
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].score = ~this.heap[i].score;
            }
            // Subjects are reloaded from the first file so each tagged chain is traced back while
            // its own batch is in subjectBlock.
            SearchEngine.subjectFileIndex = 0;
            SearchEngine.passNumber = 0;
            while (SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length) {
                if (!loadSubjectBatch()) {
                    SearchEngine.console.sendError("Error reading database files for second pass!");
                    return;
                }
                // trim = addCount - entryCount converts the subject indexes used for the title
                // caches into entries of the current block.
                final int trim = SearchEngine.subjectBlock.addCount - SearchEngine.subjectBlock.entryCount;
                for (int i = 0; i < this.heapSize; ++i) {
                    if (this.heap[i].score == ~SearchEngine.passNumber) {
                        optimalAlignments[i] = this.traceback(this.heap[i]);
                        this.heap[i].score = i;
                        // Titles are cached by subject index so they can still be printed after
                        // their batch has been replaced.
                        final int subjectIndex = optimalAlignments[i].sbjctStart;
                        if (chainTitle[subjectIndex] == null) {
                            chainTitle[subjectIndex] = SearchEngine.subjectBlock.getTruncatedTitle(subjectIndex - trim, 67);
                        }
                        if (connectTitle[subjectIndex] == null) {
                            connectTitle[subjectIndex] = SearchEngine.subjectBlock.formatRecordHeader(subjectIndex - trim);
                        }
                    }
                }
                // A record continued from the previous pass is entry 0 here, now with its length so far.
                if (connectTitle[trim] != null) {
                    connectTitle[trim] = SearchEngine.subjectBlock.formatRecordHeader(0);
                }
                ++SearchEngine.passNumber;
            }
            // After the last pass a new block is built from the final one for ranking and
            // printing.
            SearchEngine.subjectBlock = new NucleotideSequence2(SearchEngine.subjectBlock);
            ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        } else if (SearchEngine.optimizeRange > 0) {
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                optimalAlignments[i] = this.traceback(this.heap[i]);
                this.heap[i].score = i;
            }
            ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        } else {
            // Without traceback, chains are ranked by computeDiagScore and each alignment is built
            // only when printed.
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].computeDiagScore(SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
            ranker = new HashRanker(this.heap, this.heapSize, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        }
        // heapSort leaves entries ascending by the ranker, so the best is at heapSize - 1 and the
        // loops below walk downward.
        this.heapSort(ranker);
        // If even the best entry fails the score or E-value cut, nothing is written.
        if (this.heapSize == 0 || ranker.score(this.heap[this.heapSize - 1]) < SearchParams.blockSize || Alignment.evalueOf(ranker.score(this.heap[this.heapSize - 1]), SearchEngine.queryBlock,
                SearchEngine.subjectBlock) > SearchParams.threshold) {
            return;
        }
        int subjectHits = 0;
        // Summary table, printed when either batch bit is set. Only the first entry of each query
        // and subject key pair is listed, after the same score and E-value filters, up to maxSpan
        // lines.
        if ((SearchEngine.batchMode & 0x3) != 0x0) {
            out.append("                                                                   Score    E");
            out.append("\n");
            out.append("Sequences producing significant alignments:                        (bits) Value");
            out.append("\n");
            out.append("\n");
            int j = this.heapSize;
            while (--j >= 0) {
                final Segment2 s2 = this.heap[j];
                final int primKey = ranker.primaryKey(s2);
                final int subKey = ranker.secondaryKey(s2);
                if (j < this.heapSize - 1 && primKey == ranker.primaryKey(this.heap[j + 1]) && subKey == ranker.secondaryKey(this.heap[j + 1])) {
                    continue;
                }
                final int score = ranker.score(s2);
                if (score < SearchParams.blockSize) {
                    continue;
                }
                final double eValue = Alignment.evalueOf(score, SearchEngine.queryBlock, SearchEngine.subjectBlock);
                if (eValue > SearchParams.threshold) {
                    continue;
                }
                ++subjectHits;
                // The summary stops after maxSpan lines.
                if (subjectHits > SearchParams.maxSpan) {
                    break;
                }
                final double bitScore = Alignment.bitScore(score);
                String title = null;
                // With both bits set, the query title goes on its own line and the subject title
                // follows in the padded column.
                if ((SearchEngine.batchMode & 0x1) != 0x0) {
                    title = SearchEngine.queryBlock.getTruncatedTitle(primKey, 67);
                }
                if ((SearchEngine.batchMode & 0x2) != 0x0) {
                    if (title != null) {
                        out.append(title);
                        out.append("\n");
                    }
                    title = ((chainTitle == null) ? SearchEngine.subjectBlock.getTruncatedTitle(subKey, 67) : chainTitle[subKey]);
                }
                // Title padded to 67 columns, then bit score and E-value each right-aligned to 6
                // columns: the loops add spaces from the string length up to 5 inclusive, so
                // "12.5" gets two spaces.
                out.append(title);
                for (int k = title.length(); k < 67; ++k) {
                    out.append(' ');
                }
                final String bitString = Alignment.formatSignificant(bitScore);
                for (int k = bitString.length(); k <= 5; ++k) {
                    out.append(' ');
                }
                out.append(bitString);
                final String evString = Alignment.formatSignificant(eValue);
                for (int k = evString.length(); k <= 5; ++k) {
                    out.append(' ');
                }
                out.append(evString);
                out.append("\n");
            }
            out.append("\n");
        }
        // Detail pass: hits counts key pairs with at least one accepted alignment, matches counts
        // accepted alignments within the current pair. Alignments print while matches ≤
        // defaultDepth (250) and hits ≤ maxLength, but counting continues past those caps.
        int hits = 0;
        int matches = 0;
        int depth = 0;
        int pos = this.heapSize;
        while (--pos >= 0) {
            final Segment2 s2 = this.heap[pos];
            if (!s2.isBoundary()) {
                throw new RuntimeException("nonhead in blocks");
            }
            // Entries that compare equal to the previous one are skipped, so each prints once.
            if (pos < this.heapSize - 1 && ranker.compare(s2, this.heap[pos + 1]) == 0) {
                continue;
            }
            final int primKey = ranker.primaryKey(s2);
            final int subKey = ranker.secondaryKey(s2);
            // matches restarts whenever the query or subject key changes, e.g. accepted entries
            // keyed (0, 4), (0, 4), (1, 4) get matches 1, 2 and then 1 again.
            if (pos == this.heapSize - 1 || primKey != ranker.primaryKey(this.heap[pos + 1]) || subKey != ranker.secondaryKey(this.heap[pos + 1])) {
                matches = 0;
            }
            final int score = ranker.score(s2);
            if (score < SearchParams.blockSize || Alignment.evalueOf(score, SearchEngine.queryBlock, SearchEngine.subjectBlock) > SearchParams.threshold) {
                continue;
            }
            // In the traceback paths score was replaced by the index into optimalAlignments.
            final Alignment alignment = (optimalAlignments == null) ? this.traceback(s2) : optimalAlignments[s2.score];
            if ((alignment.getIdentityPercent() >= SearchParams.minIdentity) && (alignment.getLength() >= SearchParams.minAlignLength) && (alignment.score >= SearchParams.blockSize)
                    && (alignment.computeExpect(SearchEngine.queryBlock, SearchEngine.subjectBlock) <= SearchParams.threshold)) {
                ++depth;
                if (++matches == 1) {
                    ++hits;
                }
                if (matches <= SearchParams.defaultDepth && hits <= SearchParams.maxLength) {
                    // The header and summary go out only with the first printed alignment.
                    if (!first) {
                        pw.println(out.toString());
                        first = true;
                    }
                    // Record headers print once per key pair, before its first alignment;
                    // connectTitle supplies them for subjects of earlier passes.
                    if (matches == 1) {
                        if ((SearchEngine.batchMode & 0x1) != 0x0) {
                            pw.print(SearchEngine.queryBlock.formatRecordHeader(primKey));
                        }
                        if ((SearchEngine.batchMode & 0x2) != 0x0) {
                            pw.print((connectTitle == null) ? SearchEngine.subjectBlock.formatRecordHeader(subKey) : connectTitle[subKey]);
                        }
                    }
                    pw.print(alignment.format(matches, SearchEngine.queryBlock, SearchEngine.subjectBlock));
                }
                continue;
            }
            s2.next.mark = 0;
        }
    }

    /**
     * Tabular counterpart of writeTextReport: same ranking, sorting, filters and caps, but one
     * tab-separated line per alignment and no summary. Subject titles for multi-pass results come
     * from getTitle, and a line separator is written after the last entry whichever branch handles
     * it.
     */
    public void writeTabularReport(final String header, final PrintWriter pw) throws Exception {
        String[] chainTitle = (String[]) null;
        String[] connectTitle = (String[]) null;
        Alignment[] optimalAlignments = (Alignment[]) null;
        boolean first = false;
        final StringBuffer out = new StringBuffer();
        out.append(header);
        RankedSorter ranker;
        if (SearchEngine.passNumber > 0) {
            chainTitle = new String[SearchEngine.subjectBlock.addCount];
            connectTitle = new String[SearchEngine.subjectBlock.addCount];
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].score = ~this.heap[i].score;
            }
            SearchEngine.subjectFileIndex = 0;
            SearchEngine.passNumber = 0;
            while (SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length) {
                if (!loadSubjectBatch()) {
                    SearchEngine.console.sendError("Error reading database files for second pass!");
                    return;
                }
                final int trim = SearchEngine.subjectBlock.addCount - SearchEngine.subjectBlock.entryCount;
                for (int i = 0; i < this.heapSize; ++i) {
                    if (this.heap[i].score == ~SearchEngine.passNumber) {
                        optimalAlignments[i] = this.traceback(this.heap[i]);
                        this.heap[i].score = i;
                        final int subjectIndex = optimalAlignments[i].sbjctStart;
                        if (chainTitle[subjectIndex] == null) {
                            chainTitle[subjectIndex] = SearchEngine.subjectBlock.getTruncatedTitle(subjectIndex - trim, 67);
                        }
                        if (connectTitle[subjectIndex] == null) {
                            connectTitle[subjectIndex] = SearchEngine.subjectBlock.getTitle(subjectIndex - trim);
                        }
                    }
                }
                ++SearchEngine.passNumber;
            }
            SearchEngine.subjectBlock = new NucleotideSequence2(SearchEngine.subjectBlock);
            ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        } else if (SearchEngine.optimizeRange > 0) {
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                optimalAlignments[i] = this.traceback(this.heap[i]);
                this.heap[i].score = i;
            }
            ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        } else {
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].computeDiagScore(SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
            ranker = new HashRanker(this.heap, this.heapSize, SearchEngine.queryBlock, SearchEngine.subjectBlock);
        }
        this.heapSort(ranker);
        if (this.heapSize == 0 || ranker.score(this.heap[this.heapSize - 1]) < SearchParams.blockSize || Alignment.evalueOf(ranker.score(this.heap[this.heapSize - 1]), SearchEngine.queryBlock,
                SearchEngine.subjectBlock) > SearchParams.threshold) {
            return;
        }
        int hits = 0;
        int matches = 0;
        int depth = 0;
        int pos = this.heapSize;
        while (--pos >= 0) {
            final Segment2 s2 = this.heap[pos];
            if (!s2.isBoundary()) {
                throw new RuntimeException("nonhead in blocks");
            }
            // pos 0 is the last entry visited, so each early exit writes the closing separator
            // itself.
            if (pos < this.heapSize - 1 && ranker.compare(s2, this.heap[pos + 1]) == 0) {
                if (pos == 0) {
                    pw.print(SearchParams.lineSeparator);
                }
                continue;
            }
            final int primKey = ranker.primaryKey(s2);
            final int subKey = ranker.secondaryKey(s2);
            if (pos == this.heapSize - 1 || primKey != ranker.primaryKey(this.heap[pos + 1]) || subKey != ranker.secondaryKey(this.heap[pos + 1])) {
                matches = 0;
            }
            final int score = ranker.score(s2);
            if (score < SearchParams.blockSize) {
                if (pos == 0) {
                    pw.print(SearchParams.lineSeparator);
                }
                continue;
            }
            if (Alignment.evalueOf(score, SearchEngine.queryBlock, SearchEngine.subjectBlock) > SearchParams.threshold) {
                if (pos == 0) {
                    pw.print(SearchParams.lineSeparator);
                }
                continue;
            }
            final Alignment alignment = (optimalAlignments == null) ? this.traceback(s2) : optimalAlignments[s2.score];
            if ((alignment.getIdentityPercent() >= SearchParams.minIdentity) && (alignment.getLength() >= SearchParams.minAlignLength) && (alignment.score >= SearchParams.blockSize)
                    && (alignment.computeExpect(SearchEngine.queryBlock, SearchEngine.subjectBlock) <= SearchParams.threshold)) {
                ++depth;
                if (++matches == 1) {
                    ++hits;
                }
                if (matches <= SearchParams.defaultDepth && hits <= SearchParams.maxLength) {
                    if (!first) {
                        pw.print(out.toString());
                        first = true;
                    }
                    // Columns: query and subject titles padded to 35, identity, length, mismatches
                    // and gap openings, then query and subject start and end, E-value and bit
                    // score.
                    pw.print(CommonUtil.padRight(SearchEngine.queryBlock.getTitle(primKey), 35));
                    pw.print("\t\t");
                    pw.print(CommonUtil.padRight((connectTitle == null) ? SearchEngine.subjectBlock.getTitle(subKey) : connectTitle[subKey], 35));
                    pw.print("\t\t");
                    pw.print(CommonUtil.padIntRight(alignment.getIdentityPercent(), 3) + "\t");
                    pw.print(CommonUtil.padIntRight(alignment.getLength(), 5) + "\t");
                    pw.print(CommonUtil.padIntRight(alignment.getMismatches(), 3) + "\t");
                    pw.print(CommonUtil.padIntRight(alignment.getGapOpenings(), 5) + "\t");
                    // Positive frames are forward: start is the frame and end is pos - 1, e.g.
                    // frame 5 and pos 20 print 5 and 19. Negative frames are reverse: start is
                    // -(frame + 1) and end is -pos, e.g. frame -20 and pos -5 print 19 and 5.
                    final int queryStart = (alignment.getQueryFrame() > 0) ? alignment.getQueryFrame() : (-(alignment.getQueryFrame() + 1));
                    final int queryEnd = (alignment.getQueryFrame() > 0) ? (alignment.getQueryPos() - 1) : (-alignment.getQueryPos());
                    pw.print(CommonUtil.padIntRight(queryStart, 8) + "\t");
                    pw.print(CommonUtil.padIntRight(queryEnd, 8) + "\t");
                    final int subjectStart = (alignment.getSbjctFrame() > 0) ? alignment.getSbjctFrame() : (-(alignment.getSbjctFrame() + 1));
                    final int subjectEnd = (alignment.getSbjctFrame() > 0) ? (alignment.getSbjctPos() - 1) : (-alignment.getSbjctPos());
                    pw.print(CommonUtil.padIntRight(subjectStart, 8) + "\t");
                    pw.print(CommonUtil.padIntRight(subjectEnd, 8) + "\t");
                    pw.print(Alignment.formatSignificant(alignment.computeExpect(SearchEngine.queryBlock, SearchEngine.subjectBlock)) + "\t");
                    pw.print(Alignment.formatSignificant(alignment.getBitScore()));
                    pw.print(SearchParams.lineSeparator);
                }
            } else {
                s2.next.mark = 0;
            }
            if (pos == 0) {
                pw.print(SearchParams.lineSeparator);
            }
        }
    }

    /**
     * Writes the ranked alignments as index records. Ranking follows the text writers but uses
     * RowRanker or DiagonalBuffer outside text mode. Each accepted alignment becomes an Hsp, and
     * consecutive Hsps with the same query and subject sequence numbers share one AlignmentGroup,
     * written when the pair changes and once more at the end.
     */
    public void writeIndex(final IndexFile3 idx) throws Exception {
        Alignment[] optimalAlignments = (Alignment[]) null;
        if (idx == null) {
            return;
        }
        AlignmentGroup alignmentGroup = null;
        RankedSorter ranker;
        // Like the text writers, this reloads each subject pass so traceback sees the right
        // sequence.
        if (SearchEngine.passNumber > 0) {
            // The pass tag is inverted as in writeTextReport, so slot indices written after
            // traceback cannot match a later pass tag.
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].score = ~this.heap[i].score;
            }
            SearchEngine.subjectFileIndex = 0;
            SearchEngine.passNumber = 0;
            while (SearchEngine.subjectFileIndex < SearchEngine.subjectFiles.length) {
                if (!loadSubjectBatch()) {
                    SearchEngine.console.sendError("Error reading database files for second pass!");
                    return;
                }
                final int trim = SearchEngine.subjectBlock.addCount - SearchEngine.subjectBlock.entryCount;
                for (int i = 0; i < this.heapSize; ++i) {
                    if (this.heap[i].score == ~SearchEngine.passNumber) {
                        optimalAlignments[i] = this.traceback(this.heap[i]);
                        this.heap[i].score = i;
                        final int subjectIndex = optimalAlignments[i].sbjctStart;
                    }
                }
                ++SearchEngine.passNumber;
            }
            SearchEngine.subjectBlock = new NucleotideSequence2(SearchEngine.subjectBlock);
            if (Config.textOutput) {
                ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            } else {
                ranker = new RowRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
        } else if (SearchEngine.optimizeRange > 0) {
            optimalAlignments = new Alignment[this.heapSize];
            for (int i = 0; i < this.heapSize; ++i) {
                optimalAlignments[i] = this.traceback(this.heap[i]);
                this.heap[i].score = i;
            }
            if (Config.textOutput) {
                ranker = new CellRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            } else {
                ranker = new RowRanker(optimalAlignments, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
        } else {
            for (int i = 0; i < this.heapSize; ++i) {
                this.heap[i].computeDiagScore(SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
            if (Config.textOutput) {
                ranker = new HashRanker(this.heap, this.heapSize, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            } else {
                ranker = new DiagonalBuffer(this.heap, this.heapSize, SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
        }
        this.heapSort(ranker);
        // Unlike the text writers there is no early cut on the best score; the loop applies the
        // filters per entry.
        if (this.heapSize == 0) {
            return;
        }
        int hits = 0;
        int matches = 0;
        int depth = 0;
        int pos = this.heapSize;
        while (--pos >= 0) {
            final Segment2 s2 = this.heap[pos];
            if (!s2.isBoundary()) {
                throw new RuntimeException("nonhead in blocks");
            }
            if (pos < this.heapSize - 1 && ranker.compare(s2, this.heap[pos + 1]) == 0) {
                continue;
            }
            final int primKey = ranker.primaryKey(s2);
            final int subKey = ranker.secondaryKey(s2);
            if (pos == this.heapSize - 1 || primKey != ranker.primaryKey(this.heap[pos + 1]) || subKey != ranker.secondaryKey(this.heap[pos + 1])) {
                matches = 0;
            }
            final int score = ranker.score(s2);
            if (score < SearchParams.blockSize || Alignment.evalueOf(score, SearchEngine.queryBlock, SearchEngine.subjectBlock) > SearchParams.threshold) {
                continue;
            }
            final Alignment alignment = (optimalAlignments == null) ? this.traceback(s2) : optimalAlignments[s2.score];
            if ((alignment.getIdentityPercent() >= SearchParams.minIdentity) && (alignment.getLength() >= SearchParams.minAlignLength) && (alignment.score >= SearchParams.blockSize)
                    && (alignment.computeExpect(SearchEngine.queryBlock, SearchEngine.subjectBlock) <= SearchParams.threshold)) {
                ++depth;
                if (++matches == 1) {
                    ++hits;
                }
                if (matches <= SearchParams.defaultDepth && hits <= SearchParams.maxLength) {
                    final Hsp hsp = new Hsp();
                    // getBits at the alignment start returns the offset the loader stored with
                    // setBits, which is added to the local coordinates.
                    final long queryOffset = SearchEngine.queryBlock.getBits(alignment.getQueryStart());
                    final long subjectOffset = SearchEngine.subjectBlock.getBits(alignment.getSbjctStart());
                    // Length is pos - frame on either strand, e.g. frame 10 and pos 60 give 50.
                    hsp.setQueryLength(alignment.getQueryPos() - alignment.getQueryFrame());
                    // Reverse frames are negative, so the offset is subtracted to keep the sign,
                    // e.g. frame -100 with offset 5,000 gives -5,100, while forward frame 100
                    // gives 5,100.
                    if (alignment.getQueryFrame() >= 0) {
                        hsp.setQueryStart(alignment.getQueryFrame() + queryOffset);
                    } else {
                        hsp.setQueryStart(alignment.getQueryFrame() - queryOffset);
                    }
                    hsp.setSubjectLength(alignment.getSbjctPos() - alignment.getSbjctFrame());
                    if (alignment.getSbjctFrame() >= 0) {
                        hsp.setSubjectStart(alignment.getSbjctFrame() + subjectOffset);
                    } else {
                        hsp.setSubjectStart(alignment.getSbjctFrame() - subjectOffset);
                    }
                    hsp.setQueryHsps(alignment.getQueryGaps());
                    hsp.setSubjectHsps(alignment.getSbjctGaps());
                    hsp.setBitScore(alignment.getBitScore());
                    hsp.setScore(alignment.getScaledScore());
                    hsp.setEValue(alignment.computeExpect(SearchEngine.queryBlock, SearchEngine.subjectBlock));
                    hsp.setNMatches(alignment.getIdentities());
                    hsp.setIdLength(alignment.getLength());
                    hsp.setNPositives(alignment.getPositives());
                    hsp.setPositivePercent(alignment.getPositivePercent());
                    hsp.setNGaps(alignment.getGaps());
                    hsp.setPercent(alignment.getIdentityPercent());
                    // Grouping compares the sequence numbers from getScore, so only adjacent Hsps
                    // of one pair share a group; the same pair appearing later starts a new group.
                    if (alignmentGroup == null) {
                        alignmentGroup = new AlignmentGroup();
                        alignmentGroup.setSeqXLength(SearchEngine.queryBlock.getScore(alignment.getQueryStart()));
                        alignmentGroup.setSeqYLength(SearchEngine.subjectBlock.getScore(alignment.getSbjctStart()));
                        alignmentGroup.setDNA(alignment.isFirstNucleotide());
                        alignmentGroup.setTransDNA(alignment.isTranslated());
                        alignmentGroup.addAlignment(hsp);
                    } else if ((alignmentGroup.getSeqXLength() == SearchEngine.queryBlock.getScore(alignment.getQueryStart()))
                            && (alignmentGroup.getSeqYLength() == SearchEngine.subjectBlock.getScore(alignment.getSbjctStart()))) {
                        alignmentGroup.addAlignment(hsp);
                    } else {
                        idx.writeRecord(alignmentGroup);
                        alignmentGroup = new AlignmentGroup();
                        alignmentGroup.setSeqXLength(SearchEngine.queryBlock.getScore(alignment.getQueryStart()));
                        alignmentGroup.setSeqYLength(SearchEngine.subjectBlock.getScore(alignment.getSbjctStart()));
                        alignmentGroup.setDNA(alignment.isFirstNucleotide());
                        alignmentGroup.setTransDNA(alignment.isTranslated());
                        alignmentGroup.addAlignment(hsp);
                    }
                }
                continue;
            }
            s2.next.mark = 0;
        }
        if (alignmentGroup != null) {
            idx.writeRecord(alignmentGroup);
        }
    }

    /**
     * Scans this worker's query slice. For each position and each seed index it walks the chain of
     * subject hits, drops those rejected by the double-hit filter or already covered on their
     * diagonal, extends the rest into segments and hands long enough ones to addCandidate. Retired
     * segments are processed after every position, and at the end every remaining segment is
     * retired and processed.
     */
    @Override
    public void run() {
        // The scan stops at qEnd - depth, using the largest depth over all indexes, e.g. qEnd
        // 1,000 and depth 18 make 981 the last position.
        int depth = SearchEngine.indexes[0].depth;
        int reportedPos = this.qStart;
        for (int i = 1; i < SearchEngine.indexes.length; ++i) {
            depth = Math.max(depth, SearchEngine.indexes[i].depth);
        }
        final boolean forwardMode = this.qStart >= 0;
        // The filter covers every diagonal from sBase - qEnd to sEnd - qStart, i.e. subject minus
        // query position over the slice.
        this.hitFilter.reset(this.sBase - this.qEnd, this.sEnd - this.qStart);
        for (this.currentPos = this.qStart; this.currentPos < this.qEnd - depth; ++this.currentPos) {
            for (int idx = 0; idx < SearchEngine.indexes.length; ++idx) {
                final HashIndexBase index = SearchEngine.indexes[idx];
                int current;
                // A forward self-comparison inside the subject range takes this position's own
                // link in the index chain instead of a fresh lookup; otherwise findHead looks the
                // word up.
                if (!forwardMode || SearchEngine.queryBlock != SearchEngine.subjectBlock || this.currentPos < this.sBase) {
                    current = index.findHead(SearchEngine.queryBlock, this.currentPos, this);
                } else if (this.currentPos >= this.sEnd) {
                    current = -1;
                } else {
                    current = index.next[this.currentPos - this.sBase];
                }
                // A reverse self-comparison skips chain entries whose subject position is below
                // ~currentPos, e.g. currentPos -10 skips positions below 9.
                if (!forwardMode && SearchEngine.queryBlock == SearchEngine.subjectBlock) {
                    while (current != -1) {
                        if (current + this.sBase >= ~this.currentPos) {
                            break;
                        }
                        current = index.next[current];
                    }
                }
                int hit = 0;
                while (current != -1) {
                    // With double hits on, a hit needs an earlier hit on its diagonal within
                    // MAX_HIT_DISTANCE positions; otherwise it is skipped.
                    if (SearchEngine.useDoubleHit && !this.hitFilter.isFresh(this.currentPos, current + this.sBase - this.currentPos, this.currentPos - SearchEngine.MAX_HIT_DISTANCE)) {
                        current = index.next[current];
                    } else {
                        // The diagonal of a hit is its subject position minus currentPos, e.g.
                        // subject 5,200 at query 1,000 is diagonal 4,200.
                        final int hitStamp = this.diagonals.lookupOrInsert(this.currentPos, current + this.sBase - this.currentPos, this.currentPos - SearchEngine.retireDistance);
                        // The hit lies before the stamp left by an earlier extension on this
                        // diagonal, so it is counted but not extended again.
                        if (this.currentPos < hitStamp) {
                            ++hit;
                            current = index.next[current];
                        } else {
                            Segment2 block;
                            if (forwardMode) {
                                block = SearchEngine.queryBlock.alignForward(this.currentPos, SearchEngine.subjectBlock, current + this.sBase, this);
                            } else {
                                block = SearchEngine.queryBlock.alignReverse(this.currentPos, SearchEngine.subjectBlock, current + this.sBase, this);
                            }
                            // The extension is recorded at scratch on its diagonal in both filters
                            // before the length test, so even a rejected extension suppresses
                            // repeated work on that diagonal.
                            this.hitFilter.isFresh(this.scratch, block.diag, 0);
                            this.diagonals.lookupOrInsert(this.scratch, block.diag, this.currentPos - SearchEngine.retireDistance);
                            // Extensions whose mark is below seedLength go back to the pool.
                            if (block.mark < SearchParams.seedLength) {
                                block.recycle();
                                current = index.next[current];
                            } else {
                                ++hit;
                                this.addCandidate(block);
                                // In a forward self-comparison, the chain links inside the extension
                                // are pruned, so later positions skip the hits it already covers.
                                if (forwardMode && SearchEngine.queryBlock == SearchEngine.subjectBlock && block.diag < block.getLength()) {
                                    index.prune(this.currentPos, block.getEndExtent());
                                }
                                // skip hits already covered by the extended block
                                while (true) {
                                    current = index.next[current];
                                    if (current == -1 || current + this.sBase >= block.getEndExtent()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Segments retired while this position was scanned are seeded or heaped before the
            // next position.
            this.processRetired();
            // Progress advances every 65,536 positions, where the low 16 bits are zero, and
            // cancellation is checked only then.
            if (SearchEngine.useProgress && (this.currentPos & 0xFFFF) == 0x0) {
                if (this.currentPos - reportedPos > 0) {
                    SearchEngine.progress.advance(this.currentPos - reportedPos);
                }
                reportedPos = this.currentPos;
                if (SearchEngine.progress.isCancelled()) {
                    break;
                }
            }
        }
        if (SearchEngine.useProgress) {
            SearchEngine.progress.advance(this.qEnd - reportedPos);
        }
        this.diagonals.clear();
        // Moving currentPos retireDistance past the query end makes isObsolete treat every segment
        // as old; the loop retires and processes until retireObsolete reports none left.
        this.currentPos = SearchEngine.queryBlock.length + SearchEngine.retireDistance;
        do {
            this.tree.retireFirst();
            this.processRetired();
        } while (this.tree.retireObsolete() > 0);
    }

    /**
     * Restores the static initializer's defaults for a new run and closes any open readers;
     * subjectBatchFactor, exitOnError, errorBuffer, console and progress keep their values.
     */
    public static void resetState() {
        SearchEngine.indexes = null;
        SearchEngine.maxBlocks = 1048576;
        SearchEngine.strands = 3;
        SearchEngine.scanWindow = 36;
        SearchEngine.maxGapLength = 256;
        SearchEngine.retireDistance = 2 * SearchEngine.maxGapLength;
        SearchEngine.maxDist = 64;
        SearchEngine.useDoubleHit = true;
        SearchEngine.optimizeRange = 0;
        SearchEngine.nLocalHits = 3;
        SearchEngine.localMask = 6;
        SearchEngine.modelWeight = 11;
        SearchEngine.firstSeed = 1;
        SearchEngine.lastSeed = 1;
        SearchEngine.codingMode = false;
        SearchEngine.customModel = false;
        SearchEngine.maxLocal = 16;
        SearchEngine.modelIndex = 0;
        SearchEngine.batchMode = 2;
        SearchEngine.threadCount = 1;
        SearchEngine.queryBlock = null;
        SearchEngine.subjectBlock = null;
        SearchEngine.threadBounds = null;
        SearchEngine.passNumber = 0;
        SearchEngine.moreSubjects = false;
        SearchEngine.textPath = null;
        SearchEngine.indexDir = null;
        SearchEngine.queryFiles = null;
        SearchEngine.subjectFiles = null;
        SearchEngine.queryFileIndex = 0;
        SearchEngine.subjectFileIndex = 0;
        // A run that was cancelled or failed can leave a reader open; the next run opens its own.
        if (SearchEngine.queryReader != null) SearchEngine.queryReader.close();
        if (SearchEngine.subjectReader != null) SearchEngine.subjectReader.close();
        SearchEngine.queryReader = null;
        SearchEngine.subjectReader = null;
        SearchEngine.queryPosition = 0L;
        SearchEngine.subjectPosition = 0L;
        SearchEngine.queryOffset = 0L;
        SearchEngine.subjectOffset = 0L;
        SearchEngine.indexWriter = null;
        SearchEngine.writer = null;
        SearchEngine.verboseFlag = false;
        SearchEngine.hasErrors = false;
        SearchEngine.lcMaskQuery = false;
        SearchEngine.lcMaskSubject = false;
        SearchEngine.phMaskQuery = false;
        SearchEngine.phMaskSubject = false;
        SearchEngine.maskParam = new RepeatMaskParam();
        SearchEngine.useProgress = true;
    }

    /**
     * The heap is sized for maxBlocks up front. hashPos starts at MIN_VALUE.
     */
    private SearchEngine() {
        this.heap = new Segment2[SearchEngine.maxBlocks];
        this.hitFilter = new HitFilter();
        this.retiredCount = 0;
        this.heapSize = 0;
        this.hashRepeats = 0;
        this.overflowCount = 0;
        this.hashPos = Integer.MIN_VALUE;
        // probe comes from the Segment2 pool and serves as scanRange's search key.
        this.probe = Segment2.obtain();
    }

    /**
     * Writes every parameter as a %name=value line. Query and subject titles come from entry 0; a
     * self-comparison prints seq1 for the subject instead of a second title and length.
     */
    public static void printParameters(final PrintWriter pw) {
        pw.println("%seq1= " + SearchEngine.queryBlock.getTitle(0) + SearchParams.lineSeparator + "%length1=" + SearchEngine.queryBlock.length);
        pw.println("%seq2= " + ((SearchEngine.queryBlock == SearchEngine.subjectBlock) ? "seq1"
                : (SearchEngine.subjectBlock.getTitle(0) + SearchParams.lineSeparator + "%length2=" + SearchEngine.subjectBlock.length)));
        pw.println("%strands=" + SearchEngine.strands);
        pw.println("%nthreads=" + SearchEngine.threadCount);
        pw.println("%modelweight=" + SearchEngine.modelWeight);
        pw.println("%firstseed=" + SearchEngine.firstSeed);
        pw.println("%lastseed=" + SearchEngine.lastSeed);
        pw.println("%coding=" + SearchEngine.codingMode);
        pw.println("%model=" + SearchEngine.modelIndex);
        pw.println("%doublehit=" + SearchEngine.useDoubleHit);
        pw.println("%nlocalhits=" + SearchEngine.nLocalHits);
        pw.println("%localmask=" + SearchEngine.localMask);
        pw.println("%maxgaplen=" + SearchEngine.maxGapLength);
        pw.println("%basematch=" + SearchParams.matchScore);
        pw.println("%basemismatch=" + SearchParams.mismatchScore);
        pw.println("%gapopen=" + SearchParams.gapOpen);
        pw.println("%gapextend=" + SearchParams.gapExtend);
        pw.println("%lcmaski=" + SearchEngine.lcMaskQuery);
        pw.println("%lcmaskj=" + SearchEngine.lcMaskSubject);
        pw.println("%phmaski=" + SearchEngine.phMaskQuery);
        pw.println("%phmaskj=" + SearchEngine.phMaskSubject);
        pw.println("%maskmatch=" + SearchParams.countMaskedMatches);
        pw.println("%cutoff=" + SearchParams.seedLength);
        pw.println("%maxalnevalue=" + SearchParams.threshold);
        pw.println("%minalnscore=" + SearchParams.blockSize);
        pw.println("%minalnidentity=" + SearchParams.minIdentity);
        pw.println("%minalnlen=" + SearchParams.minAlignLength);
        pw.println("%minlength=" + SearchParams.minLocalLength);
        pw.println("%minright=" + SearchParams.windowLength);
        pw.println("%maxdist=" + SearchEngine.maxDist);
        pw.println("%dropoff=" + SearchParams.dropoff);
        pw.println("%retire=" + SearchEngine.retireDistance);
        pw.println("%extrange=" + SearchEngine.EXTENSION_RANGE);
        pw.println("%maxhitdist=" + SearchEngine.MAX_HIT_DISTANCE);
        pw.println("%localmodel=" + SearchEngine.LOCAL_MODEL);
        pw.println("%nblocks=" + SearchEngine.maxBlocks);
        pw.println("%noutput=" + SearchParams.defaultDepth);
        pw.println("%nsequence=" + SearchParams.maxLength);
        pw.println("%optimizerange=" + SearchEngine.optimizeRange);
        pw.println("%textoutput=" + SearchEngine.textPath);
        pw.println("%batchsequences=" + SearchEngine.batchMode);
        pw.println("%blastoutput=" + SearchParams.tally);
    }

    /**
     * Inserts or repositions b in the min-heap ordered by c, whose root heap[0] is the smallest. A
     * negative score means b is new: with room it sifts up from the end. When full,
     * Integer.MAX_VALUE - b.score overflows, e.g. score -1 gives Integer.MIN_VALUE, so b replaces
     * the root unless it is smaller and sifts down. A score holding a slot means b is already in
     * the heap and sifts down from that slot.
     */
    protected void heapInsert(final Segment2 b, final PairComparator c) {
        int i;
        if (b.score < 0 && this.heapSize != SearchEngine.maxBlocks) {
            i = this.heapSize++;
            int p;
            while (i > 0 && c.compare(this.heap[p = (i - 1) / 2], b) > 0) {
                this.heap[i] = this.heap[p];
                this.heap[i].score = Integer.MAX_VALUE - i;
                i = p;
            }
        } else {
            // a block not yet in the full heap replaces the current minimum
            if ((i = Integer.MAX_VALUE - b.score) < 0) {
                final Segment2 min = this.heap[0];
                if (c.compare(b, min) < 0) {
                    return;
                }
                // The evicted root is marked as outside the heap and its slot reused;
                // overflowCount records the eviction.
                min.score = -1;
                i = 0;
                ++this.overflowCount;
            }
            // A small non-negative score, such as a pass tag from restoreMarks, maps past
            // maxBlocks and is refused: tag 3 gives Integer.MAX_VALUE - 3.
            if (i >= SearchEngine.maxBlocks) {
                System.err.println("ERROR: retired MatchBlock added to scores!");
                return;
            }
            int ch;
            while ((ch = 2 * i + 1) < this.heapSize) {
                if (ch + 1 < this.heapSize && c.compare(this.heap[ch + 1], this.heap[ch]) < 0) {
                    ++ch;
                }
                if (c.compare(this.heap[ch], b) >= 0) {
                    break;
                }
                this.heap[i] = this.heap[ch];
                this.heap[i].score = Integer.MAX_VALUE - i;
                i = ch;
            }
        }
        this.heap[i] = b;
        // An entry moved inside the loops above takes its new slot as it moves; b takes its own
        // once the final slot is known.
        b.score = Integer.MAX_VALUE - i;
    }

    /**
     * Moves every entry of other into this heap. Setting score to -1 first makes heapInsert treat
     * it as new rather than read other's slot number; the source slot is cleared.
     */
    protected void mergeFrom(final SearchEngine other) {
        for (int i = 0; i < other.heapSize; ++i) {
            other.heap[i].score = -1;
            this.heapInsert(other.heap[i], ScoreComparator.INSTANCE);
            other.heap[i] = null;
        }
    }

    /**
     * Tries to chain b after each live segment from the node tree.find returns for b.diag -
     * maxGapLength while diag stays below b.diag + maxGapLength, e.g. diag 1,000 with the default
     * 256 stops below 1,256. If b ended up linked, the chain root's next moves to b when b's mark
     * is higher, so the root tracks its highest-mark member.
     */
    protected void scanRange(final Segment2 b) {
        int low = 0;
        this.probe.diag = b.diag - SearchEngine.maxGapLength;
        Segment2 segment;
        for (MBTreeNode node = this.tree.find(this.probe); node != this.tree.sentinel && (segment = node.segment).diag < b.diag + SearchEngine.maxGapLength; node = node.successor()) {
            this.tryExtend(segment, b);
        }
        if (b.next != b) {
            final Segment2 head = b.next.findRoot();
            if (head.next.mark < b.mark) {
                head.next = b;
            }
        }
    }

    /**
     * Trims b, inserts it into the tree and, only when tree.insert returns null, seeds upstream
     * and chains it. Seeding runs only for blocks starting at or after currentPos - retireDistance
     * + EXTENSION_RANGE, e.g. 9,552 when currentPos is 10,000.
     */
    public void addCandidate(final Segment2 b) {
        this.trimBounds(b);
        if (this.tree.insert(b) == null) {
            if (b.start >= this.currentPos - SearchEngine.retireDistance + SearchEngine.EXTENSION_RANGE) {
                this.seedAround(b, this.seedLimit);
            }
            this.scanRange(b);
        }
    }

    /**
     * Removes chains covered by another chain of the current pass. After sorting with
     * PatternComparator, each entry checks neighbours before and after it until their diag leaves
     * a window set by its own extents, and nulls those that pass the four extent tests. Entries
     * whose score is below Integer.MAX_VALUE - maxBlocks carry a pass tag and are skipped as
     * anchors and in the backward scan.
     */
    protected void pruneOverlaps() {
        final PatternComparator bc = new PatternComparator();
        this.heapSort(bc);
        for (int top = 0; top < this.heapSize; ++top) {
            Segment2 simple;
            if ((simple = this.heap[top]) == null || simple.score < Integer.MAX_VALUE - SearchEngine.maxBlocks) {
                continue;
            }
            final int start = simple.start;
            final int end = simple.getStartExtent();
            final int subEnd = simple.next.endPos;
            // end holds the root's start extent, subEnd the query end of next, subStart2 the end
            // extent of next; qOffset = end - subEnd and sOffset = subStart2 - start bound the
            // diag window scanned on each side.
            final int subStart2 = simple.next.getEndExtent();
            final int qOffset = end - subEnd;
            final int sOffset = subStart2 - start;
            for (int i = top - 1; i >= 0; --i) {
                final Segment2 b2;
                if ((b2 = this.heap[i]) != null && b2.score >= Integer.MAX_VALUE - SearchEngine.maxBlocks) {
                    if (b2.diag < qOffset) {
                        break;
                    }
                    final int bStart = b2.start;
                    final int bEnd = b2.getStartExtent();
                    final int bSubEnd = b2.next.endPos;
                    final int bSubStart2 = b2.next.getEndExtent();
                    // An earlier entry is removed only when none of the four extent tests excludes
                    // it.
                    if (bSubStart2 <= end) {
                        continue;
                    }
                    if (bStart >= subEnd) {
                        continue;
                    }
                    if (bEnd < end) {
                        continue;
                    }
                    if (bSubEnd > subEnd) {
                        continue;
                    }
                    this.heap[i] = null;
                }
            }
            for (int i = top + 1; i < this.heapSize; ++i) {
                final Segment2 b2;
                if ((b2 = this.heap[i]) == null) {
                    continue;
                }
                if (b2.diag > sOffset) {
                    break;
                }
                final int bStart = b2.start;
                final int bEnd = b2.getStartExtent();
                final int bSubEnd = b2.next.endPos;
                final int bSubStart2 = b2.next.getEndExtent();
                if (bSubEnd <= start) {
                    continue;
                }
                if (bEnd >= subStart2) {
                    continue;
                }
                if (bStart < start) {
                    continue;
                }
                if (bSubStart2 > subStart2) {
                    continue;
                }
                this.heap[i] = null;
            }
        }
        // Compaction fills each null with the last entry, so order is not kept, and clears the
        // freed tail; e.g. [A, null, B, C] becomes [A, C, B] with heapSize 3.
        final int top2 = this.heapSize;
        int j = 0;
        while (j < this.heapSize) {
            if (this.heap[j] == null) {
                this.heap[j] = this.heap[--this.heapSize];
            } else {
                ++j;
            }
        }
        for (int i = j; i < top2; ++i) {
            this.heap[i] = null;
        }
    }

    /**
     * Replaces slot numbers with the current pass number so the writers can tell which subject
     * batch each entry came from; entries of earlier passes already hold their tag.
     */
    protected void restoreMarks() {
        for (int i = 0; i < this.heapSize; ++i) {
            if (this.heap[i].score >= Integer.MAX_VALUE - SearchEngine.maxBlocks) {
                this.heap[i].score = SearchEngine.passNumber;
            }
        }
    }

    /**
     * Drains retired in last-in order. Segments whose mark reaches windowLength get a downstream
     * seeding round, and chain ends put their chain root into the heap.
     */
    public void processRetired() {
        while (this.retiredCount > 0) {
            final Segment2 seg = this.retired[--this.retiredCount];
            this.retired[this.retiredCount] = null;
            if (seg.mark >= SearchParams.windowLength) {
                this.seedFromChain(seg);
            }
            if (seg.isChainEnd()) {
                this.heapInsert(seg.findRoot(), ScoreComparator.INSTANCE);
            }
        }
    }

    /**
     * Tries to link next after prev and keeps the link only if it raises next.mark. next must
     * start and end beyond prev (measured on extents when the diagonal drops), and the jump must
     * stay below maxDist (64). The new mark is prev.mark + gapPenalty + next.rank + endGain; e.g.
     * prev.mark 50, gapOpen 5, gapExtend 2, a diagonal change of 3, next.rank 30 and endGain 4
     * give 50 - 11 + 30 + 4 = 73.
     */
    protected boolean tryExtend(final Segment2 prev, final Segment2 next) {
        final int diagChange = next.diag - prev.diag;
        final int endPenalty = 0;
        int jump;
        if (diagChange < 0) {
            if (prev.getStartExtent() >= next.getStartExtent() || prev.getEndExtent() >= next.getEndExtent()) {
                return false;
            }
            jump = next.getStartExtent() - prev.getEndExtent();
        } else {
            if (prev.start >= next.start || prev.endPos >= next.endPos) {
                return false;
            }
            jump = next.start - prev.endPos;
        }
        if (jump >= SearchEngine.maxDist) {
            return false;
        }
        int gapPenalty;
        if (diagChange == 0) {
            gapPenalty = endPenalty;
        } else {
            gapPenalty = -SearchParams.gapOpen - Math.abs(diagChange) * SearchParams.gapExtend;
        }
        int endGain;
        // An overlap (negative jump) removes the score of prev's overlapped end; otherwise the
        // best-scoring stretch between prev's end and next's start is added.
        if (jump < 0) {
            endGain = -SearchEngine.queryBlock.scoreDiagonal(prev.endPos + jump, prev.endPos, SearchEngine.subjectBlock, prev.diag);
        } else {
            endGain = SequenceBase.maxScoreSegment(SearchEngine.queryBlock, prev.endPos, next.start, SearchEngine.subjectBlock, prev.diag, diagChange);
        }
        final int newScore = prev.mark + gapPenalty + next.rank + endGain;
        if (newScore > next.mark) {
            next.mark = newScore;
            // flags counts how many segments link to a segment: the old predecessor loses one and
            // prev gains one.
            if (!next.isBoundary()) {
                next.next.flags--;
            }
            next.next = prev;
            ++prev.flags;
            return true;
        }
        return false;
    }

    /**
     * Looks for local hits in a window up to EXTENSION_RANGE letters upstream of b. A small index
     * of model LOCAL_MODEL is built over halfBand subject letters from maxSearch; a diagonal is
     * extended once its hit count reaches exactly nLocalHits (3 by default), and extensions of at
     * least minLocalLength letters go to addCandidate.
     */
    protected void seedAround(final Segment2 b, final int maxLength) {
        // traceLimit is b's distance from the query start; reverse starts are negative, so the
        // length is added, e.g. start -300 in a 1,000-letter query gives 700.
        final int traceLimit = (b.start < 0) ? (b.start + SearchEngine.queryBlock.length) : b.start;
        final int halfBand = Math.min(SearchEngine.EXTENSION_RANGE, Math.min(b.getStartExtent(), traceLimit));
        final int minSearch = b.getStartExtent() - halfBand;
        int maxSearch = minSearch;
        if (SearchEngine.queryBlock == SearchEngine.subjectBlock) {
            // In a self-comparison the subject window is moved so it begins no earlier than
            // b.start + 1 or ~(b.start - halfBand).
            maxSearch = Math.max(Math.max(maxSearch, b.start + 1), ~(b.start - halfBand));
        }
        final ChainedHashIndex latent = new ChainedHashIndex();
        latent.build(SearchEngine.subjectBlock, maxSearch, halfBand, SearchEngine.LOCAL_MODEL, null);
        latent.removeMatching(SearchEngine.localMask);
        // hits keeps one counter per diagonal of the window, indexed halfBand + sPos - qPos; with
        // halfBand 64, sPos 10 and qPos 7 give 67.
        final int[] hits = new int[2 * halfBand];
        if (b.start < 0) {
            for (int qPos = 0; qPos < halfBand - latent.depth; ++qPos) {
                for (int sPos = latent.findHead(SearchEngine.queryBlock, b.start - halfBand + qPos, null); sPos != -1; sPos = latent.next[sPos]) {
                    final int diagIdx = halfBand + sPos - qPos;
                    if (++hits[diagIdx] == SearchEngine.nLocalHits) {
                        // Equal offsets put the hit on the window's base diagonal; such hits
                        // bypass the diagonal table and are limited to query positions below
                        // maxLength.
                        if (sPos != qPos) {
                            this.hitFilter.isFresh(b.start - halfBand + qPos, maxSearch + sPos - (b.start - halfBand + qPos), 0);
                            final int lastSeed = this.diagonals.lookupOrInsert(b.start - halfBand + qPos, maxSearch + sPos - (b.start - halfBand + qPos),
                                    this.currentPos - SearchEngine.retireDistance);
                            if (b.start - halfBand + qPos < lastSeed) {
                                continue;
                            }
                        } else if (b.start - halfBand + qPos >= maxLength) {
                            continue;
                        }
                        final Segment2 range = SearchEngine.queryBlock.alignReverse(b.start - halfBand + qPos, SearchEngine.subjectBlock, maxSearch + sPos, this);
                        this.hitFilter.isFresh(this.scratch, range.diag, 0);
                        this.diagonals.lookupOrInsert(this.scratch, range.diag, this.currentPos - SearchEngine.retireDistance);
                        // Extensions shorter than SearchParams.minLocalLength go back to the pool instead of the
                        // tree.
                        if (range.getLength() >= SearchParams.minLocalLength) {
                            this.addCandidate(range);
                        } else {
                            range.recycle();
                        }
                    }
                }
            }
        } else {
            for (int qPos = 0; qPos < halfBand - latent.depth; ++qPos) {
                for (int sPos = latent.findHead(SearchEngine.queryBlock, b.start - halfBand + qPos, null); sPos != -1; sPos = latent.next[sPos]) {
                    final int diagIdx = halfBand + sPos - qPos;
                    if (++hits[diagIdx] == SearchEngine.nLocalHits) {
                        if (sPos != qPos) {
                            // A forward self-comparison keeps only hits whose subject position
                            // lies beyond the query position.
                            if (SearchEngine.queryBlock == SearchEngine.subjectBlock && b.start - halfBand + qPos >= maxSearch + sPos) {
                                continue;
                            }
                            this.hitFilter.isFresh(b.start - halfBand + qPos, maxSearch + sPos - (b.start - halfBand + qPos), 0);
                            final int lastSeed = this.diagonals.lookupOrInsert(b.start - halfBand + qPos, maxSearch + sPos - (b.start - halfBand + qPos),
                                    this.currentPos - SearchEngine.retireDistance);
                            if (b.start - halfBand + qPos < lastSeed) {
                                continue;
                            }
                        } else if (b.start - halfBand + qPos >= maxLength) {
                            continue;
                        }
                        final Segment2 range = SearchEngine.queryBlock.alignForward(b.start - halfBand + qPos, SearchEngine.subjectBlock, maxSearch + sPos, this);
                        this.hitFilter.isFresh(this.scratch, range.diag, 0);
                        this.diagonals.lookupOrInsert(this.scratch, range.diag, this.currentPos - SearchEngine.retireDistance);
                        if (range.getLength() >= SearchParams.minLocalLength) {
                            this.addCandidate(range);
                        } else {
                            range.recycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeds downstream of a retired chain end: it searches up to EXTENSION_RANGE letters past
     * tail's end, extends diagonals that gather nLocalHits local hits, and tries to link each
     * extension after tail. An extension that links and beats the chain's current best end becomes
     * head.next and enters the tree.
     */
    protected void seedFromChain(final Segment2 tail) {
        final Segment2 head = tail.findRoot();
        // traceLimit is the query left after tail, e.g. endPos 900 in a 1,000-letter query leaves
        // 100; on the reverse strand endPos is negative, so it is 0 - endPos.
        final int traceLimit = (tail.start < 0) ? (0 - tail.endPos) : (SearchEngine.queryBlock.length - tail.endPos);
        int maxSearch = tail.getEndExtent();
        // halfBand is the smallest of 64, the subject left after maxSearch, and traceLimit.
        final int halfBand = Math.min(SearchEngine.EXTENSION_RANGE, Math.min(SearchEngine.subjectBlock.length - maxSearch, traceLimit));
        if (SearchEngine.queryBlock == SearchEngine.subjectBlock) {
            maxSearch = Math.max(maxSearch, tail.endPos + halfBand);
        }
        final ChainedHashIndex latent = new ChainedHashIndex();
        latent.build(SearchEngine.subjectBlock, maxSearch, halfBand, SearchEngine.LOCAL_MODEL, null);
        latent.removeMatching(SearchEngine.localMask);
        final int[] hits = new int[2 * halfBand];
        if (tail.start < 0) {
            for (int qPos = 0; qPos < halfBand - latent.depth; ++qPos) {
                for (int sPos = latent.findHead(SearchEngine.queryBlock, tail.endPos + qPos, null); sPos != -1; sPos = latent.next[sPos]) {
                    final int diagIdx = halfBand + sPos - qPos;
                    if (++hits[diagIdx] == SearchEngine.nLocalHits) {
                        this.hitFilter.isFresh(tail.endPos + qPos, maxSearch + sPos - (tail.endPos + qPos), 0);
                        final int lastSeed = this.diagonals.lookupOrInsert(tail.endPos + qPos, maxSearch + sPos - (tail.endPos + qPos), this.currentPos - SearchEngine.retireDistance);
                        if (tail.endPos + qPos >= lastSeed) {
                            final Segment2 range = SearchEngine.queryBlock.alignReverse(tail.endPos + qPos, SearchEngine.subjectBlock, maxSearch + sPos, this);
                            this.hitFilter.isFresh(this.scratch, range.diag, 0);
                            this.diagonals.lookupOrInsert(this.scratch, range.diag, this.currentPos - SearchEngine.retireDistance);
                            if (range.getLength() >= SearchParams.minLocalLength) {
                                this.trimBounds(range);
                                // The extension is trimmed before tryExtend so its mark and rank
                                // match the trimmed letters.
                                if (this.tryExtend(tail, range) && range.mark > head.next.mark) {
                                    head.next = range;
                                    this.tree.insert(range);
                                }
                            } else {
                                range.recycle();
                            }
                        }
                    }
                }
            }
        } else {
            for (int qPos = 0; qPos < halfBand - latent.depth; ++qPos) {
                for (int sPos = latent.findHead(SearchEngine.queryBlock, tail.endPos + qPos, null); sPos != -1; sPos = latent.next[sPos]) {
                    final int diagIdx = halfBand + sPos - qPos;
                    if (++hits[diagIdx] == SearchEngine.nLocalHits) {
                        if (SearchEngine.queryBlock == SearchEngine.subjectBlock && tail.endPos + qPos >= maxSearch + sPos) {
                            continue;
                        }
                        this.hitFilter.isFresh(tail.endPos + qPos, maxSearch + sPos - (tail.endPos + qPos), 0);
                        final int lastSeed = this.diagonals.lookupOrInsert(tail.endPos + qPos, maxSearch + sPos - (tail.endPos + qPos), this.currentPos - SearchEngine.retireDistance);
                        if (tail.endPos + qPos >= lastSeed) {
                            final Segment2 range = SearchEngine.queryBlock.alignForward(tail.endPos + qPos, SearchEngine.subjectBlock, maxSearch + sPos, this);
                            this.hitFilter.isFresh(this.scratch, range.diag, 0);
                            this.diagonals.lookupOrInsert(this.scratch, range.diag, this.currentPos - SearchEngine.retireDistance);
                            if (range.getLength() >= SearchParams.minLocalLength) {
                                this.trimBounds(range);
                                if (this.tryExtend(tail, range) && range.mark > head.next.mark) {
                                    head.next = range;
                                    this.tree.insert(range);
                                }
                            } else {
                                range.recycle();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the alignment for chain root b. With optimizeRange 0 it uses the chain directly.
     * Otherwise it runs a banded local alignment over the chain's query span widened by
     * optimizeRange, and falls back to the chain when the banded score is below the chain's mark
     * or memory runs out.
     */
    protected Alignment traceback(final Segment2 b) {
        if (!b.isBoundary()) {
            throw new RuntimeException("nonhead passed to optimizer");
        }
        if (SearchEngine.optimizeRange == 0) {
            return b.buildAlignment(SearchEngine.queryBlock, SearchEngine.subjectBlock);
        }
        try {
            // The range is clamped to the strand: [-length, 0] for reverse starts and [0, length]
            // for forward.
            final int rangeStart = Math.max(b.start - SearchEngine.optimizeRange, (b.start < 0) ? (-SearchEngine.queryBlock.length) : 0);
            final int rangeEnd = Math.min(b.next.endPos + SearchEngine.optimizeRange, (b.start < 0) ? 0 : SearchEngine.queryBlock.length);
            final int[] subjectStart = new int[rangeEnd - rangeStart];
            final int[][] scoreRows = new int[rangeEnd - rangeStart][];
            final int[][] traces = new int[rangeEnd - rangeStart][];
            Segment2 cur = b.next;
            int q = rangeEnd - 1;
            // band of subject positions for each query position, following the chain
            while (q >= rangeStart) {
                // Query positions are visited from the end, and the current segment moves along
                // next once q falls optimizeRange letters before its start.
                if (q == cur.start - SearchEngine.optimizeRange - 1) {
                    cur = cur.next;
                }
                int sEnd;
                // Between two segments the band spans both diagonals, otherwise it follows one; it
                // is then widened by optimizeRange and clamped to the subject, e.g. q 50, diag 100
                // and range 10 give subjects 140 to 160.
                if (cur.isBoundary() || q >= cur.next.endPos + SearchEngine.optimizeRange) {
                    subjectStart[q - rangeStart] = (sEnd = q + cur.diag);
                } else {
                    subjectStart[q - rangeStart] = Math.min(q + cur.diag, q + cur.next.diag);
                    sEnd = Math.max(q + cur.diag, q + cur.next.diag);
                }
                subjectStart[q - rangeStart] = Math.max(subjectStart[q - rangeStart] - SearchEngine.optimizeRange, 0);
                sEnd = Math.min(sEnd + SearchEngine.optimizeRange, SearchEngine.subjectBlock.length - 1);
                scoreRows[q - rangeStart] = new int[sEnd - subjectStart[q - rangeStart] + 1];
                traces[q - rangeStart] = new int[sEnd - subjectStart[q - rangeStart] + 1];
                --q;
            }
            // Rows are filled from the last query position backwards; each cell takes the next
            // row's cell one column right plus the substitution score, or a gap score, so it
            // scores alignments starting there.
            int[] row1 = scoreRows[rangeEnd - rangeStart - 1];
            int[] traceRow = scoreRows[rangeEnd - rangeStart - 1];
            int startPos1 = subjectStart[rangeEnd - rangeStart - 1];
            int j = rangeEnd - 2;
            while (j >= rangeStart) {
                // sub is the score row for this query letter, indexed by subject code.
                final int[] sub = SequenceBase.scoreMatrix[SearchEngine.queryBlock.getCode(j)];
                final int[] lastRow = row1;
                row1 = scoreRows[j - rangeStart];
                final int[] lastTraceRow = traceRow;
                traceRow = traces[j - rangeStart];
                final int lastStart1 = startPos1;
                startPos1 = subjectStart[j - rangeStart];
                final int endPos = startPos1 + row1.length;
                int k = lastStart1 + lastRow.length - 1;
                if (k >= startPos1 && endPos >= lastStart1) {
                    int colVal;
                    if (k < endPos) {
                        // Cells keep local-alignment semantics: every score is floored at 0. A gap
                        // extension costs gapExtend, and opening a gap from a match costs gapOpen.
                        colVal = Math.max(0, lastTraceRow[k - lastStart1] - SearchParams.gapExtend);
                        row1[k - startPos1] = colVal;
                        traceRow[k - startPos1] = colVal;
                    } else {
                        k = endPos;
                        colVal = 0;
                    }
                    --k;
                    while (k >= startPos1 && k >= lastStart1) {
                        final int gapScore = Math.max(0, Math.max(lastTraceRow[k - lastStart1], colVal) - SearchParams.gapExtend);
                        final int cellScore = Math.max(lastRow[k + 1 - lastStart1] + sub[SearchEngine.subjectBlock.getCode(k)], gapScore);
                        row1[k - startPos1] = cellScore;
                        // traceRow keeps the gap score carried on from each cell: the cell score
                        // minus gapOpen or the incoming gap score, whichever is higher.
                        colVal = Math.max(cellScore - SearchParams.gapOpen, gapScore);
                        traceRow[k - startPos1] = colVal;
                        --k;
                    }
                    if (k >= startPos1) {
                        final int gapScore = Math.max(0, colVal - SearchParams.gapExtend);
                        final int cellScore = Math.max(lastRow[k + 1 - lastStart1] + sub[SearchEngine.subjectBlock.getCode(k)], gapScore);
                        row1[k - startPos1] = cellScore;
                        colVal = Math.max(cellScore - SearchParams.gapOpen, gapScore);
                        traceRow[k - startPos1] = colVal;
                        --k;
                        // Left of the previous row's band only gap scores remain, falling by
                        // gapExtend until they reach zero.
                        while (k >= startPos1 && (colVal -= SearchParams.gapExtend) > 0) {
                            row1[k - startPos1] = colVal;
                            traceRow[k - startPos1] = colVal;
                            --k;
                        }
                    }
                }
                --j;
            }
            int bestScore = 0;
            int bestJ = 0;
            int bestI = 0;
            // The best cell anywhere in the band starts the alignment; the earliest one wins ties.
            for (int i = 0; i < scoreRows.length; ++i) {
                final int[] score = scoreRows[i];
                for (int k2 = 0; k2 < score.length; ++k2) {
                    if (score[k2] > bestScore) {
                        bestScore = score[k2];
                        bestI = i;
                        bestJ = k2;
                    }
                }
            }
            // A banded result below the chain's mark is discarded in favour of the chain.
            if (bestScore < b.next.mark) {
                return b.buildAlignment(SearchEngine.queryBlock, SearchEngine.subjectBlock);
            }
            final Alignment grow = new Alignment(SearchEngine.queryBlock, bestI + rangeStart, SearchEngine.subjectBlock, bestJ + subjectStart[bestI]);
            // The walk continues while the score stays positive. It advances only the subject when
            // the next cell's trace value equals score + gapExtend, advances only the query under
            // the same test on the next row, and otherwise steps diagonally and takes the next
            // row's cell score.
            while (bestScore > 0) {
                if (bestJ < scoreRows[bestI].length - 1 && bestScore + SearchParams.gapExtend == traces[bestI][bestJ + 1]) {
                    grow.addColumn(SearchEngine.queryBlock, bestI + rangeStart, 1, SearchEngine.subjectBlock, bestJ + subjectStart[bestI], 0);
                    ++bestJ;
                    bestScore += SearchParams.gapExtend;
                } else {
                    final int nextJ = bestJ + subjectStart[bestI] - subjectStart[bestI + 1];
                    if (nextJ >= 0 && bestScore + SearchParams.gapExtend == traces[bestI + 1][nextJ]) {
                        grow.addColumn(SearchEngine.queryBlock, bestI + rangeStart, 0, SearchEngine.subjectBlock, bestJ + subjectStart[bestI], 1);
                        ++bestI;
                        bestJ = nextJ;
                        bestScore += SearchParams.gapExtend;
                    } else {
                        grow.addColumn(SearchEngine.queryBlock, bestI + rangeStart, 0, SearchEngine.subjectBlock, bestJ + subjectStart[bestI], 0);
                        ++bestI;
                        bestJ = nextJ + 1;
                        bestScore = scoreRows[bestI][bestJ];
                    }
                }
            }
            grow.finish();
            return grow;
        } catch (OutOfMemoryError e) {
            return b.buildAlignment(SearchEngine.queryBlock, SearchEngine.subjectBlock);
        }
    }

    /**
     * Retirement test for the tree: a segment is old when its endPos ≤ currentPos -
     * retireDistance, e.g. endPos 4,488 at currentPos 5,000; old segments go to onRetire before
     * true is returned.
     */
    @Override
    public boolean isObsolete(final Segment2 b) {
        final boolean old = b.endPos <= this.currentPos - SearchEngine.retireDistance;
        if (old) {
            this.onRetire(b);
        }
        return old;
    }

    /**
     * Prepares the worker for a new query batch: empties the heap and gives it a fresh retired
     * buffer, diagonal table and tree.
     */
    protected void reset() {
        for (int i = 0; i < this.heapSize; ++i) {
            this.heap[i] = null;
        }
        this.heapSize = 0;
        this.overflowCount = 0;
        this.retired = new Segment2[SearchEngine.MAX_RETIRED];
        this.diagonals = new DiagonalTable();
        this.tree = new AvlTree(this);
    }

    /**
     * Shrinks seg from both ends while the end letter pair has a repeat code on either side or
     * differs in the low two bits, subtracting each removed pair's score from rank; mark is then
     * reset to rank. Codes 0 and 4 count as a match since 0 ^ 4 has zero low bits. A segment with
     * no qualifying pair ends empty, with start equal to endPos.
     */
    void trimBounds(final Segment2 seg) {
        while (seg.start < seg.endPos) {
            final int aCode = SearchEngine.queryBlock.getCode(seg.start);
            final int bCode = SearchEngine.subjectBlock.getCode(seg.start + seg.diag);
            if (!SearchEngine.queryBlock.isRepeatCode(aCode) && !SearchEngine.subjectBlock.isRepeatCode(bCode) && ((aCode ^ bCode) & 0x3) == 0x0) {
                break;
            }
            seg.rank -= SequenceBase.scoreMatrix[aCode][bCode];
            ++seg.start;
        }
        while (seg.start < seg.endPos) {
            final int aCode = SearchEngine.queryBlock.getCode(seg.endPos - 1);
            final int bCode = SearchEngine.subjectBlock.getCode(seg.endPos - 1 + seg.diag);
            if (!SearchEngine.queryBlock.isRepeatCode(aCode) && !SearchEngine.subjectBlock.isRepeatCode(bCode) && ((aCode ^ bCode) & 0x3) == 0x0) {
                break;
            }
            seg.rank -= SequenceBase.scoreMatrix[aCode][bCode];
            --seg.endPos;
        }
        seg.mark = seg.rank;
    }

    /**
     * Detaches old from its predecessor, walking back through predecessors and rescoring. Reaching
     * a predecessor linked by other segments, or equal to nextOld, stops the walk: its link count
     * drops, it is retired once no link remains, and old becomes a lone segment with mark equal to
     * rank. Otherwise the link cost is kept in penalty and reapplied after the recursion.
     */
    public Segment2 rechain(final Segment2 old, final Segment2 nextOld) {
        final Segment2 current2 = old.next;
        if (current2.flags > 1 || current2 == nextOld) {
            --current2.flags;
            if (current2.flags == 0) {
                this.addRetired(current2);
            }
            old.next = old;
            old.mark = old.rank;
            return old;
        }
        // penalty is what the old link added beyond the two segments, e.g. old.mark 80, old.rank
        // 35 and current2.mark 50 give -5.
        final int penalty = old.mark - old.rank - current2.mark;
        final Segment2 prev = this.rechain(current2, nextOld);
        // A predecessor whose rescored mark no longer covers the link cost is dropped and old
        // becomes a lone segment.
        if (current2.mark + penalty < 0) {
            --current2.flags;
            for (Segment2 next2 = prev; next2.next != current2; next2 = this.rechain(current2, next2.next)) {
            }
            this.addRetired(current2);
            old.next = old;
            old.mark = old.rank;
            return old;
        }
        old.mark = current2.mark + penalty + old.rank;
        if (old.mark > prev.next.mark) {
            prev.next = old;
        }
        return prev;
    }

    /**
     * Tree callback for an obsolete segment. Segments still linked by others (flags > 0) stay;
     * otherwise rechain runs from the chain root until the root no longer points at b, then b is
     * queued for processRetired.
     */
    @Override
    public void onRetire(final Segment2 b) {
        if (b.flags > 0) {
            return;
        }
        for (Segment2 hsp = b.findRoot(); hsp.next != b; hsp = this.rechain(b, hsp.next)) {
        }
        this.addRetired(b);
    }

    /**
     * Segments below blockSize are dropped; the buffer doubles when full, e.g. 256 to 512 slots.
     */
    public void addRetired(final Segment2 b) {
        if (b.mark < SearchParams.blockSize) {
            return;
        }
        if (this.retiredCount == this.retired.length) {
            final Segment2[] newBuf = new Segment2[2 * this.retired.length];
            System.arraycopy(this.retired, 0, newBuf, 0, this.retired.length);
            this.retired = newBuf;
        }
        this.retired[this.retiredCount++] = b;
    }

    /**
     * In-place heapsort: builds a max-heap under c, then swaps the top to the end, leaving entries
     * ascending by c. score fields are not updated, so the slot numbers heapInsert relies on no
     * longer hold afterwards.
     */
    public void heapSort(final PairComparator c) {
        int start = this.heapSize / 2;
        while (--start >= 0) {
            final Segment2 value = this.heap[start];
            int offset = start;
            int other;
            while ((other = 2 * offset + 1) < this.heapSize) {
                if (other + 1 < this.heapSize && c.compare(this.heap[other], this.heap[other + 1]) < 0) {
                    ++other;
                }
                if (c.compare(this.heap[other], value) <= 0) {
                    break;
                }
                this.heap[offset] = this.heap[other];
                offset = other;
            }
            this.heap[offset] = value;
        }
        int end = this.heapSize;
        while (--end > 0) {
            int top = 0;
            final Segment2 value = this.heap[end];
            this.heap[end] = this.heap[0];
            int other;
            while ((other = 2 * top + 1) < end) {
                if (other + 1 < end && c.compare(this.heap[other], this.heap[other + 1]) < 0) {
                    ++other;
                }
                if (c.compare(this.heap[other], value) <= 0) {
                    break;
                }
                this.heap[top] = this.heap[other];
                top = other;
            }
            this.heap[top] = value;
        }
    }

    static {
        // Initial defaults; exitOnError starts true, so error paths return instead of exiting, and
        // subjectBatchFactor starts at DEFAULT_MEMORY_MB (20).
        SearchEngine.maxBlocks = 1048576;
        SearchEngine.strands = 3;
        SearchEngine.scanWindow = 36;
        SearchEngine.maxGapLength = 256;
        SearchEngine.retireDistance = 2 * SearchEngine.maxGapLength;
        SearchEngine.maxDist = 64;
        SearchEngine.useDoubleHit = true;
        SearchEngine.optimizeRange = 0;
        SearchEngine.nLocalHits = 3;
        SearchEngine.localMask = 6;
        SearchEngine.modelWeight = 11;
        SearchEngine.firstSeed = 1;
        SearchEngine.lastSeed = 1;
        SearchEngine.codingMode = false;
        SearchEngine.customModel = false;
        SearchEngine.maxLocal = 16;
        SearchEngine.modelIndex = 0;
        SearchEngine.batchMode = 2;
        SearchEngine.subjectBatchFactor = SearchEngine.DEFAULT_MEMORY_MB;
        SearchEngine.threadCount = 1;
        SearchEngine.queryBlock = null;
        SearchEngine.subjectBlock = null;
        SearchEngine.textPath = null;
        SearchEngine.indexDir = null;
        SearchEngine.queryFiles = null;
        SearchEngine.subjectFiles = null;
        SearchEngine.exitOnError = true;
        SearchEngine.verboseFlag = false;
        SearchEngine.hasErrors = false;
        SearchEngine.errorBuffer = new StringBuffer();
        SearchEngine.console = null;
        SearchEngine.lcMaskQuery = false;
        SearchEngine.lcMaskSubject = false;
        SearchEngine.phMaskQuery = false;
        SearchEngine.phMaskSubject = false;
        SearchEngine.maskParam = new RepeatMaskParam();
        SearchEngine.useProgress = true;
        SearchEngine.progress = null;
        // Both messages are built here because they include SearchParams.lineSeparator.
        MEMORY_MESSAGE = "PatternHunter has exceeded its memory limits." + SearchParams.lineSeparator;
        SearchEngine.indexWriter = null;
        SearchEngine.writer = null;
        UNEXPECTED_ERROR_MESSAGE = "PatternHunter has encountered an unexpected error." + SearchParams.lineSeparator
                + "Please contact us with the parameters that were used, and these details:";
    }
}
