package com.ixtenor.tools.patternHunter.index;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Implements Comparator so it can be passed straight to a sort; ordering is by score, then query
 * length, then subject length, all descending, then query start and subject start ascending.
 */
public class Hsp implements Comparator {

	private long queryStart = 0;
	private long subjectStart = 0;
	private long queryLength = 0;
	private long subjectLength = 0;
	private double bitScore = 0;
	private double eValue = 0;
	private int score = 0;
	private int nMatches = 0;
	private int idLength = 0;
	private int nPositives = 0;
	private int positivePercent = 0;
	private int nGaps = 0;
	private int percent = 0;

	private int queryHspCount = 0;
	private List queryHsps = null;

	private int subjectHspCount = 0;
	private List subjectHsps = null;

	/**
	 * Default constructor
	 */
	public Hsp() {
		this.queryHspCount = 0;
		this.queryHsps = new ArrayList();
		this.subjectHspCount = 0;
		this.subjectHsps = new ArrayList();
	}

	/**
	 * Returns a copy whose starts are in forward coordinates and whose length
	 * fields hold the corresponding end positions.
	 * 
	 * @throws Exception
	 */
	public Hsp copy() throws Exception {
		Hsp h = new Hsp();
		h.setScore(this.score);
		h.setBitScore(this.bitScore);
		h.setEValue(this.eValue);

		h.setPercent(this.percent);
		h.setIdLength(this.idLength);
		h.setNGaps(this.nGaps);
		h.setNMatches(this.nMatches);
		h.setNPositives(this.nPositives);
		h.setPositivePercent(this.positivePercent);

		// The link lists are copied element by element, so changes to the copy's lists do not
		// reach this object's lists.
		h.setQueryHsps(this.queryHsps);
		h.setSubjectHsps(this.subjectHsps);

		long newQueryStart = 0;
		long newQueryEnd = 0;

		// A negative start marks a reversed strand: start -10 with length 4 gives forward start 6
		// and end 9.
		if (this.queryStart < 0) {
			newQueryStart = -(this.queryStart + queryLength);
			newQueryEnd = -(this.queryStart + 1);
		} else {
			newQueryStart = this.queryStart;
			newQueryEnd = this.queryStart + queryLength - 1;
		}
		h.setQueryStart(newQueryStart);
		// The length field of the copy holds the end position, not a length: start 5, length 4
		// gives 5 and 8. Code reading the copy must treat getQueryLength as an end.
		h.setQueryLength(newQueryEnd);

		long newSubjectStart = 0;
		long newSubjectEnd = 0;

		if (this.subjectStart < 0) {
			newSubjectStart = -(this.subjectStart + subjectLength);
			newSubjectEnd = -(this.subjectStart + 1);
		} else {
			newSubjectStart = this.subjectStart;
			newSubjectEnd = this.subjectStart + subjectLength - 1;
		}
		h.setSubjectStart(newSubjectStart);
		h.setSubjectLength(newSubjectEnd);

		return h;
	}

	/**
	 * adds an element to the queryhsps
	 * 
	 * @param link
	 * @throws Exception
	 */
	public void addQueryHsp(int link) throws Exception {
		// The count field is not incremented here, so write and toString do not see an added link
		// until setQueryHspCount is called.
		this.queryHsps.add(new Integer(link));
	}

	/**
	 * @param links
	 * @throws Exception
	 */
	public void setQueryHsps(List links) throws Exception {
		// A null list leaves both the count and the existing list unchanged.
		if (links != null) {
			this.queryHspCount = links.size();
			this.queryHsps = new ArrayList();
			for (int i = 0; i < this.queryHspCount; i++) {
				this.queryHsps.add(links.get(i));
			}
		}
	}

	/**
	 * adds an element to the subjecthsps
	 * 
	 * @param link
	 * @throws Exception
	 */
	public void addSubjectHsp(int link) throws Exception {
		// The count field is not incremented here either; keep subjectHspCount in step by hand.
		this.subjectHsps.add(new Integer(link));
	}

