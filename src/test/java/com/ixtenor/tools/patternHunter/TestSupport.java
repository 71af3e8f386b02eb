package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** Sequences, FASTA files and program runs shared by the tests. */
public final class TestSupport {
	public static final String AA = "ARNDCQEGHILKMFPSTWYV";
	/** A codon for each residue of AA, in the same order. */
	public static final String[] CODON = {"GCT", "CGT", "AAT", "GAT", "TGT", "CAA", "GAA", "GGT", "CAT", "ATT",
		"CTG", "AAA", "ATG", "TTT", "CCG", "TCT", "ACC", "TGG", "TAT", "GTT"};

	private TestSupport() {
	}

	public static String letters(Random random, String alphabet, int n) {
		StringBuilder b = new StringBuilder(n);
		// Each letter is drawn uniformly from alphabet with the caller's Random, so a seeded
		// Random repeats the sequence.
		for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return b.toString();
	}

	public static String dna(Random random, int n) {
		return letters(random, "ACGT", n);
	}

	public static String rc(String s) {
		StringBuilder b = new StringBuilder(s.length());
		// Only uppercase ACGT is accepted; any other letter, N included, gives index -1 and
		// throws.
		for (int i = s.length() - 1; i >= 0; i--) b.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return b.toString();
	}

	/** The protein's coding DNA, one CODON a residue. */
	public static String encode(String protein) {
		StringBuilder b = new StringBuilder();
		// A residue outside AA gives index -1 and throws. No stop codon is added.
		for (char c : protein.toCharArray()) b.append(CODON[AA.indexOf(c)]);
		return b.toString();
	}

	/** Writes the records to file.fa, 60 letters a line; record r of name.fa is titled "name" + r + " test". */
	public static String fasta(Path file, String... records) throws Exception {
		return fasta(file, 60, records);
	}

	public static String fasta(Path file, int width, String... records) throws Exception {
		// Only a trailing ".fa" is cut, so two.fa titles its records "two0 test" and "two1 test".
		String name = file.getFileName().toString().replaceFirst("\\.fa$", "");
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < records.length; r++) {
			b.append('>').append(name).append(r).append(" test\n");
			// A record's last line may be shorter; an empty record gets its header line alone.
			for (int i = 0; i < records[r].length(); i += width)
				b.append(records[r], i, Math.min(records[r].length(), i + width)).append('\n');
		}
		// An existing file is overwritten.
		Files.writeString(file, b);
		return file.toString();
	}

	/**
	 * Runs PatternHunter with the arguments in dir, as a process of its own (a run ends in System.exit), and returns
	 * stdout and stderr together. dir's UninstallerData folder makes AppHomeLocator put temp/ and index/ there.
	 */
	public static String run(Path dir, String... args) throws Exception {
		Files.createDirectories(dir.resolve("UninstallerData"));
		// The child runs on this JVM's java with the test class path.
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PatternHunter.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		// A run still going after 120 s is killed and the test fails.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("the program did not end");
		}
		return Files.readString(dir.resolve("console.txt"));
	}
}
