package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.Segment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides translation of <code>PatternHunter IDs</code> during processing.
 */
public class EntryIndex extends RangeLocator {
// ========= INSTANCE VARIABLES =========

    /**
     * The last assigned index.
     */
    private int nextIndex = 0;
    
    /**
     * Cross reference from IDs to tallies.
     */
    private Map indexById = null;
    
    /**
     * Implicit order of entries.
     */
    private List idList = null;

// ========= CONSTRUCTORS =========
    
    public EntryIndex(Segment[] idRanges) {
        super(idRanges);
        nextIndex = 0;
        idList = new ArrayList();
        indexById = new HashMap();
    }
    
// ========= INSTANCE METHODS =========

    /**
     * Returns the names of each entry.
     */
    public List getEntryNames() {
        // Ids are 1-based positions in ranges, so id 1 names ranges[0]; names come out in the
        // order entries were first added.
        List results = new ArrayList();
        for (int i = 0, count = count(); i < count; i++) {
            int entryId = ((Integer) idList.get(i)).intValue();
            int entryIndex = entryId - 1;
            results.add(ranges[entryIndex].getSequenceName());
        }
        return results;
    }

    /**
     * Returns the total number of entries.
     */
    public int getCount() {
        return count();
    }
    
    public List getIdList() {
        return idList;
    }
    
    /**
     * Returns the total number of entries.
     */
    public int count() {
        return idList == null ? 0 : idList.size();
    }

    /**
     * Gets a tally for an entry key.
     * 
     * @param key the entry key
     * 
     * @return the tally
     */
        public Tally getOrAddEntry(long key) {
        // A cached key returns at once, with the index it was given the first time.
        Tally results = getCached(key);
        if (results != null) return results;

        results = search(key);
        // Null when no range matches the key; callers get no tally.
        if (results == null) {
            return null;
        }
        // Tallies are keyed by their count value, so a new key that resolves to an already-indexed
        // entry reuses that entry's index and does not take a new one.
        Tally updated = findById(results.count);
        if (updated != null) {
            results.index = updated.index;
            cache.put(new Long(key), results);
            return updated;
        }
        
        // Indices start at 1 and rise by one per new entry; idList keeps that order for
        // getEntryNames.
        nextIndex += 1;
        results.index = nextIndex;
        cache.put(new Long(key), results);
        indexById.put(new Integer(results.count), results);
        idList.add(new Integer(results.count));
        return results;
    }

    private Tally findById(int id) {
        Object r = indexById.get(new Integer(id));
        if (r == null) {
            return null;
        }
        return (Tally) r;
    }
}
