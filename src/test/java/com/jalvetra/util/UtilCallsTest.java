/*
 * Compares the util classes' results with known answers: MD5 against MessageDigest, a
 * fixed-capacity binary heap, the timing logger's output line, date parsing, base names and
 * self-copies of files, and a range input stream at its ends and beyond the int byte count.
 */
package com.jalvetra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library calls with no caller in the program, and the utilities' own faults. */
class UtilCallsTest {

	@Test
	void md5DigestEqualsTheStandardOne() throws Exception {
		Md5Hasher hasher = new Md5Hasher();
		// empty, short, exactly one padding boundary (56), and longer than one 64-byte block
		// ... and text beyond Latin-1, hashed as its UTF-8 bytes
		String[] inputs = {"", "abc", "x".repeat(56), "The quick brown fox jumps over the lazy dog. ".repeat(4), "\u03a9 \u2248 5 \u00b5m"};
		for (String s : inputs) {
			// The reference is the JDK MD5 of the UTF-8 bytes in lowercase hex, and the failure
			// message gives the input length to show which case failed.
			String expected = HexFormat.of().formatHex(
					MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
			assertEquals(expected, hasher.digest(s), "length " + s.length());
		}
	}

	@Test
	void heapYieldsInComparatorOrderAndKeepsCapacity() {
		Comparator<Integer> byValue = Comparator.naturalOrder();
		// The heap has capacity 3 and natural order, so its root is the smallest element, and once
		// full it keeps the largest elements seen.
		BinaryHeap heap = new BinaryHeap(3, byValue);
		assertNull(heap.offer(5));
		assertNull(heap.offer(1));
		assertNull(heap.offer(4));
		assertTrue(heap.isFull());
		// full: a larger element evicts the minimum, a smaller one is turned away
		assertEquals(1, heap.offer(9));
		assertEquals(2, heap.offer(2));
		assertEquals(3, heap.size());
		Integer seven = 7;
		heap.offer(seven);            // evicts 4: now 5, 7, 9
		// Removes an element from inside the heap rather than the root, leaving 5 and 9, which
		// poll yields smallest first.
		heap.remove(seven);
		assertEquals(2, heap.size());
		List<Object> out = new ArrayList<>();
		while (heap.size() > 0)
			out.add(heap.poll());
		assertEquals(List.of(5, 9), out);

		// built from an unordered array
		BinaryHeap built = new BinaryHeap(new Object[] {8, 3, 6, 1, 7, 2}, 6, byValue);
		out.clear();
		while (built.size() > 0)
			out.add(built.poll());
		assertEquals(List.of(1, 2, 3, 6, 7, 8), out);
	}

	@Test
	void loggerPrintsElapsedTimeOfStartedKey() throws Exception {
		StringWriter text = new StringWriter();
		TimingLogger logger = new TimingLogger(new PrintWriter(text));
		logger.start("search");
		Thread.sleep(20);
		logger.report("search");
		String line = text.toString().trim();
		// The line has the form "key: (end-start)=elapsed".
		assertTrue(line.matches("search: \\((\\d+)-(\\d+)\\)=(\\d+)"), line);
		// Replacing each run of non-digits with a space leaves the three numbers end, start and
		// elapsed.
		String[] n = line.replaceAll("[^0-9]+", " ").trim().split(" ");
		long end = Long.parseLong(n[0]), start = Long.parseLong(n[1]), elapsed = Long.parseLong(n[2]);
		assertEquals(end - start, elapsed);
		assertTrue(elapsed >= 20 && elapsed < 10_000, line);
	}

	@Test
	void parsedDateIsMidnightOfThatDay() {
		// GregorianCalendar months count from zero, so 1 is February, and the time is midnight in
		// the default time zone.
		assertEquals(new GregorianCalendar(2002, 1, 22).getTime(), CommonUtil.parseDate("2002-02-22"));
	}

	@Test
	void fileNamesAndCopies(@TempDir Path dir) throws Exception {
		String sep = java.io.File.separator;
		// The dot in the "v1.2" directory must not be taken for an extension of the last name.
		assertEquals("reads", FileUtil.getBaseName("runs" + sep + "v1.2" + sep + "reads"));
		Path file = Files.writeString(dir.resolve("q.fa"), ">q\nACGT\n");
		// Copying a file onto itself reports success and leaves its contents whole.
		assertTrue(FileUtil.copyFile(file.toString(), file.toString()));
		assertEquals(">q\nACGT\n", Files.readString(file));
	}

	@Test
	void rangeStreamEndsAtItsSourceEnd() throws Exception {
		// a start beyond the end of the source: nothing to read
		assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> new RangeInputStream(new ByteArrayInputStream(new byte[10]), 20, 5).read()));
		// more than 2 GB through the unbounded stream
		long size = (1L << 31) + 10;
		InputStream source = new InputStream() {
			long left = size;
			public int read() { return left-- > 0 ? 0 : -1; }
			// Bulk reads hand out min(len, left) zero bytes and return -1 once drained.
			public int read(byte[] b, int off, int len) { int n = (int) Math.min(len, left); left -= n; return n > 0 ? n : -1; }
		};
		RangeInputStream range = new RangeInputStream(source);
		byte[] buffer = new byte[1 << 20];
		long total = 0;
		for (int n; (n = range.read(buffer)) > 0; )
			total += n;
		assertEquals(size, total);
	}
}
