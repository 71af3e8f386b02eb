/*
 * Reads and writes an index split across a data file of serialized AlignmentRecords and a header
 * file. The header file holds a magic string, counts, keys, positions, an optional label, and the
 * lists of sequence names and paths. For output, createOutput opens the data stream, records are
 * written whole or piece by piece, and close() writes the header last so it carries the final
 * record count. For input, open() needs both files, parses the whole header, then opens the data
 * stream for sequential reads.
 */
package com.ixtenor.tools.patternHunter.index;

import com.ixtenor.tools.patternHunter.report.FileHelper;
import com.jalvetra.util.FileUtil;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An index stored in two files: a data file of serialized records, and a separate header file
 * named fileName plus "." plus FileHelper.summaryName().
 */
public class PatternIndex
{
/**
 * Written first to the header file and compared on read; any other value rejects the file.
 */
public static String magic = "PHRS";
public static int version = 4;
/**
 * Header files shorter than this are rejected before any field is parsed.
 */
public static int headerSize = 56;	// in bytes

private FileInputStream inputStream = null;
private FileOutputStream outputStream = null;
private ObjectInputStream objectInput = null;
private ObjectOutputStream objectOutput = null;
private String fileName = null;
private String headerFileName = null;

private String fileHeader = null;		// magic phrase read from the header file
private int sequenceType = 1;
private int recordCount = 0;		// number of records
private int mode = 0;
private int flags = 0;
private long firstKey = 0L;
private long lastKey = 0L;
private int groupCount = 0;
private long minPosition = 0L;
private long maxPosition = 0L;

private int seqCount = 0;	// number of sequences
private int blockCount = 0;	// number of blocks
/**
 * Each list is written to the header as a count followed by that many strings. seqCount and
 * blockCount are those counts, kept in step by addSequenceName, addPath, setSequenceNames and
 * setPaths.
 */
private List sequenceNames = null;
private List paths = null;
private boolean hasLabel = false;
private String label = null;

public PatternIndex()
{
	reset();
}

public PatternIndex(String fileName)
{
	this(fileName, IndexFile3.TYPE_UNSORTED);
}

public PatternIndex(String fileName, int mode)
{
	this(fileName, 1, mode);
}

public PatternIndex(String fileName, int sequenceType, int mode)
{
	this.fileName = fileName;
	this.sequenceType = sequenceType;
	this.mode = mode;
	reset();
}

/**
 * Clears the name and path lists and the label, and fixes the header file path from the current
 * fileName; setFileName alone does not recompute it.
 */
private void reset()
{
	seqCount = 0;
	blockCount = 0;
	sequenceNames = new ArrayList();
	paths = new ArrayList();
	hasLabel = false;
	label = null;
	headerFileName = fileName + "." + FileHelper.summaryName();
}

public void saveAs(String newFile)
{
	// Copies both the data file and its header file, naming the new header from newFile the same
	// way reset does.
	FileUtil.copyFile(fileName, newFile);
	String newHeaderFile = newFile + "." + FileHelper.summaryName();
	FileUtil.copyFile(headerFileName, newHeaderFile);
}

public static void deleteFiles(String indexFile)
{
	// A null or blank name deletes nothing.
	if (indexFile == null || indexFile.trim().length() == 0)
		return;
		
	String headerFile = indexFile + "." + FileHelper.summaryName();
	PathUtils.deleteFile(indexFile);
	PathUtils.deleteFile(headerFile);
}

public void addSequenceName(String sequenceName) throws Exception
{
	sequenceNames.add(sequenceName);
	seqCount += 1;
}

public void addPath(String path) throws Exception
{
	paths.add(path);
	blockCount += 1;
}

///////////////////////////////////  Input //////////////////////////////////////////////////////////

public void open() throws Exception
{
	// Both the data file and the header file must exist before anything is read.
	if (!PathUtils.isFile(fileName))
		throw new Exception("Not a valid file.");
	
	if (!PathUtils.isFile(headerFileName))
		throw new Exception("Not a valid file.");
	
	readHeader();
	inputStream = new FileInputStream(fileName);
	objectInput = new ObjectInputStream(inputStream);
}

private void readHeader() throws Exception
{
	FileInputStream stream = null;
	ObjectInputStream input = null;
	try
	{
		stream = new FileInputStream(headerFileName);
		if (stream.getChannel().size() < headerSize)
			throw new Exception("File's header is not valid.");

		input = new ObjectInputStream(stream);
		
		// Fields are read in exactly the order writeHeader writes them; changing one side without
		// the other misreads every later field.
		fileHeader = input.readUTF();
		if (fileHeader == null || !fileHeader.equals(magic))
			throw new Exception("File header is invalid.");
		
		sequenceType = input.readInt();
		mode = input.readInt();
		flags = input.readInt();
		firstKey = input.readLong();
		lastKey = input.readLong();
		groupCount = input.readInt();
		minPosition = input.readLong();
		maxPosition = input.readLong();
		recordCount = input.readInt();

		// A zero byte means no label follows; any other value means a UTF label string comes next.
		int b = input.readByte();
		if (b == 0)
		{
			hasLabel = false;
			label = null;
		}
		else
		{
			hasLabel = true;
			label = input.readUTF();
		}

		sequenceNames = new ArrayList();
		seqCount = readStrings(input, sequenceNames);
		
		paths = new ArrayList();
		blockCount = readStrings(input, paths);

	}
	catch (Exception e)
	{
		// Rethrown unchanged; the finally block closes both streams whether parsing succeeded or
		// not.
		throw e;
	}		
	finally
	{
		try { if (input != null) { input.close(); input = null; }} catch (Exception e) { }
		try { if (stream != null) { stream.close(); stream = null; }} catch (Exception e) { }
	}
}

public AlignmentRecord readRecord() throws Exception
{
	AlignmentRecord record = new AlignmentRecord();
	record.read(objectInput);
	return record;
}

public void readRecordHeader(AlignmentRecord record) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	// readRecordHeader, readCount and readMatch read parts of a record in sequence: the header,
	// then the count, then each alignment in turn.
	record.readHeader(objectInput);
}

