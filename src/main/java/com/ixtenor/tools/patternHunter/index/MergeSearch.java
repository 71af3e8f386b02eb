/*
 * Writes query-sorted output by ordering groups on X length, then on the current alignment, then
 * on Y length. For each set of matching groups, processGroup writes one combined header whose
 * count is the sum of all the groups' counts, and mergeStep then interleaves their alignments into
 * it.
 */
package com.ixtenor.tools.patternHunter.index;

/**
 * Merge one or more temp files into a single index file.
 */
public class MergeSearch extends IndexMerger
{
public MergeSearch(String[] inputFiles, String outputFile)
{
	super(inputFiles, outputFile, IndexFile3.TYPE_QUERY_SORTED);
}

protected AlignmentGroup newRecord()
{
	return AlignmentGroup.createSentinel();
}

protected Hsp newHsp()
{
	return Hsp.minimum();
}

protected int compareRecords(AlignmentGroup r1, Hsp m1, AlignmentGroup r2, Hsp m2)
{
	int ret = PathUtils.compareLongs(r1.getSeqXLength(), r2.getSeqXLength());
	if (ret != 0) return ret;

	ret = m1.compareTo(m2);
	if (ret != 0) return ret;

	return PathUtils.compareLongs(r1.getSeqYLength(), r2.getSeqYLength());
}

protected void processGroup(IndexFile3[] readers, AlignmentGroup[] groups, Hsp[] currentHsps, 
	IndexFile3 writer) throws Exception
{
	int m = readers.length;
	
	// The count is written before the alignments, so it must match what mergeStep writes; groups
	// of 3 and 2 alignments give 5.
	int total = 0;
	for (int i = 0; i < m; i++)
	{
		total += groups[i].getAlignmentCount();
	}

	AlignmentGroup record = new AlignmentGroup();
	AlignmentGroup first = groups[0];
	record.setSeqXLength(first.getSeqXLength());
	record.setSeqYLength(first.getSeqYLength());
	record.setDNA(first.isDNA());
	record.setTransDNA(first.isTransDNA());
	record.setAlignmentCount(total);

	writer.writeRecordHeader(record);
	writer.writeCount(record);
	mergeStep(readers, groups, currentHsps, record, writer);
}

private void mergeStep(IndexFile3[] readers, AlignmentGroup[] groups, Hsp[] currentHsps, AlignmentGroup newRecord, IndexFile3 output) throws Exception
{
	int m = readers.length;
	int[] counters = new int[m];
	Hsp[] hsps = new Hsp[m];

	for (int i = 0; i < m; i++)
	{
		// Each reader's first alignment is already in currentHsps, so counting starts at 1 and
		// only the remaining alignments are read here.
		counters[i] = 1;
		hsps[i] = currentHsps[i];
	}
	
	while (true)
	{
		int eofCount = 0;
		Hsp min = Hsp.minimum();
		int minIndex = -1;
		for (int i = 0; i < m; i++)
		{
			if (hsps[i] == null)
			{
				if (counters[i] < groups[i].getAlignmentCount())
				{
					hsps[i] = readers[i].readHsp(groups[i]);
					counters[i]++;
				}
				else
				{
					eofCount += 1;
				}
			}			
			if (hsps[i] != null)
			{
				if (min.compareTo(hsps[i]) > 0)
				{
					min = hsps[i];
					minIndex = i;
				}
			}
		}
		if (eofCount == m)
			break;

		if (minIndex != -1)
		{
			output.writeHsp(newRecord, hsps[minIndex]);
			// Clearing the written slot makes the next pass refill it from that reader while
			// alignments remain; the loop ends once every slot is empty and every group is
			// exhausted.
			hsps[minIndex] = null;
		}
	}
}

}
