package com.ixtenor.tools.patternHunter.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The three -db sorts are external sorts: with two groups per run and two runs per merge, a raw hit
 * file of seven groups takes two merge levels.
 */
public class SearchBaseTest {

	@TempDir
	Path dir;

	/** Writes groups {x, y, score, score...} (IndexBuilderTest's engine-like job files too); an HSP's query start is its score. */
	public static void write(String path, int sortType, int[][] groups) throws Exception {
		// The sort type given here is stored in the file header, which read checks.
		IndexFile3 file = new IndexFile3(path, sortType);
		file.openOutput();
		for (int[] g : groups) {
			AlignmentGroup group = new AlignmentGroup();
			group.setSeqXLength(g[0]);
			group.setSeqYLength(g[1]);
			for (int i = 2; i < g.length; i++) {
				Hsp hsp = new Hsp();
				hsp.setScore(g[i]);
				hsp.setQueryStart(g[i]);
				group.addAlignment(hsp);
			}
			file.writeRecord(group);
		}
		file.closeOutput();
	}

	/** Reads a hit file as "x,y:score/score" strings, checking its header's sort type. */
	public static List<String> read(String path, int sortType) throws Exception {
		IndexFile3 file = new IndexFile3(path);
		file.open();
		assertEquals(sortType, file.getSortType());
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < file.getRecordCount(); i++) {
			AlignmentGroup group = file.createRecord();
			StringBuilder sb = new StringBuilder(group.getSeqXLength() + "," + group.getSeqYLength() + ":");
			for (Object h : group.getAlignments())
				sb.append(sb.charAt(sb.length() - 1) == ':' ? "" : "/").append(((Hsp) h).getScore());
			groups.add(sb.toString());
		}
		file.closeInput();
		return groups;
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3 })
	void eachSortOrdersTheRawHitsAndRemovesItsRuns(int db) throws Exception {
		String raw = dir.resolve("raw.phrdx").toString();
		String sorted = dir.resolve("raw.sort.phrdx").toString();
		write(raw, IndexFile3.TYPE_UNSORTED, new int[][] {
				{ 1, 1, 40, 20 }, { 1, 2, 70, 50 }, { 1, 3, 15 }, { 2, 1, 30 }, { 2, 3, 90, 5 }, { 3, 1, 10 }, { 3, 2, 60 } });
		// Seven groups at two per run make 4 runs; merging two at a time gives 2 runs, then 1.
		SearchBase sorter = db == 1 ? new SortedSearch(raw, sorted, 2, 2)
				: db == 2 ? new SortedIndexBuilder(raw, sorted, 2, 2) : new ForwardSearch(raw, sorted, 2, 2);
		sorter.run();

		// Equal keys are ordered by the group's best score, highest first: (1,1) at 40 comes
		// before (2,1) at 30.
		List<String> expected = db == 1
				// by subject, then best HSP
				? List.of("1,1:40/20", "2,1:30", "3,1:10", "1,2:70/50", "3,2:60", "2,3:90/5", "1,3:15")
				: db == 2
				// by query, then best HSP
				? List.of("1,2:70/50", "1,1:40/20", "1,3:15", "2,3:90/5", "2,1:30", "3,2:60", "3,1:10")
				// by best HSP
				: List.of("2,3:90/5", "1,2:70/50", "3,2:60", "1,1:40/20", "2,1:30", "1,3:15", "3,1:10");
		assertEquals(expected, read(sorted, db == 3 ? IndexFile3.TYPE_SUBJECT_SORTED : IndexFile3.TYPE_QUERY_SORTED));
		// Only the input, the output and their .sumary files remain, so every run file has been
		// deleted.
		assertEquals(List.of("raw.phrdx", "raw.phrdx.sumary", "raw.sort.phrdx", "raw.sort.phrdx.sumary"),
				Arrays.stream(new File(dir.toString()).list()).sorted().toList());
	}
}
