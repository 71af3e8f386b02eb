/*
 * Configures the base search to turn unsorted index data into query-sorted output, supplying the
 * sort order and the merger for sorted runs. The comparator ranks alignment groups by Y length,
 * then by first alignment, then by X length, and createIndex hands the run file paths to a
 * ReverseSearch.
 */
package com.ixtenor.tools.patternHunter.index;

import java.util.Comparator;
import java.util.List;

public class SortedSearch extends SearchBase {

    public SortedSearch(String inputPath, String outputPath, int bufferSize,
            int fanIn) {
        super(inputPath, outputPath, IndexFile3.TYPE_UNSORTED, IndexFile3.TYPE_QUERY_SORTED,
                bufferSize, fanIn);
    }

    /**
     * Returns a comparator used for sorting in the query-oriented sort.
     *
     * @return a <code>Comparator</code> value
     */
    @Override
    protected Comparator getComparator() {
        // Sort the result
        return new Comparator() {

            public int compare(Object x, Object y) {
                AlignmentGroup val_x = (AlignmentGroup) x;
                AlignmentGroup val_y = (AlignmentGroup) y;

                // Ties on Y length fall through to the first alignments, so each group must hold
                // at least one alignment.
                int diff = PathUtils.compareLongs(val_x.getSeqYLength(), val_y
                        .getSeqYLength());
                if (diff != 0) {
                    return diff;
                }
                // Compare first alignments
                diff = ((Hsp) val_x.getAlignments().get(0))
                        .compareTo(
                                ((Hsp) val_y.getAlignments()
                                        .get(0)));
                if (diff != 0) {
                    return diff;
                }
                diff = PathUtils.compareLongs(val_x.getSeqXLength(), val_y
                        .getSeqXLength());
                if (diff != 0) {
                    return diff;
                }

                // Groups equal on all three keys compare as equal, so their relative order is left
                // to the sort used.
                return 0;
            }
        };
    }

    @Override
    protected IndexMerger createIndex(List indexes, String outputFile) {
        // The list must hold only Strings, or toArray into a String[] throws ArrayStoreException.
        String[] ixs = new String[indexes.size()];
        indexes.toArray(ixs);

        IndexMerger result = new ReverseSearch(ixs, outputFile);

        return result;
    }
}
