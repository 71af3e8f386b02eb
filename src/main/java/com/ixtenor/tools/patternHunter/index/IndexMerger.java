/*
 * Merges several index files that share one sort type into a single output index, keeping one
 * buffered record per input at a time. Each pass fills empty buffers with a record's header, count
 * and first alignment, then picks the inputs whose records rank first under compareRecords. That
 * group goes to processGroup, which writes to the output. Subclasses supply the ranking, the
 * starting candidate and the group handling.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexMerger {

	protected String[] inputPaths = null;
	protected String outputPath = null;
	protected int sortType = 0;

	public IndexMerger(String[] sourcePaths, String destPath, int sortType) {
		this.inputPaths = new String[sourcePaths.length];
		for (int i = 0; i < sourcePaths.length; i++) {
			this.inputPaths[i] = sourcePaths[i];
		}
		this.outputPath = destPath;
		this.sortType = sortType;
	}

	public void merge() throws Exception {
		this.validateInputs();

		int fileCount = this.inputPaths.length;

		int[] fileRecordCounts = new int[fileCount];
		// Records taken from each input so far; compared with that input's header count to tell
		// when it is used up.
		int[] readedRecordCounts = new int[fileCount];

		for (int i = 0; i < fileCount; i++) {
			fileRecordCounts[i] = 0;
			readedRecordCounts[i] = 0;
		}

		IndexFile3[] inputs = new IndexFile3[fileCount];
		for (int i = 0; i < fileCount; i++) {
			inputs[i] = new IndexFile3(this.inputPaths[i]);
		}

		IndexFile3 output = null;
		try {
			for (int i = 0; i < fileCount; i++) {
				inputs[i].open();

				fileRecordCounts[i] = inputs[i].getRecordCount();

				// A mismatch stops the merge before any output is created.
				if (inputs[i].getSortType() != this.sortType) {
					throw new Exception("Sort type not same!");
				}
			}
			output = new IndexFile3(this.outputPath, this.sortType);
			output.openOutput();

			AlignmentGroup[] buffers = new AlignmentGroup[fileCount];
			Hsp[] hsps = new Hsp[fileCount];
			for (;;) {
				int finishedCount = 0;

				// A buffered record replaces this candidate only when compareRecords against it is
				// positive.
				AlignmentGroup chosenBuffer = this.newRecord();
				Hsp chosenHsp = this.newHsp();

				List chosenIds = new ArrayList();

				for (int i = 0; i < fileCount; i++) {
					if (buffers[i] == null) {
						if (readedRecordCounts[i] < fileRecordCounts[i]) {
							buffers[i] = new AlignmentGroup();

							inputs[i].readRecordHeader(buffers[i]);
							inputs[i].readCount(buffers[i]);
							hsps[i] = inputs[i].readHsp(buffers[i]);

							readedRecordCounts[i]++;
						} else {
							finishedCount++;
						}
					}
					if (buffers[i] == null)
						continue;
					int cmp = this.compareRecords(chosenBuffer, chosenHsp,
							buffers[i], hsps[i]);
					// A record that ranks ahead restarts the group and an equal one joins it. For
					// example, if inputs 0 and 2 hold equal records that rank ahead of input 1's,
					// the ids end as {0, 2}.
					if (cmp > 0) {
						chosenIds.clear();
						chosenIds.add(new Integer(i));
						chosenBuffer = buffers[i];
						chosenHsp = hsps[i];
					} else if (cmp == 0) {
						chosenIds.add(new Integer(i));
					}
				}

				if (chosenIds.size() > 0) {
					int chosenCount = chosenIds.size();

					int[] ids = new int[chosenCount];
					for (int i = 0; i < ids.length; i++) {
						ids[i] = ((Integer) chosenIds.get(i)).intValue();
					}

					IndexFile3[] itemsToProcess = new IndexFile3[chosenCount];
					AlignmentGroup[] bufferToProcess = new AlignmentGroup[chosenCount];
					Hsp[] hspsToProcess = new Hsp[chosenCount];

					for (int i = 0; i < ids.length; i++) {
						itemsToProcess[i] = inputs[ids[i]];
						bufferToProcess[i] = buffers[ids[i]];
						hspsToProcess[i] = hsps[ids[i]];
					}

					// Each passed input's stream sits just after its buffered record's first
					// alignment.
					this.processGroup(itemsToProcess, bufferToProcess,
							hspsToProcess, output);

					for (int i = 0; i < ids.length; i++) {
						buffers[ids[i]] = null;
						hsps[ids[i]] = null;
					}
				}

				// An input counts as finished only when its buffer is empty and its count is used
				// up, so the loop ends after every record has gone through processGroup.
				if (finishedCount == fileCount) {
					break;
				}
			}
			// A merge that ran through closes its output here, so a failed header write is reported.
			output.closeOutput();
			output = null;

		} catch (Exception ex) {
			throw ex;
		} finally {
			// Errors while closing are dropped, so an exception from the merge itself is what
			// reaches the caller.
			try {
				for (int i = 0; i < fileCount; i++) {
					inputs[i].closeInput();
				}

				if (output != null) {
					output.closeOutput();
				}
			} catch (Exception e) {
			}
		}

	}

	protected abstract AlignmentGroup newRecord();

	protected abstract Hsp newHsp();

	/**
	 * A positive result means r2 with h2 ranks ahead of r1 with h1; zero puts them in one group.
	 */
	protected abstract int compareRecords(AlignmentGroup r1, Hsp h1,
			AlignmentGroup r2, Hsp h2);

	protected abstract void processGroup(IndexFile3[] items,
			AlignmentGroup[] buffers, Hsp[] hsps, IndexFile3 output)
			throws Exception;

	protected void validateInputs() throws Exception {
		if (this.inputPaths == null || this.inputPaths.length == 0)
			throw new Exception("No source files!");

		for (int i = 0; i < this.inputPaths.length; i++) {
			if (PathUtils.isFile(this.inputPaths[i]) == false)
				throw new Exception("File [" + this.inputPaths[i]
						+ "] is invalid!");
		}

		if (this.outputPath == null || this.outputPath.trim().length() == 0)
			throw new Exception("Dest path not set");

		// Any existing output data and header files are removed before merging.
		IndexFile3.delete(this.outputPath);
	}
}
