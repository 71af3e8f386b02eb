package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import com.jalvetra.util.NucleotideTripletMapper;

/**
 * Partitioned runs (-m 1, an input just over one megabyte) through the program, as its users start it, each
 * run a process of its own (TestSupport.run). The reports are reduced to "query subject qStart qEnd sStart sEnd" lines
 * (a start above its end is the minus strand) and compared with the in-memory -b 2 run of the same input, and every
 * alignment a -b 0 or -b 1 report shows is checked letter by letter against the records.
 */
class PartitionedRunTest {
	@TempDir
	static Path dir;

	/**
	 * The fixed seed makes the planted sequences and their background the same on every run, so
	 * the reference set and the expected counts stay stable.
	 */
	static final Random random = new Random(5);
	static String query, query2, subject;
	/** Every record written, by name. */
	static final Map<String, String> records = new HashMap<>();
	static Set<String> reference;

	static String letters(String alphabet, int n) {
		return TestSupport.letters(random, alphabet, n);
	}

	/** Writes name.fa with records named name0, name1, ... */
	static String fasta(String name, String... seqs) throws Exception {
		// Records are keyed as name plus index (q0, qq0, s1). These are the names that NAME
		// extracts from a report, which lets checkAlignments look up the letters.
		for (int r = 0; r < seqs.length; r++) records.put(name + r, seqs[r]);
		return TestSupport.fasta(dir.resolve(name + ".fa"), seqs);
	}

	/** Runs PatternHunter with -a 1 in dir and returns what it printed. */
	static String console(String... args) throws Exception {
		// "-a 1" goes after the caller's options.
		String console = TestSupport.run(dir, Stream.concat(Stream.of(args), Stream.of("-a", "1")).toArray(String[]::new));
		assertFalse(console.contains("Exception"), console);
		return console;
	}

	/** Runs PatternHunter with -o out and returns the report. */
	static String run(String out, String... args) throws Exception {
		String console = console(Stream.concat(Stream.of(args), Stream.of("-o", out)).toArray(String[]::new));
		// A run that finishes prints " 100%" last, so any other ending means it stopped early.
		assertTrue(console.endsWith("\n 100%\n"), console);
		return Files.readString(dir.resolve(out));
	}

	/** The HSPs of a -b 2 report, in report order, whose bit score shows a planted match (random ones stay far below 100). */
	static List<String> tabular(String report) {
		List<String> hits = new ArrayList<>();
		for (String line : report.split("\n")) {
			String[] f = line.split("\t+");
			// Rows without all 12 columns are skipped. Fields 6 to 9 are qStart, qEnd, sStart and
			// sEnd, and only the first word of each id is kept.
			if (!line.startsWith("#") && f.length == 12 && Double.parseDouble(f[11].trim()) > 100)
				hits.add(String.join(" ", f[0].split(" ")[0], f[1].split(" ")[0], f[6].trim(), f[7].trim(), f[8].trim(), f[9].trim()));
		}
		return hits;
	}

	/**
	 * In NAME, group 2 is the last letter before the digits: qq0 and tq0 give q, and ts0 gives s.
	 */
	static final Pattern NAME = Pattern.compile("^(?:Query= ?|Database= ?|>)([a-z]*([qs])\\d+)"), BITS = Pattern.compile("(?m)^ Score = +([\\d.]+) bits \\(\\d+\\)"),
			ROW = Pattern.compile("^(Query|Sbjct): +(\\d+) .* (\\d+)$"), SUMMARY = Pattern.compile("^\\d+:\\((-?\\d+),(-?\\d+)\\)<(\\d+),(\\d+)>");

