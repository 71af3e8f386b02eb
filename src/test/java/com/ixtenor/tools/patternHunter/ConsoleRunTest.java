package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the programs as their users do, each run a process of its own in a temporary working
 * directory (TestSupport.run).
 */
class ConsoleRunTest {

	@TempDir
	Path dir;

	/**
	 * A fixed seed makes the random sequences, and so the expected positions, the same on every
	 * run.
	 */
	private final Random random = new Random(7);

	private String dna(int length) {
		return TestSupport.dna(random, length);
	}

	private String fasta(String name, String... records) throws Exception {
		return TestSupport.fasta(dir.resolve(name + ".fa"), records);
	}

	private String run(String... args) throws Exception {
		return TestSupport.run(dir, args);
	}

	private String read(String file) throws Exception {
		return Files.readString(Path.of(file));
	}

	/** The rows of a -b 2 report, split into their columns. */
	private static List<String[]> rows(String report) {
		// Lines starting with '#' and blank lines are dropped. Columns split on tabs with any
		// spaces around them.
		return report.lines().filter(l -> !l.startsWith("#") && !l.isBlank()).map(l -> l.split("\\s*\\t+\\s*")).toList();
	}

	@Test
	void dispatcherRunsTheConsoleItsFlagNames() throws Exception {
		// With no arguments the usage is printed.
		String none = run();
		assertTrue(none.contains("Usage: PatternHunter  -phn/-tph"), none);

		// the arguments before and after the flag reach the console it names
		String match = dna(300), out = dir.resolve("out.txt").toString();
		// The match starts at letter 201 of the query and letter 401 of the subject, which the 7th
		// and 9th columns must show.
		run("-i", fasta("q", dna(200) + match + dna(200)), "-phn", "-j", fasta("s", dna(400) + match + dna(400)),
				"-o", out, "-b", "2", "-a", "1", "-P");
		assertEquals(List.of("q0 test|s0 test|201|401"),
				rows(read(out)).stream().map(r -> String.join("|", r[0], r[1], r[6], r[8])).toList(), read(out));

		StringBuilder protein = new StringBuilder(), coding = new StringBuilder();
		// Each residue is paired with the codon TestSupport.CODON holds at the same index, making
		// a 360-letter coding copy of the 120-residue protein.
		for (int i = 0; i < 120; i++) {
			int a = random.nextInt(20);
			protein.append(TestSupport.AA.charAt(a));
			coding.append(TestSupport.CODON[a]);
		}
		String console = run("-ip", fasta("p", protein.toString()), "-tph",
				"-j", fasta("g", dna(600) + coding + dna(600)), "-o", out, "-a", "1");
		String report = read(out);
		// the whole protein against its coding copy, which starts at letter 601 of the subject
		assertTrue(report.contains("Identities = 120/120 (100%)"), console + report);
		assertTrue(report.contains("Sbjct: 601  " + coding.substring(0, 3) + " "), report);
	}

	@ParameterizedTest
	@ValueSource(ints = {0, 1, 2})
	void nucleotideRunFindsBothStrandsInEachFormat(int format) throws Exception {
		String query = dna(1200);
		// Forward plant: query letters 101 to 400 at subject letter 501. Reverse plant: the
		// reverse complement of query letters 701 to 1000.
		String subject = dna(500) + query.substring(100, 400) + dna(500)
				+ TestSupport.rc(query.substring(700, 1000)) + dna(500);
		String out = dir.resolve("out.txt").toString();
		String console = run("-phn", "-i", fasta("q", query), "-j", fasta("s", subject), "-o", out,
				"-b", "" + format, "-a", "1");
		assertTrue(console.contains("100%"), console);
		String report = read(out);
		// each hit as the hundred its query start rounds to and its query strand: the forward plant starts near
		// letter 101, the reverse-complement one runs down from near letter 1000
		List<String> hits = new ArrayList<>();
		if (format == 2) {
			for (String[] f : rows(report))
				hits.add(hundred(f[6]) + (Integer.parseInt(f[6]) > Integer.parseInt(f[7]) ? " Minus" : " Plus"));
		} else {
			// In format 1 a hit line starts with a number and a colon, then a bracketed pair whose
			// first value carries '-' on the minus strand.
			Matcher m = Pattern.compile(format == 0 ? "Strand = (Minus|Plus) / Plus\\s+Query: (\\d+)"
					: "\\n\\d+:\\((-?)(\\d+),\\d+\\)").matcher(report);
			while (m.find())
				hits.add(hundred(m.group(2)) + (m.group(1).equals("Plus") || m.group(1).isEmpty() ? " Plus" : " Minus"));
		}
		assertEquals(List.of("100 Plus", "1000 Minus"), hits.stream().sorted().toList(), report);
	}

