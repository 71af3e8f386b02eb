package com.ixtenor.tools.patternHunter.report;

import java.util.List;

/**
 * One job of a partitioned run: a group of query partitions searched against a group of subject
 * partitions, with the hit file the search writes.
 */
public class SearchJob {
// ========= INSTANCE VARIABLES =========

    /**
     * The query partitions (SequenceFile).
     */
    private List queries = null;

    /**
     * The subject partitions (SequenceFile).
     */
    private List subjects = null;

    /**
     * The hit file written by this job.
     */
    private String outputPath = null;

// ========= CONSTRUCTORS =========

    public SearchJob(List queries, List subjects, String outputPath) {
        // The lists are stored as given, not copied, so later changes to them show through the
        // getters.
        this.queries = queries;
        this.subjects = subjects;
        this.outputPath = outputPath;
    }

// ========= INSTANCE METHODS =========

    public List getQueries() {
        return queries;
    }

    public List getSubjects() {
        return subjects;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
