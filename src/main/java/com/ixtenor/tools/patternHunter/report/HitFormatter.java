package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.IndexManager;
import com.ixtenor.tools.patternHunter.index.IndexRecord;
import com.ixtenor.tools.patternHunter.index.LetterSpan;
import com.jalvetra.util.OverlayScopeRedBlackTree;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Loads the sequence ranges needed by a set of hits and formats their
 *  alignments.
 */
public class HitFormatter {
	/** Number of database index files */
	protected int dbCount = 0;
	/** Paths to database sequence files */
	protected String dbPaths[] = null;
	/** Paths to database key (index) files */
	protected String dbKeys[] = null;
	/** Paths to database label files */
	protected String dbLabels[] = null;
	/** Number of query index files */
	protected int queryCount = 0;
	/** Paths to query sequence files */
	protected String queryPaths[] = null;
	/** Paths to query key (index) files */
	protected String queryKeys[] = null;
	/** Paths to query label files */
	protected String queryLabels[] = null;
	/** Line width of formatted sequences. */
	protected int lineWidth = FileHelper.DEFAULT_LINE_WIDTH;
	/** Width of the name field. */
	protected int columnWidth = FileHelper.WRAP_WIDTH;
	/** Type of search program */
	protected int programType = 0;
	/** Variant of search program */
	protected int variant = 0;
	/** Alignment pair scorer. */
	protected MatchScorer scorer = null;
	/** True to leave out the position labels and blank lines of the alignment renderers. */
	protected boolean suppressHeaders = false;
	/** Maps file/entry tag to interval map containing database sequence ranges. */
	Map dbPositionMaps[] = null;
	/** Maps file/entry tag to interval map containing query sequence ranges. */
	Map queryPositionMaps[] = null;
	/** Sorted database sequence positions. */
	long dbPositions[][] = null;
	/** Sorted query sequence positions. */
	long queryPositions[][] = null;
	/** Per-file values read from the db index headers. */
	int dbLineWidths[] = null;
	/** Per-file values read from the query index headers. */
	int queryLineWidths[] = null;
	/** Array of arrays of db index hit records. */
	IndexRecord dbHits[][] = null;
	/** Array of arrays of query index hit records. */
	IndexRecord queryHits[][] = null;
	/** Maps position to array index of db index records. */
	Map dbHitIndexMaps[] = null;
	/** Maps position to array index of query index records. */
	Map queryHitIndexMaps[] = null;

	/**
	 *  Construct a formatter with the standard parameters.
	 *  The order of the sequences files parameters must match the order of the
	 *  corresponding index files.
	 *
	 * @param  dbPaths    list of paths to database sequence files
	 * @param  dbKeys     list of paths to database key (index) files
	 * @param  dbLabels   list of paths to database external label (index) files
	 * @param  queryPaths list of paths to query sequence files
	 * @param  queryKeys  list of paths to query key (index) files
	 * @param  queryLabels list of paths to query external label (index) files
	 * @param  programType the type of blast program to be run
	 * @param  variant the particular variant of this program type to be run
	 * @param  scorer instance of a subclass of MatchScorer for formatting units
	 * @param  lineWidth maximum number of letters in a formatted line
	 * @param  columnWidth maximum length of summary lines
	 * @param  suppressHeaders true to leave out the position labels of the alignment renderers
	 */
	public HitFormatter(String[] dbPaths,
			String[] dbKeys, String[] dbLabels,
			String[] queryPaths,
			String[] queryKeys, String[] queryLabels,
			int programType, int variant, MatchScorer scorer,
			int lineWidth, int columnWidth, boolean suppressHeaders) {
		// Counts come from the path arrays. The key and label arrays must be at least as long and
		// in the same order.
		this.dbCount = dbPaths.length;
		this.dbPaths = dbPaths;

		this.dbKeys = dbKeys;
		this.dbLabels = dbLabels;
		this.queryCount = queryPaths.length;
		this.queryPaths = queryPaths;

		this.queryKeys = queryKeys;
		this.queryLabels = queryLabels;
		this.programType = programType;

		this.variant = variant;
		this.lineWidth = lineWidth;
		this.columnWidth = columnWidth;
		this.scorer = scorer;
		this.suppressHeaders = suppressHeaders;
	}