	private static int hundred(String position) {
		// Maps x to the hundred h with h-20 <= x < h+80. So 980 to 1079 give 1000, and 101 gives
		// 100.
		return (Integer.parseInt(position) + 20) / 100 * 100;
	}

	@Test
	void maskedQueryLettersDoNotAlign() throws Exception {
		String match = dna(300);
		String subject = fasta("s", dna(400) + match + dna(400));
		String out = dir.resolve("out.txt").toString();

		// -mi: a lowercase copy of the match is masked
		String lower = fasta("lower", dna(300) + match.toLowerCase() + dna(300));
		// Without -mi the lowercase copy still aligns.
		String quiet = run("-phn", "-i", lower, "-j", subject, "-o", out, "-a", "1", "-P");
		assertTrue(read(out).contains("Score ="), read(out));
		assertFalse(quiet.contains("0%"), quiet); // -P: no progress meter, the report is still written
		// With -mi the run completes, but no alignment is written.
		assertTrue(run("-phn", "-i", lower, "-j", subject, "-o", out, "-a", "1", "-mi").contains("100%"));
		assertFalse(read(out).contains("Score ="), read(out));

		// -phmaski: the internal repeat masker masks a tandem repeat (RepeatMaskTest checks its cache)
		String repeat = "ACGTTGCAAT".repeat(30);
		String tandem = fasta("tandem", dna(400) + repeat + dna(400));
		String repeats = fasta("repeats", dna(400) + repeat + dna(400));
		// Without -phmaski the repeat aligns.
		run("-phn", "-i", tandem, "-j", repeats, "-o", out, "-a", "1");
		assertTrue(read(out).contains("Score ="), read(out));
		assertTrue(run("-phn", "-i", tandem, "-j", repeats, "-o", out, "-a", "1", "-phmaski").contains("100%"));
		assertFalse(read(out).contains("Score ="), read(out));
	}

	@Test
	void summaryTableKeepsTheBestQueryOfEachHit() throws Exception {
		// BlastSummarizer rewrites a -b 0 report as one row per hit: hit, query annotation, E-value, query id
		String a = dna(300), b = dna(120), c = dna(300);
		String queries = fasta("q", dna(200) + a + dna(200), dna(200) + b + dna(100) + c + dna(200));
		String subjects = fasta("s", dna(300) + a + dna(100) + b + dna(300), dna(300) + c + dna(300));
		String out = dir.resolve("out.txt").toString();
		run("-phn", "-i", queries, "-j", subjects, "-o", out, "-a", "1", "-b", "0");
		assertTrue(read(out).contains("Query= q1"), read(out));

		new BlastSummarizer().summarize(out, 2);
		List<String> rows = read(out).lines().toList();
		assertTrue(rows.get(0).startsWith("Sequence Description") && rows.get(0).endsWith("Genbank ID"), rows.get(0));
		// s0 is hit by both queries: q0's 300 letters (E 0.0) beat q1's 120
		assertTrue(rows.stream().anyMatch(r -> r.matches(">s0 +test \\(700 letters\\) +0\\.0 +q0")), read(out));
		assertTrue(rows.stream().anyMatch(r -> r.matches(">s1 +test \\(920 letters\\) +0\\.0 +q1")), read(out));
		assertEquals(4, rows.size(), read(out));
	}

