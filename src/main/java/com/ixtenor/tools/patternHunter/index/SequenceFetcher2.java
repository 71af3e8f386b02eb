/*
 * Looks up record names for positions spread across several indexes, opening each index once.
 * fetchAll sorts positions into one set per sequence number, one per index, then hands each
 * non-empty set to fetchOne or fetchMany and merges their maps, keyed by formatKey. Lookup
 * failures are swallowed, so a missing or unreadable index just adds fewer entries or none.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequenceFetcher2
{
public static Map fetchAll(String[] indexPaths, String[] dataPaths, List positions, int maxLen)
{
	// Null or empty input returns null rather than an empty map.
	if (positions == null || positions.size() == 0)
		return null;
		
	int sn;
	int m = indexPaths.length;

	Set[] records = new Set[m];
	int n = positions.size();
	for (int i = 0; i < n; i++)
	{
		Position p = (Position) positions.get(i);
		// Sequence numbers are 1-based, so sequence 1 lands in slot 0; a number below 1 or above
		// indexPaths.length throws ArrayIndexOutOfBoundsException.
		sn = p.sequence-1;
		if (records[sn] == null)
			records[sn] = new HashSet();
		// Sets drop duplicate positions, so each record is read at most once per sequence.
		records[sn].add(new Integer(p.position));
	}

	Map ret = new HashMap();
	for (int i = 0; i < m; i++)
	{
		if (records[i] == null)
			continue;
		Map map = null;
		n = records[i].size();
		if (n == 1)
		{
			Iterator it = records[i].iterator();
			Integer p = (Integer) it.next();
			// i+1 turns the slot back into the 1-based sequence number used in keys.
			map = fetchOne(indexPaths[i], dataPaths[i], i+1, p.intValue(), maxLen);
		}
		else if (n > 1)
		{
			map = fetchMany(indexPaths[i], dataPaths[i], i+1, records[i], maxLen);
		}
		if (map != null)
			ret.putAll(map);
	}
	return ret;
}

private static Map fetchOne(String indexPath, String dataPath, int sequence, int position, int maxLen)
{
	Map ret = new HashMap();
	IndexManager reader = new IndexManager(indexPath, dataPath);
	try
	{
		reader.open();
		IndexRecord record = reader.readRecordAt(position);
		if (record != null)
		{
			String name = record.getName();
			if (name == null) 
				name = "";
			
			String key = formatKey(sequence, position);
			// Names longer than maxLen are cut to maxLen characters, ellipsis included; with
			// maxLen 10, a 14-character name keeps 7 characters plus "...". A maxLen of 0 or less
			// keeps the whole name.
			if (maxLen > 0 && name.length() > maxLen)
				ret.put(key, name.substring(0, maxLen-3) + "...");
			else
				ret.put(key, name);
		}
	}
	catch (Exception e)
	{
		// Any failure leaves ret with whatever was added before it, and the reader is still closed
		// below.
		;
	}
	finally
	{
		try { if (reader != null) { reader.close(); reader = null; }} catch (Exception e) { }
	}
	return ret;
}

private static Map fetchMany(String indexPath, String dataPath, int sequence, Set positions, int maxLen)
{
	if (positions == null || positions.size() == 0)
		return null;
		
	int n = positions.size();
	int[] points = new int[n];
		
	int index = 0;
	Iterator it = positions.iterator();
	while (it.hasNext())
	{
		points[index] = ((Integer) it.next()).intValue();
		index += 1;
	}
	// Positions are read in ascending order.
	Arrays.sort(points);

	Map ret = new HashMap();
	IndexManager reader = new IndexManager(indexPath, dataPath);
	try
	{
		reader.open();
		for (int i = 0; i < n; i++)
		{
			IndexRecord record = reader.readRecordAt(points[i]);
			if (record != null)
			{
				String name = record.getName();
				if (name == null) 
					name = "";
				
				String key = formatKey(sequence, points[i]);
				if (maxLen > 0 && name.length() > maxLen)
					ret.put(key, name.substring(0, maxLen-3) + "...");
				else
					ret.put(key, name);
			}
		}
	}
	catch (Exception e)
	{
		;
	}
	finally
	{
		try { if (reader != null) { reader.close(); reader = null; }} catch (Exception e) { }
	}
	return ret;
}

public static SequenceFetcher2.Position newPosition(int f, int p)
{
	return new SequenceFetcher2.Position(f, p);
}

public static String formatKey(int f, int p)
{
	// Keys join the two numbers with a dash, so sequence 2 and position 15 give "2-15".
	return String.valueOf(f) + "-" + p;
}

public static class Position
{
	public int sequence = 0;
	public int position = 0;

	public Position(int f, int p)
	{
		sequence = f;
		position = p;
	}

	public String toString()
	{
		return String.valueOf(sequence) + "--" + position;
	}
}

}
