package com.ixtenor.tools.patternHunter.report;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.TestSupport;
import com.ixtenor.tools.patternHunter.index.IndexManager;
import com.ixtenor.tools.patternHunter.index.IndexRecord;
import com.ixtenor.tools.patternHunter.index.LetterSpan;
import com.ixtenor.tools.patternHunter.index.Segment;
import com.ixtenor.tools.patternHunter.index.SequenceFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The planner indexes FASTA files, splits them under the limits and forms the jobs.
 */
class JobPlannerTest {

	@TempDir
	Path dir;

	/** Letters A..T repeated, so every letter position can be told from the bytes around it. */
	private static String letters(int n, char first) {
		// Letter i is first + i % 20. From 'A', letter 20 (index 19) is 'T' and letter 25 (index
		// 24) is 'E'.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append((char) (first + i % 20));
		return sb.toString();
	}

	/** Writes name with 7 letters a line, so that records and spans cross line ends. */
	private String fasta(String name, String... records) throws Exception {
		return TestSupport.fasta(dir.resolve(name), 7, records);
	}

	private JobPlanner planner(String query, String subject, int maxSeqs, int span, int maxLetters) {
		// Indexes go under dir/index as <FASTA name>.phfdx, the path the tests open below.
		String qi = dir.resolve("index/" + new File(query).getName() + ".phfdx").toString();
		String si = dir.resolve("index/" + new File(subject).getName() + ".phfdx").toString();
		// Every test here passes 0 between span and maxLetters. Job output is based on dir/work
		// with extension phrdx.
		return new JobPlanner(new String[] { query }, new String[] { qi }, new String[] { qi + ".index" },
				new String[] { subject }, new String[] { si }, new String[] { si + ".index" },
				dir.resolve("work").toString(), "phrdx", maxSeqs, span, 0, maxLetters);
	}

	@Test
	void indexRecordsAndOffsetsReadBackAndAChangedFileIsIndexedAgain() throws Exception {
		String q = fasta("q.fa", letters(25, 'A'), letters(9, 'C'));
		// The same file is query and subject, so one index serves both.
		JobPlanner plan = planner(q, q, 100, 10, 1000);
		plan.plan();
		byte[] bytes = Files.readAllBytes(Path.of(q));
		String index = dir.resolve("index/q.fa.phfdx").toString();
		IndexManager manager = new IndexManager(index, index + ".index");
		manager.open();
		assertEquals(2, manager.getRecordCount());
		// 25 + 9 letters.
		assertEquals(34, manager.getDataLength());
		// Records are numbered from 1 and may be read in any order.
		IndexRecord second = manager.readRecordAt(2);
		IndexRecord first = manager.readRecordAt(1);
		manager.close();
		assertEquals("q0 test", first.getName());
		assertEquals(25, first.getLetterCount());
		// Offsets are 1-based byte positions, so the byte is bytes[offset - 1]. headerStart is on
		// '>', dataStart on the first letter, dataEnd on letter 25.
		assertEquals('>', bytes[(int) first.getHeaderStart() - 1]);
		assertEquals('A', bytes[(int) first.getDataStart() - 1]);
		assertEquals('E', bytes[(int) first.getDataEnd() - 1]);
		// spans at letters 10 and 20, each pointing at the byte of that letter
		assertEquals(2, first.getEntryCount());
		LetterSpan span = (LetterSpan) first.getEntries().get(1);
		assertEquals(20, span.getLetterCount());
		assertEquals('T', bytes[(int) span.getPosition() - 1]);
		assertEquals("q1 test", second.getName());
		assertEquals(9, second.getLetterCount());
		assertEquals(0, second.getEntryCount());
		assertEquals('>', bytes[(int) second.getHeaderStart() - 1]);

		// A changed FASTA gets a new index (PartitionedRunTest checks that an unchanged one is kept).
		Files.writeString(Path.of(q), ">only\nACGT\n");
		planner(q, q, 100, 10, 1000).plan();
		manager = new IndexManager(index, index + ".index");
		manager.open();
		assertEquals(1, manager.getRecordCount());
		manager.close();
	}

