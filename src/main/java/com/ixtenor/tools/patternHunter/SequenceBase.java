package com.ixtenor.tools.patternHunter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/** State & operations for a finite-alphabet sequence database.
 */
public abstract class SequenceBase {
    /** Parsed record entries. */
    private Vector entries = new Vector();

    protected boolean continued;

    /** Number of sequences in the database. */
    protected int entryCount = 0;

    /** Total number of sequences read so far. */
    protected int addCount = 0;

    /** Total length, in bases or residues. */
    protected long totalLetters = 0;

    /** Encoded sequence buffer. */
    protected byte[] residues = new byte[256];

    /** Number of valid letters in {@code residues}. */
    protected int length = 0;

    /** Bytes read from input so far. */
    public int bytesRead = 0;

    /** Encoded letters read so far. */
    public int letterCount = 0;

    /** Current run of repeat characters. */
    public int runLength = 0;

    public int skippedCount;

    /** Longest run of repeat codes that is stored; longer runs are dropped. */
    private final static int MAX_RUN = (1 << 30) - 1;

    /** Spare room beyond which the residue buffer is trimmed. */
    private final static int BUFFER_SLACK = 64 * 1024;

    /** Wrap width for sequence lines in FASTA-style output. */
    private final static int LINE_WIDTH = 70;

    /** Wrap width for title and summary lines. */
    private final static int FORMAT_WIDTH = 70;

    /** Tolerance, relative to the slice length, for snapping cut points to record boundaries. */
    private final static double MIN_FRACTION = 0.05;

    public static int[][] scoreMatrix = null;

    public static void clearScoreMatrix() {
        scoreMatrix = null;
    }

    /** Title of the most recently parsed entry. */
    public String getLastTitle() {
        return ((Entry) entries.lastElement()).title;
    }

    /** Title of entry {@code i}. */
    public String getTitle(int i) {
        return ((Entry) entries.get(i)).title;
    }

    public String describeEntry(int i) {
        Entry entry = (Entry) entries.get(i);
        return entry.title + " [" + entry.start + "--" + entry.end + "]";
    }

    /** Number of sequences in the database. */
    public int countEntries() {
        return entries.size();
    }

    public long getBits(int i) {
        return (i >= 0 && i < countEntries()) ? ((Entry) entries.get(i)).bits : -1;
    }

    public void setBits(long val) {
        ((Entry) entries.lastElement()).bits = val;
    }

    public long getScore(int i) {
        return (i >= 0 && i < countEntries()) ? ((Entry) entries.get(i)).score : -1;
    }

    public void setScore(long val) {
        ((Entry) entries.lastElement()).score = val;
    }

    public int getLastLength() {
        Entry lastRecord = (Entry) entries.lastElement();
        return lastRecord.end - lastRecord.start;
    }

    public boolean isClosed() {
        return ((Entry) entries.lastElement()).closed;
    }

    public final int getStart(int i) {
        return ((Entry) entries.elementAt(i)).start;
    }

    public final int getEnd(int i) {
        return ((Entry) entries.elementAt(i)).end;
    }

    public final String getTitleAt(int i) {
        return ((Entry) entries.elementAt(i)).title;
    }

    /** Length of entry {@code i}. */
    public int getLength(int i) {
        Entry entry = (Entry) entries.elementAt(i);
        return entry.end - entry.start;
    }

    /** Split the sequence into slices of about {@code parts} letters. Cut points
     * close to a record boundary are moved onto it. */
    int[] computeCutPoints(int parts) {
        // Slice count is about length / parts, rounded down after subtracting the tolerance, and
        // at least 1; e.g. length 1000, parts 300 gives (int)(3.33 - 0.05) + 1 = 4 slices.
        int numWorkers = Math.max(0, (int) (length / (double) parts - MIN_FRACTION)) + 1;
        int[] positions = new int[numWorkers + 1];

        for (int i = 0; i <= numWorkers; i++) {
            // Evenly spaced cut points rounded to the nearest letter; positions[0] is 0 and
            // positions[numWorkers] is length, and only the inner points are snapped.
            positions[i] = (int) ((double) i / numWorkers * length + 0.5);
        }
        for (int i = 1; i < numWorkers; i++) {
            int nearestFeature = -1;

            // Find the record start or end nearest to the cut point.
            for (int j = 0; j < entryCount; j++) {
                // Starting from -1, the first record boundary always wins unless the cut point is
                // nearer to -1 than to it.
                if (Math.abs(getStart(j) - positions[i]) < Math.abs(nearestFeature - positions[i])) {
                    nearestFeature = getStart(j);
                }
                if (Math.abs(getEnd(j) - positions[i]) < Math.abs(nearestFeature - positions[i])) {
                    nearestFeature = getEnd(j);
                }
            }

            // Snap only when the boundary lies within 5% of the slice length; e.g. parts 300
            // allows a move of under 15 letters.
            if (nearestFeature != -1 && Math.abs((nearestFeature - positions[i]) / (double) parts) < MIN_FRACTION) {
                positions[i] = nearestFeature;
            }
        }
        return positions;
    }

