/*
 * Drives a pattern search from command-line arguments to a written report, leaving the matching
 * itself to subclasses. run checks the licence and argument count, lets the subclass parse the
 * arguments, verifies the input files and converts the memory setting to bytes, then compares the
 * total query and subject sizes with that limit. Small inputs are searched in one call to search.
 * Larger ones are split by a JobPlanner into jobs whose hit files are merged, optionally sorted,
 * and turned into a report chosen by output format and algorithm. Intermediate file paths, the
 * planner and the progress tracker are fields shared between these steps, so the steps must run in
 * the order run and runPartitioned call them.
 */
package com.ixtenor.tools.patternHunter;

import com.ixtenor.tools.patternHunter.index.ForwardSearch;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.PatternIndex;
import com.ixtenor.tools.patternHunter.index.SearchBase;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.ixtenor.tools.patternHunter.index.SortedIndexBuilder;
import com.ixtenor.tools.patternHunter.index.SortedSearch;
import com.ixtenor.tools.patternHunter.report.CountedTabularReport;
import com.ixtenor.tools.patternHunter.report.DatabaseReport;
import com.ixtenor.tools.patternHunter.report.ExtendedSearchRunner;
import com.ixtenor.tools.patternHunter.report.FileHelper;
import com.ixtenor.tools.patternHunter.report.GroupedReport;
import com.ixtenor.tools.patternHunter.report.IndexBuilder;
import com.ixtenor.tools.patternHunter.report.IndexWriter;
import com.ixtenor.tools.patternHunter.report.JobPlanner;
import com.ixtenor.tools.patternHunter.report.MatchSearch;
import com.ixtenor.tools.patternHunter.report.OnceReport;
import com.ixtenor.tools.patternHunter.report.PairedSearchRunner;
import com.ixtenor.tools.patternHunter.report.QueryReport;
import com.ixtenor.tools.patternHunter.report.QueryReport2;
import com.ixtenor.tools.patternHunter.report.QueryReportBase;
import com.ixtenor.tools.patternHunter.report.ReportBase;
import com.ixtenor.tools.patternHunter.report.ReverseMatchSearch;
import com.ixtenor.tools.patternHunter.report.SearchJob;
import com.ixtenor.tools.patternHunter.report.SearchJob2;
import com.ixtenor.tools.patternHunter.report.SearchRunner;
import com.ixtenor.tools.patternHunter.report.SimpleMatchSearch;
import com.ixtenor.tools.patternHunter.report.SingleMatchSearch;
import com.ixtenor.tools.patternHunter.report.SummaryReport;
import com.ixtenor.tools.patternHunter.report.TabularReport;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import com.jalvetra.util.AppHomeLocator;
import com.jalvetra.util.TimingLogger;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
  This is search manager base class. It handles the command arguments,
  runs jobs and generates reports.
