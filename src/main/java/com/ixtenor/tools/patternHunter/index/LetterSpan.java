package com.ixtenor.tools.patternHunter.index;

import java.io.RandomAccessFile;

/**
 * Span index entry: a cumulative letter count and a file position, each stored as a long.
 */
public class LetterSpan {
    // Letter count of the span
    private long letterCount = 0;
    // The position of the span
    private long position = 0;

    public LetterSpan() {
    }

    public LetterSpan(long letterCount, long position) {
        this.letterCount = letterCount;
        this.position = position;
    }

    /**
     * Write and read use the same order, letter count and then position, 16 bytes in all.
     */
    public void write(RandomAccessFile file) throws Exception {
        file.writeLong(letterCount);
        file.writeLong(position);
    }

    public void read(RandomAccessFile file) throws Exception {
        letterCount = file.readLong();
        position = file.readLong();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("LetterCount=");
        result.append(letterCount);

        result.append(", Position=");
        result.append(position);

        return result.toString();
    }

    /**
     * Returns the letterCount of this instance.
     *
     * @return a <code>long</code> value
     */
    public long getLetterCount() {
        return letterCount;
    }

    /**
     * Sets the letterCount of this instance.
     *
     * @param letterCount a <code>long</code> value
     */
    public void setLetterCount(long letterCount) {
        this.letterCount = letterCount;
    }

    /**
     * Returns the position of this instance.
     *
     * @return a <code>long</code> value
     */
    public long getPosition() {
        return position;
    }

    /**
     * Sets the position of this instance.
     *
     * @param position a <code>long</code> value
     */
    public void setPosition(long position) {
        this.position = position;
    }

}
