package com.ixtenor.tools.patternHunter.report;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtenor.tools.patternHunter.PHunterConsole;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A -b 2 report of a partitioned run (-m 1) reads the hit file the engine wrote and gives the
 * lines of the in-memory run.
 */
class QueryReportRunTest {

	@TempDir
	Path dir;

	private final Random random = new Random(11);

	private String dna(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	private String fasta(String name, String... records) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < records.length; r++) {
			sb.append(">").append(name).append(r + 1).append(" test\n");
			for (int i = 0; i < records[r].length(); i += 60)
				sb.append(records[r], i, Math.min(records[r].length(), i + 60)).append('\n');
		}
		Path file = dir.resolve(name + ".fa");
		Files.writeString(file, sb);
		return file.toString();
	}

	/** Runs the nucleotide console in dir (a run ends in System.exit) and returns its stdout. */
	private String run(String... args) throws Exception {
		Files.createDirectories(dir.resolve("UninstallerData"));
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PHunterConsole.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
		return Files.readString(dir.resolve("console.txt"));
	}

	/** The hit lines of the planted matches (bit score over 100), without the e-value column. */
	private static List<String> planted(String report) {
		List<String> lines = new ArrayList<>();
		for (String line : report.split("\n")) {
			String[] f = line.split("\t");
			if (f.length == 14 && Double.parseDouble(f[13].trim()) > 100)
				lines.add(String.join("|", Arrays.copyOf(f, 12)) + "|" + f[13]);
		}
		return lines;
	}

	@Test
	void partitionedTabularReportHoldsTheInMemoryMatches() throws Exception {
		String q1 = dna(3000), q2 = dna(2000);
		String p2 = new StringBuilder(q2.substring(100, 400)).reverse().toString()
				.replace('A', 't').replace('T', 'a').replace('C', 'g').replace('G', 'c').toUpperCase();
		String query = fasta("q", q1, q2);
		// s1 is cut in two partitions under -m 1; the reverse match lies in the second one.
		String subject = fasta("s", dna(600000) + q1.substring(500, 900) + dna(500000) + p2 + dna(50000), dna(7000) + q2.substring(100, 400));

		String memory = run("-i", query, "-j", subject, "-b", "2", "-a", "1", "-P", "-o", dir.resolve("memory.txt").toString());
		List<String> expected = planted(Files.readString(dir.resolve("memory.txt")));
		assertEquals(3, expected.size(), memory);

		// To stdout, with the progress meter on: the report must not close System.out, so the
		// progress end still follows it.
		String partitioned = run("-i", query, "-j", subject, "-b", "2", "-a", "1", "-m", "1");
		assertEquals(expected, planted(partitioned));
		assertTrue(partitioned.indexOf("100%", partitioned.lastIndexOf("\t\t")) > 0, partitioned);
		assertEquals(0, new File(dir.resolve("temp").toString()).list().length);
	}
}