*/
public abstract class AbstractPatternSearch
{
    // arguments
    protected String[] fqNames = null; // query file names
    /**
     * Like the query names, these must name existing files; validateInput rejects a null or empty
     * array, and needsPartitioning sums their sizes.
     */
    protected String[] fsNames = null; // subject file names
    /**
     * Null or blank sends every report to standard output; otherwise resolveOutputPath makes it
     * absolute and each report writer deletes any existing file before writing.
     */
    protected String outputPath = null;     // output file name
    /**
     * Base name for the job, merged and sorted hit files; createRawHitsFile, sortRawHits and
     * runGroupedSearch append their suffixes to it.
     */
    protected String workPrefix = null;        // prefix of intermediate files
    protected String rawHitsPath = null; // search results
    /**
     * Equals rawHitsPath when the algorithm is 0, because sortRawHits then skips sorting.
     */
    protected String sortedHitsPath = null; // sorted search results
    protected String groupedHitsPath = null; // grouped search results
    protected PipeCallee pipe = null; // callback mechanism
    protected ProgressTracker progress = null; // progress tracker
    protected boolean showProgress = true; // progress meter (dots), -P turns it off
    /**
     * Set by runSplitJobs; the report writers read the query and subject names and the start and
     * end positions from it, so they depend on a partitioned run.
     */
    protected JobPlanner jobPlanner = null; // search job plan
    protected IndexBuilder indexBuilder = null;
    /**
     * Sorter picked in sortRawHits by algorithm: 1, 2, or any other non-zero value.
     */
    protected SearchBase hitSorter = null;
    protected ReportBase report;
    protected IndexWriter groupRunner = null;
    /**
     * Summed input sizes, filled in by needsPartitioning; their product becomes the progress
     * range.
     */
    protected double queryTotalSize = 0.0;
    protected double subjectTotalSize = 0.0;
    /**
     * runSplitJobs overwrites these with a step count of 3 and a step size derived from the size
     * product.
     */
    protected int progressStep = 1;
    protected int progressStepCount = 4;
    /**
     * Passed to JobPlanner together with jobBlockSize, maxGap and memoryLimit when the inputs are
     * split into jobs.
     */
    protected int jobSplitLimit = 5000;
    protected int jobBlockSize = 1024;
    protected int wordSize = 10;
    protected int maxGap = Integer.MAX_VALUE;
    /**
     * Zero until validateInput converts getMemoryMb to bytes, so needsPartitioning must not run
     * before validateInput.
     */
    protected int memoryLimit = 0;
    protected int windowSize = 100;
    protected int sortBufferSize = 10000;
    /**
     * Byte limit from getSubjectMemory, which defaults to twice getMemoryMb; passed to every text,
     * binary and group report.
     */
    protected int subjectMemoryLimit = 0;
    /**
     * The score, identity, length and extension thresholds are passed unchanged to the report
     * classes, except for the format-1 identity adjustment in runPartitioned.
     */
    protected int minScore = 70;
    protected int identityPercent = 60;
    protected int minMatchLength = 67;
    protected int extensionScore = 5;
    protected boolean identitySet = false;
    protected TimingLogger timingLogger = new TimingLogger(new PrintWriter(System.out));

    public AbstractPatternSearch()
    {
    }

    /**
      Validate argument and run the search.
    */
    public void run(String args[]) throws Exception
    {
        // Parsing fills the file names, validateInput needs them and sets memoryLimit, and
        // needsPartitioning compares sizes against that limit, so this order is required.
        checkArguments(args);
        parseArguments(args);
        validateInput();
        // Either branch reads queryTotalSize and subjectTotalSize, which needsPartitioning has
        // just computed.
        if (needsPartitioning())
            runPartitioned();
        else
            runSingleChunk();
    }

    /**
      Check memory requirement.
      @return <code>true</code> if memory is insufficient.
    */
    protected boolean needsPartitioning()
    {
        // Example: with getMemoryMb returning 100 the limit is 104,857,600; file totals of 150 MB
        // for the query and 10 MB for the subject exceed it on the query side alone, so the run is
        // partitioned.
        queryTotalSize = FileHelper.totalFileSize(fqNames);
        subjectTotalSize = FileHelper.totalFileSize(fsNames);
        return queryTotalSize > memoryLimit || subjectTotalSize > memoryLimit;
    }

    /**
      Run the search all in memory.
    */
    protected void runSingleChunk() throws Exception
    {
        // Any failure is printed and rethrown unchanged; the finally block still closes the progress
        // pipe, which ends the process, so the failure is printed here before main could see it.
        // An error from close is swallowed so it cannot mask the original exception.
        try
        {
            // prepareInMemory creates the console progress pipe that finishProgress and
            // closeProgress then use.
            prepareInMemory();
            finishProgress();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw exception;
        }
        finally
        {
            try {
                closeProgress();
			} catch (Exception e) {
			}
        }
    }