	/**
	 * The HSPs of a -b 0 or -b 1 report, in report order. Names come from the section lines (Query=, Database=, >name: a query record's
	 * name ends in q and its number, a subject record's in s); -b 0 coordinates from the first and last Query:/Sbjct: lines of an HSP; -b 1 from
	 * "n:(qs,ss)<ql,sl>", whose starts are 0-based and, on the minus strand, negative and counted from the end.
	 */
	static List<String> pairwise(String report) {
		List<String> hits = new ArrayList<>();
		String[] name = new String[2];
		long[] hsp = null;
		boolean strong = false;
		// The appended score line closes the last HSP, so the loop records it like the others.
		for (String line : (report + "\n Score = 0 bits (0)").split("\n")) {
			Matcher m;
			// Any name, score or summary line ends the open HSP. The HSP is kept only if its score
			// counted as strong.
			if ((m = NAME.matcher(line)).find() || (m = BITS.matcher(line)).find() || (m = SUMMARY.matcher(line)).find()) {
				if (hsp != null && strong) hits.add(name[0] + " " + name[1] + " " + hsp[0] + " " + hsp[1] + " " + hsp[2] + " " + hsp[3]);
				hsp = null;
			}
			if ((m = NAME.matcher(line)).find()) name[m.group(2).equals("q") ? 0 : 1] = m.group(1);
			else if ((m = BITS.matcher(line)).find()) strong = Double.parseDouble(m.group(1)) > 100;
			else if ((m = SUMMARY.matcher(line)).find()) {
				long q = Long.parseLong(m.group(1)), s = Long.parseLong(m.group(2)), ql = Long.parseLong(m.group(3));
				// Forward example: q=199 and ql=300 give 200..499. Minus example: q=-390 and
				// ql=240 give 390..151. The subject is always forward, from s+1 to s+sl.
				hsp = new long[] {q >= 0 ? q + 1 : -q, q >= 0 ? q + ql : -q - ql + 1, s + 1, s + Long.parseLong(m.group(4))};
				// Here the length decides, not bits. Plants are at least 300 letters long.
				strong = ql > 100;
			} else if ((m = ROW.matcher(line)).find()) {
				int side = m.group(1).equals("Query") ? 0 : 2;
				// -1 marks a start not yet seen. The first row sets the start, and every later row
				// moves the end.
				if (hsp == null) hsp = new long[] {-1, 0, -1, 0};
				if (hsp[side] < 0) hsp[side] = Long.parseLong(m.group(2));
				hsp[side + 1] = Long.parseLong(m.group(3));
			}
		}
		return hits;
	}

	static void assertNoWorkFiles() {
		String[] left = dir.resolve("temp").toFile().list();
		// list() returns null when temp/ does not exist.
		assertNotNull(left, "temp/ was not used");
		assertEquals(List.of(), Arrays.asList(left));
	}

	/**
	 * Query: a file with one sequence longer than the limit (split inside it) and a file with a short one; subject: two
	 * records. Matches are planted on both strands in both chunks of the long sequence and in the short one.
	 */
	@BeforeAll
	static void plantAndRunInMemory() throws Exception {
		// of five lengths, so that each scores differently
		String[] planted = new String[5];
		for (int i = 0; i < planted.length; i++) planted[i] = letters("ACGT", 300 + 40 * i);
		StringBuilder big = new StringBuilder(letters("ACGT", 1_050_000)), small = new StringBuilder(letters("ACGT", 30_000));
		// Each plant is exactly as long as the span it replaces (300, 340, 380), so the sequence
		// keeps its 1,050,000 letters, which is over the one-megabyte limit.
		big.replace(200_000, 200_300, planted[0]).replace(700_000, 700_340, TestSupport.rc(planted[1])).replace(1_040_000, 1_040_380, planted[2]);
		small.replace(5_000, 5_420, planted[3]).replace(20_000, 20_460, TestSupport.rc(planted[4]));
		query = fasta("q", big.toString());
		query2 = fasta("qq", small.toString());
		subject = fasta("s", letters("ACGT", 1000) + planted[0] + letters("ACGT", 800) + planted[3] + letters("ACGT", 500),
				letters("ACGT", 700) + planted[1] + letters("ACGT", 900) + planted[4] + letters("ACGT", 600) + planted[2]);
		// The reference is the run without -m, so nothing is partitioned.
		reference = new TreeSet<>(tabular(run("memory.txt", "-phn", "-i", query, query2, "-j", subject, "-b", "2")));
		// There are five plants, so there must be exactly five strong HSPs.
		assertEquals(5, reference.size(), reference.toString());
		assertFalse(dir.resolve("index").toFile().exists(), "the in-memory run indexes nothing");
	}

