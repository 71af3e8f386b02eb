package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ixtenor.tools.patternHunter.index.SequenceFile;
import com.ixtenor.tools.patternHunter.report.CountedTabularReport;
import com.ixtenor.tools.patternHunter.report.FileHelper;
import com.ixtenor.tools.patternHunter.report.JobPlanner;
import com.ixtenor.tools.patternHunter.report.SearchJob;
import com.ixtenor.tools.patternHunter.report.SingleMatchSearch;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import com.jalvetra.util.NucleotideTripletMapper;

/**
 * Issue 6 (job J5): the -b 0 and -b 1 reports of a partitioned run, written from the hit file an engine made for a
 * job planned as AbstractPatternSearch.runSplitJobs plans it, with the engine set up as the consoles set it up.
 * In the package of the engines, whose settings are not public.
 */
class PartitionedReportTest {
	static final String AA = "ARNDCQEGHILKMFPSTWYV";
	static final String[] CODON = {"GCT", "CGT", "AAT", "GAT", "TGT", "CAA", "GAA", "GGT", "CAT", "ATT",
		"CTG", "AAA", "ATG", "TTT", "CCG", "TCT", "ACC", "TGG", "TAT", "GTT"};

	/** Kept reachable: a PipeCallee's finalizer closes the standard streams. */
	static final PipeCallee PIPE = new PipeCallee();

	@TempDir
	Path dir;

	final Random random = new Random(11);
	JobPlanner planner;

	String letters(String alphabet, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return b.toString();
	}

	static String encode(String protein) {
		StringBuilder b = new StringBuilder();
		for (char c : protein.toCharArray()) b.append(CODON[AA.indexOf(c)]);
		return b.toString();
	}