    /**
      Run the search by partitioning input files.
    */
    protected void runPartitioned() throws Exception
    {
        try
        {
            // getOutputFormat is stored in the shared SearchParams.pending and later copied into
            // SearchParams.tally, which selects the report writer in dispatchOutput.
            SearchParams.pending = getOutputFormat();
            // output format 1: raise the identity percent unless it was set explicitly
            if (SearchParams.pending == 1 && !identitySet)
                identityPercent = 70;
            // The three applyStep calls after merging, sorting and reporting use up the three
            // extra steps that runSplitJobs added to the progress range.
            runSplitJobs();
            createRawHitsFile();
            applyStep();
            deleteJobFiles();
            sortRawHits();
            applyStep();
            // With algorithm 0 the sorted path is the raw path, so deleting the raw hits here
            // would remove the only hit file before the report reads it.
            if (!sortedHitsPath.equals(rawHitsPath))
                deleteRawHits();
            // dispatchJobs resets tally to 0 before every job, so the chosen format has to be
            // restored from pending just before the report is picked.
            SearchParams.tally = SearchParams.pending;
            dispatchOutput();
            applyStep();
        }
        catch (Exception exception)
        {
            // The original exception becomes the cause of a new generic Exception.
            throw new Exception(exception);
        }
        finally
        {
            // cleanup and finishProgress share one try, so an exception from cleanup skips
            // finishProgress; anything thrown here is discarded, so the body's exception is the
            // one that propagates.
            try {
				cleanup();
				finishProgress();
			} catch (Exception e) {
			}
        }
    }

    /**
      Notify done.
    */
    protected void finishProgress() throws Exception
    {
        // Sends 100 through the pipe, so when the meter is on the pipe must already have been
        // created by prepareInMemory or runSplitJobs.
        if (showProgress)
            pipe.sendProgress(100);
    }

    /**
      Clean up pipe callback.
    */
    protected void closeProgress() throws Exception
    {
        pipe.closeStreams();
    }

    /**
      Single job version.
    */
    protected void prepareInMemory() throws Exception
    {
        // The initial 0% text is written before any pipe exists, and standard output is flushed
        // even when the meter is off.
        if (showProgress)
            System.out.print("   0%");
        System.out.flush();
        int queryLen = fqNames.length;
        int subjectLen = fsNames.length;
        SequenceFile[] queries = new SequenceFile[queryLen];
        SequenceFile[] subjects = new SequenceFile[subjectLen];
        // One SequenceFile is created per name, in the same order as the argument arrays.
        for (int idx = 0; idx < queryLen; idx++)
            queries[idx] = new SequenceFile(fqNames[idx]);

        for (int idx = 0; idx < subjectLen; idx++)
            subjects[idx] = new SequenceFile(fsNames[idx]);

        pipe = new ConsoleProgress();
        // The range is the product of the two total sizes, so this method relies on
        // needsPartitioning having set them.
        progress = new ProgressTracker(0.0D, queryTotalSize * subjectTotalSize);
        progress.setListener(pipe);
        progress.reportStart();
        // The output path goes straight to the subclass; none of the hit files or report writers
        // of this class are used on this path.
        search(queries, subjects, outputPath);
    }

    /**
      Run the search on all input files at once.
    */
    protected abstract void search(SequenceFile queries[], SequenceFile subjects[], String output)
        throws Exception;