	/** The letters a partition covers, read the way the engines read it: bytes start..start+length-1. */
	private static String lettersOf(byte[] bytes, SequenceFile part) {
		StringBuilder sb = new StringBuilder();
		// start is a 1-based byte offset and length a byte count. Header lines met on the way are
		// skipped and whitespace is dropped.
		for (long i = part.start; i < part.start + part.length; i++) {
			char c = (char) bytes[(int) i - 1];
			if (c == '>') {
				while (bytes[(int) i - 1] != '\n') i++;
				continue;
			}
			if (!Character.isWhitespace(c)) sb.append(c);
		}
		return sb.toString();
	}

	/** Each job's subject partitions as "ordinal+skip:letters", in job order. */
	private static List<String> subjectParts(JobPlanner plan, String fasta) throws Exception {
		byte[] bytes = Files.readAllBytes(Path.of(fasta));
		List<String> covered = new ArrayList<>();
		for (Object o : plan.getJobs()) {
			SearchJob job = (SearchJob) o;
			// Each job in these tests carries one query partition.
			assertEquals(1, job.getQueries().size());
			StringBuilder sb = new StringBuilder();
			for (Object p : job.getSubjects()) {
				SequenceFile part = (SequenceFile) p;
				// firstSequence is the 1-based record number; skipCount is the letters of that
				// record skipped before the partition.
				sb.append(part.firstSequence).append('+').append(part.skipCount).append(':').append(lettersOf(bytes, part)).append(' ');
			}
			covered.add(sb.toString().trim());
		}
		return covered;
	}

	@Test
	void multiSequenceFileIsSplitUnderASmallLimitWithoutLosingLetters() throws Exception {
		// Limit 30 letters, spans every 20: s0 and s1 fit together, s2 is cut at its spans
		// (its tail runs past the last span), s3 fits alone.
		String[] records = { letters(12, 'A'), letters(13, 'B'), letters(65, 'C'), letters(5, 'E') };
		// s.fa holds 12 + 13 + 65 + 5 = 95 letters.
		String s = fasta("s.fa", records);
		String q = fasta("q.fa", letters(8, 'F'));
		JobPlanner plan = planner(q, s, 100, 20, 30);
		plan.plan();
		// s2's last piece (letters 41..65, 25 letters) and s3 (5 letters) would fit 30 together,
		// yet s3 starts a partition of its own.
		assertEquals(List.of(
				"1+0:" + records[0] + records[1],
				"3+0:" + records[2].substring(0, 20),
				"3+20:" + records[2].substring(20, 40),
				"3+40:" + records[2].substring(40),
				"4+0:" + records[3]), subjectParts(plan, s));
		// one query group times five subject groups, each job with its own output
		List<String> outputs = new ArrayList<>();
		for (Object o : plan.getJobs())
			outputs.add(((SearchJob) o).getOutputPath());
		assertEquals(5, outputs.stream().distinct().count());
		// No job writes to the merged output path work.phrdx.
		assertFalse(outputs.contains(dir.resolve("work") + ".phrdx"));

		Segment names = (Segment) plan.getSubjectNames().get(0);
		assertEquals(s, names.getSequenceName());
		assertEquals(1, names.getStart());
		assertEquals(4, names.getEnd());
		// 95 is the subject's letter total and 8 the query's.
		assertEquals(4, plan.getSubjectStart());
		assertEquals(95, plan.getSubjectEnd());
		assertEquals(1, plan.getQueryStart());
		assertEquals(8, plan.getQueryEnd());

		// A record over the limit but without spans is one partition of its own.
		String[] other = { letters(35, 'G'), letters(6, 'H') };
		String t = fasta("t.fa", other);
		// Span 40 lies past the 35-letter record, so it has no cut point; the 6-letter record
		// still goes alone.
		plan = planner(q, t, 100, 40, 30);
		plan.plan();
		assertEquals(List.of("1+0:" + other[0], "2+0:" + other[1]), subjectParts(plan, t));
	}
}
