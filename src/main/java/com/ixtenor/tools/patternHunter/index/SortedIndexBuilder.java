/*
 * Configures SearchBase to turn an unsorted alignment file into a query-sorted one, using the
 * given buffer size and fan-in. It supplies the group ordering and the MergeSearch used to combine
 * a list of files.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Comparator;
import java.util.List;

public class SortedIndexBuilder
extends SearchBase
{

	public SortedIndexBuilder( String inputPath, String outputPath, int bufferSize, int fanIn)
	{
		super( inputPath, outputPath, IndexFile3.TYPE_UNSORTED, IndexFile3.TYPE_QUERY_SORTED, bufferSize, fanIn);
		
	}
	
	
	protected Comparator getComparator()
	{
		return( new Comparator()
	{
		// Comparator interface requires defining compare method.
		public int compare(Object aRecord, Object aAnotherRecord)
		{
			AlignmentGroup a = (AlignmentGroup) aRecord;
			AlignmentGroup b = (AlignmentGroup) aAnotherRecord;
	
			int compValue = PathUtils.compareLongs(a.getSeqXLength(), b.getSeqXLength());
	
			if(compValue != 0)
				return(compValue);
			
			// Reads each group's first alignment, so every compared group needs a non-empty list,
			// or get(0) fails.
			compValue = ((Hsp) a.getAlignments().get( 0)).compareTo((Hsp) b.getAlignments().get( 0));
			
			if(compValue != 0)
				return(compValue);
			compValue = PathUtils.compareLongs(a.getSeqYLength(), b.getSeqYLength());
			return(compValue);
		}
	});

	}

	protected IndexMerger createIndex( List inputFiles, String path)
	{
		// Copies the path list into an array for the MergeSearch constructor.
		String [] aFiles = new String[ inputFiles.size()];
		inputFiles.toArray( aFiles);

		return( new MergeSearch(aFiles, path));
	}
	
	
	
	
}