    /**
      Build file index and partition files.
    */
    protected void runSplitJobs() throws Exception
    {

        if (showProgress)
            System.out.print("   0%");
        System.out.flush();
        int counter = 0;
        String[] nullArr1 = (String[])null;
        String[] nullArr2 = (String[])null;
        String[] nullArr3 = (String[])null;
        String[] nullArr4 = (String[])null;
        // name all of the files
        int length = fqNames.length;
        String[] queryPaths = new String[length];
        String[] queryNames = new String[length];
        // Each input gets an index file path under getIndexDir and a name derived from that path,
        // kept in parallel arrays.
        buildPaths(fqNames, queryPaths, queryNames);
        int length1 = fsNames.length;
        String[] subjectPaths = new String[length1];
        String[] subjectNames = new String[length1];
        buildPaths(fsNames, subjectPaths, subjectNames);
        jobPlanner = new JobPlanner(fqNames, queryPaths, queryNames, fsNames, subjectPaths,
            subjectNames, workPrefix, FileHelper.dataExtension(), jobSplitLimit, jobBlockSize, maxGap, memoryLimit);
        // plan must run before getJobs, getQueryEnd or getSubjectEnd are read below.
        jobPlanner.plan();
        // display progress
        pipe = new ConsoleProgress();
        // The licence data limit holds for each side's total, however -m splits it into jobs.
        String msg = LicenseCheck.checkDataLimit((int)Math.min(Integer.MAX_VALUE,
            Math.max(jobPlanner.getQueryEnd(), jobPlanner.getSubjectEnd())));
        if (msg != null)
        {
            pipe.sendError(msg);
            pipe.closeStreams();
        }
        double product = queryTotalSize * subjectTotalSize;
        double scaled;
        // Halving the product until it is at most 1073741823 keeps the step size, and three steps
        // of it, inside int range. For example, a product of 4e9 halves to 2e9 and then 1e9, which
        // gives a progressStep of 333,333,333 and a range of the product plus 999,999,999.
        for (scaled = product; scaled > 1073741823D; scaled /= 2D);
        progressStepCount = 3;
        progressStep = (int)(scaled / progressStepCount);
        // The range is the size product plus the three reserved steps that applyStep advances in
        // runPartitioned.
        progress = new ProgressTracker(0.0D, product + progressStep * progressStepCount);
        progress.setListener(pipe);
        progress.reportStart();
        List jobs = jobPlanner.getJobs();
        // A null job list from the planner aborts the run, and runPartitioned wraps this
        // exception.
        if (jobs == null)
            throw new Exception("Job split error: no data!");
        int size = jobs.size();
        for (int idx = 0; idx < size; idx++)
        {
            SearchJob job = (SearchJob)jobs.get(idx);
            // Each job's output file is deleted before its search, so results left from an earlier
            // run under that name are not kept.
            IndexFile3.delete(job.getOutputPath());
            dispatchJobs(job.getQueries(), job.getSubjects(), job.getOutputPath());
        }

    }

    /**
      Dispatch jobs for a pair of index.
    */
    protected void dispatchJobs(List queries, List subjects, String path) throws Exception
    {
        if (queries == null || queries.size() == 0)
            throw new Exception("Query file partitions not set!");
        if (subjects == null || subjects.size() == 0)
            throw new Exception("Subject file partitions not set!");
        if (path == null || path.trim().length() == 0)
            throw new Exception("Output path is null!");
        // The lists are expected to hold SequenceFile partitions; toArray into the typed array
        // fails with an ArrayStoreException if an element has another type.
        SequenceFile[] queryArray = new SequenceFile[queries.size()];
        queries.toArray(queryArray);
        SequenceFile[] subjectArray = new SequenceFile[subjects.size()];
        subjects.toArray(subjectArray);
        // initSearch runs once per job, right before that job's search.
        initSearch();
        // tally is forced to 0 for every job's search; runPartitioned restores the chosen format
        // from pending afterwards.
        SearchParams.tally = 0;
        runSearch(queryArray, subjectArray, path);
    }

    /**
      Run search on a partition.
    */
    protected abstract void runSearch(SequenceFile queries[], SequenceFile subjects[], String output)
        throws Exception;

    /**
     * The caller must size both output arrays to inputFiles.length; entry idx of each corresponds
     * to inputFiles[idx].
     */
    protected void buildPaths(String inputFiles[], String outputPaths[], String outputFiles[]) throws Exception
    {
        int length = inputFiles.length;
        for (int idx = 0; idx < length; idx++)
        {
            outputPaths[idx] = FileHelper.indexFileName(getIndexDir(), inputFiles[idx]);
            outputFiles[idx] = FileHelper.indexNameOf(outputPaths[idx]);
        }

    }

    protected String getIndexDir()
    {
        return (new AppHomeLocator()).resolvePath(this, "index");
    }

    protected String getTempDir()
    {
        return (new AppHomeLocator()).resolvePath(this, "temp");
    }

    protected void applyStep()
    {
        if (showProgress)
            progress.advance(progressStep);
    }

    protected void createRawHitsFile() throws Exception
    {
        // The merged file is named prefix + "." + the hit-file extension; any old file of that name
        // is deleted first.
        rawHitsPath = new StringBuilder(String.valueOf(workPrefix)).append(".").append(FileHelper.dataExtension()).toString();
        IndexFile3.delete(rawHitsPath);
        // Job output paths are collected in the planner's job order, and the IndexBuilder receives
        // them in that order.
        List list = new ArrayList();
        List jobs = jobPlanner.getJobs();
        for (int idx = 0; idx < jobs.size(); idx++)
            list.add(((SearchJob)jobs.get(idx)).getOutputPath());

        indexBuilder = new IndexBuilder(list, rawHitsPath, windowSize);
        indexBuilder.execute();
    }

