package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.jalvetra.patternhunter.pipe.PipeCallee;

/** Translated searches through TransPHunterConsole: the options go through parseArguments, the search through search (initSearch, then PatternSearch). */
class PatternSearchTranslatedTest {
	/**
	 * Seed 1 gives 80 residues, whose coding sequence CDS has 240 bases.
	 */
	static final String P = protein(80, 1);
	static final String CDS = TestSupport.encode(P);

	@TempDir Path dir;
	/** What the engine sends down the pipe to the GUI (errors). */
	final StringWriter pipeOut = new StringWriter();
	final PipeCallee pipe = new PipeCallee() {
		@Override
		protected void initStreams() {
			writer = new PrintWriter(pipeOut);
			reader = new BufferedReader(new StringReader(""));
		}
	};

	static String protein(int n, long seed) {
		return TestSupport.letters(new Random(seed), TestSupport.AA, n);
	}

	static String dna(int n, long seed) {
		return TestSupport.dna(new Random(seed), n);
	}

	/** Every fifth residue replaced, so the copy scores lower than the original. */
	static String mutate(String p) {
		StringBuilder b = new StringBuilder(p);
		// Adding 7 mod 20 always changes the residue at positions 2, 7, 12 and so on.
		for (int i = 2; i < b.length(); i += 5) b.setCharAt(i, TestSupport.AA.charAt((TestSupport.AA.indexOf(b.charAt(i)) + 7) % 20));
		return b.toString();
	}

	String fasta(String name, String... records) throws Exception {
		return TestSupport.fasta(dir.resolve(name + ".fa"), records);
	}

	/** A console given the options after a few fixed ones, writing to out.txt; the statics its fields copy are reset first. */
	TransPHunterConsole console(String... options) {
		// Reset before construction, because the console copies these statics.
		PatternSearch.reset();
		SearchParams.resetDefaults();
		TransPHunterConsole console = new TransPHunterConsole();
		// The tests' options come after these, and a later -b 0 or -F 1000 takes the place of the
		// fixed value.
		console.parseArguments(Stream.concat(Stream.of("-As", "50", "-G", "11", "-E", "4", "-F", "10", "-s", "32", "-b", "2",
			"-a", "1", "-P", "-o", dir.resolve("out.txt").toString()), Stream.of(options)).toArray(String[]::new));
		console.pipe = pipe;
		console.progress = new ProgressTracker(0.0D, 1.0D);
		return console;
	}

	static SequenceFile[] files(String[] names) {
		return Arrays.stream(names).map(SequenceFile::new).toArray(SequenceFile[]::new);
	}

	/** Runs the search the options name; returns the report, or null when none was written. */
	String search(String... options) throws Exception {
		TransPHunterConsole console = console(options);
		console.search(files(console.fqNames), files(console.fsNames), null);
		Path out = dir.resolve("out.txt");
		return Files.exists(out) ? Files.readString(out) : null;
	}

	/** Tabular rows: ids, %id, length, mismatches, gap openings, q.start, q.end, s.start, s.end, E, bits. */
	static List<String[]> rows(String out) {
		List<String[]> rows = new ArrayList<>();
		for (String line : out.split("\n"))
			if (!line.startsWith("#") && !line.isBlank()) rows.add(Arrays.stream(line.split("\\t+")).map(String::trim).toArray(String[]::new));
		return rows;
	}

	static void assertRow(String[] row, int qs, int qe, int ss, int se) {
		// Columns 6 to 9 are q.start, q.end, s.start and s.end.
		assertArrayEquals(new int[] {qs, qe, ss, se}, new int[] {Integer.parseInt(row[6]),
			Integer.parseInt(row[7]), Integer.parseInt(row[8]), Integer.parseInt(row[9])}, String.join(" ", row));
	}

	static void assertEvalueOrder(List<String[]> rows) {
		for (int i = 1; i < rows.size(); i++)
			assertTrue(Double.parseDouble(rows.get(i - 1)[10]) <= Double.parseDouble(rows.get(i)[10]));
	}

