package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.BackwardSearch;
import com.ixtenor.tools.patternHunter.index.Exception4NoData;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.MergeIndexBuilder;
import com.ixtenor.tools.patternHunter.index.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges several index files into one output file, either directly or in batches of groupSize,
 * defaulting to 100.
 */
public class IndexBuilder {
    // Groups held in memory at once when a job file is put in order.
    private static final int SORT_BUFFER_SIZE = 10000;
    private int groupSize = 100;
    private int matchCount = 0;
    private String[] fileNames = null;
    private List inputFiles = null;
    private String outputFile = null;

    public IndexBuilder() {
    }

    public IndexBuilder(List inputFiles, String outputFile, int groupSize) {
        this.inputFiles = inputFiles;
        this.outputFile = outputFile;
        // A batch of one file is only copied, so a batch takes at least two files.
        this.groupSize = Math.max(groupSize, 2);
    }

    public void execute() throws Exception {
        this.filterInputFiles();
        this.buildIndex();
    }

    /**
     * Keeps only the paths that exist, in their original order, and throws Exception4NoData when
     * the list is null, empty or has no existing file.
     */
    private void filterInputFiles() throws Exception {
        if (this.inputFiles != null && this.inputFiles.size() != 0) {
            this.matchCount = 0;
            List existingFiles = new ArrayList();
            int size = this.inputFiles.size();

            for (int index = 0; index < size; ++index) {
                String path = (String) this.inputFiles.get(index);
                if (PathUtils.isFile(path)) {
                    ++this.matchCount;
                    existingFiles.add(path);
                }
            }

            if (this.matchCount == 0) {
                throw new Exception4NoData();
            }

            this.fileNames = new String[this.matchCount];

            for (int index = 0; index < this.matchCount; ++index) {
                this.fileNames[index] = (String) existingFiles.get(index);
            }

            // Any old output is deleted before merging, so a failed build leaves no stale index
            // behind.
            PathUtils.deleteFile(this.outputFile);
        } else {
            throw new Exception4NoData();
        }
    }

    private void buildIndex() throws Exception {
        List existingFiles = new ArrayList();

        // Existence is checked again because files may have disappeared since filtering.
        for (int index = 0; index < this.matchCount; ++index) {
            if (PathUtils.isFile(this.fileNames[index])) {
                existingFiles.add(this.fileNames[index]);
            }
        }

        int size = existingFiles.size();
        // An engine writes a job's groups batch by batch and can write a pair (X,Y) twice, but the
        // merge needs every input in (X,Y) order with one group per pair: each job file is sorted
        // so first, into path.xy, and the sorted copies are removed at the end.
        List sortedFiles = new ArrayList();
        for (int index = 0; index < size; ++index) {
            String path = (String) existingFiles.get(index);
            new BackwardSearch(path, path + ".xy", SORT_BUFFER_SIZE, this.groupSize).run();
            sortedFiles.add(path + ".xy");
        }
        try {
            this.mergeFiles(sortedFiles, size);
        } finally {
            for (int index = 0; index < size; ++index) {
                IndexFile3.delete((String) sortedFiles.get(index));
            }
        }
    }

    private void mergeFiles(List existingFiles, int size) throws Exception {
        if (size == 0) {
            throw new Exception4NoData();
        } else if (size == 1) {
            String path = (String) existingFiles.get(0);
            IndexFile3 indexFile = new IndexFile3(path);
            // With a single input, its sorted copy is moved to the target and not merged.
            indexFile.moveTo(this.outputFile);
        } else {
            this.buildChunkedIndex(existingFiles, this.outputFile, this.groupSize, 0);
        }
    }

    // Merges the files in groups of chunkSize into intermediate files, then merges those one level up
    // until a single merge suffices; the intermediate files are deleted afterwards.
    private void buildChunkedIndex(List files, String target, int chunkSize, int level) throws Exception {
        int size = files.size();
        // chunkSize is at least 2, so each level has fewer files than the one below and the
        // recursion ends.
        if (size > chunkSize) {
            int groupNumber = 0;
            List groupTargets = new ArrayList();

            for (int start = 0; start < size; start += chunkSize) {
                List group = new ArrayList();
                ++groupNumber;
                int end = Math.min(start + chunkSize, size);

                for (int index = start; index < end; ++index) {
                    group.add(files.get(index));
                }

                // Intermediate names are target.level.group, for example out.0.3 for the third
                // batch at the first level.
                String groupTarget = target + "." + level + "." + groupNumber;
                String[] groupFiles = new String[group.size()];
                group.toArray(groupFiles);
                MergeIndexBuilder builder = new MergeIndexBuilder(groupFiles, groupTarget);
                builder.merge();
                groupTargets.add(groupTarget);
            }

            ++level;
            // Example: 250 files with chunk 100 give 3 intermediates, then one final merge into
            // target.
            this.buildChunkedIndex(groupTargets, target, chunkSize, level);

            // The intermediates of this level are deleted only after the level above has merged
            // them.
            for (int index = 0; index < groupTargets.size(); ++index) {
                String groupTarget = (String) groupTargets.get(index);
                IndexFile3.delete(groupTarget);
            }

            return;
        }

        String[] allFiles = new String[size];
        files.toArray(allFiles);
        MergeIndexBuilder builder = new MergeIndexBuilder(allFiles, target);
        builder.merge();
    }

    public String getOutputFile() {
        return this.outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public List getInputFiles() {
        return this.inputFiles;
    }

    public void setInputFiles(List inputFiles) {
        this.inputFiles = inputFiles;
    }
}
