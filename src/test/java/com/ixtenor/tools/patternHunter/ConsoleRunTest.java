package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the programs as their users do (jobs J1-J4, J6). A run ends in System.exit, so each one is a
 * separate process started in a temporary working directory; its UninstallerData folder makes
 * AppHomeLocator put temp/ and index/ there.
 */
class ConsoleRunTest {

	@TempDir
	Path dir;

	private final Random random = new Random(7);

	private String dna(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	private static String reverseComplement(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = s.length() - 1; i >= 0; i--)
			sb.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return sb.toString();
	}

	private String fasta(String name, String sequence) throws Exception {
		StringBuilder sb = new StringBuilder(">" + name + " test sequence\n");
		for (int i = 0; i < sequence.length(); i += 60)
			sb.append(sequence, i, Math.min(sequence.length(), i + 60)).append('\n');
		Path file = dir.resolve(name + ".fa");
		Files.writeString(file, sb);
		return file.toString();
	}

	private String run(String... args) throws Exception {
		return run(dir, args);
	}

	/** Runs PatternHunter with the arguments in dir and returns stdout and stderr together. */
	static String run(Path dir, String... args) throws Exception {
		Files.createDirectories(dir.resolve("UninstallerData"));
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PatternHunter.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
		return Files.readString(dir.resolve("console.txt"));
	}

	private String read(String file) throws Exception {
		return Files.readString(Path.of(file));
	}

	@Test
	void dispatcherRunsTheConsoleItsFlagNames() throws Exception {
		String none = run();
		assertTrue(none.contains("Usage: PatternHunter  -phn/-tph"), none);
		String phn = run("-phn");
		assertTrue(phn.contains("This software is licensed for non-commercial use only."), phn);
		assertTrue(phn.contains("PHunter arguments:") && phn.contains("-phmaski"), phn);
		assertFalse(phn.contains("TransPHunter"), phn);
		String tph = run("x", "-tph");
		assertTrue(tph.contains("TransPHunter arguments:") && tph.contains("-ip"), tph);
	}

	@ParameterizedTest
	@ValueSource(ints = {0, 1, 2})
	void nucleotideRunFindsBothStrandsInEachFormat(int format) throws Exception {
		String query = dna(1200);
		String subject = dna(500) + query.substring(100, 400) + dna(500)
				+ reverseComplement(query.substring(700, 1000)) + dna(500);
		String out = dir.resolve("out.txt").toString();
		String console = run("-phn", "-i", fasta("q", query), "-j", fasta("s", subject), "-o", out,
				"-b", "" + format, "-a", "1");
		assertTrue(console.contains("100%"), console);
		String report = read(out);
		if (format == 0) {
			assertTrue(report.contains("Strand = Plus / Plus"), report);
			assertTrue(report.contains("Strand = Plus / Minus") || report.contains("Strand = Minus / Plus"), report);
		} else if (format == 1) {
			// a hit's header is index:(query start,subject start), a minus-strand start negative
			assertTrue(report.matches("(?s).*\\n\\d+:\\(\\d+,\\d+\\).*"), report);
			assertTrue(report.matches("(?s).*\\n\\d+:\\((-\\d+,\\d+|\\d+,-\\d+)\\).*"), report);
		} else {
			assertTrue(report.contains("# Fields: Query id, Subject id"), report);
			List<String> rows = report.lines().filter(l -> !l.startsWith("#") && !l.isBlank()).toList();
			assertEquals(2, rows.size(), report);
			int forward = 0, reverse = 0;
			for (String row : rows) {
				String[] f = row.split("\\s*\\t+\\s*");
				boolean sameDirection = (Integer.parseInt(f[6]) < Integer.parseInt(f[7]))
						== (Integer.parseInt(f[8]) < Integer.parseInt(f[9]));
				if (sameDirection) forward++; else reverse++;
			}
			assertEquals(1, forward, report);
			assertEquals(1, reverse, report);
		}
	}

	@Test
	void maskedQueryLettersDoNotAlign() throws Exception {
		String match = dna(300);
		String subject = fasta("s", dna(400) + match + dna(400));
		String out = dir.resolve("out.txt").toString();

		// -mi: a lowercase copy of the match is masked
		String lower = fasta("lower", dna(300) + match.toLowerCase() + dna(300));
		String quiet = run("-phn", "-i", lower, "-j", subject, "-o", out, "-a", "1", "-P");
		assertTrue(read(out).contains("Score ="), read(out));
		assertFalse(quiet.contains("0%"), quiet); // -P: no progress meter, the report is still written
		assertTrue(run("-phn", "-i", lower, "-j", subject, "-o", out, "-a", "1", "-mi").contains("100%"));
		assertFalse(read(out).contains("Score ="), read(out));

		// -phmaski: the internal repeat masker masks a tandem repeat, and caches its mask beside the input
		String repeat = "ACGTTGCAAT".repeat(30);
		String tandem = fasta("tandem", dna(400) + repeat + dna(400));
		String repeats = fasta("repeats", dna(400) + repeat + dna(400));
		run("-phn", "-i", tandem, "-j", repeats, "-o", out, "-a", "1");
		assertTrue(read(out).contains("Score ="), read(out));
		assertTrue(run("-phn", "-i", tandem, "-j", repeats, "-o", out, "-a", "1", "-phmaski").contains("100%"));
		assertFalse(read(out).contains("Score ="), read(out));
		assertTrue(dir.toFile().list((d, n) -> n.startsWith("tandem.fa.") && n.contains(".phmask")).length > 0);
	}

