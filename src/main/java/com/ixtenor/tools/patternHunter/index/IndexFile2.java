/*
 * Reads and writes one random-access file that starts with a header and then holds IndexRecord
 * entries back to back. The header is the 8-byte magic text, an int version, an int record count,
 * a long data length, an int flags value and a UTF label. Writing goes create, then appendRecord
 * per record, then finish, which seeks back to patch the count and length that create wrote as
 * their starting values. Reading goes open, which checks the size and the magic and leaves the
 * pointer after the label, then readRecord, or seek followed by readRecord.
 */
package com.ixtenor.tools.patternHunter.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IndexFile2
{
	public static String	MAGIC		 = "FASTAIDX";
	public static int		MAGIC_LENGTH = 8;
	/**
	 * 8 + 4 + 4 + 8 + 4 = 28, the header bytes before the label; open rejects files shorter than
	 * this.
	 */
	public static int		HEADER_SIZE  = MAGIC_LENGTH + 20;

	/**
	 * 8 + 4 = 12, the offset of the record count, which is directly followed by the data length;
	 * finish rewrites both there without touching the label, so record offsets stay as written.
	 */
	public static int		COUNT_OFFSET = MAGIC_LENGTH + 4;

	protected RandomAccessFile	file  = null;
	protected String				path  = null;
	protected String				magic = null;
	protected int					version = 1;
	protected int				recordCount = 0;
	protected long				dataLength = 0L;
	protected int				flags		= 0;
	protected String			label   = null;

	public IndexFile2(String path)
	{
		this(path, 1);
	}
	
	public IndexFile2(String path, int version)
	{
		this.path = path;
		this.version = version;
	}

	public void open() throws Exception
	{
		if(!PathUtils.isFile(path))
			throw new Exception("Not a valid file.");
		file = new RandomAccessFile(path, "r");
		if(file.getChannel().size() < HEADER_SIZE)
			throw new Exception("File's header is not valid.");
		readHeader();
	}

	protected void readHeader() throws Exception
	{
		byte[] bytes;
		bytes = new byte[MAGIC_LENGTH];
		file.read(bytes);
		// Decoded with the platform default charset before the comparison with MAGIC.
		magic = new String(bytes);
		if((magic == null) || !magic.equals(MAGIC))
			throw new Exception("File header is invalid.");
		version = file.readInt();
		recordCount = file.readInt();
		dataLength = file.readLong();
		flags = file.readInt();
		label = file.readUTF();
	}

	public IndexRecord readRecord() throws Exception
	{
		IndexRecord record = new IndexRecord();
		record.read(file);
		return(record);
	}
	

	public void close() throws Exception
	{
		if(file != null)
		{
			file.close();
			file = null;
		}
	}

	public void create() throws Exception
	{

		// Any existing file at path is removed first, so the new file carries no trailing bytes
		// from before.
		new File(path).delete();
		PathUtils.ensureParentDirs(path);
		file = new RandomAccessFile(path, "rw");
		writeHeader();
	}

	public void appendRecord(IndexRecord record) throws Exception
	{
		record.write(file);
		recordCount++;
		// dataLength totals the letter counts of appended records, e.g. records of 120 and 80
		// letters give 200.
		dataLength += record.getLetterCount();
	}

	public void finish() throws Exception
	{
		file.seek(COUNT_OFFSET);
		file.writeInt(recordCount);
		file.writeLong(dataLength);
		file.close();
		file = null;
	}

	protected void writeHeader() throws Exception
	{
		byte[] bytes;
		// 8 bytes
		bytes = MAGIC.getBytes();
		file.write(bytes);
		// 4 bytes
		file.writeInt(version);
		// 4 bytes
		file.writeInt(recordCount);
		// 8 bytes
		file.writeLong(dataLength);
		// 4 bytes
		file.writeInt(flags);
		// a utf string
		file.writeUTF(label == null ? "" : label);
	}

	public long getPosition() throws IOException
	{
		return(file.getFilePointer());
	}

	public void seek(long position) throws IOException
	{
		file.seek(position);
	}

	public String getLabel()
	{
		return label;
	}
	

	public void setLabel(String label)
	{
		this.label = label;
	}
	

	public String getPath()
	{
		return path;
	}


	public void setPath(String path)
	{
		this.path = path;
	}


	public String getMagic()
	{
		return magic;
	}


	public void setMagic(String magic)
	{
		this.magic = magic;
	}

	public long getDataLength()
	{
		return dataLength;
	}

	public void setDataLength(long dataLength)
	{
		this.dataLength = dataLength;
	}

	public int getRecordCount()
	{
		return recordCount;
	}


	public void setRecordCount(int recordCount)
	{
		this.recordCount = recordCount;
	}


	public int getFlags()
	{
		return flags;
	}


	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

}