    /** Append {@code text} to {@code buffer}, wrapping at {@link #FORMAT_WIDTH}
     * without breaking words. */
    private final static void appendWrapped(StringBuffer buffer, String text) {
        int scan = 0;
        int wordStart, wordEnd;
        // col counts characters on the current output line; first suppresses the separating space
        // before the first word.
        for (int col = 0, first = 1; ; scan = wordEnd) {
            while (scan < text.length() && Character.isSpaceChar(text.charAt(scan))) {
                scan++;
            }
            // Reaching the end of text always ends the block with a line separator, including when
            // text is empty or all spaces.
            if (scan == text.length()) {
                buffer.append(SearchParams.lineSeparator);
                break;
            }
            wordStart = scan;
            while (scan < text.length() && !Character.isSpaceChar(text.charAt(scan))) {
                scan++;
            }
            wordEnd = scan;
            col += wordEnd - wordStart;
            if (first == 0) {
                // The increment counts the separating space; if word plus space overflows the
                // width, the word starts a new line and col restarts at its length.
                if (++col <= FORMAT_WIDTH) {
                    buffer.append(' ');
                } else {
                    col = wordEnd - wordStart;
                    // Continuation lines are indented.
                    buffer.append(SearchParams.lineSeparator + "          ");
                }
            }
            buffer.append(text.substring(wordStart, wordEnd));
            first = 0;
        }
    }

