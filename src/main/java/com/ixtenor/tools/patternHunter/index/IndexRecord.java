/*
 * Describes one indexed sequence, with its name, header and data start and end positions, letter
 * count and a list of LetterSpan entries, and stores it in a RandomAccessFile. write emits the
 * name as modified UTF, then five longs in the order header start, header end, data start, data
 * end, letter count, then the entry count and each span through its own write. read consumes the
 * same order and rebuilds the list. IndexFile2 appends these records after its header and sums
 * their letter counts.
 */
package com.ixtenor.tools.patternHunter.index;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class IndexRecord
{
	private String 		name	   	= null;
	private long 		headerStart = 0;
	private long 		headerEnd   = 0;
	private long 		dataStart   = 0;
	private long 		dataEnd     = 0;
	private long 		letterCount = 0;
	/**
	 * addEntry keeps this equal to the list size; write and toString loop this many times over
	 * entries, so setEntryCount and setEntries must keep the two in agreement.
	 */
	private int 		entryCount  = 0;
	private List 		entries     = null;
	
	public IndexRecord()
	{
		entries = new ArrayList();
		entryCount = 0;
	}

	public void addEntry(LetterSpan span) throws Exception
	{
		entries.add(span);
		entryCount++;
	}

	public void write(RandomAccessFile file ) throws Exception
	{
		LetterSpan span;
		// String
		file.writeUTF(name);
		file.writeLong(headerStart);
		file.writeLong(headerEnd);
		file.writeLong(dataStart);
		file.writeLong(dataEnd);
		file.writeLong(letterCount);
		file.writeInt(entryCount);
		for(int i=0; i<entryCount; i++)
		{
			span = (LetterSpan) entries.get(i);
			span.write(file);
		}
	}


	public void read(RandomAccessFile file ) throws Exception
	{
		LetterSpan span;
		// String
		name = file.readUTF();
		headerStart = file.readLong();
		headerEnd = file.readLong();
		dataStart = file.readLong();
		
		dataEnd = file.readLong();
		letterCount = file.readLong();
		entryCount = file.readInt();
		// A new list replaces any earlier entries, so repeated reads on one object do not
		// accumulate spans.
		entries =  new ArrayList();
		for(int i=0; i<entryCount; i++)
		{
			span = new LetterSpan();
			span.read(file);
			entries.add( span);
		}
	}


	public String toString()
	{
		LetterSpan span;
		StringBuffer buffer = new StringBuffer();
		// Output begins with '>' followed by the name on its own line.
		buffer.append( (">" + name + "\n")); 
		
		buffer.append("Header Info=[");
		buffer.append(headerStart);
		buffer.append(",");
		buffer.append(headerEnd);
		buffer.append("]\n");

		buffer.append("Data   Info=[");
		buffer.append(dataStart);
		buffer.append(",");
		buffer.append(dataEnd);
		buffer.append("]\n");
		
		buffer.append("LetterCount=");
		buffer.append(letterCount);
		buffer.append("\n");
		
		// Spans are listed only when both the count and the list size are nonzero, each on its own
		// tab-indented line.
		if((entryCount>0 )&&(entries.size()>0))
			for(int i=0; i<entryCount; i++)
			{
				span = (LetterSpan) entries.get(i);
				buffer.append("\t");
				buffer.append(span.toString() );
				buffer.append("\n");
			}
		return buffer.toString();
	}

	
	

	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public long getDataEnd()
	{
		return dataEnd;
	}


	public void setDataEnd(long dataEnd)
	{
		this.dataEnd = dataEnd;
	}


	public long getDataStart()
	{
		return dataStart;
	}


	public void setDataStart(long dataStart)
	{
		this.dataStart = dataStart;
	}


	public long getHeaderEnd()
	{
		return headerEnd;
	}


	public void setHeaderEnd(long headerEnd)
	{
		this.headerEnd = headerEnd;
	}


	public long getHeaderStart()
	{
		return headerStart;
	}


	public void setHeaderStart(long headerStart)
	{
		this.headerStart = headerStart;
	}


	public long getLetterCount()
	{
		return letterCount;
	}


	public void setLetterCount(long letterCount)
	{
		this.letterCount = letterCount;
	}


	public int getEntryCount()
	{
		return entryCount;
	}


	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
	}


	public List getEntries()
	{
		return entries;
	}


	public void setEntries(List entries)
	{
		this.entries = entries;
	}
	
	

}