	static Stream<Arguments> formats() {
		// Every -b format is crossed with every -db sort, giving 12 runs.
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
		// Comparing sets would hide a hit reported twice; comparing sizes catches it.
		assertEquals(reference.size(), hits.size(), report);
		// the sections follow the sort: -db 0 by query and subject, 1 by subject, 2 by query, 3 by score (the longest
		// plant first)
		List<String> keys = hits.stream().map(h -> db == 3 ? "" + (10_000_000 - length(h)) : db == 0
				? h.substring(0, h.indexOf(' ', h.indexOf(' ') + 1)) : h.split(" ")[db == 1 ? 1 : 0]).toList();
		assertEquals(keys.stream().sorted().toList(), keys, report);
		// Every hit shows at least one alignment block.
		if (b < 2) assertTrue(checkAlignments(report, false, false) >= reference.size(), report);
		if (b == 0) assertTrue(report.contains(" Strand = Plus / Plus") && report.contains(" Strand = Minus / Plus"), report);
		assertNoWorkFiles();
	}

	/** The query length of a "query subject qStart qEnd sStart sEnd" hit. */
	static long length(String hit) {
		String[] f = hit.split(" ");
		// Example: qStart 390 and qEnd 151 give 240.
		return Math.abs(Long.parseLong(f[3]) - Long.parseLong(f[2])) + 1;
	}

	/** The sorted " Score = b bits (raw)" parts of the planted HSPs of a -b 0 report. */
	static List<String> scores(String report) {
		// Sorted, so the order of the report does not matter.
		return BITS.matcher(report).results().filter(m -> Double.parseDouble(m.group(1)) > 100).map(m -> m.group()).sorted().toList();
	}

	@Test
	void reportToStandardOutputHasTheInMemoryScoresAndEndsWithTheProgress() throws Exception {
		// the short query named by a relative path through ".." (UninstallerData is a folder in dir)
		String console = console("-phn", "-i", query, "UninstallerData/../qq.fa", "-j", subject, "-m", "1", "-b", "0");
		assertTrue(console.stripTrailing().endsWith(" 100%"), console);
		// Removes the progress percentages mixed into the console output before it is parsed.
		String report = console.replaceAll("(?m)^ *\\d+%\\.*", "");
		assertEquals(reference, new TreeSet<>(pairwise(report)), console);
		assertNoWorkFiles();
		// the hit files keep the raw score the reports print, unscaled as in memory
		assertEquals(scores(run("memory0.txt", "-phn", "-i", query, query2, "-j", subject, "-b", "0")), scores(report));
	}

