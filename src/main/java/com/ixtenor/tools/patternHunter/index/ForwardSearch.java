/*
 * Supplies SearchBase with the ordering and the merger that turn unsorted input into
 * subject-sorted output. Groups compare first by their first alignment, then by X length and then
 * by Y length, so each group must hold at least one alignment. Sorted runs are merged through a
 * SerialIndexBuilder.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Comparator;
import java.util.List;

public class ForwardSearch extends SearchBase
{
public ForwardSearch(String inputPath, String outputPath, int bufferSize, int fanIn)
{
	super(inputPath, outputPath, IndexFile3.TYPE_UNSORTED, IndexFile3.TYPE_SUBJECT_SORTED, bufferSize, fanIn);
}

protected Comparator getComparator()
{
	Comparator c = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			AlignmentGroup r1 = (AlignmentGroup) o1;
			AlignmentGroup r2 = (AlignmentGroup) o2;
			
			Hsp m1 = (Hsp) r1.getAlignments().get(0);
			Hsp m2 = (Hsp) r2.getAlignments().get(0);
			int ret = m1.compareTo(m2);
			if (ret != 0) return ret;

			ret = PathUtils.compareLongs(r1.getSeqXLength(), r2.getSeqXLength());
			if (ret != 0) return ret;
			
			return PathUtils.compareLongs(r1.getSeqYLength(), r2.getSeqYLength());
		}
	};
	return c;
}

protected IndexMerger createIndex(List inputFiles, String outputFile)
{
	String[] inputArray = new String[inputFiles.size()];
	inputFiles.toArray(inputArray);
	IndexMerger indexBuilder = new SerialIndexBuilder(inputArray, outputFile);
	return indexBuilder;
}

}