    protected void sortRawHits() throws Exception
    {
        // Algorithm 0 leaves the hits unsorted and reuses the raw file as the sorted one.
        int algorithm = getAlgorithm();
        if (algorithm == 0)
        {
            sortedHitsPath = rawHitsPath;
            return;
        }
        // Example: a prefix of work gives work.sort. followed by the data extension.
        sortedHitsPath = new StringBuilder(String.valueOf(workPrefix)).append(".sort.").
            append(FileHelper.dataExtension()).toString();
        IndexFile3.delete(sortedHitsPath);
        // Algorithm 1 uses SortedSearch, 2 uses SortedIndexBuilder, and any other non-zero value
        // uses ForwardSearch, each with the same buffer and window sizes.
        if (algorithm == 1)
            hitSorter = new SortedSearch(rawHitsPath, sortedHitsPath, sortBufferSize, windowSize);
        else
        if (algorithm == 2)
            hitSorter = new SortedIndexBuilder(rawHitsPath, sortedHitsPath, sortBufferSize, windowSize);
        else
            hitSorter = new ForwardSearch(rawHitsPath, sortedHitsPath, sortBufferSize, windowSize);
        hitSorter.run();
    }

    protected void dispatchOutput() throws Exception
    {
        // A tally outside 0 to 2 writes no report at all.
        if (SearchParams.tally == 0)
            writeTextReport();
        else
        if (SearchParams.tally == 1)
            writeBinaryReport();
        else
        if (SearchParams.tally == 2)
            writeAlternateReport();
    }

