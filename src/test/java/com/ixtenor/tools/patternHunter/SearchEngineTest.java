package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Nucleotide searches through PHunterConsole.search (initSearch resets and reloads the statics, the pipe and
 * progress tracker are attached, then SearchEngine.searchToFile runs).
 */
class SearchEngineTest {

	@TempDir
	Path dir;

	/**
	 * A fixed seed gives the same sequences, and so the same chance matches in the flanks, on
	 * every run. Each test gets its own instance and so starts again from the seed.
	 */
	final Random random = new Random(7);

	/** One pipe for every search, as one console has. */
	static final PipeCallee pipe = new PipeCallee();

	String dna(int length) {
		return TestSupport.dna(random, length);
	}

	static char complement(char c) {
		// Maps A to T and C to G, and back. Any other letter, lowercase or N included, gives index
		// -1 and throws.
		return "TGCA".charAt("ACGT".indexOf(c));
	}

	/** A base that differs from every given base, so a planted match cannot extend past it. */
	static char unlike(char... bases) {
		// Returns the first of A, C, G, T that is not given. With at most two bases given, a
		// result always exists.
		for (char c : "ACGT".toCharArray())
			if (new String(bases).indexOf(c) < 0)
				return c;
		throw new IllegalArgumentException();
	}

	Path fasta(String name, String sequence) throws Exception {
		return Path.of(TestSupport.fasta(dir.resolve(name + ".fa"), sequence));
	}

	/** Runs one search through PHunterConsole.search with licence level 1 (-a 1) and the given switches; returns the report. */
	static String search(Path query, Path subject, String... switches) throws Exception {
		// The tracker's total is the product of the two file sizes in bytes, headers and line ends
		// included.
		return search(new ProgressTracker(0.0D, (double) Files.size(query) * Files.size(subject)), query, subject, switches);
	}

	/** The same, with the given progress tracker attached. */
	static String search(ProgressTracker progress, Path query, Path subject, String... switches) throws Exception {
		// a console copies the engine statics when it is built: start it from the defaults, not from the last search
		SearchEngine.resetState();
		SearchParams.resetDefaults();
		PHunterConsole console = new PHunterConsole();
		console.parseArguments(Stream.concat(Stream.of("-a", "1"), Stream.of(switches)).toArray(String[]::new));
		// Every search writes out.txt beside the query, overwriting the last report, so a test
		// reads it back before searching again.
		console.outputPath = query.resolveSibling("out.txt").toString();
		console.pipe = pipe;
		console.progress = progress;
		console.search(new SequenceFile[] { new SequenceFile(query.toString()) },
				new SequenceFile[] { new SequenceFile(subject.toString()) }, console.outputPath);
		return Files.readString(Path.of(console.outputPath));
	}

	/**
	 * Query = flank, subject[500,700), flank, reverse complement of subject[2000,2150), flank. The
	 * flanks mismatch the subject along both diagonals, so each hit is exactly the planted range.
	 */
	Path[] plantedPair() throws Exception {
		String subject = dna(3000);
		StringBuilder query = new StringBuilder(subject.substring(500, 700));
		// Query index 100 - i faces subject 500 - i on the forward diagonal (offset 400), so each
		// flank letter stops the match just before subject 501.
		for (int i = 1; i <= 100; i++)
			query.insert(0, unlike(subject.charAt(500 - i)));
		// The reverse part takes query 0-based 400..549, where query 400 + k holds the complement
		// of subject 2149 - k. So the flank letter at query 300 + i faces subject 700 + i forward
		// and subject 2249 - i in reverse.
		String rev = TestSupport.rc(subject.substring(2000, 2150));
		for (int i = 0; i < 100; i++) // forward diagonal, then the reverse one seen from query 400
			query.append(unlike(subject.charAt(700 + i), complement(subject.charAt(2249 - i))));
		query.append(rev);
		// After the reverse part, query 550 + i faces the complement of subject 1999 - i, so the
		// reverse match ends at subject 2001.
		for (int i = 0; i < 100; i++)
			query.append(unlike(complement(subject.charAt(1999 - i))));
		// The query is 650 letters: flank 100, forward 200, flank 100, reverse 150, flank 100.
		return new Path[] { fasta("query", query.toString()), fasta("subject", subject) };
	}

