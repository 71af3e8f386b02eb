/*
 * Holds a range with start and end values, a flat list of Segment entries, and a list of groups,
 * where each group is itself a List. Entries and groups start as empty lists, and the setters
 * replace the whole list rather than its contents.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.ArrayList;
import java.util.List;

public class Block
{
private long rangeStart = 0L;
private long rangeEnd = 0L;

// list to hold all segments in a block
private List entries = null;

// list of lists, each list is one group
private List groups = null;

public Block()
{
	entries = new ArrayList();
	groups = new ArrayList();
}

public void addEntry(Segment segment)
{
	entries.add(segment);
}

public void addGroup(List group)
{
	groups.add(group);
}

public long getRangeEnd()
{
	return rangeEnd;
}

public void setRangeEnd(long rangeEnd)
{
	this.rangeEnd = rangeEnd;
}

public List getGroups()
{
	return groups;
}

public void setGroups(List groups)
{
	this.groups = groups;
}

public List getEntries()
{
	return entries;
}

public void setEntries(List entries)
{
	this.entries = entries;
}

public long getRangeStart()
{
	return rangeStart;
}

public void setRangeStart(long rangeStart)
{
	this.rangeStart = rangeStart;
}

}
