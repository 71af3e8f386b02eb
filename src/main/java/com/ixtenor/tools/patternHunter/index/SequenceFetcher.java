package com.ixtenor.tools.patternHunter.index;

import com.jalvetra.util.OverlayScopeRedBlackTree;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to fetch sequences from data files.
 */
public class SequenceFetcher {

    /**
     * Data file read directly for sequence letters; indexPath and dataPath open the index.
     */
    private String path = null;

    private String indexPath = null;
    private String dataPath = null;

    private int wordSize = 0;
    private int count = 0;

    private IndexManager reader = null;

    // Index of the retrieved sequence
    private int currentIndex = -1;

    // Ranges of the retrieved sequence
    private long[][] ranges = null; // [start, end] of fragments

    // Cached key to fragment map
    private Map cache = null;

    // Overlay tree of fragments
    private OverlayScopeRedBlackTree.RangeAssociation[] nodes = null;
    private OverlayScopeRedBlackTree tree = null;

    /**
     * Constructs a new instance.
     *
     * @param path a <code>String</code> value
     * @param indexPath a <code>String</code> value
     * @param dataPath a <code>String</code> value
     * @param wordSize an <code>int</code> value
     * @param count an <code>int</code> value
     */
    public SequenceFetcher(String path, String indexPath, String dataPath,
            int wordSize, int count) {
        this.path = path;
        this.indexPath = indexPath;
        this.dataPath = dataPath;
        this.wordSize = wordSize;
        this.count = count;

        currentIndex = -1;
        ranges = null;
    }

    /**
     * Opens the index reader.
     *
     * @exception Exception if an error occurs
     */
    public void open() throws Exception {
        reader = new IndexManager(indexPath, dataPath);
        reader.open();
    }

    /**
     * Fetches the letters of one range of a sequence.
     *
     * @param index a <code>long</code> value
     * @param ranges a <code>long[][]</code> value
     * @param rangeIndex an <code>int</code> value
     * @return a <code>String</code> value
     * @exception Exception if an error occurs
     */
    public String fetchSequence(long index, long[][] ranges, int rangeIndex)
            throws Exception {
        // Records the sequence and ranges first, since lookupCached and buildTree both read these
        // fields.
        currentIndex = (int) index;
        this.ranges = ranges;

        // Hits only when the same sequence index and exact range were stored by the last tree
        // build.
        String sequence = this.lookupCached((int) index,
                ranges[rangeIndex][0], ranges[rangeIndex][1]);
        if (sequence != null) {
            // cache hits
            return sequence;
        }

        // Build up fragment tree
        this.buildTree();

        // Each slot holds the tree node that covers the range at that position.
        OverlayScopeRedBlackTree.RangeAssociation node = nodes[rangeIndex];

        return this.extractRange(node, ranges[rangeIndex][0],
                ranges[rangeIndex][1]);
    }

