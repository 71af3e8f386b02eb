package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Exception4NoData;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.PathUtils;
import com.ixtenor.tools.patternHunter.index.PatternIndex;
import com.ixtenor.tools.patternHunter.index.Segment;

import java.util.List;

/**
 * Converts a binary alignment file into a report index.
 */
public class IndexWriter {
// ========= INSTANCE VARIABLES =========
    
    /**
     * The input file.
     */
    private String inputFile = null;
    
    /**
     * The output file.
     */
    private String outputFile = null;

    /**
     * The query entries.
     */
    private List queryEntries = null;
    
    /**
     * The subject entries.
     */
    private List subjectEntries = null;

    /**
     * The query entries as an array.
     */
    private Segment[] queryEntryArray = null;
    
    /**
     * The subject entries as an array.
     */
    private Segment[] subjectEntryArray = null;

    /**
     * The program type (query kind).
     */
    private int programType = 0;

    /**
     * The number of query sequences.
     */
    private long querySequenceCount = 0;

    /**
     * The number of query letters.
     */
    private long queryLetterCount = 0;    

    /**
     * The variant (subject kind).
     */
    private int variant = 0;

    /**
     * The number of subject sequences.
     */
    private long subjectSequenceCount = 0;

    /**
     * The number of subject letters.
     */
    private long subjectLetterCount = 0;
    
    /**
     * True if matrixName names a substitution matrix file.
     */
    private boolean hasMatrixName = false;

    /**
     * The matrix name.
     */
    private String matrixName = null;

    /**
     * The database index.
     */
    private IndexFile3 databaseIndex = null;
    
    /**
     * The index writer.
     */
    private PatternIndex indexWriter = null;
    
    /**
     * Both maps are rebuilt on each writeIndex call from the entry arrays that validateInputs
     * fills, so they hold only entries seen in the current run.
     */
    private EntryIndex queryIdMap = null;
    private EntryIndex subjectIdMap = null;

// ========= CONSTRUCTORS =========
    
    public IndexWriter(
        String inputFile,
        String outputFile,
        List queryEntries,
        List subjectEntries,
        int programType,
        long querySequenceCount,
        long queryLetterCount,
        int variant,
        long subjectSequenceCount,
        long subjectLetterCount,
        boolean hasMatrixName,
        String matrixName) {
        
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.queryEntries = queryEntries;
        this.subjectEntries = subjectEntries;
        this.programType = programType;
        this.querySequenceCount = querySequenceCount;
        this.queryLetterCount = queryLetterCount;
        this.variant = variant;
        this.subjectSequenceCount = subjectSequenceCount;
        this.subjectLetterCount = subjectLetterCount;
        this.hasMatrixName = hasMatrixName;
        this.matrixName = matrixName;
    }
    
// ========= INSTANCE METHODS =========
    
    /**
     * Reads a binary index file and writes a report index.
     */
    public void writeIndex() throws Exception {
        // Must run first: it fills queryEntryArray and subjectEntryArray, which the EntryIndex
        // constructors read, and it clears any old output file.
        validateInputs();
        queryIdMap = new EntryIndex(queryEntryArray);
        subjectIdMap = new EntryIndex(subjectEntryArray);
        
        databaseIndex = new IndexFile3(inputFile);
        indexWriter = new PatternIndex(outputFile);
        
        // Options are paired with header setters only by this block, and the setter names differ
        // from the option names, so keep each pairing when editing.
        indexWriter.setFlags(programType);
        indexWriter.setFirstKey(querySequenceCount);
        indexWriter.setLastKey(queryLetterCount);
        indexWriter.setGroupCount(variant);
        indexWriter.setMinPosition(subjectSequenceCount);
        indexWriter.setMaxPosition(subjectLetterCount);
        indexWriter.setHasLabel(hasMatrixName);
        indexWriter.setLabel(matrixName);
        
        try {
            databaseIndex.open();
            indexWriter.createOutput();
            
            int count = databaseIndex.getRecordCount();
            // The input is read strictly in sequence: record, entry, then exactly alignmentCount
            // HSPs, before the next record starts.
            for (int r = 0; r < count; r += 1) {
                AlignmentGroup group = new AlignmentGroup();
                databaseIndex.readRecordHeader(group);
                databaseIndex.readCount(group);
                
                long seqXLength = group.getSeqXLength();
                long seqYLength = group.getSeqYLength();
                
                Tally queryTally = null;
                Tally subjectTally = null;
                
                // The lookup takes the whole long position, so offsets beyond the int range keep
                // their value.
                queryTally = queryIdMap.getOrAddEntry(seqXLength);
                subjectTally = subjectIdMap.getOrAddEntry(seqYLength);
                
                AlignmentRecord record = new AlignmentRecord();
                
                record.setAlignmentCount(group.getAlignmentCount());
                record.setDNA(group.isDNA());
                record.setTransDNA(group.isTransDNA());
                record.setFileX(queryTally.index);
                record.setFileY(subjectTally.index);
                // Stores the length relative to the tally's start, counting from 1: with
                // 1050 and a start of 1001 this is 1050 - 1001 + 1 = 50.
                record.setSeqXLength(seqXLength - queryTally.start + 1);
                record.setSeqYLength(seqYLength - subjectTally.start + 1);
                
                indexWriter.writeRecordHeader(record);
                indexWriter.writeCount(record);
                
                // MATCHES
                int alignmentCount = group.getAlignmentCount();
                // Every HSP of the group is read even if not needed, or the next readRecord would
                // start mid-group.
                for (int a = 0; a < alignmentCount; a += 1) {
                    Hsp hsp = databaseIndex.readHsp(group);
                    indexWriter.writeMatch(record, hsp);
                }
            }
            
            // Set only after the loop so the counts and names cover every entry first met in any
            // record, in first-use order.
            int queryCount = queryIdMap.getCount();
            int subjectCount = subjectIdMap.getCount();
            List queryNames = queryIdMap.getEntryNames();
            List subjectNames = subjectIdMap.getEntryNames();
            indexWriter.setSeqCount(queryCount);
            indexWriter.setSequenceNames(queryNames);
            indexWriter.setBlockCount(subjectCount);
            indexWriter.setPaths(subjectNames);
        }
        catch (Exception e){
            throw e;
        }
        finally {
            // Exceptions from closing are discarded, so an exception from the body reaches the
            // caller unchanged; the fields are nulled for the next call.
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                    indexWriter = null;
                }
                if (databaseIndex != null) {
                    databaseIndex.closeInput();
                    databaseIndex = null;
                }
            }
            catch (Exception e1) {}
        }
    }
    
    /**
     * Ensures that input values are valid and convert them to more convienent data
     * structures.
     */
    private void validateInputs() throws Exception {
        if (!PathUtils.isFile(inputFile)) throw new Exception("File [" + inputFile + "] is invalid.");
        if (queryEntries == null || queryEntries.size() == 0) throw new Exception4NoData();
        if (subjectEntries == null || subjectEntries.size() == 0) throw new Exception4NoData();
        
        // Runs only after the entry-list checks, so an existing output file survives when those
        // checks fail.
        PathUtils.deleteFile(outputFile);
        PathUtils.ensureParentDirs(outputFile);
        
        // toArray into a Segment array throws ArrayStoreException if any list element is not a
        // Segment.
        queryEntryArray = new Segment[queryEntries.size()];
        queryEntries.toArray(queryEntryArray);
        subjectEntryArray = new Segment[subjectEntries.size()];
        subjectEntries.toArray(subjectEntryArray);
    }
}
