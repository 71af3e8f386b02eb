/*
 * Combines several alignment index files into one subject-sorted output through IndexMerger,
 * copying each input group whole rather than interleaving alignments.
 */
package com.ixtenor.tools.patternHunter.index;

public class SerialIndexBuilder extends IndexMerger
{


	
	public SerialIndexBuilder(String[ ] inputPaths, String outputPath)
	{
		super(inputPaths, outputPath, IndexFile3.TYPE_SUBJECT_SORTED);
		
	}

	protected AlignmentGroup newRecord()
	{
		return(AlignmentGroup.createSentinel());

	}

	protected Hsp newHsp()
	{
		return(Hsp.minimum());

	}

	/**
	 * Orders by the current Hsp first, and on a tie falls back to X length, then Y length.
	 */
	protected int compareRecords(AlignmentGroup groupA, Hsp hspA, AlignmentGroup groupB, Hsp hspB)
	{
		int compValue = hspA.compareTo(hspB);		

		if(compValue != 0)
			return(compValue);
		compValue = groupA.compareWith(groupB);

		return(compValue);
	}

	protected void processGroup(IndexFile3[] files, AlignmentGroup[] records, Hsp[] currentHsps,
	IndexFile3 outFile) throws Exception
	{
		int length = files.length;
		int count = 0;
		IndexFile3 file;
		AlignmentGroup group;
		Hsp hsp;
		
		// process each one of them
		for(int i=0; i<length; i++)
		{
			outFile.writeRecordHeader(records[i]);
			outFile.writeCount(records[i]);
			// write current
			outFile.writeHsp(records[i], currentHsps[i]);

			file = files[i];
			group = records[i];
			count = group.getAlignmentCount();
			// j starts at 1 because currentHsps[i] was written just above as the group's first
			// alignment.
			for(int j=1; j<count; j++)
			{
				hsp = file.readHsp(group);
				outFile.writeHsp(group, hsp);
			}
		}
	}
	
	

}