	static String rc(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) b.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return b.toString();
	}

	String fasta(String name, String seq) throws Exception {
		StringBuilder b = new StringBuilder(">" + name + "\n");
		for (int i = 0; i < seq.length(); i += 60) b.append(seq, i, Math.min(seq.length(), i + 60)).append('\n');
		Path file = dir.resolve(name + ".fa");
		Files.writeString(file, b);
		return file.toString();
	}

	String indexDir() {
		return dir.resolve("index") + File.separator;
	}

	/** Plans the run with AbstractPatternSearch's defaults (FASTA indexes included); returns the job. */
	SearchJob plan(String query, String subject) throws Exception {
		String qi = FileHelper.indexFileName(indexDir(), query), si = FileHelper.indexFileName(indexDir(), subject);
		planner = new JobPlanner(new String[] {query}, new String[] {qi}, new String[] {FileHelper.indexNameOf(qi)},
				new String[] {subject}, new String[] {si}, new String[] {FileHelper.indexNameOf(si)},
				dir.resolve("work").toString(), FileHelper.dataExtension(), 5000, 1024, Integer.MAX_VALUE, 1 << 20);
		planner.plan();
		assertEquals(1, planner.getJobs().size());
		return (SearchJob) planner.getJobs().get(0);
	}

	static SequenceFile[] files(List list) {
		return (SequenceFile[]) list.toArray(new SequenceFile[0]);
	}

	/** -b 0 (tabular false) or -b 1 report of -db 0, as AbstractPatternSearch builds them. */
	String report(boolean tabular, String hits, int queryMode, int subjectMode) throws Exception {
		StringWriter out = new StringWriter();
		List q = planner.getQueryNames(), s = planner.getSubjectNames();
		PrintWriter writer = new PrintWriter(out);
		(tabular ? new CountedTabularReport(hits, indexDir(), q, s, queryMode, subjectMode, false, null, "Query files",
				"Subject files", 70, 60, 67, 5, 0, writer)
				: new SingleMatchSearch(hits, indexDir(), q, s, queryMode, subjectMode, false, null, "Query files",
						"Subject files", 70, 60, 67, 5, 0, writer)).execute();
		return out.toString();
	}

	/** The sequence a line shows: seq[from..to] (1-based), reverse-complemented when numbered downwards. */
	static String expected(String seq, long from, long to) {
		return from <= to ? seq.substring((int) from - 1, (int) to) : rc(seq.substring((int) to - 1, (int) from));
	}

	/** Checks one block of lines: letters against the sequences, and the translation and match columns. */
	static void checkBlock(List<String> lines, int col, String query, String subject, long[] q, long[] s, boolean
			proteinQuery, boolean translated) {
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
		for (int k = 0; 4 * k + 3 <= codons.trim().length(); k++) {
			String codon = codons.substring(4 * k, 4 * k + 3);
			char residue = residues.charAt(4 * k + 1);
			// a codon holding a gap translates to a gap, which matches nothing
			if (codon.contains("-")) assertEquals("- ", "" + translation.charAt(4 * k + 1) + match.charAt(4 * k + 1), lines.toString());
			if (codon.contains("-") || residue == '-') continue;
			char aa = NucleotideTripletMapper.mapFirstTriplet(codon);
			assertEquals(aa, translation.charAt(4 * k + 1), lines.toString());
			assertEquals(aa == residue, match.charAt(4 * k + 1) == residue, lines.toString());
		}
	}

	/** Checks every alignment block of a -b 0 report ("Query: n ... m" to "Sbjct: n ... m"); returns their number. */
	static int checkPairwise(String report, String query, String subject, boolean proteinQuery, boolean translated) {
		String[] lines = report.split("\n");
		int blocks = 0;
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("Query: ")) continue;
			int j = i;
			while (!lines[j].startsWith("Sbjct: ")) j++;
			List<String> block = new ArrayList<>();
			long[][] range = new long[2][];
			for (int k = i; k <= j; k++) {
				String line = lines[k];
				if (k == i || k == j) {
					String[] f = line.trim().split(" +");
					range[k == i ? 0 : 1] = new long[] {Long.parseLong(f[1]), Long.parseLong(f[f.length - 1])};
					line = line.substring(0, line.lastIndexOf(' '));
				}
				block.add(line);
			}
			int col = Math.min(firstLetter(block.get(0)), firstLetter(block.get(block.size() - 1)));
			checkBlock(block, col, query, subject, range[0], range[1], proteinQuery, translated);
			blocks++;
		}
		return blocks;
	}

	static int firstLetter(String line) {
		int at = line.indexOf(' ', 7);
		while (line.charAt(at) == ' ') at++;
		return at;
	}

	/** Checks the HSPs of a -b 1 report: "n:(qs,ss)<ql,sl>..." then the unnumbered lines; returns their number. */
	static int checkTabular(String report, String query, String subject, boolean proteinQuery, boolean translated) {
		List<String> lines = List.of(report.split("\n"));
		int per = translated ? 4 : 3, hsps = 0;
		for (int i = 0; i < lines.size(); i++) {
			if (!lines.get(i).matches("\\d+:\\(.*")) continue;
			long[] f = java.util.Arrays.stream(lines.get(i).split("[^-0-9]+")).skip(1).limit(4).mapToLong(Long::parseLong).toArray();
			StringBuilder q = new StringBuilder(), s = new StringBuilder();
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
			hsps++;
		}
		return hsps;
	}

	@Test
	void dnaMatchesOnBothStrands() throws Exception {
		String planted = letters("ACGT", 300), planted2 = letters("ACGT", 200);
		String query = letters("ACGT", 400) + planted + letters("ACGT", 200) + planted2 + letters("ACGT", 100);
		String subject = letters("ACGT", 1000) + planted + letters("ACGT", 300) + rc(planted2) + letters("ACGT", 400);
		SearchJob job = plan(fasta("q", query), fasta("s", subject));
		// PHunterConsole.initSearch with the console's defaults (its fields copy the engine's, reset first), then runSearch
		SearchEngine.resetState();
		SearchParams.resetDefaults();
		PHunterConsole console = new PHunterConsole();
		console.parseArguments(new String[] {"-P", "-a", "1"});
		console.initSearch();
		SearchEngine.console = PIPE;
		SearchEngine.searchToIndex(files(job.getQueries()), files(job.getSubjects()), job.getOutputPath());

		String text = report(false, job.getOutputPath(), 0, 0);
		assertTrue(text.contains("Query= q") && text.contains("Strand = Minus / Plus"), text);
		assertTrue(text.contains("Query: 401  ") && text.contains("Sbjct: 1001 "), text);
		assertTrue(checkPairwise(text, query, subject, false, false) >= 9, text);
		assertEquals(2, checkTabular(report(true, job.getOutputPath(), 0, 0), query, subject, false, false));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void translatedMatch(boolean proteinQuery) throws Exception {
		// one extra base after codon 40 (a frameshift the -F cost bridges) puts gap codons in the alignment
		String protein = letters(AA, 90), cds = encode(protein);
		String dna = letters("ACGT", 300) + cds.substring(0, 120) + "A" + cds.substring(120) + letters("ACGT", 200);
		String aa = letters(AA, 150) + protein + letters(AA, 100);
		String query = proteinQuery ? aa : dna, subject = proteinQuery ? dna : aa;
		String queryFile = fasta("q", query), subjectFile = fasta("s", subject);
		SearchJob job = plan(queryFile, subjectFile);
		// TransPHunterConsole.initSearch given -ip/-j or -i/-jp and its defaults as options (its fields copy the
		// engine's, reset first), then runSearch
		PatternSearch.reset();
		SearchParams.resetDefaults();
		TransPHunterConsole console = new TransPHunterConsole();
		console.parseArguments(new String[] {proteinQuery ? "-ip" : "-i", queryFile, proteinQuery ? "-j" : "-jp", subjectFile,
				"-As", "50", "-G", "11", "-E", "4", "-F", "10", "-s", "32", "-P", "-a", "1"});
		console.initSearch();
		PatternSearch.logger = PIPE;
		PatternSearch.searchToIndex(files(job.getQueries()), files(job.getSubjects()), job.getOutputPath());

		int queryMode = console.getGapOpen(), subjectMode = console.getGapExtend();
		String text = report(false, job.getOutputPath(), queryMode, subjectMode);
		assertTrue(checkPairwise(text, query, subject, proteinQuery, true) >= 6, text);
		assertEquals(1, checkTabular(report(true, job.getOutputPath(), queryMode, subjectMode), query, subject,
				proteinQuery, true));
	}
}
