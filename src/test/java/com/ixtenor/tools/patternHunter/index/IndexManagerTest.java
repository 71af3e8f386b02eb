/*
 * Writes a one-record FASTA index through IndexManager without setting a label, then reopens the
 * same two paths with a new manager and checks the empty label, the data length taken from the
 * record's letter count and the record's name.
 */
package com.ixtenor.tools.patternHunter.index;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A FASTA index written through IndexManager reads back.
 */
class IndexManagerTest {

	@TempDir
	Path dir;

	@Test
	void anIndexWrittenWithoutALabelReadsBack() throws Exception {
		String index = dir.resolve("a.phfdx").toString();
		IndexManager manager = new IndexManager(index, index + ".index");
		manager.recreate();
		IndexRecord record = new IndexRecord();
		record.setName("a");
		record.setLetterCount(12);
		manager.appendRecord(record);
		manager.finishWrite();

		// A fresh manager over the same paths, so every value checked below comes from the files
		// written above rather than from the first instance.
		manager = new IndexManager(index, index + ".index");
		manager.open();
		assertEquals("", manager.getIndexFile().getLabel());
		assertEquals(12, manager.getDataLength());
		// Records are numbered from 1 here: the only record written is read back at position 1.
		assertEquals("a", manager.readRecordAt(1).getName());
		manager.close();
	}
}