	/**
	 * @param links
	 * @throws Exception
	 */
	public void setSubjectHsps(List links) throws Exception {
		if (links != null) {
			this.subjectHspCount = links.size();
			this.subjectHsps = new ArrayList();
			for (int i = 0; i < this.subjectHspCount; i++) {
				this.subjectHsps.add(links.get(i));
			}

		}
	}

	/**
	 * Writes the hsp to the file
	 * 
	 * @param os -
	 *            object stream to write to
	 * @throws Exception
	 */
	public void write(ObjectOutputStream os) throws Exception {
		// write the query and subject starts
		os.writeLong(this.queryStart);
		// Field order here must match read exactly; any change breaks existing index files.
		os.writeLong(this.subjectStart);

		os.writeLong(this.queryLength);
		os.writeLong(this.subjectLength);

		os.writeInt(this.nMatches);
		os.writeInt(this.idLength);

		os.writeInt(this.nPositives);
		os.writeInt(this.positivePercent);

		os.writeInt(this.nGaps);
		os.writeInt(this.percent);

		os.writeInt(this.score);

		os.writeDouble(this.bitScore);
		os.writeDouble(this.eValue);

		// write the hsplink count
		os.writeInt(this.queryHspCount);

		// write the hsplink count
		os.writeInt(this.subjectHspCount);

		// write the query values
		for (int i = 0; i < this.queryHspCount; i++) {
			os.writeInt(((Integer) this.queryHsps.get(i)).intValue());
		}// end write

		// write the subject values
		for (int i = 0; i < this.subjectHspCount; i++) {
			os.writeInt(((Integer) this.subjectHsps.get(i)).intValue());
		}// end write

	}// end write

	/**
	 * Reads the Hsp from the stream
	 * 
	 * @param is -
	 *            object input stream to read from.
	 * @throws Exception
	 */
	public void read(ObjectInputStream is) throws Exception {

		this.queryStart = is.readLong();
		this.subjectStart = is.readLong();

		this.queryLength = is.readLong();
		this.subjectLength = is.readLong();

		this.nMatches = is.readInt();
		this.idLength = is.readInt();

		this.nPositives = is.readInt();
		this.positivePercent = is.readInt();

		this.nGaps = is.readInt();
		this.percent = is.readInt();

		this.score = is.readInt();

		this.bitScore = is.readDouble();
		this.eValue = is.readDouble();

		// read the hsplink count
		this.queryHspCount = is.readInt();

		// read the hsplink count
		this.subjectHspCount = is.readInt();

		int tmp = 0;

		// read the query values
		for (int i = 0; i < this.queryHspCount; i++) {
			tmp = is.readInt();
			this.queryHsps.add(new Integer(tmp));
		}// end read

		// read the subject values
		for (int i = 0; i < this.subjectHspCount; i++) {
			tmp = is.readInt();
			this.subjectHsps.add(new Integer(tmp));
		}// end read

	}// end read

	public int compareTo(Hsp o) {
		return this.compare(this, o);
	}

	public int compare(Object o1, Object o2) {
		Hsp h1 = (Hsp) o1;
		Hsp h2 = (Hsp) o2;

		// Negated so a higher score sorts first.
		int c = PathUtils.compareLongs(h1.getScore(), h2.getScore());
		if (c != 0)
			return -c;

		c = PathUtils.compareLongs(h1.getQueryLength(), h2.getQueryLength());
		if (c != 0)
			return -c;

		c = PathUtils
				.compareLongs(h1.getSubjectLength(), h2.getSubjectLength());
		if (c != 0)
			return -c;

		// Starts are not negated, so the smaller start comes first when score and lengths tie.
		c = PathUtils.compareLongs(h1.getQueryStart(), h2.getQueryStart());
		if (c != 0)
			return c;

		c = PathUtils.compareLongs(h1.getSubjectStart(), h2.getSubjectStart());
		if (c != 0)
			return c;

		return 0;
	}

	/**
	 * Sorts after any real Hsp under compare: lowest score, smallest lengths, largest starts.
	 */
	public static Hsp minimum() {
		Hsp h = new Hsp();
		h.setScore(Integer.MIN_VALUE);
		h.setQueryStart(Integer.MAX_VALUE);
		h.setQueryLength(Integer.MIN_VALUE);
		h.setSubjectStart(Integer.MAX_VALUE);
		h.setSubjectLength(Integer.MIN_VALUE);
		return h;

	}

