package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixtenor.tools.patternHunter.index.AlignmentGroup;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexFile3;
import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.jalvetra.patternhunter.pipe.PipeCallee;

/** Translated searches through PatternSearch, set up by TransPHunterConsole.initSearch as TransPHunterConsole.search does. */
class PatternSearchTranslatedTest {
	static final String AA = "ARNDCQEGHILKMFPSTWYV";
	static final String[] CODON = {"GCT", "CGT", "AAT", "GAT", "TGT", "CAA", "GAA", "GGT", "CAT", "ATT",
		"CTG", "AAA", "ATG", "TTT", "CCG", "TCT", "ACC", "TGG", "TAT", "GTT"};
	static final String P = protein(80, 1);
	static final String CDS = encode(P);

	@TempDir Path dir;
	/** What the engine sends down the pipe to the GUI (errors). */
	StringWriter pipeOut;

	static String protein(int n, long seed) {
		Random r = new Random(seed);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(AA.charAt(r.nextInt(20)));
		return b.toString();
	}

	/** Every fifth residue replaced, so the copy scores lower than the original. */
	static String mutate(String p) {
		StringBuilder b = new StringBuilder(p);
		for (int i = 2; i < b.length(); i += 5) b.setCharAt(i, AA.charAt((AA.indexOf(b.charAt(i)) + 7) % 20));
		return b.toString();
	}

	static String encode(String p) {
		StringBuilder b = new StringBuilder();
		for (char c : p.toCharArray()) b.append(CODON[AA.indexOf(c)]);
		return b.toString();
	}

	static String dna(int n, long seed) {
		Random r = new Random(seed);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append("ACGT".charAt(r.nextInt(4)));
		return b.toString();
	}

