package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Issue 8 (job J5): partitioned runs (-m 1, an input just over one megabyte) through the program, as its users start
 * it. Each run is a separate process (it ends in System.exit) in a working directory holding UninstallerData, so
 * AppHomeLocator puts temp/ and index/ there. The reports are reduced to "query subject qStart qEnd sStart sEnd"
 * lines (a start above its end is the minus strand) and compared with the in-memory -b 2 run of the same input.
 */
class PartitionedRunTest {
	static final String AA = "ACDEFGHIKLMNPQRSTVWY";
	static final String[] CODON = {"GCT", "TGT", "GAT", "GAA", "TTT", "GGT", "CAT", "ATT", "AAA", "CTG",
		"ATG", "AAT", "CCG", "CAG", "CGT", "AGC", "ACC", "GTG", "TGG", "TAT"};

	@TempDir
	static Path dir;

	static final Random random = new Random(5);
	static String query, query2, subject;
	static Set<String> reference;

	static String letters(String alphabet, int n) {
		StringBuilder b = new StringBuilder(n);
		for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return b.toString();
	}

	static String rc(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) b.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return b.toString();
	}

	/** Writes name.fa with records named name0, name1, ... */
	static String fasta(String name, String... seqs) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < seqs.length; r++) {
			b.append('>').append(name).append(r).append(" planted\n");
			for (int i = 0; i < seqs[r].length(); i += 60) b.append(seqs[r], i, Math.min(seqs[r].length(), i + 60)).append('\n');
		}
		Files.writeString(dir.resolve(name + ".fa"), b);
		return dir.resolve(name + ".fa").toString();
	}

	/** Runs PatternHunter with -a 1 in dir and returns what it printed. */
	static String console(String... args) throws Exception {
		String console = ConsoleRunTest.run(dir, Stream.concat(Stream.of(args), Stream.of("-a", "1")).toArray(String[]::new));
		assertFalse(console.contains("Exception"), console);
		return console;
	}

	/** Runs PatternHunter with -o out and returns the report. */
	static String run(String out, String... args) throws Exception {
		String console = console(Stream.concat(Stream.of(args), Stream.of("-o", out)).toArray(String[]::new));
		assertTrue(console.endsWith("\n 100%\n"), console);
		return Files.readString(dir.resolve(out));
	}

	/** The HSPs of a -b 2 report, in report order, whose bit score shows a planted match (random ones stay far below 100). */
	static List<String> tabular(String report) {
		List<String> hits = new ArrayList<>();
		for (String line : report.split("\n")) {
			String[] f = line.split("\t+");
			if (!line.startsWith("#") && f.length == 12 && Double.parseDouble(f[11].trim()) > 100)
				hits.add(String.join(" ", f[0].split(" ")[0], f[1].split(" ")[0], f[6].trim(), f[7].trim(), f[8].trim(), f[9].trim()));
		}
		return hits;
	}

	static final Pattern NAME = Pattern.compile("^(?:Query= ?|Database= ?|>)([a-z]*([qs])\\d+)"), BITS = Pattern.compile("(?m)^ Score = +([\\d.]+) bits \\(\\d+\\)"),
			ROW = Pattern.compile("^(Query|Sbjct): +(\\d+) .* (\\d+)$"), SUMMARY = Pattern.compile("^\\d+:\\((-?\\d+),(-?\\d+)\\)<(\\d+),(\\d+)>");

	/**
	 * The HSPs of a -b 0 or -b 1 report, in report order. Names come from the section lines (Query=, Database=, >name: query records are
	 * q0, qq0 or tq0.., subject records s0.. or ts0..); -b 0 coordinates from the first and last Query:/Sbjct: lines of an HSP; -b 1 from
	 * "n:(qs,ss)<ql,sl>", whose starts are 0-based and, on the minus strand, negative and counted from the end.
	 */
	static List<String> pairwise(String report) {
		List<String> hits = new ArrayList<>();
		String[] name = new String[2];
		long[] hsp = null;
		boolean strong = false;
		for (String line : (report + "\n Score = 0 bits (0)").split("\n")) {
			Matcher m;
			if ((m = NAME.matcher(line)).find() || (m = BITS.matcher(line)).find() || (m = SUMMARY.matcher(line)).find()) {
				if (hsp != null && strong) hits.add(name[0] + " " + name[1] + " " + hsp[0] + " " + hsp[1] + " " + hsp[2] + " " + hsp[3]);
				hsp = null;
			}
			if ((m = NAME.matcher(line)).find()) name[m.group(2).equals("q") ? 0 : 1] = m.group(1);
			else if ((m = BITS.matcher(line)).find()) strong = Double.parseDouble(m.group(1)) > 100;
			else if ((m = SUMMARY.matcher(line)).find()) {
				long q = Long.parseLong(m.group(1)), s = Long.parseLong(m.group(2)), ql = Long.parseLong(m.group(3));
				hsp = new long[] {q >= 0 ? q + 1 : -q, q >= 0 ? q + ql : -q - ql + 1, s + 1, s + Long.parseLong(m.group(4))};
				strong = ql > 100;
			} else if ((m = ROW.matcher(line)).find()) {
				int side = m.group(1).equals("Query") ? 0 : 2;
				if (hsp == null) hsp = new long[] {-1, 0, -1, 0};
				if (hsp[side] < 0) hsp[side] = Long.parseLong(m.group(2));
				hsp[side + 1] = Long.parseLong(m.group(3));
			}
		}
		return hits;
	}

	static void assertNoWorkFiles() {
		String[] left = dir.resolve("temp").toFile().list();
		assertNotNull(left, "temp/ was not used");
		assertEquals(List.of(), Arrays.asList(left));
	}

	/**
	 * Query: a file with one sequence longer than the limit (split inside it) and a file with a short one; subject: two
	 * records. Matches are planted on both strands in both chunks of the long sequence and in the short one.
	 */
	@BeforeAll
	static void plantAndRunInMemory() throws Exception {
		String[] planted = new String[5];
		for (int i = 0; i < planted.length; i++) planted[i] = letters("ACGT", 300);
		StringBuilder big = new StringBuilder(letters("ACGT", 1_050_000)), small = new StringBuilder(letters("ACGT", 30_000));
		big.replace(200_000, 200_300, planted[0]).replace(700_000, 700_300, rc(planted[1])).replace(1_040_000, 1_040_300, planted[2]);
		small.replace(5_000, 5_300, planted[3]).replace(20_000, 20_300, rc(planted[4]));
		query = fasta("q", big.toString());
		query2 = fasta("qq", small.toString());
		subject = fasta("s", letters("ACGT", 1000) + planted[0] + letters("ACGT", 800) + planted[3] + letters("ACGT", 500),
				letters("ACGT", 700) + planted[1] + letters("ACGT", 900) + planted[4] + letters("ACGT", 600) + planted[2]);
		assertTrue(new File(query).length() > 1 << 20);
		reference = new TreeSet<>(tabular(run("memory.txt", "-phn", "-i", query, query2, "-j", subject, "-b", "2")));
		assertEquals(5, reference.size(), reference.toString());
		assertFalse(dir.resolve("index").toFile().exists(), "the in-memory run indexes nothing");
	}

	static Stream<Arguments> formats() {
		return Stream.of(0, 1, 2).flatMap(b -> Stream.of(0, 1, 2, 3).map(db -> Arguments.of(b, db)));
	}

	@ParameterizedTest(name = "-b {0} -db {1}")
	@MethodSource("formats")
	void nucleotideRunReportsThePlantedMatchesInEachFormat(int b, int db) throws Exception {
		String report = run("phn" + b + db + ".txt", "-phn", "-i", query, query2, "-j", subject, "-m", "1", "-b", "" + b, "-db", "" + db);
		// the format chosen by -b survives the jobs (dispatchJobs resets it for each)
		assertEquals(b == 1, report.contains("\n1:("), report);
		List<String> hits = b == 2 ? tabular(report) : pairwise(report);
		assertEquals(reference, new TreeSet<>(hits), report);
		assertEquals(reference.size(), hits.size(), report);
		// the sections follow the sort: -db 0 by query and subject, 1 by subject, 2 by query (3 by score)
		List<String> keys = hits.stream().map(h -> db == 0 ? h.substring(0, h.indexOf(' ', h.indexOf(' ') + 1))
				: h.split(" ")[db == 1 ? 1 : 0]).toList();
		if (db < 3) assertEquals(keys.stream().sorted().toList(), keys, report);
		assertNoWorkFiles();
	}

	/** The sorted " Score = b bits (raw)" parts of the planted HSPs of a -b 0 report. */
	static List<String> scores(String report) {
		return BITS.matcher(report).results().filter(m -> Double.parseDouble(m.group(1)) > 100).map(m -> m.group()).sorted().toList();
	}

	@Test
	void reportToStandardOutputHasTheInMemoryScoresAndEndsWithTheProgress() throws Exception {
		String console = console("-phn", "-i", query, query2, "-j", subject, "-m", "1", "-b", "0");
		assertTrue(console.stripTrailing().endsWith(" 100%"), console);
		String report = console.replaceAll("(?m)^ *\\d+%\\.*", "");
		assertEquals(reference, new TreeSet<>(pairwise(report)), console);
		assertNoWorkFiles();
		// the hit files keep the raw score the reports print, unscaled as in memory
		assertEquals(scores(run("memory0.txt", "-phn", "-i", query, query2, "-j", subject, "-b", "0")), scores(report));
	}

	@Test
	void translatedRunReportsThePlantedMatchesAndReusesTheIndex() throws Exception {
		// two proteins, coded on the plus and the minus strand of a genome just over one megabyte (the subject)
		String[] protein = {letters(AA, 100), letters(AA, 100)}, coding = new String[2];
		for (int p = 0; p < 2; p++) {
			StringBuilder b = new StringBuilder();
			for (char c : protein[p].toCharArray()) b.append(CODON[AA.indexOf(c)]);
			coding[p] = b.toString();
		}
		String proteins = fasta("tq", protein);
		String genome = fasta("ts", letters("ACGT", 300_000) + coding[0] + letters("ACGT", 240_000),
				letters("ACGT", 260_000) + rc(coding[1]) + letters("ACGT", 280_000));
		String[] args = {"-tph", "-ip", proteins, "-j", genome, "-b", "0", "-m", "1"};
		Set<String> memory = new TreeSet<>(tabular(run("tmemory.txt", "-tph", "-ip", proteins, "-j", genome, "-b", "2")));
		assertEquals(Set.of("tq0 ts0 1 100 300001 300300", "tq1 ts1 1 100 260300 260001"), memory);
		assertEquals(List.copyOf(memory), pairwise(run("tph.txt", args)));
		assertNoWorkFiles();

		// a second run reuses the FASTA indexes: they are not written again
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.resolve("index"))) {
			files = walk.filter(Files::isRegularFile).filter(p -> p.toString().contains(File.separator + "ts.fa.")).toList();
		}
		assertEquals(2, files.size(), files.toString());
		FileTime old = FileTime.fromMillis(1_000_000_000_000L);
		for (Path file : files) Files.setLastModifiedTime(file, old);
		assertEquals(List.copyOf(memory), pairwise(run("tph2.txt", args)));
		for (Path file : files) assertEquals(old, Files.getLastModifiedTime(file), file.toString());
		assertNoWorkFiles();
	}
}