	/**
	 *  Load the indexes and sequences that will be required to format the given sequences.
	 *
	 * @param  hits    array of hits
	 * @exception  Exception  if an error occurs
	 */
	public void loadHits(AlignmentRecord[] hits) throws Exception {
		// The order matters: indexHits builds the per-file positions, buildHitArrays needs them to
		// read index records and line lengths, and loadSequences needs both. Every lookup method
		// reads fields that stay null until this has run.
		indexHits(hits);
		buildHitArrays();
		loadSequences();
	}

	/**
	 *  Find the subject sequence for the given HSP.
	 *
	 * @param  file      file number of subject sequence (one-based)
	 * @param  key       key of sequence hit header
	 * @param  startPos  start position of alignment in given subject sequence
	 * @param  endPos    end position (inclusive) of alignment
	 * @return           database sequence fragment
	 */
	public String getDbSequence(int file, long key, long startPos, long endPos) {
		String hitSeq = "";
		// File numbers are one-based. Out-of-range files, and files with no hits, yield an empty
		// string.
		if (file < 1 || file > dbCount) {
			return hitSeq;
		}
		if (dbPositionMaps[file - 1] == null) {
			return hitSeq;
		}

		// The key must have been indexed by loadHits for this file. The tree returns a stored
		// range that overlaps the requested one.
		OverlayScopeRedBlackTree toFind = (OverlayScopeRedBlackTree) dbPositionMaps[file - 1].get(new Long(key));
		OverlayScopeRedBlackTree.RangeAssociation rng = toFind.findOverlapping(toFind.createAssociation(startPos, endPos).getRange());
		if (rng == null) {
			return hitSeq;
		}
		hitSeq = rng.getData();
		// A range whose data is blank yields an empty fragment rather than a substring.
		if (hitSeq == null || hitSeq.trim().length() == 0) {
			return "";
		}
		// The offset is measured from the start of the stored range. Example: for a stored range
		// 100..199 and a request for 120..129, the offset is 20 and the result is substring(20,
		// 30).
		int offset = (int) (startPos - rng.getRange().getStart());
		hitSeq = hitSeq.substring(offset, (int) (offset + (endPos - startPos + 1)));
		return hitSeq;
	}

	/**
	 *  Get the name of the subject sequence hit that contains the given position.
	 *
	 * @param  file   target file number (one-based)
	 * @param  pos    original position of the subject sequence
	 * @return        name of the sequence hit
	 */
	public String getDbHitName(int file, long pos) {
		if (file < 1 || file > dbCount) {
			return "";
		}
		if (dbHitIndexMaps[file - 1] == null) {
			return "";
		}
		Object temp = dbHitIndexMaps[file - 1].get(new Long(pos));
		if (temp == null) {
			return "";
		}
		// The map value is the index of the record in dbHits for this file.
		int index = ((Integer) temp).intValue();
		return dbHits[file - 1][index].getName();
	}

	/**
	 *  Get the map entry selected by the given file number and position.
	 *
	 * @param  file  one-based file number
	 * @param  pos   original position value for the entry
	 * @return       the selected index entry; null if not found
	 */
	public IndexRecord getDbHit(int file, long pos) {
		if (file < 1 || file > dbCount) {
			return null;
		}
		if (dbHitIndexMaps[file - 1] == null) {
			return null;
		}
		Object temp = dbHitIndexMaps[file - 1].get(new Long(pos));
		if (temp == null) {
			return null;
		}
		int index = ((Integer) temp).intValue();
		return dbHits[file - 1][index];
	}

	/**
	 *  Find the query sequence (in forward orientation) that contains the given HSP.
	 *
	 * @param  file      file number of the query sequence (one-based)
	 * @param  key       key of sequence hit header
	 * @param  startPos  start position of alignment in the query sequence
	 * @param  endPos    end position (inclusive) of alignment
	 * @return           query forward sequence fragment
	 */
	public String getQuerySequence(int file, long key, long startPos, long endPos) {
		String hitSeq = "";
		if (file < 1 || file > queryCount) {
			return hitSeq;
		}
		if (queryPositionMaps[file - 1] == null) {
			return hitSeq;
		}

		OverlayScopeRedBlackTree toFind = (OverlayScopeRedBlackTree) queryPositionMaps[file - 1].get(new Long(key));
		OverlayScopeRedBlackTree.RangeAssociation rng = toFind.findOverlapping(toFind.createAssociation(startPos, endPos).getRange());
		if (rng == null) {
			return hitSeq;
		}
		hitSeq = rng.getData();
		if (hitSeq == null || hitSeq.trim().length() == 0) {
			return "";
		}
		// Same arithmetic as the database side: the offset comes from the stored range start and
		// the length is the inclusive span.
		int offset = (int) (startPos - rng.getRange().getStart());
		hitSeq = hitSeq.substring(offset, (int) (offset + (endPos - startPos + 1)));
		return hitSeq;
	}

