/*
 * Merges several alignment index files into one unsorted-type output through the IndexMerger base
 * class. processGroup combines the current group of every input into one: it writes a single
 * header whose count is the sum of the inputs' counts, then interleaves their Hsp entries, each
 * time taking the pending one that Hsp.compareTo ranks lowest.
 */
package com.ixtenor.tools.patternHunter.index;

public class MergeIndexBuilder extends IndexMerger
{


	
	

	public MergeIndexBuilder(String[ ] inputPaths, String outputPath)
	{
		super(inputPaths, outputPath, IndexFile3.TYPE_UNSORTED);
		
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
	 * The Hsp arguments are ignored; records order by X length, then by Y length.
	 */
	protected int compareRecords(AlignmentGroup groupA, Hsp hspA, AlignmentGroup groupB, Hsp hspB)
	{
		int compValue = PathUtils.compareLongs(groupA.getSeqXLength(), groupB.getSeqXLength());

		if(compValue != 0)
			return(compValue);
		compValue = PathUtils.compareLongs(groupA.getSeqYLength(), groupB.getSeqYLength());

		return(compValue);
	}

	protected void processGroup(IndexFile3[ ] files, AlignmentGroup[ ] records, Hsp[ ] hsps, IndexFile3 outFile)
	throws Exception
	{
		int length = files.length;
		int count = 0;
		
		// count entries
		for(int i=0; i<length; i++)
		{
			count += records[i].getAlignmentCount();
		}

		// create a new meta
		AlignmentGroup current = new AlignmentGroup();
		// Header values come from the first input's group; only the count is combined, e.g. counts
		// 3 and 2 give 5.
		current.setSeqXLength(records[0].getSeqXLength());
		current.setSeqYLength(records[0].getSeqYLength());
		current.setDNA(records[0].isDNA());
		current.setTransDNA(records[0].isTransDNA());

		current.setAlignmentCount(count);
		// write into file
		outFile.writeRecordHeader(current);
		outFile.writeCount(current);
		
		mergeEntries(files, records, hsps, current, outFile);

	}

	private void mergeEntries(IndexFile3[ ] files, AlignmentGroup[ ] records, Hsp[ ] hsps,
	AlignmentGroup current, IndexFile3 outFile) throws Exception
	{
		int length = files.length;
		Hsp hsp = null;


		int[ ] counters = new int[length];
		Hsp[ ] currentHsps = new Hsp[length];


		for(int i=0; i<length; i++)
		{
			// Starts at 1 because hsps[i], the alignment already taken from records[i], is in
			// hand.
			counters[i] = 1;
			currentHsps[i] = hsps[i];
		}

		boolean done = false;
		int v = 0;
		while( !done)
		{
			int cnt = 0;
			hsp = Hsp.minimum();
			int index = -1;
			for(int j=0; j<length; j++)
			{
				if(currentHsps[j] == null)
				{
					if(counters[j] < records[j].getAlignmentCount())
					{
						currentHsps[j] = files[j].readHsp(records[j]);
						counters[j]++;
					}
					else
					{
						cnt++;
					}
				}
				if(currentHsps[j] != null)
				{
					v = hsp.compareTo(currentHsps[j]);
					if(v > 0)
					{
						hsp = currentHsps[j];
						index = j;
					}
				}
			}
			// No input has a pending alignment or any left to read, so the group is complete.
			if(cnt == length)
			{
				return;
			}

			// write the hsp to file
			if(index != -1)
			{
				outFile.writeHsp(current, currentHsps[index]);
				currentHsps[index] = null;
			}
		}
	}

	
}