	@Test
	void textReportShowsPlantedForwardAndReverseComplementMatches() throws Exception {
		Path[] files = plantedPair();
		// -b 0 gives the text report; the other tests use -b 2 for tabular lines.
		String report = search(files[0], files[1], "-b", "0");

		assertTrue(report.contains("Query= query0 test"), report);
		int forward = report.indexOf(" Strand = Plus / Plus");
		int reverse = report.indexOf(" Strand = Minus / Plus");
		assertTrue(forward > 0 && reverse > forward, report);
		// Scores are unscaled: 200 and 150 identities, no mismatches. Bits follow lambda = ln 3.
		assertTrue(report.contains(" Score = 319 bits (200), Expect = "), report);
		assertTrue(report.contains(" Identities = 200/200 (100%)"), report);
		assertTrue(report.contains(" Score = 239 bits (150), Expect = "), report);
		assertTrue(report.contains(" Identities = 150/150 (100%)"), report);
		// Cut at the minus-strand header so each set of line checks sees only its own hit.
		String plus = report.substring(forward, reverse), minus = report.substring(reverse);
		assertTrue(plus.contains("Query: 101  ") && plus.contains("Sbjct: 501  "), plus);
		// Lines hold 60 letters: query 101..300 shows as 101-160, 161-220, 221-280, then a last
		// line of 20, 281-300.
		assertTrue(plus.matches("(?s).*Query: 281 +[ACGT]{20} 300\\n.*Sbjct: 681 +[ACGT]{20} 700\\n.*"), plus);
		// The minus-strand query runs from 550 down to 401 against subject 2001..2150.
		assertTrue(minus.contains("Query: 550  ") && minus.contains("Sbjct: 2001 "), minus);
		assertTrue(minus.matches("(?s).*Query: 430 +[ACGT]{30} 401\\n.*Sbjct: 2121 +[ACGT]{30} 2150\\n.*"), minus);
	}

	@Test
	void tabularReportCountsMismatchesAndGapOpenings() throws Exception {
		// subject[500,700) planted with one substitution (query 161), one inserted letter (query 202)
		// and one deleted letter (subject 651), between flanks that end both diagonals exactly.
		// Neighbouring letters differ around both gaps, so no tie can move them.
		String subject = dna(590) + "ACGTCAGTACGTCAGTACGT" + dna(30) + "GATCGTACGATCTAGCATGC" + dna(840);
		StringBuilder query = new StringBuilder();
		for (int i = 100; i > 0; i--)
			query.append(unlike(subject.charAt(500 - i)));
		// Query 0-based 100..159 copies subject 500..559; query 160 (1-based 161) is the
		// substitution.
		query.append(subject, 500, 560).append(unlike(subject.charAt(560)));
		// The inserted letter differs from both subject 600 and 601, so it cannot be aligned as a
		// match on either side.
		query.append(subject, 561, 601).append(unlike(subject.charAt(600), subject.charAt(601)));
		// Subject 0-based 650 (1-based 651) is left out, making the query 100 + 61 + 41 + 98 = 300
		// letters.
		query.append(subject, 601, 650).append(subject, 651, 700);
		for (int i = 0; i < 100; i++)
			query.append(unlike(subject.charAt(700 + i), subject.charAt(701 + i)));
		String report = search(fasta("query", query.toString()), fasta("subject", subject), "-b", "2");

		String[] lines = report.split("\n");
		assertEquals("# Fields: Query id, Subject id, % identity, alignment length, mismatches, gap openings, q. start, q. end, s. start, s. end, e-value, bit score", lines[3]);
		// Fields are split on runs of tabs. 198/201 is 98.5% identity, reported as 98.
		String[] hit = lines[4].split("\\t+");
		assertEquals("query0 test", hit[0].trim());
		assertEquals("subject0 test", hit[1].trim());
		// 198 identities in 201 columns: one mismatch and two gaps of one letter.
		assertArrayEquals(new String[] { "98", "201", "1", "2", "101", "300", "501", "700" },
				new String[] { hit[2].trim(), hit[3].trim(), hit[4].trim(), hit[5].trim(),
						hit[6].trim(), hit[7].trim(), hit[8].trim(), hit[9].trim() }, lines[4]);
	}