	/**
	 *  Get the name of the query sequence hit that contains the alignment position
	 *
	 * @param  file   target file number (one-based)
	 * @param  pos    original position of query sequence entry
	 * @return        name of the sequence hit
	 */
	public String getQueryHitName(int file, long pos) {
		IndexRecord hit = getQueryHit(file, pos);
		if (hit == null) {
			return "";
		} else {
			return hit.getName();
		}
	}

	/**
	 *  Get the map entry selected by the given file number and position.
	 *
	 * @param  file  one-based file number
	 * @param  pos   original position value for the entry
	 * @return       the selected index entry; null if not found
	 */
	public IndexRecord getQueryHit(int file, long pos) {
		if (file < 1 || file > queryCount) {
			return null;
		}
		if (queryHitIndexMaps[file - 1] == null) {
			return null;
		}
		Object temp = queryHitIndexMaps[file - 1].get(new Long(pos));
		if (temp == null) {
			return null;
		}
		int index = ((Integer) temp).intValue();
		return queryHits[file - 1][index];
	}

	/**
	 *  Format the one-line summary of a database hit.
	 *
	 * @param  dbFile  one-based database file number
	 * @param  key     original key (sequence position) in the database map
	 * @return         formatted summary
	 * @exception  Exception  if an error occurs
	 */
	public String describeDbHit(int dbFile, int key) throws Exception {
		IndexRecord hit = getDbHit(dbFile, key);
		return describeHitHeader(true, hit);
	}

	/**
	 *  Format the full description of a database hit entry.
	 *
	 * @param  dbFile  one-based database file number
	 * @param  key     original key (sequence position) of the entry
	 * @return         formatted summary
	 * @exception  Exception  if an error occurs
	 */
	public String getDbHitHeader(int dbFile, int key) throws Exception {
		IndexRecord hit = getDbHit(dbFile, key);
		if (hit == null) {
			return "";
		} else {
			return formatHitHeader(hit);
		}
	}

	/**
	 *  Format the one-line summary of a query hit.
	 *
	 * @param  queryFile one-based query file number
	 * @param  key       original key (sequence position) in the query map
	 * @return           formatted summary
	 * @exception  Exception  if an error occurs
	 */
	public String describeQueryHit(int queryFile, int key) throws Exception {
		IndexRecord hit = getQueryHit(queryFile, key);
		return describeHitHeader(false, hit);
	}

	/**
	 *  Format the full description of a query hit entry.
	 *
	 * @param  queryFile one-based query file number
	 * @param  key  original key (sequence position) in the query map
	 * @return         formatted summary
	 * @exception  Exception  if an error occurs
	 */
	public String formatQueryHit(int queryFile, int key) throws Exception {
		IndexRecord hit = getQueryHit(queryFile, key);
		return formatHitHeader(hit);
	}

