package com.ixtenor.tools.patternHunter.index;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Index file: an 8-byte magic, an int version, an int entry count, then one long offset per entry.
 */
public class IndexFile {
    public static String magic = "PHFDXIDX";
    public static int headerSize = 8;
    /**
     * Data starts at 16, after the magic and two ints.
     */
    public static int dataOffset = headerSize + 8; // Position of the data

    // Offset of entry count
    public static final long countOffset = 12;

    //RandomAccessFile of the index file
    protected RandomAccessFile file = null;
    // Magic header.
    protected String headerMagic = null;
    // Version of the index file
    protected int version = 1;
    // Number of entry
    protected int entryCount = 0;
    // Path of the index file 
    protected String path = null;

    public IndexFile(String path) {
        this(path, 1);
    }

    public IndexFile(String path, int version) {
        this.path = path;
        this.version = version;
        this.entryCount = 0;
    }

    public void open() throws Exception {
        if (!PathUtils.isFile(path)) {
            throw new Exception("Not a valid file.");
        }

        //Open dat file
        file = new RandomAccessFile(this.path, "r");

        // assure enough meta data
        long size = file.getChannel().size();
        // Shorter files cannot hold the complete header.
        if (size < dataOffset) {
            throw new Exception("File's header is not valid.");
        }

        // read header
        this.readHeader();
    }

    protected void readHeader() throws Exception {
        byte[] header = new byte[headerSize];
        file.read(header);
        headerMagic = new String(header);

        // The first 8 bytes must match the magic exactly.
        if (headerMagic == null || !headerMagic.equals(magic)) {
            throw new Exception("File header is invalid.");
        }

        // Read data
        // 1. Read version
        version = file.readInt();
        // 2. Read entry count
        entryCount = file.readInt();
    }

    public long readOffset() throws Exception {
        return file.readLong();
    }

    /**
     * Entries are 1-based; entry 3 is read at 16 + 2 * 8 = 32.
     */
    public long getEntry(int index) throws Exception {
        if (index < 1 || index > entryCount) {
            throw new Exception("Out of index");
        }
        long offset = dataOffset + (index - 1) * 8;
        file.seek(offset);
        return file.readLong();
    }

    public void close() throws Exception {
        if (file == null) {
            return;
        }
        file.close();
        file = null;
    }

    /**
     * Replaces any file at the path and writes a header whose count is updated by finish.
     */
    public void create() throws Exception {
        // Delete file first
        File f = new File(path);
        f.delete();

        PathUtils.ensureParentDirs(path);

        // Open
        file = new RandomAccessFile(this.path, "rw");

        // write header
        this.writeHeader();
    }

    /**
     * Appends at the current position, so it must follow create and the entries written before it.
     */
    public void appendEntry(long offset) throws Exception {
        file.writeLong(offset);
        entryCount++;
    }

    /**
     * Writes the final count back into the header and closes; the file cannot be written after
     * this.
     */
    public void finish() throws Exception {

        file.seek(countOffset);
        file.writeInt(entryCount);

        file.close();
        file = null;
    }

    protected void writeHeader() throws Exception {
        byte[] bytes = magic.getBytes();
        file.write(bytes);
        // Version
        file.writeInt(version);
        // Place holder of entry count
        file.writeInt(entryCount);
    }

    /**
     * Returns the path of this instance.
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path of this instance.
     * 
     * @param value
     */
    public void setPath(String value) {
        path = value;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public RandomAccessFile getFile() {
        return file;
    }
}
