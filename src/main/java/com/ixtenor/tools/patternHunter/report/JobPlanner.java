package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Block;
import com.ixtenor.tools.patternHunter.index.IndexFile2;
import com.ixtenor.tools.patternHunter.index.IndexManager;
import com.ixtenor.tools.patternHunter.index.IndexPartitioner;
import com.ixtenor.tools.patternHunter.index.IndexRecord;
import com.ixtenor.tools.patternHunter.index.LetterSpan;
import com.ixtenor.tools.patternHunter.index.PathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plans a partitioned run: indexes the FASTA files, splits queries and subjects into groups of
 * partitions, and forms one job for each pair of a query group and a subject group.
 */
public class JobPlanner {
// ========= INSTANCE VARIABLES =========

    /**
     * FASTA paths, their record indexes (.phfdx) and offset tables (.phfdx.index).
     */
    private String[] queryFiles = null;
    /**
     * The arrays run parallel to queryFiles: entry i of each belongs to queryFiles[i]. They must
     * be at least as long as queryFiles.
     */
    private String[] queryIndexes = null;
    private String[] queryOffsets = null;
    private String[] subjectFiles = null;
    private String[] subjectIndexes = null;
    private String[] subjectOffsets = null;

    /**
     * Job outputs are named workPrefix.n.suffix.
     */
    private String workPrefix = null;
    private String suffix = null;

    /**
     * Most sequences and letters in one partition group.
     */
    private int maxSequences = 0;
    private int maxLetters = 0;

    /**
     * Letters between two spans of the FASTA index.
     */
    private int blockSize = 0;

    private Block queryBlock = null;
    private Block subjectBlock = null;

    /**
     * The SearchJobs; null when either side has no data.
     */
    private List jobs = null;

// ========= CONSTRUCTORS =========

    /**
     * maxGap is accepted from the caller; no step of the plan uses it.
     */
    public JobPlanner(String[] queryFiles, String[] queryIndexes, String[] queryOffsets,
            String[] subjectFiles, String[] subjectIndexes, String[] subjectOffsets,
            String workPrefix, String suffix, int maxSequences, int blockSize, int maxGap,
            int maxLetters) {
        this.queryFiles = queryFiles;
        this.queryIndexes = queryIndexes;
        this.queryOffsets = queryOffsets;
        this.subjectFiles = subjectFiles;
        this.subjectIndexes = subjectIndexes;
        this.subjectOffsets = subjectOffsets;
        this.workPrefix = workPrefix;
        this.suffix = suffix;
        this.maxSequences = maxSequences;
        this.blockSize = blockSize;
        this.maxLetters = maxLetters;
    }

// ========= INSTANCE METHODS =========

    /**
     * Indexes every FASTA file whose index is missing or stale, splits both sides and forms the
     * jobs, query groups outer and subject groups inner.
     */
    public void plan() throws Exception {
        // The FASTA files are indexed before splitting, because splitIntoChunks reads these
        // indexes.
        for (int i = 0; i < queryFiles.length; i++) {
            ensureIndex(queryFiles[i], queryIndexes[i], queryOffsets[i]);
        }
        for (int i = 0; i < subjectFiles.length; i++) {
            ensureIndex(subjectFiles[i], subjectIndexes[i], subjectOffsets[i]);
        }
        // The partitions are named by the FASTA paths, which the engines read and the reports turn
        // back into index paths.
        queryBlock = new Block();
        IndexPartitioner.splitIntoChunks(queryFiles, queryIndexes, maxSequences, maxLetters, queryBlock);
        subjectBlock = new Block();
        IndexPartitioner.splitIntoChunks(subjectFiles, subjectIndexes, maxSequences, maxLetters, subjectBlock);

        List queryGroups = queryBlock.getGroups();
        List subjectGroups = subjectBlock.getGroups();
        jobs = null;
        // jobs stays null rather than empty when either side has no groups, so getJobs callers
        // must handle null.
        if (queryGroups.size() == 0 || subjectGroups.size() == 0) return;
        jobs = new ArrayList();
        for (int q = 0; q < queryGroups.size(); q++) {
            for (int s = 0; s < subjectGroups.size(); s++) {
                // The number counts across all pairs. With 2 query groups and 3 subject groups
                // there are 6 jobs. Job 4 is query group 1 with subject group 1 (1 * 3 + 1), e.g.
                // "work.4.hits".
                String output = workPrefix + "." + jobs.size() + "." + suffix;
                jobs.add(new SearchJob((List) queryGroups.get(q), (List) subjectGroups.get(s), output));
            }
        }
    }

