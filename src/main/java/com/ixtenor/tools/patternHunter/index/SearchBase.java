package com.ixtenor.tools.patternHunter.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * External sort of a hit file: groups are read in runs of at most bufferSize, each run is sorted
 * with the subclass's comparator and written out, and the runs are merged fanIn at a time with the
 * subclass's merger. Run files are named output.level.number and removed at the end.
 */
public abstract class SearchBase
{
	/**
	 * Orders the Hsps of a group, best first, as the mergers expect.
	 */
	private static final Hsp HSP_ORDER = new Hsp();

	private String inputPath = null;
	private String outputPath = null;
	private int inSortType = 0;
	private int outSortType = 0;
	private int bufferSize = 0;
	private int fanIn = 0;

	public SearchBase(String inputPath, String outputPath, int inSortType, int outSortType, int bufferSize, int fanIn)
	{
		this.inputPath = inputPath;
		this.outputPath = outputPath;
		this.inSortType = inSortType;
		this.outSortType = outSortType;
		this.bufferSize = bufferSize;
		this.fanIn = fanIn;
	}

	protected abstract Comparator getComparator();

	protected abstract IndexMerger createIndex(List inputFiles, String outputFile);

	public void run() throws Exception
	{
		// The input is opened inside the try, so the finally block closes it even when the sort
		// type check fails.
		IndexFile3 input = new IndexFile3(this.inputPath);
		List runs = new ArrayList();
		// Holds every run and merge file this sort creates, so the finally block deletes them
		// whether run() succeeds or throws.
		List created = new ArrayList();
		try
		{
			input.open();
			// The input must already be sorted as inSortType. Otherwise no run is written.
			if (input.getSortType() != this.inSortType)
				throw new Exception("Sort type not same!");

			Comparator comparator = this.getComparator();
			int count = input.getRecordCount();
			int read = 0;
			while (read < count)
			{
				List groups = new ArrayList();
				// Requires bufferSize of at least 1, or read never advances. With 250 groups and a
				// bufferSize of 100, this makes three runs of 100, 100 and 50.
				for (; read < count && groups.size() < this.bufferSize; read++)
				{
					AlignmentGroup group = input.createRecord();
					// Each group's Hsps are put best first before the group joins a run.
					Collections.sort(group.getAlignments(), HSP_ORDER);
					groups.add(group);
				}
				Collections.sort(groups, comparator);
				// With an output of "hits", the runs are "hits.0.0", "hits.0.1", and so on.
				String run = this.outputPath + ".0." + runs.size();
				// Recorded before writing, so a run that fails half-written is still deleted.
				created.add(run);
				this.writeRun(groups, run);
				runs.add(run);
			}
			input.closeInput();

			// With no groups, an empty output of outSortType is still written. A single run
			// becomes the output. Two or more are merged.
			if (runs.size() == 0)
			{
				IndexFile3 empty = new IndexFile3(this.outputPath, this.outSortType);
				empty.openOutput();
				empty.closeOutput();
			}
			else if (runs.size() == 1)
				new IndexFile3((String) runs.get(0)).moveTo(this.outputPath);
			else
				this.mergeRuns(runs, created);
		}
		finally
		{
			input.closeInput();
			for (int i = 0; i < created.size(); i++)
				IndexFile3.delete((String) created.get(i));
		}
	}

	/**
	 * Writes one sorted run. Neighbouring groups of the same pair (X,Y) become one group, so a pair
	 * written twice by an engine comes out once.
	 */
	private void writeRun(List groups, String path) throws Exception
	{
		IndexFile3 output = new IndexFile3(path, this.outSortType);
		output.openOutput();
		try
		{
			AlignmentGroup last = null;
			for (int i = 0; i < groups.size(); i++)
			{
				AlignmentGroup group = (AlignmentGroup) groups.get(i);
				// Only neighbouring groups are joined, so the run must already be sorted by the
				// comparator.
				if (last != null && last.compareWith(group) == 0)
				{
					for (int j = 0; j < group.getAlignmentCount(); j++)
						last.addAlignment((Hsp) group.getAlignments().get(j));
					// Keeps the joined Hsps best first after the new ones are appended.
					Collections.sort(last.getAlignments(), HSP_ORDER);
					continue;
				}
				if (last != null)
					output.writeRecord(last);
				last = group;
			}
			if (last != null)
				output.writeRecord(last);
		}
		finally
		{
			output.closeOutput();
		}
	}

	/**
	 * Merges the runs fanIn at a time, level by level, into the output.
	 */
	private void mergeRuns(List files, List created) throws Exception
	{
		int level = 1;
		// Requires fanIn of at least 2, or the file count never shrinks. Ten runs with a fanIn of
		// 4 become 3 files at level 1 (4, 4 and 2), which are then merged into the output.
		while (files.size() > this.fanIn)
		{
			List next = new ArrayList();
			for (int start = 0; start < files.size(); start += this.fanIn)
			{
				List group = new ArrayList(files.subList(start, Math.min(start + this.fanIn, files.size())));
				// Numbers restart at 0 on each level, e.g. "hits.1.0", "hits.1.1".
				String target = this.outputPath + "." + level + "." + next.size();
				created.add(target);
				this.createIndex(group, target).merge();
				next.add(target);
			}
			files = next;
			level++;
		}
		// The last merge writes to outputPath itself, which is never in created and so is kept.
		this.createIndex(files, this.outputPath).merge();
	}
}
