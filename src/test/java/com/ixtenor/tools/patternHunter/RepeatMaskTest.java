package com.ixtenor.tools.patternHunter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The internal repeat masker (-phmaskj) through a search, with its cache files beside the input. */
class RepeatMaskTest {

	@TempDir
	Path dir;

	final Random random = new Random(11);

	String dna(int length) {
		return TestSupport.dna(random, length);
	}

	@Test
	void plantedTandemRepeatIsMaskedAndCached() throws Exception {
		String unit = dna(23);
		String subject = dna(1000) + unit.repeat(8) + dna(1000);
		// Three units (69 bases) and the unique span 1501..1700 of the subject, which lies after
		// the repeat at 1001..1184.
		String query = dna(100) + unit.repeat(3) + dna(100) + subject.substring(1500, 1700) + dna(100);
		Path q = dir.resolve("q.fa"), s = dir.resolve("s.fa");
		Files.writeString(q, ">query\n" + query + "\n");
		Files.writeString(s, ">subject\n" + subject + "\n");
		// The cache name is the input path, ".1.", the file size, then ".phmask".
		String cache = s + ".1." + Files.size(s) + ".phmask";

		// Unmasked, the three query units hit the repeat in the subject at several offsets.
		assertTrue(SearchEngineTest.subjectRanges(SearchEngineTest.search(q, s, "-b", "2")).contains("1001="));
		assertEquals("{1501=1700}", SearchEngineTest.subjectRanges(SearchEngineTest.search(q, s, "-b", "2", "-phmaskj")));

		String text = Files.readString(Path.of(cache));
		assertTrue(text.startsWith(">subject"), text);
		Matcher m = Pattern.compile("T1: \\((\\d+),(\\d+)\\) period=23").matcher(text);
		assertTrue(m.find(), text);
		// 8 × 23 = 184 bases. The reported interval must cover 1000..1184, allowing either 0- or
		// 1-based ends.
		assertTrue(Integer.parseInt(m.group(1)) <= 1000 && Integer.parseInt(m.group(2)) >= 1184, m.group());
		assertFalse(text.contains("T2:"), text);
		assertTrue(Files.size(Path.of(cache + ".bin")) > 0);

		// A second run loads the mask from the .bin and writes no new text report.
		Files.delete(Path.of(cache));
		assertEquals("{1501=1700}", SearchEngineTest.subjectRanges(SearchEngineTest.search(q, s, "-b", "2", "-phmaskj")));
		assertFalse(Files.exists(Path.of(cache)));
	}
}