	@Test
	void lowercaseMaskedSubjectLettersDoNotSeed() throws Exception {
		String subject = dna(2500);
		String masked = subject.substring(0, 1500) + subject.substring(1500, 1700).toLowerCase() + subject.substring(1700);
		// The query holds subject 500..699 and the lowercased 1500..1699, each between runs of 100
		// random letters.
		String query = dna(100) + subject.substring(500, 700) + dna(100) + subject.substring(1500, 1700) + dna(100);
		Path q = fasta("query", query), s = fasta("subject", masked);

		// -S 1: both hits are still in the tree when the forward scan ends, and both must be drained.
		assertEquals("{501=700, 1501=1700}", subjectRanges(search(q, s, "-b", "2", "-S", "1")));
		// With -mj the lowercase copy gives no hit, leaving only subject 501..700.
		assertEquals("{501=700}", subjectRanges(search(q, s, "-b", "2", "-mj")));
	}

	@Test
	void maximumGapLengthDecidesWhetherAnInsertionIsBridged() throws Exception {
		// a 30-letter insertion in the query between two 200-letter halves of a match
		String left = dna(200), right = dna(200);
		// The halves lie at subject 501..700 and 701..900 with nothing between, so only the query
		// carries the 30-letter gap.
		Path q = fasta("query", dna(300) + left + dna(30) + right + dna(300)), s = fasta("subject", dna(500) + left + right + dna(500));
		assertEquals("{501=900}", subjectRanges(search(q, s, "-b", "2")));
		// A maximum gap of 10 is below 30, so each half is reported alone.
		assertEquals("{501=700, 701=900}", subjectRanges(search(q, s, "-b", "2", "-L", "10")));
	}

	@Test
	void memorySettingOfTwoGigabytesSearchesInMemory() throws Exception {
		// 2048 MB in bytes, and 2048 x 1,100,000 subject letters, both pass the int range.
		Path[] files = plantedPair();
		// Run as a process of its own, since a run ends in System.exit. 2048 MB is 2,147,483,648
		// bytes, one above Integer.MAX_VALUE.
		TestSupport.run(dir, "-phn", "-i", files[0].toString(), "-j", files[1].toString(), "-o", "out.txt", "-b", "2", "-m", "2048");
		// No index folder in dir means the subject was never written to disk.
		assertFalse(Files.exists(dir.resolve("index")));
		// The reverse hit ends at subject 2150, which subjectRanges rounds to 2100.
		assertEquals("{501=700, 2001=2100}", subjectRanges(Files.readString(dir.resolve("out.txt"))));
	}

	@Test
	void subjectEntryEndIsSeededAfterAnEarlierEntry() throws Exception {
		// -db 1 searches each subject entry in turn. The engine that scanned the query, whose
		// minus strand ends on Ns, then builds the second entry's index from its end backwards.
		String second = dna(1000);
		// The query carries subject1 letters 956..1000 after 20 Ns. Subject positions are per
		// entry, so the hit rounds to 901=1000.
		Path q = fasta("query", "N".repeat(20) + dna(200) + second.substring(955) + dna(200));
		Path s = Path.of(TestSupport.fasta(dir.resolve("subject.fa"), dna(1000), second));
		for (String weight : new String[] { "11", "12" }) // the two fast hash paths
			assertEquals("{901=1000}", subjectRanges(search(q, s, "-b", "2", "-db", "1", "-W", weight)), weight);
	}

