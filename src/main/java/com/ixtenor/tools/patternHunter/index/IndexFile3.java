/*
 * Stores an index as two files: a data file at the base path holding serialized AlignmentGroup
 * records, and a header file at the base path plus "." plus FileHelper.summaryName() holding the
 * magic text, data version, record count and sort type. Reading goes open, then either
 * createRecord or readRecordHeader, readCount and readHsp for each record, then closeInput.
 * Writing goes openOutput, the matching write calls, then closeOutput. closeOutput is the only
 * place the header is written, so the record count kept while writing reaches disk only then.
 */
package com.ixtenor.tools.patternHunter.index;

import com.ixtenor.tools.patternHunter.report.FileHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IndexFile3 {
	/**
	 * Sort kinds stored in the header; a merge requires every input to carry the same one.
	 */
	public static int TYPE_UNSORTED = 0;
	public static int TYPE_QUERY_SORTED = 1;
	public static int TYPE_SUBJECT_SORTED = 2;

	public static String MAGIC = "PHAN";
	public static int VERSION = 4;
	/**
	 * readHeader rejects a header file smaller than this many bytes before parsing anything.
	 */
	public static int HEADER_SIZE = 16; // minimum size of a valid header file

	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;

	private ObjectInputStream objectInput = null;
	private ObjectOutputStream objectOutput = null;

	private String basePath = null;
	private String headerPath = null;

	private String fileMagic = null;
	/**
	 * Header values: before open they hold the constructor's values, and after open they hold the
	 * ones read from disk.
	 */
	private int dataVersion = 1;
	private int recordCount = 0;
	private int sortType = 0;

	public IndexFile3() {

	}

	/**
	 * Leaves dataVersion at 1 and sortType at 0 (TYPE_UNSORTED), which suits opening an existing
	 * index whose header supplies both.
	 */
	public IndexFile3(String basePath) {
		this.basePath = basePath;
		this.headerPath = this.basePath + "."
				+ FileHelper.summaryName();
	}

	public IndexFile3(String basePath, int sortType) {
		this(basePath, 1, sortType);
	}

	public IndexFile3(String basePath, int dataVersion, int sortType) {
		this.basePath = basePath;
		this.dataVersion = dataVersion;
		this.sortType = sortType;

		this.headerPath = this.basePath + "."
				+ FileHelper.summaryName();

	}

	/**
	 * Renames the data file, then its header, to names built from newBasePath the same way the
	 * constructor builds them; this instance keeps its old paths.
	 */
	public void moveTo(String newBasePath) {
		FileHelper.renameFile(this.basePath, newBasePath);

		String newHeaderPath = newBasePath + "."
				+ FileHelper.summaryName();

		FileHelper.renameFile(this.headerPath, newHeaderPath);
	}

	/**
	 * Works without an instance: removes the data file and its header, and does nothing for a null
	 * or blank path.
	 */
	public static void delete(String path) {
		if (path != null && path.trim().length() != 0) {
			String headerPath = path + "."
					+ FileHelper.summaryName();
			PathUtils.deleteFile(path);
			PathUtils.deleteFile(headerPath);
		}
	}

	/**
	 * Both files must exist. The header is read first so recordCount and sortType are known, then
	 * the data stream stays open for the record reads that follow.
	 */
	public void open() throws Exception {
		if (!PathUtils.isFile(this.basePath)) {
			throw new Exception("Not a valid file.");
		}
		if (!PathUtils.isFile(this.headerPath)) {
			throw new Exception("Not a valid file.");
		}

		this.readHeader();

		this.inputStream = new FileInputStream(this.basePath);
		this.objectInput = new ObjectInputStream(this.inputStream);
	}

	private void readHeader() throws Exception {
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			fis = new FileInputStream(this.headerPath);

			long size = fis.getChannel().size();
			if (size < HEADER_SIZE)
				throw new Exception("File's header is not valid.");

			ois = new ObjectInputStream(fis);

			// The magic must equal MAGIC exactly; dataVersion, recordCount and sortType follow in
			// the order writeHeader writes them.
			this.fileMagic = ois.readUTF();
			if (this.fileMagic == null || !this.fileMagic.equals(MAGIC))
				throw new Exception("File header is invalid.");
			this.dataVersion = ois.readInt();
			this.recordCount = ois.readInt();
			this.sortType = ois.readInt();
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (Exception ex) {
			}

			try {
				if (ois != null) {
					ois.close();
					ois = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads one whole record from the current stream position, in the form that
	 * AlignmentGroup.write produced.
	 */
	public AlignmentGroup createRecord() throws Exception {
		AlignmentGroup record = new AlignmentGroup();
		record.read(this.objectInput);
		return record;
	}

	public void readRecordHeader(AlignmentGroup record) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		// Reads the header, then its count, then one alignment in that order; callers must keep to
		// the order used when writing.
		record.readHeader(this.objectInput);
	}

	public void readCount(AlignmentGroup record) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		record.readCount(this.objectInput);
	}

	/**
	 * Returns one alignment of the record and leaves the stream just after it.
	 */
	public Hsp readHsp(AlignmentGroup record) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		return record.readAlignment(this.objectInput);
	}

	/**
	 * Each stream is closed in its own try, so a failure on one does not stop the other; nulling
	 * them makes a second call do nothing.
	 */
	public void closeInput() throws Exception {
		try {
			if (this.objectInput != null) {
				this.objectInput.close();
				this.objectInput = null;
			}
		} catch (Exception e) {
		}

		try {
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Earlier data and header files are removed first, so a header from a previous run cannot sit
	 * beside new data.
	 */
	public void openOutput() throws Exception {
		PathUtils.deleteFile(this.basePath);
		PathUtils.deleteFile(this.headerPath);

		PathUtils.ensureParentDirs(this.basePath);
		this.outputStream = new FileOutputStream(this.basePath);
		this.objectOutput = new ObjectOutputStream(this.outputStream);

		// The count is rebuilt from writeRecord and writeRecordHeader calls; writeCount and writeHsp
		// do not change it.
		this.recordCount = 0;
	}

	/**
	 * Counts one record; this method and writeRecordHeader are the only calls that raise
	 * recordCount.
	 */
	public void writeRecord(AlignmentGroup record) throws Exception {
		record.write(this.objectOutput);
		this.recordCount++;
	}

	public void writeRecordHeader(AlignmentGroup record) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		record.writeHeader(this.objectOutput);
		this.recordCount++;
	}

	public void writeCount(AlignmentGroup record) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		record.writeCount(this.objectOutput);
	}

	public void writeHsp(AlignmentGroup record, Hsp h) throws Exception {
		if (record == null)
			throw new Exception("Parameter is null!");

		record.writeAlignment(this.objectOutput, h);
	}

	/**
	 * Writes MAGIC, dataVersion, recordCount and sortType in the order readHeader expects,
	 * replacing any existing header file.
	 */
	private void writeHeader() throws Exception {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			fos = new FileOutputStream(this.headerPath);
			oos = new ObjectOutputStream(fos);

			oos.writeUTF(MAGIC);
			oos.writeInt(this.dataVersion);
			oos.writeInt(this.recordCount);
			oos.writeInt(sortType);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (oos != null) {
					oos.close();
					oos = null;
				}
			} catch (Exception ex) {
			}

			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The data streams are closed before the header is written. Errors while closing them are
	 * dropped, but a failure writing the header is thrown to the caller.
	 */
	public void closeOutput() throws Exception {
		try {
			if (this.objectOutput != null) {
				this.objectOutput.close();
				this.objectOutput = null;
			}
		} catch (Exception e) {
		}

		try {
			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}
		} catch (Exception e) {
		}

		this.writeHeader();
	}

	public String getBasePath() {
		return this.basePath;
	}

	/**
	 * Changes only basePath; headerPath keeps its earlier value.
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getFileMagic() {
		return this.fileMagic;
	}

	public void setFileMagic(String fileMagic) {
		this.fileMagic = fileMagic;
	}

	public int getDataVersion() {
		return this.dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public int getRecordCount() {
		return this.recordCount;
	}

	/**
	 * openOutput resets this value and open replaces it with the header's count.
	 */
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getSortType() {
		return this.sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public String getHeaderPath() {
		return this.headerPath;
	}

	public void setHeaderPath(String headerPath) {
		this.headerPath = headerPath;
	}
}
