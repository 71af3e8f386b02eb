package com.ixtenor.tools.patternHunter.report;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.SearchBaseTest;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The job hit files are merged into one raw file in (X,Y) order with one group per pair.
 */
class IndexBuilderTest {

	@TempDir
	Path dir;

	/** 100 merges the two files at once; 1 (one file per batch) still merges them, in one batch of two. */
	@ParameterizedTest
	@ValueSource(ints = { 100, 1 })
	void jobFilesInEngineOrderMergeIntoOneGroupPerPairInPairOrder(int groupSize) throws Exception {
		// Subject-major order, and pair (1,2) written twice (say a forward and a reverse pass).
		String first = dir.resolve("w.0.phrdx").toString();
		// Pair (1,2) occurs twice in this file and pair (1,1) occurs in both files; each must end
		// up as one group.
		SearchBaseTest.write(first, IndexFile3.TYPE_UNSORTED, new int[][] { { 2, 1, 30 }, { 1, 2, 50 }, { 1, 1, 20 }, { 1, 2, 70 } });
		String second = dir.resolve("w.1.phrdx").toString();
		SearchBaseTest.write(second, IndexFile3.TYPE_UNSORTED, new int[][] { { 1, 1, 40 }, { 3, 1, 10 } });
		String raw = dir.resolve("w.phrdx").toString();
		new IndexBuilder(new ArrayList(List.of(first, second)), raw, groupSize).execute();

		// Groups come in x-then-y order, and a merged group lists its scores highest first: 50
		// then 70 written, 70/50 read.
		assertEquals(List.of("1,1:40/20", "1,2:70/50", "2,1:30", "3,1:10"), SearchBaseTest.read(raw, IndexFile3.TYPE_UNSORTED));
		// the sorted copies are gone; the job files are left for the caller
		assertEquals(List.of("w.0.phrdx", "w.0.phrdx.sumary", "w.1.phrdx", "w.1.phrdx.sumary", "w.phrdx", "w.phrdx.sumary"),
				Arrays.stream(new File(dir.toString()).list()).sorted().toList());
	}
}
