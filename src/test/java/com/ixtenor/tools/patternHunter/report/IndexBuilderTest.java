package com.ixtenor.tools.patternHunter.report;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job hit files are merged into one raw file in (X,Y) order with one group per pair.
 */
class IndexBuilderTest {

	@TempDir
	Path dir;

	/** Writes an engine-like job file of groups {x, y, score...}. */
	private String job(String name, int[][] groups) throws Exception {
		String path = dir.resolve(name).toString();
		IndexFile3 file = new IndexFile3(path, IndexFile3.TYPE_UNSORTED);
		file.openOutput();
		for (int[] g : groups) {
			AlignmentGroup group = new AlignmentGroup();
			group.setSeqXLength(g[0]);
			group.setSeqYLength(g[1]);
			for (int i = 2; i < g.length; i++) {
				Hsp hsp = new Hsp();
				hsp.setScore(g[i]);
				group.addAlignment(hsp);
			}
			file.writeRecord(group);
		}
		file.closeOutput();
		return path;
	}

	@Test
	void jobFilesInEngineOrderMergeIntoOneGroupPerPairInPairOrder() throws Exception {
		// Subject-major order, and pair (1,2) written twice (say a forward and a reverse pass).
		String first = job("w.0.phrdx", new int[][] { { 2, 1, 30 }, { 1, 2, 50 }, { 1, 1, 20 }, { 1, 2, 70 } });
		String second = job("w.1.phrdx", new int[][] { { 1, 1, 40 }, { 3, 1, 10 } });
		String raw = dir.resolve("w.phrdx").toString();
		new IndexBuilder(new ArrayList(List.of(first, second)), raw, 100).execute();

		IndexFile3 file = new IndexFile3(raw);
		file.open();
		assertEquals(IndexFile3.TYPE_UNSORTED, file.getSortType());
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < file.getRecordCount(); i++) {
			AlignmentGroup group = file.createRecord();
			StringBuilder sb = new StringBuilder(group.getSeqXLength() + "," + group.getSeqYLength());
			for (Object h : group.getAlignments())
				sb.append(' ').append(((Hsp) h).getScore());
			groups.add(sb.toString());
		}
		file.closeInput();
		assertEquals(List.of("1,1 40 20", "1,2 70 50", "2,1 30", "3,1 10"), groups);
		// the sorted copies are gone; the job files are left for the caller
		assertEquals(List.of("w.0.phrdx", "w.0.phrdx.sumary", "w.1.phrdx", "w.1.phrdx.sumary", "w.phrdx", "w.phrdx.sumary"),
				Arrays.stream(new File(dir.toString()).list()).sorted().toList());
	}
}
