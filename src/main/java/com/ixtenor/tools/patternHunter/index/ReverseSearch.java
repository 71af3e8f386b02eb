/*
 * Merges like MergeSearch but orders groups by Y length first, then by the current alignment, then
 * by X length.
 */
package com.ixtenor.tools.patternHunter.index;

public class ReverseSearch extends MergeSearch
{
public ReverseSearch(String[] inputFiles, String outputFile)
{
	super(inputFiles, outputFile);
}

protected int compareRecords(AlignmentGroup r1, Hsp m1, AlignmentGroup r2, Hsp m2)
{
	int ret = PathUtils.compareLongs(r1.getSeqYLength(), r2.getSeqYLength());
	if (ret != 0) return ret;

	ret = m1.compareTo(m2);
	if (ret != 0) return ret;

	return PathUtils.compareLongs(r1.getSeqXLength(), r2.getSeqXLength());
}

}
