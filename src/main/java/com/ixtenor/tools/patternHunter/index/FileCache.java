/*
 * Keeps up to capacity IndexReaders open, keyed by index path, and serves records from them. On a
 * miss with every slot full, it closes the slot with the oldest use time and reuses it. open()
 * must run before getEntry, since open() creates the map and arrays. closeAll closes every reader
 * and drops the map, so the cache needs open() again before reuse.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FileCache
{
private int defaultCapacity = 10;
private int capacity = 0;
private int size = 0;
private IndexReader[] slots = null;
private long[] lastUsed = null;
private Map keys = null;

public FileCache()
{
	capacity = defaultCapacity;
}

public FileCache(int cap)
{
	// A capacity of zero or less falls back to the default of 10.
	capacity = (cap > 0) ? cap : defaultCapacity;	
}

public IndexRecord getEntry(String indexPath, String dataPath, int position) throws Exception
{
	Object value = keys.get(indexPath);
	int i = 0;
	if (value == null)
	{
		if (size >= capacity)
		{
			i = findLeastRecentlyUsed();	// reuse the least recently used slot
			keys.remove(slots[i].getIndexPath());
			slots[i].close();
			slots[i] = null;
		}
		else
		{
			i = size;	// use an empty slot
			size++;
		}

		slots[i] = new IndexReader(indexPath, dataPath);
		slots[i].open();
		keys.put(indexPath, new Integer(i));
	}
	else
	{
		i = ((Integer) value).intValue();
	}
	lastUsed[i] = Calendar.getInstance().getTimeInMillis();
	
	return slots[i].getRecord(position);
}

private int findLeastRecentlyUsed()
{
	int index = -1;
	long value = Long.MAX_VALUE;
	for (int i = 0; i < capacity; i++)
	{
		if (lastUsed[i] < value)
		{
			value = lastUsed[i];
			index = i;
		}
	}
	return index;	
}

public void open() throws Exception
{
	size = 0;
	keys = new HashMap(capacity);
	slots = new IndexReader[capacity];
	lastUsed = new long[capacity];
	for (int i = 0; i < capacity; i++)
	{
		slots[i] = null;
		lastUsed[i] = -1L;
	}
}

public void closeAll() throws Exception
{
	for (int i = 0; i < capacity; i++)
	{
		if (slots[i] != null)
		{
			slots[i].close();
			slots[i] = null;
		}
	}
	keys = null;
}

}
