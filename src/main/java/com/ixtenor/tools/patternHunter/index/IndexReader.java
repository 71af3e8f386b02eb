/*
 * Gives access to records by number through an IndexManager, keeping recently loaded records in a
 * fixed-size ring cache. open must come first: it opens the manager, builds the lookup map and the
 * cache array, and reads the record count that getRecord checks against. A cache miss reads the
 * record from disk and overwrites the next ring slot in turn.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.HashMap;
import java.util.Map;

public class IndexReader
{
	 
	private static final int DEFAULT_CACHE_SIZE	 = 1000	 ;   
	
	private String indexPath = null;

	private String dataPath = null;

	private IndexManager manager = null;

	private IndexRecord[] cache = null;

	private Map lookup = null;
	private int count = 0;

	private int cacheSize = DEFAULT_CACHE_SIZE;
	
	private int nextSlot = 0;

	public IndexReader(String aPath, String aDataPath)
	{
		this(aPath, aDataPath, DEFAULT_CACHE_SIZE );
		
	}
	public IndexReader(String aPath, String aDataPath, int cacheSize)
	{
		this.indexPath = aPath;
		this.dataPath = aDataPath;
		this.cacheSize = cacheSize;
		nextSlot = 0;
		count = 0;
		
	}

	public IndexRecord getRecord(int i) throws Exception
	{
		// Valid numbers run from 1 to count inclusive; before open, count is 0, so every call
		// fails here.
		if((i<=0) ||(i>count))
			throw new Exception("sequence index out of bound.");
		
		IndexRecord record = findCached(i);
		if(record != null)
			return record;
		
		return loadRecord(i);
	}

	private IndexRecord findCached(int i) throws Exception
	{
		Integer pos = (Integer)lookup.get(new Integer(i));
		if(pos == null)
			return null;
		int p = pos.intValue();
		return cache[p];
	}
	
	private IndexRecord loadRecord(int i) throws Exception
	{
		IndexRecord record = manager.readRecordAt( i);
		if(record == null)
			return null;
		// drop the mapping of the record whose slot is reused
		if(cache[nextSlot] != null)
			lookup.values().remove(new Integer(nextSlot));
		// Example with cacheSize 3: records 5, 7 and 9 fill slots 0, 1 and 2; loading 11 reuses
		// slot 0 and removes the mapping for 5.
		lookup.put(new Integer(i), new Integer(nextSlot));
		cache[nextSlot] = record;
		nextSlot++;
		if(nextSlot>=cacheSize)
			nextSlot = 0;
		
		return record;
	}
	
	public void open() throws Exception
	{
		manager = new IndexManager(indexPath, dataPath);
		manager.open();
		lookup = new HashMap();
		boolean done = false;
		while( !done)
		{
			try
			{
				cache = new IndexRecord[cacheSize];
				done = true;
			}
			catch(OutOfMemoryError e)
			{
				// Each OutOfMemoryError shrinks the size to a third and retries, e.g. 1000, 333,
				// 111.
				cacheSize = cacheSize/3;
			}
			
		}
		
			
		this.count = manager.getRecordCount();
	}

	public void close() throws Exception
	{
		if(manager != null)
		{
			manager.close();
			manager = null;
		}
	}

	public String getIndexPath()
	{
		return indexPath;
	}

	public String getDataPath()
	{
		return dataPath;
	}
	
	
}