	@Test
	void expectValuesFollowTheScoresOfTheirOwnSearch() throws Exception {
		// Forty short query entries, one holding subject[1000,1060): the entry count makes the
		// search space depend strongly on the scores' statistics.
		String subject = dna(3000);
		String[] entries = new String[40];
		for (int i = 0; i < entries.length; i++)
			entries[i] = dna(60);
		// Entry 20 is 80 letters long, the other entries 60.
		entries[20] = dna(10) + subject.substring(1000, 1060) + dna(10);
		Path q = Path.of(TestSupport.fasta(dir.resolve("query.fa"), entries)), s = fasta("subject", subject);
		// The report is dropped; only the cache this search fills matters.
		search(q, s, "-b", "2", "-db", "3"); // caches the search space of these sizes for the default scores
		// -q -2 changes the scores, so this search must not take the search space cached by the
		// one before.
		String after = eValues(search(q, s, "-b", "2", "-db", "3", "-q", "-2"));
		// Swapped, the two sides give the same search space under another cache key.
		assertEquals(eValues(search(s, q, "-b", "2", "-db", "3", "-q", "-2")), after);
	}

	@Test
	void aHeadEnteringTheResultHeapTwiceKeepsTheOtherHits() throws Exception {
		// query[100,160) matches on diagonal 1000, and query[190,210) continues it more weakly
		// after 30 mismatches. When query[800,840) (diagonal 1700) is seeded, the weak end
		// retires and puts query[100,160) into the result heap, though it stays in the tree. At
		// the end query[400,430) (diagonal -300) and query[800,840) enter the heap, moving it,
		// before it goes in a second time.
		String query = dna(1200);
		char[] subject = dna(3000).toCharArray();
		query.getChars(100, 160, subject, 1100);
		for (int i = 160; i < 190; i++)
			subject[i + 1000] = unlike(query.charAt(i));
		query.getChars(190, 210, subject, 1190);
		query.getChars(400, 430, subject, 100);
		query.getChars(800, 840, subject, 2500);
		String report = search(fasta("query", query), fasta("subject", new String(subject)), "-b", "2", "-S", "1");
		// all four planted matches, query[800,840) against subject[2500,2540) among them
		assertEquals(4, report.lines().filter(line -> !line.startsWith("#") && !line.isBlank()).count(), report);
	}

	@Test
	void cancelledSearchLeavesNoReaderForTheNextOne() throws Exception {
		// two query records; the user cancels before the first is searched, so the query file is still open
		Path[] pair = plantedPair();
		Path two = Path.of(TestSupport.fasta(dir.resolve("two.fa"), dna(300), dna(300)));
		// A tracker that always reports cancellation stops the search before the first record.
		search(new ProgressTracker(0.0D, 1.0D) {
			@Override
			public boolean isCancelled() {
				return true;
			}
		}, two, pair[1]);
		// Same static pipe, fresh console: the planted hit must still be reported.
		String report = search(pair[0], pair[1]);
		assertTrue(report.contains("Query= query0 test"), report);
	}

	/** The sorted e-values of the tabular hits. */
	static String eValues(String tabular) {
		// A sorted set compares e-values regardless of hit order and counts equal values once.
		java.util.TreeSet<String> values = new java.util.TreeSet<>();
		for (String line : tabular.split("\\n"))
			if (!line.startsWith("#") && !line.isBlank())
				values.add(line.split("\\t+")[10].trim());
		return values.toString();
	}

	/** Subject start=end of the tabular hits, rounded to hundreds to drop chance flank extensions. */
	static String subjectRanges(String tabular) {
		java.util.TreeMap<Integer, Integer> ranges = new java.util.TreeMap<>();
		for (String line : tabular.split("\\n"))
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] f = line.split("\\t+");
				int start = Integer.parseInt(f[8].trim()), end = Integer.parseInt(f[9].trim());
				// Starts 480..579 become 501 and ends 680..779 become 700, so 485..705 reads
				// 501=700. A later hit with the same rounded start replaces the earlier one.
				ranges.put((start + 20) / 100 * 100 + 1, (end + 20) / 100 * 100);
			}
		return ranges.toString();
	}
}
