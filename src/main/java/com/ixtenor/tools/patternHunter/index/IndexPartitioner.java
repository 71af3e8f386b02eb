package com.ixtenor.tools.patternHunter.index;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups indexed sequence files into search chunks limited by record count and letter count.
 */
public class IndexPartitioner {

    /**
     * Splits a set of indexed sequence files into chunks and adds them to the result.
     *
     * @param names an array of database names
     * @param indexPaths an array of index file paths
     * @param maxEntriesPerChunk maximum records per chunk
     * @param maxLettersPerChunk maximum letters per chunk
     * @param result a <code>Block</code> value
     * @exception Exception if an error occurs
     */
    public static void splitIntoChunks(String[] names, String[] indexPaths,
            long maxEntriesPerChunk, long maxLettersPerChunk, Block result)
            throws Exception {
        int dbCount = indexPaths.length;

        // Size of the current chunk
        long chunkRecordCount = 0;
        long chunkLetterCount = 0;
        // Record numbers are 1-based and run across all files, so each file's range begins where
        // the last ended.
        long sequenceCount = 1; // Starts from 1
        // Totals of all files
        long records = 0;
        long letters = 0;

        List groups = new ArrayList();
        IndexFile2[] indexes = new IndexFile2[dbCount];
        try {
            for (int i = 0; i < dbCount; i++) {
                // Close previous index
                if (i > 0) {
                    if (indexes[i - 1] != null) {
                        indexes[i - 1].close();
                        indexes[i - 1] = null;
                    }
                }
                indexes[i] = new IndexFile2(indexPaths[i]);
                indexes[i].open();

                // add an entry into result
                result.addEntry(new Segment(names[i], sequenceCount,
                        sequenceCount + indexes[i].getRecordCount() - 1));

                long entryCount = indexes[i].getRecordCount();
                long entrySize = indexes[i].getDataLength();
                records += entryCount;
                letters += entrySize;

                // 1.1 Large entry
                boolean isLarge = (entryCount > maxEntriesPerChunk || entrySize > maxLettersPerChunk);
                // 1.2 Exceeds current chunk
                boolean isExceeded = (chunkRecordCount + entryCount > maxEntriesPerChunk
                        || chunkLetterCount + entrySize > maxLettersPerChunk);

                // A full or oversized file closes the current chunk first so chunks keep file
                // order.
                if (isLarge || isExceeded) {
                    // Save current chunk... if has sequences
                    if (groups.size() > 0) {
                        result.addGroup(groups);
                        // Reset to start new chunk
                        groups = new ArrayList();
                        chunkLetterCount = 0;
                        chunkRecordCount = 0;
                    }
                }

                // 2.1 Good chunk
                if (!isLarge) {
                    groups.add(new SequenceFile(names[i], sequenceCount));
                    // Count size
                    chunkRecordCount += entryCount;
                    chunkLetterCount += entrySize;
                    sequenceCount += entryCount;
                } else {
                    // 2.2 Large sequence file, split by records
                    splitLargeFile(names[i], indexes[i], sequenceCount,
                            maxEntriesPerChunk, maxLettersPerChunk, result);
                    // for next chunk
                    sequenceCount += entryCount;
                    //  Start a new chunk
                    groups = new ArrayList();
                    chunkRecordCount = 0;
                    chunkLetterCount = 0;
                }
            }
            // save current chunk if any.
            if (groups.size() > 0) {
                result.addGroup(groups);
            }
            // Totals are stored as range end for letters and range start for records.
            result.setRangeEnd(letters);
            result.setRangeStart(records);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                for (int i = 0; i < dbCount; i++) {
                    if (indexes[i] != null) {
                        indexes[i].close();
                        indexes[i] = null;
                    }
                }
            } catch (Exception subEx) {
            }
        }
    }

    // Splits the records of one large file into chunks
    private static void splitLargeFile(String name, IndexFile2 index,
            long sequenceCount, long maxEntriesPerChunk,
            long maxLettersPerChunk, Block result) throws Exception {
        int recordCount = index.getRecordCount();
        if (recordCount == 0) {
            return;
        }

        long entryCount = 0;
        long entrySize = 0;
        long entryStart = -1;
        long entryEnd = -1;
        long sequenceStart = sequenceCount;

        // Set once a record larger than the letter limit was seen
        boolean largeFound = false;
        // No chunk is open
        boolean chunkEmpty = true;
        for (int indexRecord = 0; indexRecord < recordCount; indexRecord++) {
            IndexRecord entry = index.readRecord();
            if (entry.getLetterCount() > maxLettersPerChunk) {
                chunkEmpty = false;
                largeFound = true;
            } else {
                // File range [startPos, endPos]
                if (chunkEmpty) {
                    entryCount = 1;
                    entrySize = entry.getLetterCount();
                    entryStart = entry.getHeaderStart();
                    entryEnd = entry.getDataEnd();
                    // Mark file start
                    sequenceStart = sequenceCount + indexRecord;

                    chunkEmpty = false;
                    continue;
                } else if (entryCount + 1 <= maxEntriesPerChunk
                        && entrySize + entry.getLetterCount() <= maxLettersPerChunk) {
                    // Append current
                    entryCount++;
                    entrySize += entry.getLetterCount();
                    entryEnd = entry.getDataEnd();
                    continue;
                }
            }

            // 1. End current chunk, and start a new one.
            if (!chunkEmpty && entryCount > 0) {
                SequenceFile seg = new SequenceFile(name, entryStart, entryEnd
                        - entryStart + 1, sequenceStart, 0);
                List groups = new ArrayList();
                groups.add(seg);
                result.addGroup(groups);
            }

            // 2.1 Start new record
            sequenceStart = sequenceCount + indexRecord;

            // largeFound stays set once an oversized record is seen, so later records also take
            // the span path.
            if (!largeFound) {
                entryCount = 1;
                entrySize = entry.getLetterCount();
                entryStart = entry.getHeaderStart();
                entryEnd = entry.getDataEnd();

                chunkEmpty = false;
            } else {
                // 2.2 Split the record at its letter spans
                int entries = entry.getEntryCount();
                if (entries != 0) {
                    long lastEntrySize = 0;
                    long currEntrySize = 0;

                    long currEntryStart = entry.getHeaderStart();
                    entryStart = currEntryStart;
                    entryEnd = entryStart;

                    List subEntries = entry.getEntries();
                    for (int entryIndex = 0; entryIndex < entries; entryIndex++) {
                        LetterSpan le = (LetterSpan) subEntries.get(entryIndex);
                        // No fragment, start one
                        if (entryEnd <= entryStart) {
                            entrySize = le.getLetterCount();
                            currEntrySize = le.getLetterCount() - lastEntrySize;
                            entryEnd = le.getPosition();
                            continue;
                        }
                        // Span letter counts are cumulative; the difference from the last cut is
                        // the fragment size.
                        if (le.getLetterCount() - lastEntrySize <= maxLettersPerChunk) {
                            // Append into a chunk
                            entrySize = le.getLetterCount();
                            currEntrySize = le.getLetterCount() - lastEntrySize;
                            entryEnd = le.getPosition();
                        }
                        // Exceed the limit, emit fragment.
                        else {
                            // Save previous fragment
                            SequenceFile seg = new SequenceFile(name, entryStart,
                                    entryEnd - entryStart + 1, sequenceStart,
                                    lastEntrySize);
                            List groups = new ArrayList();
                            groups.add(seg);
                            result.addGroup(groups);
                            //Start a new chunk
                            lastEntrySize = entrySize;
                            entrySize = le.getLetterCount();
                            entryStart = entryEnd + 1;
                            entryEnd = le.getPosition();
                            currEntrySize = le.getLetterCount() - lastEntrySize;
                        }
                    }

                    // Emits the tail when letters remain after the last cut; it runs to the
                    // record's last letter, past the last span.
                    if (currEntrySize > 0) {
                        // Remaining fragment
                        SequenceFile seg = new SequenceFile(name, entryStart,
                                entry.getDataEnd() - entryStart + 1, sequenceStart,
                                lastEntrySize);
                        List groups = new ArrayList();
                        groups.add(seg);
                        result.addGroup(groups);
                    }
                } else {
                    // Without spans the whole record is one fragment.
                    SequenceFile seg = new SequenceFile(name, entry.getHeaderStart(),
                            entry.getDataEnd() - entry.getHeaderStart() + 1, sequenceStart, 0);
                    List groups = new ArrayList();
                    groups.add(seg);
                    result.addGroup(groups);
                }

                // Done current large record
                chunkEmpty = true;
                entryCount = 0;
                entrySize = 0;
            }
        }

        // Emits the chunk still open when the records run out.
        if (entrySize > 0 && !chunkEmpty) {
            SequenceFile seg = new SequenceFile(name, entryStart, entryEnd
                    - entryStart + 1, sequenceStart, 0);
            List groups = new ArrayList();
            groups.add(seg);
            result.addGroup(groups);
        }
    }
}