	/**
	 *  Format the score and statistics header of an alignment.
	 *
	 * @param  hit  index hit data for this HSP
	 * @param  hsp  specific alignment data (HSP record)
	 * @return      formatted alignment header
	 * @exception  Exception  if an error occurs
	 */
	public String formatAlignmentDetails(AlignmentRecord hit, Hsp hsp)
			throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append(FileHelper.NEWLINE);
		buf.append(" Score = " + FileHelper.formatNumber(hsp.getBitScore()) + " bits");
		buf.append(" (" + hsp.getScore() + ")");
		buf.append(", Expect = " + FileHelper.formatNumber(hsp.getEValue()));
		buf.append(FileHelper.NEWLINE);
		buf.append(" Identities = " + hsp.getNMatches() + "/" + hsp.getIdLength());
		buf.append(" (" + hsp.getPercent() + "%)");
		if (hsp.getNPositives() != 0) {
			buf.append(", Positives = " + hsp.getNPositives() + "/" + hsp.getIdLength());
			buf.append(" (" + hsp.getPositivePercent() + "%)");
		}
		if (hsp.getNGaps() != 0) {
			buf.append(", Gaps = " + hsp.getNGaps() + "/" + hsp.getIdLength());
			buf.append(" (" + gapPercent(hsp) + "%)");
		}
		buf.append(FileHelper.NEWLINE);
		// The Strand line is written for DNA and translated-DNA hits.
		if (hit.isDNA() || hit.isTransDNA()) {
			buf.append(" Strand = ");
			buf.append(hsp.isQueryReversed() ? "Minus" : "Plus");
			buf.append(" / ");
			buf.append(hsp.isSubjectReversed() ? "Minus" : "Plus");
			buf.append(FileHelper.NEWLINE);
			buf.append(FileHelper.NEWLINE);
		}
		return buf.toString();
	}

	/**
	 *  Format the summary of a single HSP.
	 *
	 * @param  hit  index hit data for this HSP
	 * @param  hsp  specific alignment data (HSP record)
	 * @param  hspNumber HSP number
	 * @return      formatted HSP summary
	 * @exception  Exception  if an error occurs
	 */
	public String formatHspSummary(AlignmentRecord hit, Hsp hsp, int hspNumber)
			throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append(hspNumber);
		buf.append(":(");
		buf.append(hsp.getQueryStartAdjusted());
		buf.append(",");
		buf.append(hsp.getSubjectStartAdjusted());
		buf.append(")");
		buf.append("<");
		buf.append(hsp.getQueryLength());
		buf.append(",");
		buf.append(hsp.getSubjectLength());
		buf.append(">");
		buf.append(hsp.getScore());
		buf.append(" ");
		buf.append("E=");
		buf.append(FileHelper.formatNumber(hsp.getEValue()));
		return buf.toString();
	}

	/**
	 *  Format the pairwise alignment.
	 *
	 * @param  hit  index hit data for this HSP
	 * @param  hsp  specific alignment data
	 * @return      formatted alignment
	 * @exception  Exception  if an error occurs
	 */
	public String formatAlignment(AlignmentRecord hit, Hsp hsp)
			throws Exception {
		int dbFile = hit.getFileX();
		int queryFile = hit.getFileY();
		long dbKey = hit.getSeqXLength();
		long queryKey = hit.getSeqYLength();

		boolean queryReversed = hsp.isQueryReversed();
		boolean subjectReversed = hsp.isSubjectReversed();
		long queryStart = 0;
		long queryEnd = 0;
		long subjectStart = 0;
		long subjectEnd = 0;
		List queryRanges = null;
		List subjectRanges = null;

		// Set start/end positions of sequence sections
		queryStart = hsp.getQueryStartForward();
		queryEnd = hsp.getQueryEndForward();
		subjectStart = hsp.getSubjectStartForward();
		subjectEnd = hsp.getSubjectEndForward();

		queryRanges = hsp.getQueryHsps();
		subjectRanges = hsp.getSubjectHsps();

		String hitSeq = getDbSequence(dbFile, dbKey, queryStart, queryEnd);
		String querySeq = getQuerySequence(queryFile, queryKey, subjectStart, subjectEnd);

		// Stored sequences are read in forward orientation, so reverse-complementing happens after
		// extraction.
		if (queryReversed) {
			hitSeq = FileHelper.reverseComplement(hitSeq);
		}

		if (subjectReversed) {
			querySeq = FileHelper.reverseComplement(querySeq);
		}

		// Gaps are inserted after orientation, so the gap ranges apply to the oriented sequence.
		hitSeq = FileHelper.applyGaps(hitSeq, queryRanges);
		querySeq = FileHelper.applyGaps(querySeq, subjectRanges);

		String bufs[] = {hitSeq.toUpperCase(),
				querySeq.toUpperCase()};

		// Select the renderer by program type and variant
		if (programType == 0
				&& variant == 0) {
			return new NucleotideAlignment(bufs[0], bufs[1], hsp, lineWidth, scorer, suppressHeaders).buildAlignment();
		} else if (programType == 1
				&& variant == 1) {
			return new TripletAlignment(bufs[0], bufs[1], hsp, lineWidth, scorer, suppressHeaders).buildAlignment();
		} else if (programType == 1
				&& variant == 2) {
			return new FrameAlignment(bufs[0], bufs[1], hsp, lineWidth, scorer, suppressHeaders).buildAlignment();
		} else if (programType == 2
				&& variant == 1) {
			return new CodonRenderer(bufs[0], bufs[1], hsp, lineWidth, scorer, suppressHeaders).buildAlignment();
		} else if (programType == 2
				&& variant == 2) {
			return new NucleotideRenderer(bufs[0], bufs[1], hsp, lineWidth, scorer, suppressHeaders).buildAlignment();
		} else {
			return "";
		}
	}

	/**
	 *  Format a short summary describing the given index file entry.
	 *
	 * @param  asQuery  true to label the entry "Query"; false to label it "Database"
	 * @param  hit   index hit data for this HSP
	 * @return       the formatted summary
	 */
	private String describeHitHeader(boolean asQuery, IndexRecord hit)
			throws Exception {
		if (hit == null) {
			return "";
		} else {
			String name = hit.getName();
			long letterCount = hit.getLetterCount();
			StringBuffer buf = new StringBuffer(100);
			buf.append(asQuery ? "Query" : "Database");
			buf.append("= ");
			FileHelper.appendWrapped(buf, name, columnWidth);
			buf.append("          (" + letterCount + " letters)");
			buf.append(FileHelper.NEWLINE);
			return buf.toString();
		}
	}

	/**
	 *  Format the description line for this index entry.
	 *
	 * @param  hit  index hit data for this HSP
	 * @return      the description line
	 */
	private String formatHitHeader(IndexRecord hit) throws Exception {
		if (hit == null) {
			return "";
		} else {
			String name = hit.getName();
			long letterCount = hit.getLetterCount();
			StringBuffer buf = new StringBuffer(100);
			buf.append(">");
			FileHelper.appendWrapped(buf, name, columnWidth);
			buf.append("          Length = " + letterCount);
			return buf.toString();
		}
	}

	/**
	 *  Gets the gap percent for this Hit
	 *
	 * @param  hsp  specific alignment data
	 * @return      the gapPercent value
	 */
	private int gapPercent(Hsp hsp) {
		// Integer division truncates. Example: 7 gaps over 30 gives 23. A zero idLength gives 0
		// instead of dividing by zero.
		return hsp.getIdLength() > 0 ? FileHelper.PERCENT_SCALE * hsp.getNGaps() / hsp.getIdLength() : 0;
	}

	/**
	 *  Assign sequence entries to ranges of the database or query sequences.
	 *
	 * @param  hits load *all* of the hits that will ever be needed to format all alignments
	 * @exception  Exception  if an error occurs
	 */
	protected void indexHits(AlignmentRecord[] hits) throws Exception {
		// Maps are created lazily per file, so files without hits stay null. sortedKeys then
		// returns null for them and later stages skip those files.
		dbPositionMaps = new HashMap[dbCount];
		queryPositionMaps = new HashMap[queryCount];

		// Iterate through unique aligned hits.
		for (int i = 0,
				length = hits.length; i < length; i++) {
			// File numbers from the hit are one-based and must lie within 1..dbCount and
			// 1..queryCount.
			int dbFile = hits[i].getFileX();
			int queryFile = hits[i].getFileY();
			long dbKey = hits[i].getSeqXLength();
			long queryKey = hits[i].getSeqYLength();
			int nHsps = hits[i].getAlignmentCount();

			// Place each hsp of this hit in a separate interval-based structure
			for (int j = 0; j < nHsps; j++) {
				// Each HSP adds its own range to the tree for its sequence key, so one key can
				// hold several ranges.
				Hsp hsp = (Hsp) hits[i].getAlignments().get(j);
				if (dbPositionMaps[dbFile - 1] == null) {
					dbPositionMaps[dbFile - 1] = new HashMap();
				}

				indexDbHsp(dbPositionMaps[dbFile - 1], dbKey, hsp);

				if (queryPositionMaps[queryFile - 1] == null) {
					queryPositionMaps[queryFile - 1] = new HashMap();
				}

				indexQueryHsp(queryPositionMaps[queryFile - 1], queryKey, hsp);
			}
		}

		// Create the sorted lists of sequence entries needed.
		dbPositions = new long[dbCount][];
		queryPositions = new long[queryCount][];

		for (int i = 0; i < dbCount; i++) {
			dbPositions[i] = sortedKeys(dbPositionMaps[i]);
		}

		for (int i = 0; i < queryCount; i++) {
			queryPositions[i] = sortedKeys(queryPositionMaps[i]);
		}
	}

	/**
	 *  Convert the keys in the given map into an array and sort it.
	 *
	 * @param  map    map indexed by sequence position
	 * @return        sorted array of key longs
	 */
	protected long[] sortedKeys(Map map) {
		if (map == null) return null;
		Iterator it = map.keySet().iterator();
		int i = 0;
		int size = map.size();
		long[] keys = new long[size];
		while (it.hasNext()) {
			keys[i++] = ((Long) it.next()).longValue();
		}
		Arrays.sort(keys);
		return keys;
	}

	/**
	 *  Add the database sequence range from a single HSP.
	 *
	 * @param  map map to be loaded with location and data ranges
	 * @param  dbKey key of the database sequence entry
	 * @param  hsp data is drawn from here
	 * @exception  Exception  if an error occurs
	 */
	protected void indexDbHsp(Map map, long dbKey, Hsp hsp) throws Exception {
		long queryStart = 0;
		long queryEnd = 0;
		queryStart = hsp.getQueryStartForward();
		queryEnd = hsp.getQueryEndForward();
		addRange(map, dbKey, queryStart, queryEnd);
	}

	/**
	 *  Add the query sequence range from a single HSP.
	 *
	 * @param  map map to be loaded with location and data ranges
	 * @param  queryKey key of the query sequence entry
	 * @param  hsp data is drawn from here
	 * @exception  Exception  if an error occurs
	 */
	protected void indexQueryHsp(Map map, long queryKey, Hsp hsp) throws Exception {
		long subjectStart = 0;
		long subjectEnd = 0;
		subjectStart = hsp.getSubjectStartForward();
		subjectEnd = hsp.getSubjectEndForward();
		addRange(map, queryKey, subjectStart, subjectEnd);
	}

	/**
	 *  Add the current interval to the referenced map.
	 *
	 * @param  map       target map
	 * @param  mapKey    original sequence hit position belonging to this map
	 * @param  rangeKey1 start of the interval
	 * @param  rangeKey2 end of the interval
	 * @exception  Exception  if an error occurs
	 */

	protected void addRange(Map map, long mapKey, long rangeKey1, long rangeKey2) throws Exception {
		// The first range for a key creates its tree. Later ranges for the same key are inserted
		// into that tree.
		if (map.get(new Long(mapKey)) == null) {
			OverlayScopeRedBlackTree toAdd = new OverlayScopeRedBlackTree();
			toAdd.insert(toAdd.createAssociation(rangeKey1, rangeKey2));
			map.put(new Long(mapKey), toAdd);
		} else {
			OverlayScopeRedBlackTree toAdd = (OverlayScopeRedBlackTree) map.get(new Long(mapKey));

			toAdd.insert(toAdd.createAssociation(rangeKey1, rangeKey2));
		}
	}

	/**
	 *  Read index records into a compact array for loading the sequences
	 *
	 * @exception  Exception  if an error occurs
	 */
	protected void buildHitArrays() throws Exception {
		// Array of arrays of index hit records
		dbHits = new IndexRecord[dbCount][];
		queryHits = new IndexRecord[queryCount][];
		// Map to index into the arrays of hit records
		dbHitIndexMaps = new Map[dbCount];
		queryHitIndexMaps = new Map[queryCount];
		// Per-file values read from the index headers
		dbLineWidths = new int[dbCount];
		queryLineWidths = new int[queryCount];

		// Files without positions keep null records and maps. The lookup methods check for these
		// and return null or an empty string.
		for (int i = 0; i < dbCount; i++) {
			if (dbPositions[i] != null
					&& dbPositions[i].length > 0) {
				dbHits[i] = new IndexRecord[dbPositions[i].length];
				dbHitIndexMaps[i] = new HashMap();
				dbLineWidths[i] = loadHitIndex(dbKeys[i], dbLabels[i], dbPositions[i],
						dbHits[i], dbHitIndexMaps[i]);
			}
		}

		for (int i = 0; i < queryCount; i++) {
			if (queryPositions[i] != null
					&& queryPositions[i].length > 0) {
				queryHits[i] = new IndexRecord[queryPositions[i].length];
				queryHitIndexMaps[i] = new HashMap();
				queryLineWidths[i] = loadHitIndex(queryKeys[i], queryLabels[i], queryPositions[i],
						queryHits[i], queryHitIndexMaps[i]);
			}
		}
	}

	/**
	 *  Load the continuous array of index records with the records selected by
	 *  entries of the positions array.
	 *
	 * @param  keyPath  path to the key (index) file
	 * @param  labelPath path to the label file
	 * @param  positions sorted positions of the records to be loaded
	 * @param  recs target for the index records
	 * @param  indexMap   map from position to array index, filled here
	 * @return  line length read from the index header
	 * @exception  Exception  if an error occurs
	 */

	protected int loadHitIndex(String keyPath, String labelPath, long[] positions, IndexRecord[] recs, Map indexMap) throws Exception {
		int nPositions = positions.length;
		int lineWidth = 0;
		IndexManager it = null;
		try {
			it = new IndexManager(keyPath, labelPath);
			it.open();
			// The header line length is returned and later used by readSequences as the line width
			// for locating positions.
			lineWidth = it.getIndexFile().getFlags();
			for (int i = 0; i < nPositions; i++) {
				// Each key is used as the record position in the index file. recs[i] and the map
				// value i stay aligned with positions[i].
				recs[i] = it.readRecordAt((int) positions[i]);
				indexMap.put(new Long(positions[i]), new Integer(i));
			}
			return lineWidth;
		} finally {
			try {
				it.close();
			} catch (Exception e) {
				// failures while closing are ignored
			}
		}
	}

	/**
	 *  Read the sequences for all of the known sequences in the database and query files.
	 *
	 * @exception  Exception  if an error occurs
	 */
	protected void loadSequences() throws Exception {
		for (int i = 0; i < dbCount; i++) {
			if (dbPositions[i] != null
					&& dbPositions[i].length > 0) {
				readSequences(dbPaths[i], dbLineWidths[i], dbPositions[i], dbHits[i],
						dbPositionMaps[i]);
			}
		}

		for (int i = 0; i < queryCount; i++) {
			if (queryPositions[i] != null
					&& queryPositions[i].length > 0) {
				readSequences(queryPaths[i], queryLineWidths[i], queryPositions[i],
						queryHits[i], queryPositionMaps[i]);
			}
		}
	}

	/**
	 *  Fill the sequence section of the interval maps with the sequence entries
	 *  required to format all of the HSPs in the corresponding file. The index
	 *  records must be sorted by position to use this algorithm successfully.
	 *
	 * @param  path the database or query file to be read
	 * @param  lineWidth line length from the index header, used to locate line entries
	 * @param  positions the original positions of the sequences to load
	 * @param  recs the array of index records corresponding to the sequences of interest
	 * @param  rangeMaps the map containing the HSP range maps
	 * @exception  Exception  if an error occurs
	 */
	protected void readSequences(String path, int lineWidth, long[] positions, IndexRecord[] recs, Map rangeMaps) throws Exception {
		BufferedInputStream in = null;
		int nPositions = 0;
		// A span of zero letters at byte zero matches a freshly opened stream.
		LetterSpan lastlSpan = new LetterSpan();
		lastlSpan.setLetterCount(0);
		lastlSpan.setPosition(0);
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			nPositions = positions.length;
			for (int i = 0; i < nPositions; i++) {
				// The long key is boxed to Long here, which matches the Long keys stored by
				// addRange.
				OverlayScopeRedBlackTree toSearch = (OverlayScopeRedBlackTree)
						rangeMaps.get(positions[i]);
				List intervalList = toSearch.getAssociations();
				int n2 = intervalList.size();
				for (int k = 0; k < n2; k++) {
					OverlayScopeRedBlackTree.RangeAssociation ra = (OverlayScopeRedBlackTree.RangeAssociation) intervalList.get(k);
					lastlSpan = readSequenceRange(in, recs[i], ra, lineWidth, lastlSpan);
				}
				// Resetting only the letter count makes the next entry's first range always take
				// the skip branch. The byte position is kept so that the skip is measured from the
				// bytes already consumed in the stream.
				lastlSpan.setLetterCount(0);
			}
		} finally {
			if (in != null) {
				in.close();
				in = null;
			}
		}
	}

	/**
	 *  Read the sequence determined by the given interval map.
	 *
	 * @param  in  sequence file stream
	 * @param  rec  index record needed to determine number of line breaks
	 * @param  ra   range association whose range is read and whose data is set
	 * @param  lineWidth  max line width in index record
	 * @param  lastlSpan - last letter span
	 * @return  span after the last letter read
	 * @exception  Exception  passed through
	 */

	protected LetterSpan readSequenceRange(BufferedInputStream in, IndexRecord rec, OverlayScopeRedBlackTree.RangeAssociation ra, int lineWidth, LetterSpan lastlSpan) throws Exception {
		// The stream only moves forward. lastlSpan holds the letter count and byte offset where
		// the previous read stopped, so a later range in the same entry carries on from there
		// instead of rereading. This relies on entries and ranges being visited in ascending
		// position order.
		long startPos = ra.getRange().getStart();
		long endPos = ra.getRange().getEnd();

		long globalPos = 0;
		int c = 0;
		long x = 0;
		LetterSpan currSpan = null;
		LetterSpan startSpan = new LetterSpan();
		long skip = 0;

		currSpan = findSequencePosition(rec, startPos, lineWidth);
		globalPos = currSpan.getLetterCount() - 1;
		x = currSpan.getPosition() - 1;

		// If the line start found for startPos lies at or beyond where the last read stopped, skip
		// ahead by the byte difference. Example: the last stop was at byte 500, and the span for
		// startPos gives position 611 and letter count 181. Then globalPos is 180, x is 610, and
		// the skip is 110 bytes. Otherwise resume exactly at the last stop with no skip.
		if (lastlSpan.getLetterCount() <= globalPos) {
			startSpan.setLetterCount(currSpan.getLetterCount() - 1);
			startSpan.setPosition(currSpan.getPosition() - 1);
			globalPos = currSpan.getLetterCount() - 1;
			x = currSpan.getPosition() - 1;
			skip = x - lastlSpan.getPosition();
		} else {
			startSpan.setLetterCount(lastlSpan.getLetterCount());
			startSpan.setPosition(lastlSpan.getPosition());
			globalPos = lastlSpan.getLetterCount();
			x = lastlSpan.getPosition();
			skip = 0;
		}

		// InputStream.skip may skip fewer bytes than requested, so keep calling it until the whole
		// distance is consumed.
		while (skip > 0) {
			skip -= in.skip(skip);
		}

		// The range is inclusive and one-based, so letter startPos is stored at index 0. Example:
		// a range of 101..160 gives a 60-byte buffer. Bytes not reached before end of file stay
		// zero.
		byte[] buf = new byte[(int) (endPos - startPos + 1)];
		while (globalPos < endPos) {
			c = in.read();
			if (c == -1) break;
			x++;
			// White space is counted in the file position but not as a letter.
			if (Character.isWhitespace(c)) {
				continue;
			} else {
				globalPos++;
				// Letters between the line start and startPos are read only to advance the count
				// and are not stored.
				if (globalPos < startPos || globalPos > endPos) {
					continue;
				}
			}
			buf[(int) (globalPos - startPos)] = (byte) c;
		}
		ra.setData(new String(buf));
		// The returned span marks the last letter counted and the bytes consumed so far, and
		// becomes lastlSpan for the next range.
		LetterSpan nextSpan = new LetterSpan();
		nextSpan.setLetterCount(globalPos);
		nextSpan.setPosition(x);
		return nextSpan;
	}

	/**
	 *  Find the positions in the sequence file that corresponds to the sequence position.
	 *  for each sequence.
	 *
	 * @param  rec   index record of the sequence entry
	 * @param  position   original position of the alignment region
	 * @param  lineWidth  max line width in index record
	 * @return          letter span at which reading starts
	 */
	private LetterSpan findSequencePosition(IndexRecord rec, long position, int lineWidth) {
		List entries = rec.getEntries();
		int size = (entries == null) ? 0 : entries.size();
		if (size == 0) {
			// With no span entries, reading starts at the first letter at the record's data start.
			return new LetterSpan(1L, rec.getDataStart());
		}
		// Array positions are numbered zero-based, sequence positions
		// are numbered 1-based.
		int ix = (int) (position / lineWidth - 1);
		if (ix >= 0) {
			return (LetterSpan) (entries.get(ix));
		} else {
			return (new LetterSpan(1L, rec.getDataStart()));
		}
	}
}