    /**
     * Closes the index reader.
     *
     * @exception Exception if an error occurs
     */
    public void close() throws Exception {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Returns the cached letters of a range, or null.
     *
     * @param index an <code>int</code> value
     * @param rangeStart a <code>long</code> value
     * @param rangeEnd a <code>long</code> value
     * @return a <code>String</code> value
     */
    protected String lookupCached(int index, long rangeStart,
            long rangeEnd) {
        // Different sequence means the cached nodes belong to other data.
        if (index != currentIndex) {
            return null;
        }
        if (cache == null) {
            return null;
        }
        String key = makeKey(index, rangeStart, rangeEnd);
        Object value = cache.get(key);
        if (value == null) {
            return null;
        }
        int cacheIndex = ((Integer) value).intValue();
        OverlayScopeRedBlackTree.RangeAssociation node = nodes[cacheIndex];
        return this.extractRange(node, rangeStart, rangeEnd);
    }

    /**
     * Cuts the letters of a range out of a tree node.
     *
     * @param node an <code>OverlayScopeRedBlackTree.RangeAssociation</code> value
     * @param rangeStart a <code>long</code> value
     * @param rangeEnd a <code>long</code> value
     * @return a <code>String</code> value
     */
    protected String extractRange(OverlayScopeRedBlackTree.RangeAssociation node, long rangeStart,
            long rangeEnd) {

        if (node == null) {
            return null;
        }

        int offset = (int) (rangeStart - node.getRange().getStart());
        if (offset < 0) {
            offset = 0;
        }
        int length = (int) (rangeEnd - rangeStart + 1);
        return node.getData().substring(offset, offset + length);
    }

    /**
     * Inserts every range into a fresh overlay tree, caches each range key to its slot, then loads
     * the letters of every tree node.
     */
    protected void buildTree() throws Exception {
        int rangeCount = ranges.length;

        cache = new HashMap();
        nodes = new OverlayScopeRedBlackTree.RangeAssociation[rangeCount];

        // add fragments into tree
        tree = new OverlayScopeRedBlackTree();
        for (int i = 0; i < rangeCount; i++) {
            // add this fragment
            OverlayScopeRedBlackTree.RangeAssociation node = tree.createAssociation(ranges[i][0], ranges[i][1]);
            // Build up overlay tree
            OverlayScopeRedBlackTree.RangeAssociation rootNode = tree.insert(node);
            nodes[i] = rootNode;
            cacheEntry(currentIndex, ranges[i][0], ranges[i][1], i);
        }
        // A later range may have merged an earlier node into a wider one: look each up again.
        for (int i = 0; i < rangeCount; i++) {
            nodes[i] = tree.findOverlapping(nodes[i].getRange());
        }

        // read all sequences
        List list = tree.getAssociations();
        OverlayScopeRedBlackTree.RangeAssociation[] treeNodes = new OverlayScopeRedBlackTree.RangeAssociation[list.size()];
        list.toArray(treeNodes);

        this.readSequences(treeNodes);
    }

    /**
     * Reads letters for all nodes in one forward pass, skipping whitespace; the nodes must be in
     * ascending order because the stream only moves forward.
     */
    protected void readSequences(OverlayScopeRedBlackTree.RangeAssociation[] nodes) throws Exception {
        BufferedInputStream input = null;
        int count = nodes.length;

        long[] rangeStarts = new long[count];
        long[] rangeEnds = new long[count];
        byte[][] sequenceBytes = new byte[count][];

        // Prepare buffers of the fragments
        for (int i = 0; i < count; i++) {
            rangeStarts[i] = nodes[i].getRange().getStart();
            rangeEnds[i] = nodes[i].getRange().getEnd();
            // One byte per letter of the inclusive range; 10 to 19 gives 10 bytes.
            sequenceBytes[i] = new byte[(int) (rangeEnds[i] - rangeStarts[i] + 1)];
        }

        int c;
        // Skip to start
        long start = rangeStarts[0];
        // Starts from the nearest indexed span at or before the first node, so only part of the
        // file needs scanning.
        LetterSpan span = findSpan((int) start);

        // letterNumber starts one less than the span's letter number and is raised before each
        // letter is stored.
        long letterNumber = span.getLetterCount() - 1;
        // Seek to the sequence's data
        long target = span.getPosition() - 1;
        long position = 0;
        long ends;
        try {
            input = new BufferedInputStream(new FileInputStream(path));
            long seekPosition = target;
            // Skip to the sequence header
            while (seekPosition > 0) {
                seekPosition -= input.skip(seekPosition);
            }

            // Read data at the specified positions
            for (int fragIndex = 0; fragIndex < count; fragIndex++) {
                position = rangeStarts[fragIndex];
                ends = rangeEnds[fragIndex];

                // While looking for the end
                while (letterNumber < rangeEnds[fragIndex]) {
                    // no more data
                    c = input.read();
                    // End of file stops the current range; its remaining bytes stay zero.
                    if (c == -1)
                        break;
                    // Skip white space
                    if (Character.isWhitespace((char) c)) {
                        continue;
                    }

                    // reach new char
                    letterNumber++;
                    // skip data outside the fragment
                    if (letterNumber < position || letterNumber > ends) {
                        continue;
                    }

                    // save data
                    sequenceBytes[fragIndex][(int) (letterNumber - position)] = (byte) c;
                }
            }
            for (int fragIndex = 0; fragIndex < count; fragIndex++) {
                String sequence = new String(sequenceBytes[fragIndex]);
                nodes[fragIndex].setData(sequence);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (input != null) {
                input.close();
                input = null;
            }
        }
    }

    /**
     * Finds the span to start reading from. With no spans, zero spacing, or a letter before the
     * first span it starts at the record's data; a failure to read the record is passed on.
     */
    private LetterSpan findSpan(int letterIndex) throws Exception {
        LetterSpan span = null;
        try {
            int spacing = reader.getIndexFile().getFlags();

            IndexRecord record = reader.readRecordAt(currentIndex);
            List spans = record.getEntries();
            int entryCount = spans == null ? 0 : spans.size();
            if (entryCount == 0 || spacing == 0
                    || letterIndex < spacing) {
                span = new LetterSpan(1, record.getDataStart());
            } else {
                // Spans are spaced by the index flag value; spacing 100 and letter 250 give entry
                // 1.
                int entryIndex = (letterIndex / spacing) - 1;
                span = (LetterSpan) spans.get(entryIndex);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return span;
    }

    /**
     * Remembers which tree node holds a range.
     *
     * @param index an <code>int</code> value
     * @param rangeStart a <code>long</code> value
     * @param rangeEnd a <code>long</code> value
     * @param nodeIndex an <code>int</code> value
     */
    protected void cacheEntry(int index, long rangeStart, long rangeEnd,
            int nodeIndex) {
        String key = makeKey(index, rangeStart, rangeEnd);
        cache.put(key, new Integer(nodeIndex));
    }

    /**
     * Builds the cache key of a range.
     *
     * @param index an <code>int</code> value
     * @param rangeStart a <code>long</code> value
     * @param rangeEnd a <code>long</code> value
     * @return a <code>String</code> value
     */
    protected String makeKey(int index, long rangeStart, long rangeEnd) {
        // Key joins index and range with dashes, such as "3-10-20".
        return new StringBuilder(String.valueOf(index))
                .append("-").append(rangeStart).append("-")
                .append(rangeEnd).toString();
    }

    /**
     * Returns the path of this instance.
     *
     * @return a <code>String</code> value
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path of this instance.
     *
     * @param newPath a <code>String</code> value
     */
    public void setPath(String newPath) {
        this.path = newPath;
    }

    /**
     * Returns the indexPath of this instance.
     *
     * @return a <code>String</code> value
     */
    public String getIndexPath() {
        return indexPath;
    }

    /**
     * Sets the indexPath of this instance.
     *
     * @param newIndexPath a <code>String</code> value
     */
    public void setIndexPath(String newIndexPath) {
        this.indexPath = newIndexPath;
    }

    /**
     * Returns the dataPath of this instance.
     *
     * @return a <code>String</code> value
     */
    public String getDataPath() {
        return dataPath;
    }

    /**
     * Sets the dataPath of this instance.
     *
     * @param newDataPath a <code>String</code> value
     */
    public void setDataPath(String newDataPath) {
        this.dataPath = newDataPath;
    }

    /**
     * Returns the wordSize of this instance.
     *
     * @return an <code>int</code> value
     */
    public int getWordSize() {
        return wordSize;
    }

    /**
     * Sets the wordSize of this instance.
     *
     * @param newWordSize an <code>int</code> value
     */
    public void setWordSize(int newWordSize) {
        this.wordSize = newWordSize;
    }

    /**
     * Returns the count of this instance.
     *
     * @return an <code>int</code> value
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the count of this instance.
     *
     * @param newCount an <code>int</code> value
     */
    public void setCount(int newCount) {
        this.count = newCount;
    }

}