	@Test
	void translatedRunReportsThePlantedMatchesAndReusesTheIndex() throws Exception {
		// two proteins, coded on the plus and the minus strand of a genome just over one megabyte (the subject)
		String[] protein = {letters(TestSupport.AA, 100), letters(TestSupport.AA, 100)};
		String proteins = fasta("tq", protein);
		String genome = fasta("ts", letters("ACGT", 300_000) + TestSupport.encode(protein[0]) + letters("ACGT", 240_000),
				letters("ACGT", 260_000) + TestSupport.rc(TestSupport.encode(protein[1])) + letters("ACGT", 280_000));
		String[] args = {"-tph", "-ip", proteins, "-j", genome, "-b", "0", "-m", "1"};
		Set<String> memory = new TreeSet<>(tabular(run("tmemory.txt", "-tph", "-ip", proteins, "-j", genome, "-b", "2")));
		// The 100-residue proteins code for 300 bases: 300001..300300 on plus, and on minus
		// 260001..260300 printed reversed.
		assertEquals(Set.of("tq0 ts0 1 100 300001 300300", "tq1 ts1 1 100 260300 260001"), memory);
		// List.copyOf keeps the sorted order of the TreeSet, so the report must list tq0 before
		// tq1.
		assertEquals(List.copyOf(memory), pairwise(run("tph.txt", args)));
		assertNoWorkFiles();

		// a second run reuses the FASTA indexes: they are not written again
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir.resolve("index"))) {
			// The separator in front of "ts.fa." keeps out files whose names only end in "ts.fa.".
			files = walk.filter(Files::isRegularFile).filter(p -> p.toString().contains(File.separator + "ts.fa.")).toList();
		}
		assertEquals(2, files.size(), files.toString());
		// A fixed past time. Rewriting an index file on the second run would change it.
		FileTime old = FileTime.fromMillis(1_000_000_000_000L);
		for (Path file : files) Files.setLastModifiedTime(file, old);
		assertEquals(List.copyOf(memory), pairwise(run("tph2.txt", args)));
		for (Path file : files) assertEquals(old, Files.getLastModifiedTime(file), file.toString());
		assertNoWorkFiles();
	}

	static Stream<Arguments> translatedFormats() {
		return Stream.of(true, false).flatMap(proteinQuery -> Stream.of(0, 1).map(b -> Arguments.of(proteinQuery, b)));
	}

	@ParameterizedTest(name = "protein query {0}, -b {1}")
	@MethodSource("translatedFormats")
	void translatedFrameshiftShowsEachLetterInItsReport(boolean proteinQuery, int b) throws Exception {
		// one extra base after codon 40 (a frameshift the -F cost bridges) puts gap codons in the alignment; the DNA
		// side is over the limit
		String protein = letters(TestSupport.AA, 90), cds = TestSupport.encode(protein);
		// 120 bases are 40 codons, so the extra A comes right after codon 40.
		String dna = letters("ACGT", 300) + cds.substring(0, 120) + "A" + cds.substring(120) + letters("ACGT", 1_050_000);
		String aa = letters(TestSupport.AA, 150) + protein + letters(TestSupport.AA, 100);
		String tag = b == 0 ? "" : "b"; // files of their own for each run
		String queryFile = proteinQuery ? fasta(tag + "pq", aa) : fasta(tag + "dq", dna);
		String subjectFile = proteinQuery ? fasta(tag + "ds", dna) : fasta(tag + "ps", aa);
		String report = run("frame.txt", "-tph", proteinQuery ? "-ip" : "-i", queryFile, proteinQuery ? "-j" : "-jp", subjectFile,
				"-F", "10", "-m", "1", "-b", "" + b);
		if (b == 0) assertTrue(report.contains(" Strand = Plus / Plus"), report);
		int checked = checkAlignments(report, proteinQuery, true);
		// In -b 0, a 90-residue alignment with gaps spans at least six blocks. In -b 1 it is one
		// HSP.
		assertTrue(b == 0 ? checked >= 6 : checked == 1, report);
		assertNoWorkFiles();
	}

	/** The sequence a line shows: seq[from..to] (1-based), reverse-complemented when numbered downwards. */
	static String expected(String seq, long from, long to) {
		// Example: from 390 to 151 is the reverse complement of seq.substring(150, 390).
		return from <= to ? seq.substring((int) from - 1, (int) to) : TestSupport.rc(seq.substring((int) to - 1, (int) from));
	}

	/** Checks one block of lines: letters against the sequences, and the translation and match columns. */
	static void checkBlock(List<String> lines, int col, String query, String subject, long[] q, long[] s, boolean
			proteinQuery, boolean translated) {
		// The first line of a block is the query and the last is the subject.
		String ql = lines.get(0).substring(col), sl = lines.get(lines.size() - 1).substring(col);
		if (q != null) {
			assertEquals(expected(query, q[0], q[1]), ql.replaceAll("[ \\-]", ""), lines.toString());
			assertEquals(expected(subject, s[0], s[1]), sl.replaceAll("[ \\-]", ""), lines.toString());
		}
		if (!translated) {
			String match = lines.get(1).substring(col);
			for (int i = 0; i < ql.length(); i++)
				assertEquals(ql.charAt(i) == sl.charAt(i) && ql.charAt(i) != '-', match.charAt(i) == '|', lines.toString());
			return;
		}
		// four-column cells: codon and separator on the nucleotide side, everything else under the codon's middle
		String codons = proteinQuery ? sl : ql, residues = proteinQuery ? ql : sl;
		String translation = lines.get(proteinQuery ? 2 : 1).substring(col), match = lines.get(proteinQuery ? 1 : 2).substring(col);
		// Codon k fills columns 4k to 4k+2, and its residue, translation and match sit in column
		// 4k+1.
		for (int k = 0; 4 * k + 3 <= codons.trim().length(); k++) {
			String codon = codons.substring(4 * k, 4 * k + 3);
			char residue = residues.charAt(4 * k + 1);
			// a codon holding a gap translates to a gap, which matches nothing
			if (codon.contains("-")) assertEquals("- ", "" + translation.charAt(4 * k + 1) + match.charAt(4 * k + 1), lines.toString());
			if (codon.contains("-") || residue == '-') continue;
			char aa = NucleotideTripletMapper.mapFirstTriplet(codon);
			assertEquals(aa, translation.charAt(4 * k + 1), lines.toString());
			// A match shows the residue letter itself.
			assertEquals(aa == residue, match.charAt(4 * k + 1) == residue, lines.toString());
		}
	}

	static int firstLetter(String line) {
		// Skips "Query: " (7 characters) and the number, then the spaces up to the first letter.
		int at = line.indexOf(' ', 7);
		while (line.charAt(at) == ' ') at++;
		return at;
	}

	/**
	 * Checks every alignment of a -b 0 report (the blocks "Query: n ... m" to "Sbjct: n ... m") or of a -b 1 report (an
	 * HSP's "n:(qs,ss)<ql,sl>..." line, then the unnumbered lines) against the records the report names; returns the
	 * number of blocks or HSPs.
	 */
	static int checkAlignments(String report, boolean proteinQuery, boolean translated) {
		List<String> lines = List.of(report.split("\n"));
		String query = null, subject = null;
		int per = translated ? 4 : 3, checked = 0;
		for (int i = 0; i < lines.size(); i++) {
			Matcher m = NAME.matcher(lines.get(i));
			if (m.find()) {
				if (m.group(2).equals("q")) query = records.get(m.group(1));
				else subject = records.get(m.group(1));
			} else if (lines.get(i).matches("Query: +\\d.*")) {
				int j = i;
				while (!lines.get(j).startsWith("Sbjct: ")) j++;
				List<String> block = new ArrayList<>();
				long[][] range = new long[2][];
				for (int k = i; k <= j; k++) {
					String line = lines.get(k);
					if (k == i || k == j) {
						String[] f = line.trim().split(" +");
						range[k == i ? 0 : 1] = new long[] {Long.parseLong(f[1]), Long.parseLong(f[f.length - 1])};
						// Drops the end coordinate so that only letters are left after col.
						line = line.substring(0, line.lastIndexOf(' '));
					}
					block.add(line);
				}
				// The smaller start is taken because a line can begin with a blank cell, such as a
				// residue under a codon's middle.
				int col = Math.min(firstLetter(block.get(0)), firstLetter(block.get(block.size() - 1)));
				checkBlock(block, col, query, subject, range[0], range[1], proteinQuery, translated);
				checked++;
				i = j;
			} else if (lines.get(i).matches("\\d+:\\(.*")) {
				// Splits on everything but digits and minus. The first piece is the HSP number,
				// and the next four are qs, ss, ql and sl.
				long[] f = Arrays.stream(lines.get(i).split("[^-0-9]+")).skip(1).limit(4).mapToLong(Long::parseLong).toArray();
				StringBuilder q = new StringBuilder(), s = new StringBuilder();
				// An HSP has 3 lines per block (query, match, subject), or 4 with the translation
				// line, until a blank line.
				for (i++; i < lines.size() && !lines.get(i).isEmpty(); i += per) {
					List<String> block = lines.subList(i, i + per);
					checkBlock(block, 0, query, subject, null, null, proteinQuery, translated);
					q.append(block.get(0));
					s.append(block.get(per - 1));
				}
				// the summary's starts are the HSP starts moved one step toward zero: 0-based forward, 1-based end reversed
				assertEquals(f[0] >= 0 ? expected(query, f[0] + 1, f[0] + f[2]) : expected(query, -f[0], -f[0] - f[2] + 1),
						q.toString().replaceAll("[ \\-]", ""));
				assertEquals(expected(subject, f[1] + 1, f[1] + f[3]), s.toString().replaceAll("[ \\-]", ""));
				checked++;
			}
		}
		return checked;
	}
}
