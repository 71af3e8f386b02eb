/*
 * Keeps up to capacity SequenceFetcher objects open at once, keyed by name, and passes each fetch
 * to the matching one. init must run before fetch, since it allocates the slot array, the
 * timestamps and the name map; dispose closes every open fetcher. When all slots are taken, the
 * slot with the oldest last-use time is closed and reused for the new name.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class EntryCache
{
		private static final int DEFAULT_MAX_ENTRIES	 = 100	 ;
		
		private static final int DEFAULT_SIZE_LIMIT = 5242880;

		private static final int DEFAULT_CAPACITY = 10;
		
		private int capacity = 0;
		private int maxEntries = 0;
		private int sizeLimit = 0;
		private int mode = 0;
		private int pageSize = 0;
		private int used = 0;
		/**
		 * Slot i holds the fetcher that index maps to i; lastUsed[i] holds its last fetch time in
		 * milliseconds.
		 */
		private SequenceFetcher[] slots = null;
		private long[ ] lastUsed = null;
		private Map index = null;
		
		
		
		
		public EntryCache()
		{
			this( DEFAULT_CAPACITY, DEFAULT_MAX_ENTRIES, DEFAULT_SIZE_LIMIT);	
		}
		
		public EntryCache( int capacity, int maxEntries, int sizeLimit)
		{
			
			
			this.capacity = capacity;
			this.maxEntries = maxEntries;
			this.sizeLimit = sizeLimit;
		}
		
		public String fetch(String name, String indexPath, String dataPath, long sequenceIndex, long[][] ranges, int rangeIndex)
		throws Exception
		{
			int i = 0;
			Object obj = index.get(name);
			if(obj == null)
			{	
				// Once used reaches capacity every slot is filled, so a new name evicts one;
				// before that, slots are handed out in order 0, 1, 2.
				if(used >= capacity)
				{
					i = findOldestSlot();
					index.remove(slots[i].getPath());
					slots[i].close();
					slots[i] = null;
				}
				else
				{
					i = used;
					used++;
				}
				slots[i] = new SequenceFetcher(name, indexPath, dataPath, mode, pageSize);
				slots[i].open();
				
					
				index.put(name, new Integer(i));
			}
			else
			{
				i = ((Integer)obj).intValue();
			}
	
			lastUsed[i] = Calendar.getInstance().getTimeInMillis();
			return slots[i].fetchSequence(sequenceIndex, ranges, rangeIndex);
		}
		
		private int findOldestSlot()
		{
			// Strict less-than means the lowest index wins among equal times.
			int slot = -1;
			long old = Long.MAX_VALUE;
			for(int i=0; i<capacity; i++)
			{
				if(lastUsed[i]<old)
				{
					old = lastUsed[i];
					slot = i;
				}
			}
			 
			return slot;
		}
		public void init() throws Exception
		{
			used = 0;
			index = new HashMap(capacity);
			
			slots = new SequenceFetcher[capacity];
			lastUsed = new long[capacity];
			
			for(int i=0; i<capacity; i++)
			{
				slots[i] = null;
				lastUsed[i] = -1;
			}
		}
		
		public void dispose() throws Exception
		{
			
			for(int i=0; i<capacity; i++)
			{
				if( slots[i]!= null)
				{
					slots[i].close();
					slots[i] = null;
				 }
			}
			
			index= null;
		}
		
}