    protected void writeTextReport() throws Exception
    {
        Object printwriter = null;
        PrintWriter writer;
        // A blank or missing output path writes to standard output; otherwise any existing file is
        // deleted first.
        if (outputPath == null || outputPath.trim().length() == 0)
            writer = new PrintWriter(System.out);
        else
        {
            PathUtils.deleteFile(outputPath);
            writer = new PrintWriter(outputPath);
        }
        String queryFilter = buildQueryFilterArg();
        String subjectFilter = buildSubjectFilterArg();
        // The algorithm picks the report class: 0 SingleMatchSearch, 1 SimpleMatchSearch, 2
        // ReverseMatchSearch, otherwise MatchSearch, all with identical arguments.
        int algorithm = getAlgorithm();
        if (algorithm == 0)
            report = new SingleMatchSearch(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(),
                jobPlanner.getSubjectNames(), getQueryMode(), getSubjectMode(), hasMatrixFile(),
                getMatrixFile(), queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        else if (algorithm == 1)
            report = new SimpleMatchSearch(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), 
                jobPlanner.getSubjectNames(), getQueryMode(), getSubjectMode(), hasMatrixFile(),
                getMatrixFile(), queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit,
                writer);
        else if (algorithm == 2)
            report = new ReverseMatchSearch(sortedHitsPath, getIndexDir(),
                jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(), getQueryMode(), getSubjectMode(),
                hasMatrixFile(), getMatrixFile(), queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        else
            report = new MatchSearch(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                getQueryMode(), getSubjectMode(), hasMatrixFile(), getMatrixFile(), 
                queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        report.execute();
        // Only a writer opened on a file is closed, so standard output stays open.
        if (outputPath != null && outputPath.trim().length() != 0)
            writer.close();
    }

    protected void writeBinaryReport() throws Exception
    {
        Object printwriter = null;
        PrintWriter writer;
        if (outputPath == null || outputPath.trim().length() == 0)
            writer = new PrintWriter(System.out);
        else
        {
            PathUtils.deleteFile(outputPath);
            writer = new PrintWriter(outputPath);
        }
        String queryFilter = buildQueryFilterArg();
        String subjectFilter = buildSubjectFilterArg();
        // The selection by algorithm follows writeTextReport, using the counted, summary, grouped
        // and tabular report classes instead.
        int algorithm = getAlgorithm();
        if (algorithm == 0)
            report = new CountedTabularReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(),
                jobPlanner.getSubjectNames(), getQueryMode(), getSubjectMode(), hasMatrixFile(),
                getMatrixFile(), queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        else if (algorithm == 1)
            report = new SummaryReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                getQueryMode(), getSubjectMode(), hasMatrixFile(), getMatrixFile(),
                queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        else if (algorithm == 2)
            report = new GroupedReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                getQueryMode(), getSubjectMode(), hasMatrixFile(), getMatrixFile(),
                queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        else
            report = new TabularReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                getQueryMode(), getSubjectMode(), hasMatrixFile(), getMatrixFile(),
                queryFilter, subjectFilter, minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, 
                writer);
        report.execute();
        if (outputPath != null && outputPath.trim().length() != 0)
            writer.close();
    }

    protected void writeAlternateReport() throws Exception
    {
        Object printwriter = null;
        PrintWriter writer;
        if (outputPath == null || outputPath.trim().length() == 0)
            writer = new PrintWriter(System.out);
        else
        {
            PathUtils.deleteFile(outputPath);
            writer = new PrintWriter(outputPath);
        }
        buildQueryFilterArg();
        buildSubjectFilterArg();
        // These report classes take the planner's start and end positions in place of filters and
        // score thresholds.
        QueryReportBase reportbase = null;
        int algorithm = getAlgorithm();
        if (algorithm == 0)
            reportbase = new QueryReport2(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                jobPlanner.getQueryStart(), jobPlanner.getQueryEnd(), jobPlanner.getSubjectStart(),
                jobPlanner.getSubjectEnd(), writer);
        else if (algorithm == 1)
            reportbase = new DatabaseReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                jobPlanner.getQueryStart(), jobPlanner.getQueryEnd(), jobPlanner.getSubjectStart(),
                jobPlanner.getSubjectEnd(), writer);
        else if (algorithm == 2)
            reportbase = new QueryReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                jobPlanner.getQueryStart(), jobPlanner.getQueryEnd(), jobPlanner.getSubjectStart(),
                jobPlanner.getSubjectEnd(), writer);
        else
            reportbase = new OnceReport(sortedHitsPath, getIndexDir(), jobPlanner.getQueryNames(), jobPlanner.getSubjectNames(),
                jobPlanner.getQueryStart(), jobPlanner.getQueryEnd(), jobPlanner.getSubjectStart(),
                jobPlanner.getSubjectEnd(), writer);
        reportbase.execute();
        if (outputPath != null && outputPath.trim().length() != 0)
            writer.close();
    }

    /**
     * Needs sortedHitsPath and the planner from a partitioned run, and writes the grouped result
     * that writeGroupReport reads.
     */
    protected void runGroupedSearch() throws Exception
    {
        // The grouped result uses tempFilePrefix rather than dataExtension. Any files left under that name
        // are deleted first.
        groupedHitsPath = new StringBuilder(String.valueOf(workPrefix)).append(".")
            .append(FileHelper.tempFilePrefix()).toString();
        PatternIndex.deleteFiles(groupedHitsPath);
        groupRunner = new IndexWriter(sortedHitsPath, groupedHitsPath, jobPlanner.getQueryNames(),
            jobPlanner.getSubjectNames(), getQueryMode(), jobPlanner.getQueryStart(), jobPlanner.getQueryEnd(), getSubjectMode(),
            jobPlanner.getSubjectStart(), jobPlanner.getSubjectEnd(),
            hasMatrixFile(), getMatrixFile());
        groupRunner.writeIndex();
    }

    protected void writeGroupReport() throws Exception
    {
        Object printwriter = null;
        PrintWriter writer;
        if (outputPath == null || outputPath.trim().length() == 0)
            writer = new PrintWriter(System.out);
        else
        {
            PathUtils.deleteFile(outputPath);
            writer = new PrintWriter(outputPath);
        }
        String queryFilter = buildQueryFilterArg();
        String subjectFilter = buildSubjectFilterArg();
        // Group reports read groupedHitsPath, so runGroupedSearch must have run first; the
        // algorithm picks the runner class as in the other writers.
        int algorithm = getAlgorithm();
        if (algorithm == 0)
            report = new SearchJob2(groupedHitsPath, getIndexDir(), queryFilter, subjectFilter,
                minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, writer);
        else
        if (algorithm == 1)
            report = new PairedSearchRunner(groupedHitsPath, getIndexDir(), queryFilter, subjectFilter,
                minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, writer);
        else
        if (algorithm == 2)
            report = new ExtendedSearchRunner(groupedHitsPath, getIndexDir(), queryFilter, subjectFilter,
                minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, writer);
        else
            report = new SearchRunner(groupedHitsPath, getIndexDir(), queryFilter, subjectFilter,
                minScore, identityPercent, minMatchLength, extensionScore, subjectMemoryLimit, writer);
        report.execute();
        if (outputPath != null && outputPath.trim().length() != 0)
            writer.close();
    }

    /**
     * The filter string covers the planner's query start-to-end range over all query files; the
     * true flag marks the query side.
     */
    protected String buildQueryFilterArg() throws Exception
    {
        long l1 = jobPlanner.getQueryStart();
        long l2 = jobPlanner.getQueryEnd();
        return FileHelper.buildHeader(true, fqNames, l1, l2);
    }

    /**
     * Works like the query filter, with false for the subject side and the subject range.
     */
    protected String buildSubjectFilterArg() throws Exception
    {
        long l1 = jobPlanner.getSubjectStart();
        long l2 = jobPlanner.getSubjectEnd();
        return FileHelper.buildHeader(false, fsNames, l1, l2);
    }

    protected abstract int getOutputFormat();

    protected abstract int getAlgorithm();

    protected abstract int getQueryMode();

    protected abstract int getSubjectMode();

    protected abstract boolean hasMatrixFile();

    protected abstract String getMatrixFile();

    /**
     * Runs in runPartitioned's finally block, so the intermediate hit files are removed after both
     * success and failure.
     */
    protected void cleanup() throws Exception
    {
        deleteJobFiles();
        deleteRawHits();
        deleteSortedHits();
    }

    private void deleteJobFiles()
    {
        List jobs = jobPlanner.getJobs();
        int size = jobs.size();
        for (int idx = 0; idx < size; idx++)
            IndexFile3.delete(((SearchJob)jobs.get(idx)).getOutputPath());

    }

    private void deleteRawHits()
    {
        IndexFile3.delete(rawHitsPath);
    }

    private void deleteSortedHits()
    {
        IndexFile3.delete(sortedHitsPath);
    }

    /**
     * Removes the mask files for every query and subject partition of every job; a null job list
     * is ignored.
     */
    private void deleteAllJobFiles()
    {
        List jobs = jobPlanner.getJobs();
        if (jobs == null)
            return;
        int size = jobs.size();
        for (int idx = 0; idx < size; idx++)
        {
            SearchJob job = (SearchJob)jobs.get(idx);
            deleteMaskFiles(job.getQueries());
            deleteMaskFiles(job.getSubjects());
        }

    }

    private void deleteMaskFiles(List sequenceFiles)
    {
        if (sequenceFiles == null)
            return;
        int size = sequenceFiles.size();
        for (int idx = 0; idx < size; idx++)
        {
            SequenceFile file = (SequenceFile)sequenceFiles.get(idx);
            // Example: a partition with path q.fa, start 0 and length 5000 gives
            // q.fa.0.5000.phmask.bin here and q.fa.0.5000.phmask below.
            PathUtils.deleteFile((new StringBuilder(String.valueOf(file.path))).append(".")
                .append(file.start).append(".").append(file.length).
                append(".phmask.bin").toString());
            PathUtils.deleteFile((new StringBuilder(String.valueOf(file.path))).append(".")
                .append(file.start).append(".").append(file.length).
                append(".phmask").toString());
        }

    }

    protected abstract void initSearch() throws Exception;

    protected void resolveOutputPath()
    {
        // A null output path stays null, so reports go to standard output; otherwise it is made
        // absolute against the working directory and its parent directories are created.
        if (outputPath != null)
        {
            outputPath = (new File(outputPath)).getAbsolutePath();
            PathUtils.ensureParentDirs(outputPath);
        }
    }

    protected void validateInput() throws Exception
    {
        // Each file is checked in order, and the first missing one aborts with its name in the
        // message.
        if (fqNames == null || fqNames.length == 0)
            throw new Exception("Query sequence not set!");
        for (int idx = 0; idx < fqNames.length; idx++)
            if (!PathUtils.isFile(fqNames[idx]))
                throw new Exception((new StringBuilder("File [")).append(fqNames[idx]).
                    append("] does not exists.").toString());

        if (fsNames == null || fsNames.length == 0)
            throw new Exception("Subject sequence not set!");
        for (int idx = 0; idx < fsNames.length; idx++)
            if (!PathUtils.isFile(fsNames[idx]))
                throw new Exception((new StringBuilder("File [")).append(fsNames[idx]).
                    append("] does not exists.").toString());

        // initialize runs after the files and output path are settled, and getMemoryMb is read
        // only after it.
        resolveOutputPath();
        initialize();
        // 0x100000 is one megabyte, so the megabyte setting becomes a byte limit comparable with
        // the file sizes. Values of 2048 MB or more are held at the int maximum.
        memoryLimit = (int)Math.min(Integer.MAX_VALUE, getMemoryMb() * 0x100000L);
        subjectMemoryLimit = (int)Math.min(Integer.MAX_VALUE, getSubjectMemory() * 0x100000L);
    }

    protected abstract void initialize();

    protected void checkArguments(String args[])
    {
        // The licence is checked and the banner printed before anything else; a licence error ends
        // the process with exit status 0.
        String licenseError = LicenseCheck.checkLicense();
        printBanner();
        if (licenseError != null)
        {
            System.err.println(licenseError);
            System.exit(0);
            return;
        }
        // Two or fewer arguments print the usage text and exit, so at least three arguments are
        // needed.
        if (args.length <= 2)
        {
            System.out.println(getUsage());
            System.exit(0);
        }
    }

    protected abstract String getUsage();

    protected abstract void parseArguments(String args[]);

    protected abstract void parseArgument(String name, String value, StringBuffer stringbuffer);

    protected abstract int getMemoryMb();

    protected int getSubjectMemory()
    {
        // Example: a setting of 512 MB gives 1024 MB for the subject side, which validateInput
        // converts to 1,073,741,824 bytes.
        return getMemoryMb() * 2;
    }

    protected void printBanner()
    {
        System.out.println("PatternHunter (C) Copyright 2000-2002  Sample Labs Co.");
        // The non-commercial notice is printed for any edition other than FULL, compared without
        // regard to case.
        if (!LicenseCheck.edition.equalsIgnoreCase("FULL"))
            System.out.println("This software is licensed for non-commercial use only.");
        System.out.println("http://www.sample-labs.example/");
    }

    public int getMaxGap()
    {
        return maxGap;
    }

    public void setMaxGap(int maxGap)
    {
        this.maxGap = maxGap;
    }

    public int getWordSize()
    {
        return wordSize;
    }

    public void setWordSize(int wordSize)
    {
        this.wordSize = wordSize;
    }

    public int getExtensionScore()
    {
        return extensionScore;
    }

    public void setExtensionScore(int extensionScore)
    {
        this.extensionScore = extensionScore;
    }

    public int getIdentityPercent()
    {
        return identityPercent;
    }

    public void setIdentityPercent(int percent)
    {
        identityPercent = percent;
        // Marking the value as explicit stops runPartitioned from raising it to 70 for runs with
        // output format 1.
        identitySet = true;
    }

    public int getMinScore()
    {
        return minScore;
    }

    public void setMinScore(int minScore)
    {
        this.minScore = minScore;
    }

    public int getMinMatchLength()
    {
        return minMatchLength;
    }

    public void setMinMatchLength(int minLength)
    {
        minMatchLength = minLength;
    }

    public int getWindowSize()
    {
        return windowSize;
    }

    public void setWindowSize(int windowSize)
    {
        this.windowSize = windowSize;
    }
}
