package com.ixtenor.tools.patternHunter;

import java.util.HashMap;

/**
 * Ranks segments by the cell their score indexes: best score in the cell first, then row, column,
 * score, index and length.
 */
public class CellRanker implements RankedSorter {

	protected Alignment cells[];

	/**
	 * Best score per cell, indexed by row and column.
	 */
	protected int[][] bestByCell;

	protected HashMap bestByCellKey;

	/**
	 * Row count used to build cell keys.
	 */
	protected int qRange;

	/**
	 * Creates a cell wise ranked sorting object.
	 */
	public CellRanker(Alignment[] cells, SequenceBase seqA, SequenceBase seqB) {
		// qRange is seqA.addCount, so the map key col * qRange + row is unique only while row is
		// below seqA.addCount.
		this.cells = cells;
		qRange = seqA.addCount;

		try {
			// rows must be below seqA.addCount and columns below seqB.addCount, or the array store
			// throws.
			bestByCell = new int[seqA.addCount][seqB.addCount];
			for (int i = 0; i < cells.length; ++i) {
				if (cells[i] != null) {
					bestByCell[cells[i].queryStart][cells[i].sbjctStart] = Math.max(bestByCell[cells[i].queryStart][cells[i].sbjctStart], cells[i].score);
				}
			}
		} catch (OutOfMemoryError err) {
			// Reached only when the dense table cannot be allocated; this path reads every cell,
			// so none may be null.
			bestByCellKey = new HashMap(cells.length / 4);
			for (int i = 0; i < cells.length; ++i) {
				Integer key = new Integer(cells[i].sbjctStart * qRange + cells[i].queryStart);
				Integer value = (Integer) bestByCellKey.get(key);
				// Keeps the highest score per cell, so duplicate cells collapse to their best.
				if ((value == null) || (value.intValue() < cells[i].score)) {
					bestByCellKey.put(key, new Integer(cells[i].score));
				}
			}
		}

	}

	/**
	 * Both segments must index cells that the constructor saw; otherwise the map lookup is null.
	 */
	public int compare(Segment2 s1, Segment2 s2) {
		Alignment p1 = cells[s1.score];
		Alignment p2 = cells[s2.score];

		int result;
		if (bestByCell != null) {
			result =
					bestByCell[p1.queryStart][p1.sbjctStart] -
					bestByCell[p2.queryStart][p2.sbjctStart];
		}
		else {
			result =
					((Integer) bestByCellKey.get(new Integer(p1.sbjctStart * qRange + p1.queryStart))).
					intValue() -
					((Integer) bestByCellKey.get(new Integer(p2.sbjctStart * qRange + p2.queryStart))).
					intValue();
		}

		if (result != 0) {
			return result;
		}

		// Sort by row;

		result = p2.queryStart - p1.queryStart;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by column;

		result = p2.sbjctStart - p1.sbjctStart;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by score.

		result = p1.score - p2.score;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by index.

		result = p2.queryFrame - p1.queryFrame;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by length.
		return p2.length - p1.length;
	}

	public int primaryKey(Segment2 seg) {
		return cells[seg.score].queryStart;
	}

	public int secondaryKey(Segment2 seg) {
		return cells[seg.score].sbjctStart;
	}

	/**
	 * Returns the score of the segment's cell.
	 */
	public int score(Segment2 seg) {
		return cells[seg.score].score;
	}

}
