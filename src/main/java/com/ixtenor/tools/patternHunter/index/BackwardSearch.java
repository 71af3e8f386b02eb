package com.ixtenor.tools.patternHunter.index;

import java.util.Comparator;
import java.util.List;

/**
 * Reads unsorted input (a job's hit file as an engine writes it) and writes it in the order the
 * raw merge expects, ordering groups by X length and then Y length only, so alignment order within
 * equal lengths is not considered.
 */
public class BackwardSearch extends SearchBase
{
public BackwardSearch(String inputPath, String outputPath, int bufferSize, int fanIn)
{
	super(inputPath, outputPath, IndexFile3.TYPE_UNSORTED, IndexFile3.TYPE_UNSORTED, bufferSize, fanIn);
}

protected Comparator getComparator()
{
	Comparator c = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			AlignmentGroup r1 = (AlignmentGroup) o1;
			AlignmentGroup r2 = (AlignmentGroup) o2;
			
			int ret = PathUtils.compareLongs(r1.getSeqXLength(), r2.getSeqXLength());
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
	MergeIndexBuilder indexBuilder = new MergeIndexBuilder(inputArray, outputFile);
	return indexBuilder;
}

}