	/**
	 * Sorts ahead of any real Hsp under compare: highest score, largest lengths, smallest starts.
	 */
	public static Hsp maximum() {
		Hsp h = new Hsp();
		h.setScore(Integer.MAX_VALUE);
		h.setQueryStart(Integer.MIN_VALUE);
		h.setQueryLength(Integer.MAX_VALUE);
		h.setSubjectStart(Integer.MIN_VALUE);
		h.setSubjectLength(Integer.MAX_VALUE);
		return h;
	}

	/**
	 * Lists all fields of the hsp.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		java.lang.StringBuffer buf = new java.lang.StringBuffer();
		buf.append("\tqueryStart=" + this.queryStart + "\t");
		buf.append("subjectStart=" + this.subjectStart + "\n");
		buf.append("\tqueryLength=" + this.queryLength + "\t");
		buf.append("subjectLength=" + this.subjectLength + "\n");
		buf.append("\tnmatches=" + this.nMatches + "\t");
		buf.append("idlength=" + this.idLength + "\t");
		buf.append("npositives=" + this.nPositives + "\t");
		buf.append("positivePercent=" + this.positivePercent + "\t");
		buf.append("ngaps=" + this.nGaps + "\t");
		buf.append("percent=" + this.percent + "\n");
		buf.append("\tscore=" + this.score + "\t");
		buf.append("bitscore=" + this.bitScore + "\t");
		buf.append("evalue=" + this.eValue + "\n");

		int i = 0;

		buf.append("\tQuery HSP Count=" + this.queryHspCount + "\n\t\t");
		for (i = 0; i < this.queryHspCount; i++) {
			buf.append(((Integer) this.queryHsps.get(i)).intValue() + "\t");
		}// end for
		buf.append("\n");

		buf.append("\tSubject HSP Count=" + this.subjectHspCount + "\n\t\t");
		for (i = 0; i < this.subjectHspCount; i++) {
			buf.append(((Integer) this.subjectHsps.get(i)).intValue() + "\t");
		}// end for
		buf.append("\n");

		return buf.toString();
	}// end toString

	/**
	 * @return Returns the bitScore.
	 */
	public double getBitScore() {
		return this.bitScore;
	}

	/**
	 * @param bitScore
	 *            The bitScore to set.
	 */
	public void setBitScore(double bitScore) {
		this.bitScore = bitScore;
	}

	/**
	 * @return Returns the queryLength.
	 */
	public long getQueryLength() {
		return this.queryLength;
	}

	/**
	 * @param length
	 *            The queryLength to set.
	 */
	public void setQueryLength(long length) {
		this.queryLength = length;
	}

	/**
	 * @return Returns the subjectLength.
	 */
	public long getSubjectLength() {
		return this.subjectLength;
	}

	/**
	 * @param length
	 *            The subjectLength to set.
	 */
	public void setSubjectLength(long length) {
		this.subjectLength = length;
	}

	/**
	 * @return Returns the eValue.
	 */
	public double getEValue() {
		return this.eValue;
	}

	/**
	 * @param value
	 *            The eValue to set.
	 */
	public void setEValue(double value) {
		this.eValue = value;
	}

	/**
	 * @return Returns the idLength.
	 */
	public int getIdLength() {
		return this.idLength;
	}

	/**
	 * @param idLength
	 *            The idLength to set.
	 */
	public void setIdLength(int idLength) {
		this.idLength = idLength;
	}

	/**
	 * @return Returns the nGaps.
	 */
	public int getNGaps() {
		return this.nGaps;
	}

	/**
	 * @param gaps
	 *            The nGaps to set.
	 */
	public void setNGaps(int gaps) {
		this.nGaps = gaps;
	}

	/**
	 * @return Returns the nMatches.
	 */
	public int getNMatches() {
		return this.nMatches;
	}

	/**
	 * @param matches
	 *            The nMatches to set.
	 */
	public void setNMatches(int matches) {
		this.nMatches = matches;
	}