    /**
     * Writes the record index and offset table of a FASTA file, unless both exist and the index's
     * label and span spacing match the file's size and time and this plan's block size.
     */
    protected void ensureIndex(String fasta, String index, String offsets) throws Exception {
        File file = new File(fasta);
        // Changing the file's size or modification time, or this plan's blockSize, makes the index
        // stale and forces a rebuild.
        String label = file.length() + " " + file.lastModified();
        if (isCurrent(index, offsets, label)) return;

        IndexManager manager = new IndexManager(index, offsets);
        // The header holds the span spacing and label; finishWrite rewrites only the counts.
        manager.getIndexFile().setFlags(blockSize);
        manager.getIndexFile().setLabel(label);
        manager.recreate();
        boolean done = false;
        try {
            writeRecords(fasta, manager);
            done = true;
        } finally {
            // Runs even on failure, so the files are finished before they are deleted.
            manager.finishWrite();
            // A partial index would pass as current next time.
            if (!done) {
                PathUtils.deleteFile(index);
                PathUtils.deleteFile(offsets);
            }
        }
    }

    private boolean isCurrent(String index, String offsets, String label) {
        // A missing index makes open throw, which also yields false.
        if (!PathUtils.isFile(offsets)) return false;
        IndexFile2 header = new IndexFile2(index);
        try {
            header.open();
            return label.equals(header.getLabel()) && header.getFlags() == blockSize;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Close failures are ignored so they do not replace the result.
                header.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One record per '>' line: the name is the defline without '>', positions are 1-based bytes
     * (header from '>' to its last byte, data from the first to the last letter), letters are the
     * non-whitespace bytes, and a span (k * blockSize, byte of that letter) is kept for k >= 1.
     */
    private void writeRecords(String fasta, IndexManager manager) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(fasta));
        try {
            IndexRecord record = null;
            StringBuffer name = null;
            boolean lineStart = true;
            // Incremented before each byte is handled, so the first byte is position 1.
            long position = 0;
            int c;
            while ((c = in.read()) != -1) {
                position++;
                if (name != null) {
                    // Inside a header line
                    if (c == '\n') {
                        record.setName(name.toString().trim());
                        // Until a letter is seen, dataEnd is one less than dataStart. For ">a\n"
                        // (bytes 1 to 3), dataStart is 4 and dataEnd is 3.
                        record.setDataStart(position + 1);
                        record.setDataEnd(position);
                        name = null;
                        lineStart = true;
                    } else {
                        name.append((char) c);
                        record.setHeaderEnd(position);
                    }
                    continue;
                }
                // '>' starts a record only at a line start. Elsewhere it is counted as a letter.
                // lineStart begins true, so a '>' at byte 1 counts.
                if (c == '>' && lineStart) {
                    // A record is appended only when the next one begins, or after the last byte.
                    if (record != null) manager.appendRecord(record);
                    record = new IndexRecord();
                    record.setHeaderStart(position);
                    record.setHeaderEnd(position);
                    name = new StringBuffer();
                    continue;
                }
                lineStart = (c == '\n');
                // Bytes before the first '>' belong to no record and are skipped.
                if (record == null || Character.isWhitespace((char) c)) continue;

                long letters = record.getLetterCount() + 1;
                record.setLetterCount(letters);
                if (letters == 1) record.setDataStart(position);
                record.setDataEnd(position);
                // With a blockSize of 100, spans are kept at letters 100, 200, and so on, each
                // with the byte of that letter. A blockSize of 0 keeps none.
                if (blockSize > 0 && letters % blockSize == 0) {
                    record.addEntry(new LetterSpan(letters, position));
                }
            }
            if (record != null) {
                // The file ended inside a header line with no newline. The record still gets its
                // name and an empty data range.
                if (name != null) {
                    record.setName(name.toString().trim());
                    record.setDataStart(position + 1);
                    record.setDataEnd(position);
                }
                manager.appendRecord(record);
            }
        } finally {
            in.close();
        }
    }

    public List getJobs() {
        return jobs;
    }

    /**
     * One Segment (FASTA path, first and last global ordinal) per query file.
     */
    public List getQueryNames() {
        return queryBlock.getEntries();
    }

    public List getSubjectNames() {
        return subjectBlock.getEntries();
    }

    /**
     * The number of query sequences.
     */
    public long getQueryStart() {
        return queryBlock.getRangeStart();
    }

    /**
     * The number of query letters.
     */
    public long getQueryEnd() {
        return queryBlock.getRangeEnd();
    }

    public long getSubjectStart() {
        return subjectBlock.getRangeStart();
    }

    public long getSubjectEnd() {
        return subjectBlock.getRangeEnd();
    }
}