	static String revcomp(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) b.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return b.toString();
	}

	/** TransPHunterConsole.initSearch given its defaults as options (its fields copy the engine's, reset first). */
	@BeforeEach
	void initSearch() throws Exception {
		PatternSearch.reset();
		SearchParams.resetDefaults();
		TransPHunterConsole console = new TransPHunterConsole();
		console.parseArguments(new String[] {"-As", "50", "-G", "11", "-E", "4", "-F", "10", "-s", "32",
			"-b", "2", "-a", "1", "-P"});
		console.initSearch();
		pipeOut = new StringWriter();
		PatternSearch.logger = new PipeCallee() {
			@Override
			protected void initStreams() {
				writer = new PrintWriter(pipeOut);
				reader = new BufferedReader(new StringReader(""));
			}
		};
	}

	SequenceFile[] fasta(String name, String... records) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < records.length; i++) b.append(">" + name + i + "\n" + records[i] + "\n");
		Path f = dir.resolve(name + ".fa");
		Files.writeString(f, b.toString());
		return new SequenceFile[] {new SequenceFile(f.toString())};
	}

	String search(String query, boolean qProt, String subject, boolean sProt) throws Exception {
		PatternSearch.queryProtein = qProt;
		PatternSearch.subjectProtein = sProt;
		Path out = dir.resolve("out.txt");
		PatternSearch.searchToFile(fasta("q", query), fasta("s", subject), out.toString());
		return Files.exists(out) ? Files.readString(out) : null;
	}

	/** Tabular rows: ids, %id, length, mismatches, gap openings, q.start, q.end, s.start, s.end, E, bits. */
	static List<String[]> rows(String out) {
		List<String[]> rows = new ArrayList<>();
		for (String line : out.split("\n"))
			if (!line.startsWith("#") && !line.isBlank()) rows.add(line.trim().split("\\s+"));
		return rows;
	}

	static void assertRow(String[] row, int qs, int qe, int ss, int se) {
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
		String subject = dna(150, 2) + revcomp(CDS) + dna(60, 6) + encode(mutate(P.substring(0, 50))) + dna(150, 3);
		List<String[]> rows = rows(search(P, true, subject, false));
		assertEquals(2, rows.size());
		assertRow(rows.get(0), 1, 80, 390, 151);
		assertEquals(List.of("100", "80", "0", "0"), List.of(rows.get(0)).subList(2, 6));
		assertRow(rows.get(1), 1, 50, 451, 600);
		assertEvalueOrder(rows);

		initSearch();
		PatternSearch.strands = 2;	// -S 2: the reverse strand alone
		rows = rows(search(P, true, subject, false));
		assertEquals(1, rows.size());
		assertRow(rows.get(0), 1, 80, 390, 151);

		initSearch();
		SearchParams.tally = 0;
		String text = search(P, true, subject, false);
		assertTrue(text.contains("Strand = Plus / Minus"), text);
		assertTrue(text.contains("Strand = Plus / Plus"), text);
		assertTrue(text.indexOf("Plus / Minus") < text.indexOf("Plus / Plus"), text);
	}

	@Test
	void queryAlignsAsItDoesAloneWhenAnotherQueryRanBefore() throws Exception {
		// residues 1..9, then ten unrelated ones: too few seed hits on that weak start for the two-hit rule
		String subject = dna(150, 2) + encode(mutate(P.substring(0, 9)) + protein(10, 9) + mutate(P.substring(19)))
			+ dna(150, 3);
		PatternSearch.queryProtein = true;
		Path out = dir.resolve("out.txt");
		PatternSearch.searchToFile(fasta("q", P, P), fasta("s", subject), out.toString());
		List<String[]> rows = rows(Files.readString(out));
		assertEquals(2, rows.size());
		assertRow(rows.get(0), 20, 80, 208, 390);
		// the same query again, searched after the first one by the same worker
		assertEquals(List.of(rows.get(0)).subList(1, 12), List.of(rows.get(1)).subList(1, 12));
	}

	@Test
	void dnaQueryFindsTheProteinItEncodes() throws Exception {
		// full copy on the query's minus strand at 101..340, a weaker copy on its plus strand at 401..550
		String query = dna(100, 4) + revcomp(CDS) + dna(60, 6) + encode(mutate(P.substring(30))) + dna(100, 5);
		List<String[]> rows = rows(search(query, false, P, true));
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
			assertEquals(from <= to ? seq.substring(from - 1, to) : revcomp(seq.substring(to - 1, from)), shown, m.group());
		}
		assertTrue(lines > 10, report);
	}

	@Test
	void frameshiftIsBridgedByTheFrameshiftCost() throws Exception {
		// one extra base after codon 40 puts the second half of the protein in another frame
		String subject = dna(600, 2) + CDS.substring(0, 120) + "A" + CDS.substring(120) + dna(150, 3);
		List<String[]> rows = rows(search(P, true, subject, false));
		assertEquals(1, rows.size());
		assertRow(rows.get(0), 1, 80, 601, 841);
		assertEquals(List.of("81", "0", "1"), List.of(rows.get(0)).subList(3, 6));

		initSearch();
		SearchParams.tally = 0;
		String query = dna(50, 9) + CDS + dna(40, 8);
		String report = search(query, false, subject, false);
		assertTrue(report.contains(" TCT CCG A-- TCT GCT "), report);
		assertLinesShowTheSequences(report, query, subject);

		initSearch();
		SearchParams.offset = 1000;	// -F 1000: too dear to bridge, the halves stay apart
		rows = rows(search(P, true, subject, false));
		assertEquals(2, rows.size());
		assertRow(rows.get(0), 41, 80, 722, 841);
		assertRow(rows.get(1), 1, 40, 601, 720);
		assertEvalueOrder(rows);
	}

	@Test
	void matrixFileReplacesBlosum62() throws Exception {
		String letters = "ARNDCQEGHILKMFPSTWYVBZX*";
		StringBuilder m = new StringBuilder("# match 6, mismatch -2\n ");
		for (char c : letters.toCharArray()) m.append("  ").append(c);
		for (char r : letters.toCharArray()) {
			m.append('\n').append(r);
			for (char c : letters.toCharArray()) m.append(r == c ? "  6" : " -2");
		}
		Path matrix = dir.resolve("match6.txt");
		Files.writeString(matrix, m + "\n");
		String subject = dna(150, 2) + revcomp(CDS) + dna(150, 3);
		SearchParams.tally = 0;
		String blosum = search(P, true, subject, false);
		initSearch();
		SearchParams.tally = 0;
		PatternSearch.scoreMatrixPath = matrix.toString();	// -M
		String own = search(P, true, subject, false);
		assertTrue(own.contains("bits (480), Expect"), own);	// 80 identities at 6 each
		assertFalse(blosum.contains("bits (480), Expect"), blosum);
		assertTrue(blosum.contains("bits (487), Expect"), blosum);
	}

	@Test
	void missingMatrixFileStopsTheRun() throws Exception {
		PatternSearch.scoreMatrixPath = dir.resolve("none.txt").toString();
		search(P, true, CDS, false);
		assertFalse(Files.exists(dir.resolve("out.txt")));
		assertTrue(pipeOut.toString().contains("none.txt"), pipeOut.toString());
	}

	@Test
	void indexRunGroupsHitsBySequenceNumberAndOffsetsStarts() throws Exception {
		PatternSearch.queryProtein = true;
		Path q = dir.resolve("q.fa"), s = dir.resolve("s.fa"), out = dir.resolve("hits");
		Files.writeString(q, ">q\n" + P + "\n");
		Files.writeString(s, ">s0\n" + dna(30, 2) + CDS + "\n>s1\n" + dna(60, 3) + CDS + "\n");
		// query number 7, subjects numbered from 100, 1000 letters before this subject partition
		PatternSearch.searchToIndex(new SequenceFile[] {new SequenceFile(q.toString(), 1, Files.size(q), 7, 0)},
			new SequenceFile[] {new SequenceFile(s.toString(), 1, Files.size(s), 100, 1000)}, out.toString());
		IndexFile3 index = new IndexFile3(out.toString());
		index.open();
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			AlignmentGroup g = index.createRecord();
			Hsp h = (Hsp) g.getAlignments().get(0);
			groups.add(g.getSeqXLength() + "/" + g.getSeqYLength() + " " + g.isTransDNA() + " "
				+ h.getQueryStart() + " " + h.getSubjectStart());
		}
		index.closeInput();
		groups.sort(null);
		assertEquals(List.of("7/100 true 1 1031", "7/101 true 1 1061"), groups);
	}

	@Test
	void continuedRecordEndsAtTheNextHeader() throws Exception {
		Path f = dir.resolve("two.fa");
		Files.writeString(f, ">a\nACGTACGTACGTAC\n>b\nGGGG\n");
		SequenceReader reader = new SequenceReader(f.toString());
		NucleotideSequence2 seq = new NucleotideSequence2();
		assertTrue(reader.readSequence(seq, false, 10));	// a is cut after 10 letters
		reader.readSequence(seq, false, 1000);	// rest of a
		reader.readSequence(seq, false, 1000);	// b
		assertEquals(2, seq.countEntries());
		assertEquals(List.of("a", "b"), List.of(seq.getTitle(0), seq.getTitle(1)));
		assertEquals(List.of(14, 4), List.of(seq.getLength(0), seq.getLength(1)));
	}
}