	/**
	 * @return Returns the nPositives.
	 */
	public int getNPositives() {
		return this.nPositives;
	}

	/**
	 * @param positives
	 *            The nPositives to set.
	 */
	public void setNPositives(int positives) {
		this.nPositives = positives;
	}

	/**
	 * @return Returns the percent.
	 */
	public int getPercent() {
		return this.percent;
	}

	/**
	 * @param percent
	 *            The percent to set.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}

	/**
	 * @return Returns the positivePercent.
	 */
	public int getPositivePercent() {
		return this.positivePercent;
	}

	/**
	 * @param positivePercent
	 *            The positivePercent to set.
	 */
	public void setPositivePercent(int positivePercent) {
		this.positivePercent = positivePercent;
	}

	/**
	 * @return Returns the score.
	 */
	public int getScore() {
		return this.score;
	}

	/**
	 * @param score
	 *            The score to set.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * @return Returns the queryStart.
	 */
	public long getQueryStart() {
		return this.queryStart;
	}

	/**
	 * @param queryStart
	 *            The queryStart to set.
	 */
	public void setQueryStart(long queryStart) {
		this.queryStart = queryStart;
	}

	/**
	 * @return Returns the subjectStart.
	 */
	public long getSubjectStart() {
		return this.subjectStart;
	}

	/**
	 * @param subjectStart
	 *            The subjectStart to set.
	 */
	public void setSubjectStart(long subjectStart) {
		this.subjectStart = subjectStart;
	}

	/**
	 * @return Returns the queryHspCount.
	 */
	public int getQueryHspCount() {
		return this.queryHspCount;
	}

	/**
	 * @param queryHspCount
	 *            The queryHspCount to set.
	 */
	public void setQueryHspCount(int queryHspCount) {
		this.queryHspCount = queryHspCount;
	}

	/**
	 * @return Returns the subjectHspCount.
	 */
	public int getSubjectHspCount() {
		return this.subjectHspCount;
	}

	/**
	 * @param subjectHspCount
	 *            The subjectHspCount to set.
	 */
	public void setSubjectHspCount(int subjectHspCount) {
		this.subjectHspCount = subjectHspCount;
	}

	/**
	 * @return Returns the query hsps.
	 */
	public List getQueryHsps() {
		return this.queryHsps;
	}

	/**
	 * @return Returns the subject hsps.
	 */
	public List getSubjectHsps() {
		return this.subjectHsps;
	}

	public boolean isQueryReversed() {
		if(this.queryStart < 0){
			return true;
		}
		return false;
	}
	
	public long getQueryStartForward() {
		if (this.isQueryReversed()) {
			// Start -10 with length 4 maps to forward start 6.
			return -(this.queryStart + this.queryLength);
		} else {
			return this.queryStart;
		}
	}

	public long getQueryEndForward() {
		if (this.isQueryReversed()) {
			// Start -10 maps to forward end 9, whatever the length.
			return -(this.queryStart + 1);
		} else {
			return this.queryStart + this.queryLength - 1;
		}
	}

	/**
	 * Moves the start one step toward zero from either side: 5 gives 4 and -5 gives -4.
	 */
	public long getQueryStartAdjusted(){
		if (this.isQueryReversed()) {
			return this.queryStart + 1;
		} else {
			return this.queryStart - 1;
		}
	}
	
	public boolean isSubjectReversed() {
		if(this.subjectStart < 0){
			return true;
		}
		return false;
	}

	public long getSubjectStartForward() {
		if (this.isSubjectReversed()) {
			// Same mapping as the query side: start -10 with length 4 gives 6.
			return -(this.subjectStart + this.subjectLength);
		} else {
			return this.subjectStart;
		}
	}

	public long getSubjectEndForward() {
		if (this.isSubjectReversed()) {
			return -(this.subjectStart + 1);
		} else {
			return this.subjectStart + this.subjectLength - 1;
		}
	}
	
	public long getSubjectStartAdjusted(){
		if (this.isSubjectReversed()) {
			return this.subjectStart + 1;
		} else {
			return this.subjectStart - 1;
		}
	}

	
} // end Hsp
