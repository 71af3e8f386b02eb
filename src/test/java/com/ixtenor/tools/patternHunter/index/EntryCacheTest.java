package com.ixtenor.tools.patternHunter.index;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.report.JobPlanner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Letters are fetched through the FASTA index; overlapping ranges are read as one merged range, adjacent ones apart.
 */
class EntryCacheTest {

	@TempDir
	Path dir;

	@Test
	void anEvictedFileIsReopenedAndOverlappingAndAdjacentRangesReadRight() throws Exception {
		String a = "ACGTTGCAAACCGGTTACGT";
		String b = "GGGGCCCCAAAATTTTGCGC";
		Path fa = dir.resolve("a.fa");
		Path fb = dir.resolve("b.fa");
		// Record a is split over two lines, 8 then 12 letters, so the fetched ranges cross a line
		// end.
		Files.writeString(fa, ">a\n" + a.substring(0, 8) + "\n" + a.substring(8) + "\n");
		Files.writeString(fb, ">b one\n" + b + "\n");
		String ia = dir.resolve("a.phfdx").toString();
		String ib = dir.resolve("b.phfdx").toString();
		// Planning writes the .phfdx indexes that the cache reads through.
		new JobPlanner(new String[] { fa.toString() }, new String[] { ia }, new String[] { ia + ".index" },
				new String[] { fb.toString() }, new String[] { ib }, new String[] { ib + ".index" },
				dir.resolve("w").toString(), "phrdx", 10, 5, 0, 100).plan();

		// one slot: every other file evicts the one before
		EntryCache cache = new EntryCache(1, 100, 1000);
		cache.init();
		// Ranges are 1-based and inclusive: {3, 6} is a.substring(2, 6). The last fetch argument
		// picks the range.
		long[][] ranges = { { 3, 6 }, { 5, 12 } };
		assertEquals(a.substring(2, 6), cache.fetch(fa.toString(), ia, ia + ".index", 1, ranges, 0));
		assertEquals(b.substring(4, 12), cache.fetch(fb.toString(), ib, ib + ".index", 1, ranges, 1));
		// b took the only slot, so a must be reopened here.
		assertEquals(a.substring(4, 12), cache.fetch(fa.toString(), ia, ia + ".index", 1, ranges, 1));
		// a range that starts right after another ends keeps its first letter
		long[][] adjacent = { { 3, 6 }, { 7, 12 } };
		// {7, 12} yields letters 7..12, a.substring(6, 12).
		assertEquals(a.substring(6, 12), cache.fetch(fa.toString(), ia, ia + ".index", 1, adjacent, 1));
		cache.dispose();
	}
}