	@Test
	void proteinQueryFindsItsCodingDnaOnTheMinusStrand() throws Exception {
		// full copy on the minus strand at 151..390, a weaker half copy on the plus strand at 451..600
		String q = fasta("q", P), s = fasta("s", dna(150, 2) + TestSupport.rc(CDS) + dna(60, 6)
			+ TestSupport.encode(mutate(P.substring(0, 50))) + dna(150, 3));
		List<String[]> rows = rows(search("-ip", q, "-j", s));
		assertEquals(2, rows.size());
		// A minus-strand hit has its subject start above its end.
		assertRow(rows.get(0), 1, 80, 390, 151);
		// 100% identity, length 80, 0 mismatches, 0 gap openings.
		assertEquals(List.of("100", "80", "0", "0"), List.of(rows.get(0)).subList(2, 6));
		assertRow(rows.get(1), 1, 50, 451, 600);
		assertEvalueOrder(rows);

		rows = rows(search("-ip", q, "-j", s, "-S", "2"));	// the reverse strand alone
		assertEquals(1, rows.size());
		assertRow(rows.get(0), 1, 80, 390, 151);

		String text = search("-ip", q, "-j", s, "-b", "0");
		assertTrue(text.contains("Strand = Plus / Minus"), text);
		assertTrue(text.contains("Strand = Plus / Plus"), text);
		assertTrue(text.indexOf("Plus / Minus") < text.indexOf("Plus / Plus"), text);
	}

	@Test
	void queryAlignsAsItDoesAloneWhenAnotherQueryRanBefore() throws Exception {
		// residues 1..9, then ten unrelated ones: too few seed hits on that weak start for the two-hit rule
		String subject = dna(150, 2) + TestSupport.encode(mutate(P.substring(0, 9)) + protein(10, 9) + mutate(P.substring(19)))
			+ dna(150, 3);
		List<String[]> rows = rows(search("-ip", fasta("q", P, P), "-j", fasta("s", subject)));
		assertEquals(2, rows.size());
		assertRow(rows.get(0), 20, 80, 208, 390);
		// the same query again, searched after the first one by the same worker
		assertEquals(List.of(rows.get(0)).subList(1, 12), List.of(rows.get(1)).subList(1, 12));
	}

	@Test
	void dnaQueryFindsTheProteinItEncodes() throws Exception {
		// full copy on the query's minus strand at 101..340, a weaker copy on its plus strand at 401..550
		String query = dna(100, 4) + TestSupport.rc(CDS) + dna(60, 6) + TestSupport.encode(mutate(P.substring(30))) + dna(100, 5);
		List<String[]> rows = rows(search("-i", fasta("q", query), "-jp", fasta("s", P)));
		assertEquals(2, rows.size());
		assertRow(rows.get(0), 340, 101, 1, 80);
		assertRow(rows.get(1), 401, 550, 31, 80);
		assertEvalueOrder(rows);
	}

	/** Every "Query:"/"Sbjct:" line of a -b 0 report shows the letters found between its two coordinates. */
	static void assertLinesShowTheSequences(String report, String query, String subject) {
		Matcher m = Pattern.compile("(Query|Sbjct): (\\d+) +(.*?) (\\d+)\n").matcher(report);
		int lines = 0;
		for (; m.find(); lines++) {
			String seq = m.group(1).equals("Query") ? query : subject;
			int from = Integer.parseInt(m.group(2)), to = Integer.parseInt(m.group(4));
			String shown = m.group(3).replaceAll("[ -]", "");
			assertEquals(from <= to ? seq.substring(from - 1, to) : TestSupport.rc(seq.substring(to - 1, from)), shown, m.group());
		}
		assertTrue(lines > 10, report);
	}

	@Test
	void frameshiftIsBridgedByTheFrameshiftCost() throws Exception {
		// one extra base after codon 40 puts the second half of the protein in another frame
		String subject = dna(600, 2) + CDS.substring(0, 120) + "A" + CDS.substring(120) + dna(150, 3);
		String p = fasta("p", P), s = fasta("s", subject);
		List<String[]> rows = rows(search("-ip", p, "-j", s));
		assertEquals(1, rows.size());
		assertRow(rows.get(0), 1, 80, 601, 841);
		// Length 81, no mismatches and one gap opening, which stands for the extra base.
		assertEquals(List.of("81", "0", "1"), List.of(rows.get(0)).subList(3, 6));

		String query = dna(50, 9) + CDS + dna(40, 8);
		String report = search("-i", fasta("q", query), "-j", s, "-b", "0");
		// The inserted base appears as a codon cell with two gaps.
		assertTrue(report.contains(" TCT CCG A-- TCT GCT "), report);
		assertLinesShowTheSequences(report, query, subject);

		rows = rows(search("-ip", p, "-j", s, "-F", "1000"));	// too dear to bridge, the halves stay apart
		assertEquals(2, rows.size());
		// Apart, the halves are 1..40 at 601..720 and 41..80 at 722..841.
		assertRow(rows.get(0), 41, 80, 722, 841);
		assertRow(rows.get(1), 1, 40, 601, 720);
		assertEvalueOrder(rows);
	}