public void readCount(AlignmentRecord record) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	record.readCount(objectInput);
}

public Hsp readMatch(AlignmentRecord record) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	return record.readAlignment(objectInput);
}

public void closeInput() throws Exception
{
	try { if (objectInput != null) { objectInput.close(); objectInput = null; } } catch (Exception e) { }
	try { if (inputStream != null) { inputStream.close(); inputStream = null; } } catch (Exception e) { }
}

private int readStrings(ObjectInputStream input, List container) throws Exception
{
	// Reads a count, then that many UTF strings, each added to container; a count of 0 adds
	// nothing.
	int len = input.readInt();
	for (int i = 0; i < len; i++)
	{
		String s = input.readUTF();
		container.add(s);
	}
	return len;
}

//////////////////////////////////// Output ///////////////////////////////////////////

public void createOutput() throws Exception
{
	// Any existing data and header files are removed first, so an old header never sits beside new
	// data before close() writes a fresh one.
	PathUtils.deleteFile(fileName);
	PathUtils.deleteFile(headerFileName);
	PathUtils.ensureParentDirs(fileName);

	outputStream = new FileOutputStream(fileName);
	objectOutput = new ObjectOutputStream(outputStream);
	// recordCount restarts at zero and grows with each writeRecord or writeRecordHeader call.
	recordCount = 0;
}

public void writeRecord(AlignmentRecord record) throws Exception
{
	record.write(objectOutput);
	// Only whole-record and header writes count as records; writeCount and writeMatch leave
	// recordCount as it is.
	recordCount++;
}

public void writeRecordHeader(AlignmentRecord record) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	
	record.writeHeader(objectOutput);
	recordCount++;
}

public void writeCount(AlignmentRecord record) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	
	record.writeCount(objectOutput);
}

public void writeMatch(AlignmentRecord record, Hsp match) throws Exception
{
	if (record == null)
		throw new Exception("Parameter is null!");
	
	record.writeAlignment(objectOutput, match);
}

/**
 * Writes the header fields in the order readHeader expects, creating or overwriting the header
 * file each time.
 */