	@Test
	void summaryOfABareQueryLineAndOfAMissingReport() throws Exception {
		// a query line with no description, then a blank line: the row ends with the query id
		Path report = dir.resolve("bare.txt");
		Files.writeString(report, "Query= q7\n\n>s3 test\n          Length = 900\n\n Score = 80 bits (40), Expect = 2e-15\n");
		new BlastSummarizer().summarize(report.toString(), 1);
		assertTrue(read(report.toString()).lines().anyMatch(r -> r.matches(">s3 +2e-15 +q7")), read(report.toString()));

		// a report that cannot be read is left alone, not replaced by an empty table
		Path missing = dir.resolve("missing.txt");
		new BlastSummarizer().summarize(missing.toString(), 1);
		assertFalse(Files.exists(missing));
	}

	@Test
	void trialLicenceRulesHold() throws Exception {
		String small = fasta("small", dna(500));
		// -a above the licence level (1) is reported and stops the nucleotide run
		String threads = run("-phn", "-i", small, "-j", small, "-a", "2");
		assertTrue(threads.contains("This software is licensed for non-commercial use only."), threads);
		assertTrue(threads.contains("The maximum thread number by license is 1"), threads);
		assertFalse(threads.contains("100%"), threads);

		// more than 10,000,000 letters are refused, in memory and partitioned (-m 2) alike
		StringBuilder big = new StringBuilder(">big\n");
		String line = dna(100);
		// 100,001 lines of 100 letters make 10,000,100 letters, just over the limit.
		for (int i = 0; i < 100_001; i++)
			big.append(line).append('\n');
		Path bigFile = dir.resolve("big.fa"), out = dir.resolve("out.txt");
		Files.writeString(bigFile, big);
		for (String limit : new String[] {"20", "2"}) {
			Files.deleteIfExists(out);
			String demo = run("-phn", "-i", bigFile.toString(), "-j", small, "-a", "1", "-m", limit, "-o", out.toString());
			assertTrue(demo.contains("Demo version can't process data over10000000"), demo);
			assertFalse(demo.contains("100%"), demo);
			// The output may be missing or empty, but must hold no report.
			assertTrue(!Files.exists(out) || Files.size(out) == 0, limit);
		}
	}

	@Test
	void zeroMemoryLimitRunsWithTheDefault() throws Exception {
		String match = dna(300), query = fasta("q", dna(200) + match + dna(200)), subject = fasta("s", dna(400) + match);
		String out = dir.resolve("out.txt").toString(), zero = dir.resolve("zero.txt").toString();
		run("-phn", "-i", query, "-j", subject, "-b", "2", "-a", "1", "-P", "-o", out);
		// -m 0 must give the same report as leaving -m out.
		run("-phn", "-i", query, "-j", subject, "-b", "2", "-a", "1", "-P", "-o", zero, "-m", "0");
		assertEquals(1, rows(read(out)).size(), read(out));
		assertEquals(read(out), read(zero));
	}

	@Test
	void unwritableOutputIsReportedWithItsCause() throws Exception {
		String small = fasta("small", dna(200));
		Files.createDirectories(dir.resolve("outdir"));
		for (String program : new String[] {"-phn", "-tph"}) {
			// A directory given as the output path cannot be opened for writing.
			String console = run(program, "-i", small, "-j", small, "-a", "1", "-o", dir.resolve("outdir").toString(), "-P");
			assertTrue(console.contains("FileNotFoundException") && !console.contains("NullPointerException"), console);
			assertFalse(console.contains("0%"), console); // -P turns the meter off in both consoles, not the errors
		}
	}

	@Test
	void badValueIsReported() throws Exception {
		String small = fasta("small", dna(100));
		String console = run("-phn", "-i", small, "-j", small, "-S", "7");
		assertTrue(console.contains("Invalid value after parameter -S"), console);
	}
}