    /** Format a wrapped title line: {@code "Query= title (len letters)"} or {@code "Database= ..."}. */
    public String formatHeader(boolean descLikeName) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(descLikeName ? "Query" : "Database");
        buffer.append("= ");
        appendWrapped(buffer, getTitleAt(0));
        buffer.append(new StringBuilder("          (").append(getLength(0)).append(" letters)").append(SearchParams.lineSeparator).toString());
        return buffer.toString();
    }

    public String toSummary(boolean descLikeName) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(descLikeName ? "Query" : "Database");
        buffer.append(new StringBuilder("= ").append(getTitleAt(0)).toString());
        buffer.append(new StringBuilder("  (").append(getLength(0)).append(" letters)").toString());
        return buffer.toString();
    }

    public static String formatWrappedSummary(boolean descLikeName, String[] names,
            int numSequences, long totalLetters) {
        StringBuffer buffer = new StringBuffer(100);
        StringBuffer list = new StringBuffer(100);
        buffer.append(descLikeName ? "Query" : "Database");
        buffer.append(": ");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                list.append(' ');
            }
            list.append(names[i]);
        }
        appendWrapped(buffer, list.toString());
        buffer.append(new StringBuilder("          ").append(numSequences).append(" sequences; ").toString());
        buffer.append(totalLetters + " total letters" + SearchParams.lineSeparator);
        return buffer.toString();
    }

    public static String formatSummary(boolean descLikeName, String[] names,
            int numSequences, long totalLetters) {
        StringBuffer buffer = new StringBuffer(100);
        StringBuffer list = new StringBuffer(100);
        buffer.append(descLikeName ? "Query" : "Database");
        buffer.append(": ");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                list.append(' ');
            }
            list.append(names[i]);
        }
        buffer.append(list.toString());
        buffer.append(new StringBuilder(" (").append(numSequences).append(" sequences; ").toString());
        buffer.append(totalLetters + " total letters)");
        return buffer.toString();
    }

    /** Title of sequence {@code i}, shortened with "..." to at most {@code maxLen} characters. */
    public String getTruncatedTitle(int i, int maxLen) {
        String title = getTitleAt(i);
        if (title.length() <= maxLen) {
            return title;
        }
        // Assumes maxLen is at least 3; a smaller maxLen gives a negative substring end and
        // throws.
        return title.substring(0, maxLen - 3) + "...";
    }

    /**
     * Format "Fasta" header for record {@code i}, with the title wrapped and the length appended.
     * @param i record id
     * @return "Fasta" header for record
     */
    public String formatRecordHeader(int i) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append('>');
        appendWrapped(buffer, getTitleAt(i));
        buffer.append(new StringBuilder("          Length = ").append(getLength(i)).append(SearchParams.lineSeparator).toString());
        return buffer.toString();
    }

    /** Title of sequence i, cut or padded with spaces to exactly {@code minLen} characters. */
    public String getPaddedTitle(int i, int minLen) {
        String title = getTitleAt(i);
        // A null title is treated as length 0 and padded to minLen; a title of minLen or more is
        // cut, not padded.
        int len = (title == null) ? 0 : title.length();
        if (len >= minLen) {
            return title.substring(0, minLen);
        }
        StringBuffer buffer = new StringBuffer(minLen);
        buffer.append(title);
        for (int j = 0, numPadding = minLen - len; j < numPadding; j++) {
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * The entries vector, entryCount and addCount grow together here; addCount is also carried
     * over by the copy constructor.
     */
    protected void addEntry(String title, int start, int end) {
        Entry entry = new Entry();
        entry.title = title;
        entry.start = start;
        entry.end = end;
        entries.addElement(entry);
        entryCount++;
        addCount++;
    }

    /** Index of the record that contains position {@code pos}, by binary search. */
    public int findEntryIndex(int pos) {
        int low, mid, high;
        // Upper-middle choice keeps the loop progressing when low = mid; the result is the last
        // record whose start is at most pos, or 0 if pos precedes all starts.
        for (low = 0, high = entryCount - 1; low < high; ) {
            mid = (low + high + 1) / 2;
            int midStart = ((Entry) entries.elementAt(mid)).start;
            if (midStart <= pos) {
                low = mid;
            } else if (midStart > pos) {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Offset of position {@code i} inside its entry (the frame of a translated sequence).
     * @param i position
     * @return offset inside the entry
     */
    public abstract int getAlphabetIndex(int i);

    /** Character representation of the letter at position {@code i}. */
    public final char getResidue(int i) {
        return decodeChar(getCode(i));
    }

    /** Encoded symbol or numeric code at position {@code i}. */
    public int getCode(int i) {
        // Raw buffer byte, so codes above 127 come back negative.
        return residues[i];
    }

    public String getSequence(int from, int to) {
        StringBuffer buffer = new StringBuffer();
        for (int i = from; i < to; i++) {
            buffer.append(getResidue(i));
        }
        return buffer.toString();
    }

    protected void resizeResidues(int newBuflen) {
        byte[] newResidueBuffer = new byte[newBuflen];
        // Copies only what fits, so shrinking below length drops letters.
        System.arraycopy(residues, 0, newResidueBuffer, 0, Math.min(residues.length, newResidueBuffer.length));
        residues = newResidueBuffer;
    }

    protected abstract void appendCode(byte code);

    protected abstract char decodeChar(int code);

    protected abstract int encodeChar(char c);

    /** Number of symbols in the alphabet. */
    protected abstract int getAlphabetSize();

    /** Whether {@code code} is a letter that is counted in runs and never covered by a seed. */
    public abstract boolean isRepeatCode(int code);

    public abstract boolean isAmbiguous(int code);

    /**
     * Display character at position {@code i} for this object, given the other sequence.
     * @param i offset of character
     * @param query query object
     * @param offset position in the query
     * @return character representation
     */
    public abstract char symbolAt(int i, SequenceBase query, int offset);

    /** Called before reading a new record into a database that already has entries. */
    protected abstract void prepareIndex();

    /**
     * Score an ungapped segment of this sequence against another, beginning at given
     * positions on this and {@code query}.
     * @param from starting point in this sequence
     * @param to ending point in this sequence
     * @param query the sequence to compare
     * @param querySeg starting point in {@code query}
     * @return score of ungapped segment
     */
    public abstract int scoreDiagonal(int from, int to, SequenceBase query, int querySeg);

    /**
     * Best ungapped score of {@code s1} against {@code s2}, sliding the segment in steps
     * of three letters for translated sequences and one letter otherwise. The matching
     * position is kept for {@link #findBestOffset}.
     * @param s1 first sequence
     * @param startPos starting point in {@code s1}
     * @param endPos ending point in {@code s1}
     * @param s2 second sequence
     * @param startPos2 starting point in {@code s2}
     * @param offset shift between the two segments
     * @return best score
     */
    public static synchronized int maxScoreSegment(SequenceBase s1, int startPos, int endPos,
            SequenceBase s2, int startPos2, int offset) {
        // Translated sequences move by a whole codon, so the slide step is 3.
        final int step = (s1 instanceof AbstractAligner) ? 3 : 1;
        int max, score;
        if (offset >= 0) {
            // The start is moved forward by the remainder so the segment length is a multiple of
            // step and sliding by step keeps the same width.
            max = s1.scoreDiagonal(startPos + (endPos - startPos) % step, endPos,
                    s2, startPos2 + offset);
            bestOffset = startPos + (endPos - startPos) % step;
            // If offset == 0 and we waste no bases in rounding,
            // the score is just that of the whole segment.
            if ((offset != 0) || ((endPos - startPos) % step != 0)) {
                score = max;
                for (int i = startPos; i + (endPos - startPos) % step < endPos; i += step) {
                    // Rolling window: adds the letter pair entering at i and removes the pair
                    // leaving at the far end, avoiding a full rescore per shift.
                    score += scoreMatrix[s1.getCode(i)][s2.getCode(i + startPos2)];
                    score -= scoreMatrix[s1.getCode(i + (endPos - startPos) % step)]
                        [s2.getCode(i + (endPos - startPos) % step + startPos2 + offset)];
                    if (score > max) {
                        max = score;
                        bestOffset = i + (endPos - startPos) % step + step;
                    }
                }
            }
            return max;

        }

        // Negative offset: the window is measured on the shorter side, endPos + offset, and the
        // loop index runs in s2 coordinates.
        max = s1.scoreDiagonal(startPos + (endPos + offset - startPos) % step - offset, endPos,
                s2, startPos2 + offset);
        bestOffset = startPos + (endPos + offset - startPos) % step + startPos2;
        score = max;
        for (int i = startPos + startPos2;
                i + (endPos + offset - startPos) % step < endPos + startPos2 + offset; i += step) {
            score += scoreMatrix[s1.getCode(i - startPos2)][s2.getCode(i)];
            score -= scoreMatrix[s1.getCode(i + (endPos + offset - startPos) % step - startPos2 - offset)]
                [s2.getCode(i + (endPos + offset - startPos) % step)];
            if (score > max) {
                max = score;
                bestOffset = i + (endPos + offset - startPos) % step + step;
            }
        }
        return max;

    }

    /** Position of the best segment found by the last call to {@link #maxScoreSegment}. */
    private static int bestOffset;

    /**
     * Reruns the full scan and returns only the position it recorded.
     */
    public static synchronized int findBestOffset(SequenceBase s1, int startPos, int endPos,
            SequenceBase s2, int startPos2, int offset) {
        maxScoreSegment(s1, startPos, endPos, s2, startPos2, offset);
        return bestOffset;
    }


    /**
     * Read the next record from input {@code stream} until the following header,
     * EOF, or until the buffer holds {@code maxLen} letters. Returns true if more input remains.
     * @param stream input stream
     * @param maxLen maximum length of sequence
     * @return true if more input remains
     */
    public boolean readRecords(BufferedInputStream stream, boolean ignoreCase, int maxLen)
            throws IOException {
        int c = 0;
        int code;
        StringBuffer titleBuffer = new StringBuffer();
        // prepareIndex runs once per new record, not when resuming a record split by maxLen.
        if ((entryCount > 0) && !continued) {
            prepareIndex();
        }
        int startPos = length;
        skippedCount = 0;
        // Reseed the shared random generator.
        SearchParams.random.setSeed(SearchParams.callCount);
        long addedLetters = 0;

        while ((length < maxLen) && ((c = stream.read()) != -1)) {
            if (!ignoreCase) {
                // Note that uppercasing happens when ignoreCase is false.
                c = Character.toUpperCase((char) c);
            }
            bytesRead++;
            if ((char) c == '>') {
                /* A header ends the current record once it has a title or letters. */
                if ((titleBuffer.length() > 0) ||
                    continued || (addedLetters > 0)) {
                    break;
                }
                // The title runs to the newline or EOF; each consumed byte is counted.
                for (bytesRead++; ((c = stream.read()) != '\n' && (c != -1)); bytesRead++) {
                    /* Internal control-characters not allowed to mangle title lines. */
                    if (!Character.isISOControl((char) c)) {
                        titleBuffer.append((char) c);
                    }
                }
            } else if ((code = encodeChar((char) c)) != -1) {
                letterCount++;
                totalLetters++;
                addedLetters++;

                if (isRepeatCode(code)) {
                    // Letters past MAX_RUN in a repeat run are counted in totals but not stored,
                    // so length lags letterCount.
                    if (++runLength > MAX_RUN) {
                        continue;
                    }
                } else {
                    runLength = 0;
                }
                appendCode((byte) code);
            } else if (!Character.isWhitespace((char) c)) {
                skippedCount++;
            }
            // Mark before the next character so that a following '>' can be pushed back.
            stream.mark(1);
        }

        // A record resumed after a maxLen split gets its end updated instead of a new entry.
        if (continued) {
            ((Entry) entries.lastElement()).end = length;
            ((Entry) entries.lastElement()).closed = true;
        } else {
            String title = titleBuffer.toString();
            // Titles over 1024 characters are cut to 1024 and marked with "...".
            if (title.length() <= 1024) {
                addEntry(title, startPos, length);
            } else {
                int processLength = Math.min(title.length(), 1024);
                StringBuffer truncatedTitle = new StringBuffer();
                truncatedTitle.append(title.substring(0, processLength));
                truncatedTitle.append("...");
                addEntry(truncatedTitle.toString(), startPos, length);
            }
        }
        boolean more;
        // Stopped on a header: rewind to the mark so the next call sees the '>' again, and undo
        // its byte count.
        if ((char) c == '>') {
            more = true;
            continued = false;
            stream.reset();
            bytesRead--;
        } else if (length == maxLen) {
            more = true;
            continued = true;
        } else {
            // EOF closes the stream; later calls must not read it again.
            more = continued = false;
            stream.close();
        }
        return more;
    }

    /** Shrink the residue buffer to the used length when it has much spare room. */
    public void trimResidues() {
        // Trims only when more than 64 KiB would be freed, avoiding repeated copies for small
        // savings.
        if (length + BUFFER_SLACK < residues.length) {
            resizeResidues(length);
        }
    }

    /** Whether two databases contain the same data. */
    public boolean sameContentAs(SequenceBase s2) {
        if (length != s2.length) {
            return false;
        } else if (entryCount != s2.entryCount) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (residues[i] != s2.residues[i]) {
                return false;
            }
        }
        // Entry equality compares start, end and title only, not bits, score or closed.
        return entries.equals(s2.entries);
    }

    /** Print this object in FASTA format. */
    public void printFasta(PrintStream ps) {
        for (int i = 0; i < entryCount; i++) {
            Entry entry = (Entry) entries.elementAt(i);
            ps.println('>' + entry.title);
            int column = 0;
            for (int j = entry.start; j < entry.end; j++) {
                ps.print(getResidue(j));
                if (++column == LINE_WIDTH) {
                    ps.println();
                    column = 0;
                }
            }
            if (column > 0) {
                ps.println();
            }
        }
    }

    /** Blank Database. */
    public SequenceBase() {
    }

    /** Copy of database counters, carrying over the last entry if entries continued.*/
    public SequenceBase(SequenceBase source) {
        this();

        addCount = source.addCount;
        totalLetters = source.totalLetters;
        continued = source.continued;

        if (continued) {
            Entry sourceEntry = (Entry) source.entries.lastElement();
            // The continued entry is shared with source, not copied; its start is shifted by the
            // old length, typically negative, into this database's coordinates.
            sourceEntry.start -= source.length;
            entries.addElement(sourceEntry);
            entryCount++;
        }
    }


    private final static class Entry {
        String title;
        int start;
        int end;
        long bits;
        long score;
        boolean closed = false;

        Entry() {
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Entry) {
                Entry fellow = (Entry) o;
                // A null title throws here.
                if ((start == fellow.start) && (end == fellow.end) && title.equals(fellow.title)) {
                    return true;
                }
            }
            return false;
        }
    }
}
