/*
 * Couples an IndexFile2 holding the records with an IndexFile holding one entry per record, that
 * record's byte offset, so records can be read by number. appendRecord takes the offset before
 * writing the record and stores it in the second file; readRecordAt looks that offset up and seeks
 * there. Writing is recreate, appendRecord per record, then finishWrite; reading is open, then
 * readNextRecord or readRecordAt, then close.
 */
package com.ixtenor.tools.patternHunter.index;

public class IndexManager
{
	private String indexPath = null;

	private String dataPath = null;

	private IndexFile2 indexFile = null;

	private IndexFile dataFile = null;
	
	protected int 		version  = 1;
	protected long   	position = 0L;

	public IndexManager(String aPath, String aDataPath)
	{
		this(aPath, aDataPath, 1);
	}

	public IndexManager(String aPath, String aDataPath, int aVersion)
	{
		this.indexPath = aPath;
		this.dataPath = aDataPath;
		this.version = aVersion;
		
		indexFile = new IndexFile2(indexPath, aVersion);
		dataFile = new IndexFile(dataPath, aVersion);
		
	}

	public void open() throws Exception
	{
		indexFile.open();
		dataFile.open();

	}


	protected void readHeaders() throws Exception
	{
		indexFile.readHeader();
		dataFile.readHeader();
	}

	public IndexRecord readNextRecord() throws Exception
	{
		return indexFile.readRecord();
	}

	public IndexRecord readRecordAt(int i) throws Exception
	{
		// IndexReader calls this with a 1-based record number.
		long position = dataFile.getEntry(i);
		indexFile.seek(position);
		
		return indexFile.readRecord();
	}


	
	public void close() throws Exception
	{
		indexFile.close();
		dataFile.close();
	}

	public void recreate() throws Exception
	{
		indexFile.create();
		dataFile.create();
	}

	public void appendRecord(IndexRecord record) throws Exception
	{
		// The offset must be taken before appendRecord moves the file pointer past the new record.
		long position = indexFile.getPosition();
		
		indexFile.appendRecord(record);
		dataFile.appendEntry(position);
	}

	public void finishWrite() throws Exception
	{
		
			
		indexFile.finish();
		dataFile.finish();
	}
	

	
	
	protected void flush() throws Exception
	{
		
		indexFile.writeHeader();
		dataFile.writeHeader();
	}

	/**
	 * Taken from the index file's header after open, or from the running total while writing.
	 */
	public int getRecordCount()
	{
		return indexFile.getRecordCount();
	}

	public long getDataLength()
	{
		return indexFile.getDataLength();
	}

	public IndexFile2 getIndexFile()
	{
		return indexFile;
	}

	public void setIndexFile(IndexFile2 file)
	{
		this.indexFile = file;
	}

	public String getIndexPath()
	{
		return indexPath;
	}

	public void setIndexPath(String path)
	{
		this.indexPath = path;
	}

	public IndexFile getDataFile()
	{
		return dataFile;
	}

	public void setDataFile(IndexFile dataFile)
	{
		this.dataFile = dataFile;
	}

	public String getDataPath()
	{
		return dataPath;
	}

	public void setDataPath(String path)
	{
		this.dataPath = path;
	}
	
	
}