	@Test
	void matrixFileReplacesBlosum62() throws Exception {
		// A header of 24 letters, then each row's letter with its 24 scores.
		String letters = "ARNDCQEGHILKMFPSTWYVBZX*";
		StringBuilder m = new StringBuilder("# match 6, mismatch -2\n ");
		for (char c : letters.toCharArray()) m.append("  ").append(c);
		for (char r : letters.toCharArray()) {
			m.append('\n').append(r);
			for (char c : letters.toCharArray()) m.append(r == c ? "  6" : " -2");
		}
		Path matrix = dir.resolve("match6.txt");
		Files.writeString(matrix, m + "\n");
		String q = fasta("q", P), s = fasta("s", dna(150, 2) + TestSupport.rc(CDS) + dna(150, 3));
		String blosum = search("-ip", q, "-j", s, "-b", "0");
		String own = search("-ip", q, "-j", s, "-b", "0", "-M", matrix.toString());
		assertTrue(own.contains("bits (480), Expect"), own);	// 80 identities at 6 each
		assertFalse(blosum.contains("bits (480), Expect"), blosum);
		assertTrue(blosum.contains("bits (487), Expect"), blosum);
	}

	@Test
	void missingMatrixFileStopsTheRun() throws Exception {
		assertNull(search("-ip", fasta("q", P), "-j", fasta("s", CDS), "-M", dir.resolve("none.txt").toString()));
		assertTrue(pipeOut.toString().contains("none.txt"), pipeOut.toString());
	}

	@Test
	void cancelledSearchLoadsNoMoreAndTheNextSearchReadsItsOwnFiles() throws Exception {
		// queries and subjects one record at a time; the user cancels before the first pair is searched
		TransPHunterConsole console = console("-ip", fasta("a", P, P), "-j", fasta("s", CDS, CDS), "-db", "0");
		console.showProgress = true;
		console.progress = new ProgressTracker(0.0D, 1.0D) {
			@Override
			public boolean isCancelled() {
				return true;
			}
		};
		console.search(files(console.fqNames), files(console.fsNames), null);
		// If the second record had been loaded, the title would be s1.
		assertEquals("s0 test", PatternSearch.seq2.getTitleAt(0));	// the second subject was not loaded
		List<String[]> rows = rows(search("-ip", fasta("q", P), "-j", fasta("t", CDS)));
		// The titles come from t.fa, not from s.fa left over by the cancelled search.
		assertEquals(List.of("q0 test", "t0 test"), List.of(rows.get(0)).subList(0, 2));
	}

	@Test
	void cloneOfAnRnaSequenceStillPrintsU() throws Exception {
		NucleotideSequence rna = new NucleotideSequence();
		rna.readRecords(new BufferedInputStream(new ByteArrayInputStream(">r\nAUGGCUUAA\n".getBytes())), false, 100);
		assertEquals("AUG", rna.codonString(0));
		assertEquals("AUG", ((NucleotideSequence) rna.clone()).codonString(0));
	}

	@Test
	void indexRunGroupsHitsBySequenceNumberAndOffsetsStarts() throws Exception {
		String q = fasta("q", P), s = fasta("s", dna(30, 2) + CDS, dna(60, 3) + CDS), out = dir.resolve("hits").toString();
		// as a partitioned run sets up a job (initSearch, then runSearch): query number 7, subjects numbered from
		// 100, 1000 letters before this subject partition
		TransPHunterConsole console = console("-ip", q, "-j", s);
		console.initSearch();
		console.runSearch(new SequenceFile[] {new SequenceFile(q, 1, Files.size(Path.of(q)), 7, 0)},
			new SequenceFile[] {new SequenceFile(s, 1, Files.size(Path.of(s)), 100, 1000)}, out);
		IndexFile3 index = new IndexFile3(out);
		index.open();
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			AlignmentGroup g = index.createRecord();
			Hsp h = (Hsp) g.getAlignments().get(0);
			groups.add(g.getSeqXLength() + "/" + g.getSeqYLength() + " " + g.isTransDNA() + " "
				+ h.getQueryStart() + " " + h.getSubjectStart());
		}
		index.closeInput();
		// Sorted, so the check does not depend on the record order in the index.
		groups.sort(null);
		// The subject starts are offset by 1000: the 30 and 60 leading bases give 1031 and 1061.
		// The Y length carries the subject numbers 100 and 101.
		assertEquals(List.of("7/100 true 1 1031", "7/101 true 1 1061"), groups);
	}
}
