package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Segment;
import java.util.HashMap;
import java.util.Map;

/**
* Determines what segment list element a position lies in.
* The segment list is assumed to be read-ony and sorted by range.
*/
public class RangeLocator {
	
	protected Segment[] ranges = null;
	protected int count = 0;
	
	protected Map cache = null;

	
	public RangeLocator(Segment[] ranges) {
		
		this.ranges = ranges;
		count = ranges.length;
		cache = new HashMap();
	}


	/**
	 * Returns a Tally for the segment that contains position, or null if no segment does. Found
	 * results are cached per position; misses are not cached, so a miss is searched again on every
	 * call.
	 */
	public Tally lookup(long position) {
		
		Tally first = getCached(position);
		if(first != null) return first;
		
		Tally next = search(position);
		if(next != null) {
			cache.put(new Long(position), next);
		}
		
		return next;
	}


	/**
	 * Binary search over ranges. This needs the segments sorted by start, with inclusive [start,
	 * end] bounds that do not overlap.
	 */
	protected Tally search(long position) {
		
		// Binary search
		long low = 0;
		long high = count - 1;
		while(low <= high) {
			int i = (int)(low + high) / 2;
			Segment value = ranges[i];
			if(position < value.getStart()) {
				// Search lower half
				high = i - 1;
			} else {
				if(position > value.getEnd()) {
					// Search upper half
					low = i + 1;
				} else {
					// Within range
					Tally next = new Tally();
					// count is the 1-based index of the matching segment, so a match at ranges[2]
					// gives count 3.
					next.count = i + 1;
					// start holds the start offset of the matching segment.
					next.start = value.getStart();
					return next;
				}
			}
		}
		
		return null;
	}


	protected Tally getCached(long position) {
		
		return (Tally)cache.get(new Long(position));
	}

	
}