	@Test
	void translatedRunFindsPlantedCodingMatch() throws Exception {
		String aminoAcids = "ACDEFGHIKLMNPQRSTVWY";
		String[] codons = {"GCT", "TGT", "GAT", "GAA", "TTT", "GGT", "CAT", "ATT", "AAA", "CTG",
				"ATG", "AAT", "CCG", "CAG", "CGT", "AGC", "ACC", "GTG", "TGG", "TAT"};
		StringBuilder protein = new StringBuilder(), coding = new StringBuilder();
		for (int i = 0; i < 120; i++) {
			int a = random.nextInt(20);
			protein.append(aminoAcids.charAt(a));
			coding.append(codons[a]);
		}
		String out = dir.resolve("out.txt").toString();
		String console = run("-tph", "-ip", fasta("p", protein.toString()),
				"-j", fasta("g", dna(600) + coding + dna(600)), "-o", out, "-a", "1");
		String report = read(out);
		// the whole protein against its coding copy, which starts at letter 601 of the subject
		assertTrue(report.contains("Identities = 120/120 (100%)"), console + report);
		assertTrue(report.contains("Sbjct: 601  " + coding.substring(0, 3) + " "), report);
	}

	@Test
	void gapLengthAndLocalLengthSurviveTheReset() throws Exception {
		// parsed in this JVM: initSearch resets the engine statics and writes the options back
		PHunterConsole nucleotide = new PHunterConsole();
		nucleotide.parseArguments(new String[] {"-L", "40"});
		nucleotide.initSearch();
		assertEquals(40, SearchEngine.maxGapLength);
		assertEquals(80, SearchEngine.retireDistance);
		TransPHunterConsole translated = new TransPHunterConsole();
		translated.parseArguments(new String[] {"-L", "30", "-l", "12"});
		translated.initSearch();
		assertEquals(30, PatternSearch.maxGapLen);
		assertEquals(60, PatternSearch.retireDistance);
		assertEquals(12, SearchParams.bitWidth);
	}

	@Test
	void summaryTableKeepsTheBestQueryOfEachHit() throws Exception {
		// J8: BlastSummarizer rewrites a -b 0 report as one row per hit: hit, query annotation, E-value, query id
		String a = dna(300), b = dna(120), c = dna(300);
		Path queries = dir.resolve("queries.fa"), subjects = dir.resolve("subjects.fa");
		Files.writeString(queries, Files.readString(Path.of(fasta("q1", dna(200) + a + dna(200))))
				+ Files.readString(Path.of(fasta("q2", dna(200) + b + dna(100) + c + dna(200)))));
		Files.writeString(subjects, Files.readString(Path.of(fasta("s1", dna(300) + a + dna(100) + b + dna(300))))
				+ Files.readString(Path.of(fasta("s2", dna(300) + c + dna(300)))));
		String out = dir.resolve("out.txt").toString();
		run("-phn", "-i", queries.toString(), "-j", subjects.toString(), "-o", out, "-a", "1", "-b", "0");
		assertTrue(read(out).contains("Query= q2"), read(out));

		new BlastSummarizer().summarize(out, 2);
		List<String> rows = read(out).lines().toList();
		assertTrue(rows.get(0).startsWith("Sequence Description") && rows.get(0).endsWith("Genbank ID"), rows.get(0));
		// s1 is hit by both queries: q1's 300 letters (E 0.0) beat q2's 120
		assertTrue(rows.stream().anyMatch(r -> r.matches(">s1 +test sequence \\(700 letters\\) +0\\.0 +q1")), read(out));
		assertTrue(rows.stream().anyMatch(r -> r.matches(">s2 +test sequence \\(920 letters\\) +0\\.0 +q2")), read(out));
		assertEquals(4, rows.size(), read(out));
	}

	@Test
	void trialLicenceRulesHold() throws Exception {
		String small = fasta("small", dna(500));
		// -a above the licence level (1) is reported and stops the nucleotide run
		String threads = run("-phn", "-i", small, "-j", small, "-a", "2");
		assertTrue(threads.contains("The maximum thread number by license is 1"), threads);
		assertFalse(threads.contains("100%"), threads);

		// more than 10,000,000 letters are refused
		StringBuilder big = new StringBuilder(">big\n");
		String line = dna(100);
		for (int i = 0; i < 100_001; i++)
			big.append(line).append('\n');
		Path bigFile = dir.resolve("big.fa");
		Files.writeString(bigFile, big);
		String demo = run("-phn", "-i", bigFile.toString(), "-j", small, "-a", "1", "-o", dir.resolve("out.txt").toString());
		assertTrue(demo.contains("Demo version can't process data over10000000"), demo);
		assertFalse(demo.contains("100%"), demo);
	}

	@Test
	void unwritableOutputIsReportedWithItsCause() throws Exception {
		String small = fasta("small", dna(200));
		Files.createDirectories(dir.resolve("outdir"));
		for (String program : new String[] {"-phn", "-tph"}) {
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
