/*
 * Carries the five region values as public fields with matching accessors. The one- and
 * two-argument constructors start at 1 and take the length from the file on disk, and clone copies
 * all five values into a new instance.
 */
package com.ixtenor.tools.patternHunter.index;

/**
 * 
 *  A path to a file together with the start, length, first sequence number
 *  and skip count of the region to read from it.
 *
 */
public class SequenceFile implements Cloneable
{
	
	public String path=null;
	public long start = 0;
	public long length = 0;
	public long firstSequence = 0;
	public long skipCount = 0;
	
	
	/**
	 * Uses start 1, the whole file size as length, first sequence 1 and skip count 0.
	 */
	public SequenceFile( String path)
	{
		this( path, 1, fileSize(path), 1, 0);
	}
	
	

	
	/**
	 * Same as the one-argument constructor, but with a chosen first sequence number.
	 */
	public SequenceFile(String path, long firstSequence)
	{
		this( path, 1, fileSize(path),firstSequence, 0);
	}
	
	public SequenceFile(String path, 
			long start, 
			long length, 
			long firstSequence,
			long skipCount)
	{
		this.path = path;
		this.start = start;
		this.length = length;
		this.firstSequence = firstSequence;
		this.skipCount = skipCount;
	}
	
	
	
	public Object clone()
	{
		return new SequenceFile(path, start, length, firstSequence, skipCount);
	}
	
	public String toString()
	{
		// E.g. path a.fa, first sequence 1, start 1 and length 500 give "a.fa [1: 1->500]"; the
		// skip count is not shown.
		return path + " [" + firstSequence+ ": " + start + "->" + length+ "]";
	}
	
	/**
	 * Returns the size in bytes from the file channel, or 0 when the file is missing (a stack
	 * trace is printed) or when any other exception occurs.
	 */
	private static long fileSize(String path)
	 {
	 	 java.io.FileInputStream stream;
	 	 long size = 0;
	 	 try
	 	 {
	 	 	stream =  new java.io.FileInputStream( path);
	 	 	size = stream.getChannel().size(); 
	 	 }
	 	 catch (java.io.FileNotFoundException e)
	 	 {
	 	 	e.printStackTrace();
	 	 }
	 	 catch(Exception e)
	 	 {
	 	 	
	 	 }
	 	 
	 	 return size;
	 }


	public String getPath()
	{
		return path;
	}


	public void setPath(String path)
	{
		this.path = path;
	}


	public long getLength()
	{
		return length;
	}


	public void setLength(long length)
	{
		this.length = length;
	}


	public long getFirstSequence()
	{
		return firstSequence;
	}


	public void setFirstSequence(long firstSequence)
	{
		this.firstSequence = firstSequence;
	}



	public long getStart()
	{
		return start;
	}



	public void setStart(long start)
	{
		this.start = start;
	}


	public long getSkipCount()
	{
		return skipCount;
	}


	public void setSkipCount(long skipCount)
	{
		this.skipCount = skipCount;
	}

	
	
}