private void writeHeader() throws Exception
{
	FileOutputStream stream = null;
	ObjectOutputStream output = null;
	try
	{
		stream = new FileOutputStream(headerFileName);
		output = new ObjectOutputStream(stream);
	
		output.writeUTF(magic);		
		output.writeInt(sequenceType);
		output.writeInt(mode);
		output.writeInt(flags);
		output.writeLong(firstKey);
		output.writeLong(lastKey);
		output.writeInt(groupCount);
		output.writeLong(minPosition);
		output.writeLong(maxPosition);
		output.writeInt(recordCount);
	
		// A flag byte of 1 comes before the label and 0 means there is none; readHeader checks
		// this byte.
		if (hasLabel)
		{
			output.writeByte(1);
			output.writeUTF(label);
		}
		else
		{
			output.writeByte(0);
		}

		// Writes seqCount and blockCount entries taken from the lists, so each count must not
		// exceed its list's size.
		writeStrings(output, seqCount, sequenceNames);
		writeStrings(output, blockCount, paths);
	}
	catch (Exception e)
	{
		throw e;
	}
	finally
	{
		try { if (output != null) { output.close(); output = null; }} catch (Exception e) { }
		try { if (stream != null) { stream.close(); stream = null; }} catch (Exception e) { }
	}
}

public void close() throws Exception
{
	// The data streams are closed before the header is written, and any failure to close them is
	// ignored.
	try { if (objectOutput != null) { objectOutput.close(); objectOutput = null; }} catch (Exception e) { }
	try { if (outputStream != null) { outputStream.close(); outputStream = null; }} catch (Exception e) { }

	// Runs on every call, so calling close() on an index opened only for reading also rewrites its
	// header file from the fields currently held.
	writeHeader(); // write the header
}

private void writeStrings(ObjectOutputStream output, int len, List container) throws Exception
{
	// The count goes first and must match how many strings follow, since readStrings reads exactly
	// that many.
	output.writeInt(len);
	for (int i = 0; i < len; i++)
	{
		String s = (String) container.get(i);
		output.writeUTF(s);
	}
}

public String getFileName()
{
	return fileName;
}

public void setFileName(String fileName)
{
	this.fileName = fileName;
}

public String getFileHeader()
{
	return fileHeader;
}

public int getRecordCount()
{
	return recordCount;
}

public void setRecordCount(int recordCount)
{
	this.recordCount = recordCount;
}

public int getSeqCount()
{
	return seqCount;
}

public void setSeqCount(int seqCount)
{
	this.seqCount = seqCount;
}

public List getSequenceNames()
{
	return sequenceNames;
}

public void setSequenceNames(List gids)
{
	this.sequenceNames = gids;
	// seqCount follows the list size, or is 0 for a null list.
	seqCount = (gids == null) ? 0 : gids.size();
}

public long getLastKey()
{
	return lastKey;
}

public void setLastKey(long lastKey)
{
	this.lastKey = lastKey;
}

public long getFirstKey()
{
	return firstKey;
}

public void setFirstKey(long firstKey)
{
	this.firstKey = firstKey;
}

public int getFlags()
{
	return flags;
}

public void setFlags(int flags)
{
	this.flags = flags;
}

public int getMode()
{
	return mode;
}

public void setMode(int mode)
{
	this.mode = mode;
}

public int getBlockCount()
{
	return blockCount;
}

public void setBlockCount(int blockCount)
{
	this.blockCount = blockCount;
}

public int getGroupCount()
{
	return groupCount;
}

public void setGroupCount(int groupCount)
{
	this.groupCount = groupCount;
}

public List getPaths()
{
	return paths;
}

public void setPaths(List paths)
{
	this.paths = paths;
	// blockCount follows the list size, or is 0 for a null list.
	blockCount = (paths == null) ? 0 : paths.size();
}

public long getMaxPosition()
{
	return maxPosition;
}

public void setMaxPosition(long maxPosition)
{
	this.maxPosition = maxPosition;
}

public long getMinPosition()
{
	return minPosition;
}

public void setMinPosition(long minPosition)
{
	this.minPosition = minPosition;
}

public int getSequenceType()
{
	return sequenceType;
}

public void setSequenceType(int sequenceType)
{
	this.sequenceType = sequenceType;
}

public boolean hasLabel()
{
	return hasLabel;
}

public void setHasLabel(boolean hasLabel)
{
	this.hasLabel = hasLabel;
}

public String getLabel()
{
	return label;
}

/**
 * hasLabel is set separately, and writeHeader writes the label only when hasLabel is true.
 */
public void setLabel(String label)
{
	this.label = label;
}

}
