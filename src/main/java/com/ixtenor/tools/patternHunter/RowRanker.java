package com.ixtenor.tools.patternHunter;

public class RowRanker extends CellRanker{


	/**
	 * Reuses the cell tables built by CellRanker.
	 */
	public RowRanker(Alignment[] cells, SequenceBase seqA, SequenceBase seqB) {
		super(cells, seqA, seqB);
	}

	/**
	 * Row first, then column, then best score in the cell, score, index and length.
	 */
	@Override
	public int compare(Segment2 s1, Segment2 s2) {
		System.out.println(s1.score + " : " + s2.score);

		Alignment p1 = cells[s1.score];
		Alignment p2 = cells[s2.score];

		// Sort by row;

		int result = p2.row - p1.row;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by column;

		result = p2.col - p1.col;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by best.

		if (bestByCell != null) {
			result =
					bestByCell[p1.row][p1.col] -
					bestByCell[p2.row][p2.col];
		}
		else {
			result =
					((Integer) bestByCellKey.get(new Integer(p1.col * qRange + p1.row))).
					intValue() -
					((Integer) bestByCellKey.get(new Integer(p2.col * qRange + p2.row))).
					intValue();
		}

		if (result != 0) {
			return result;
		}

		// Otherwise sort by score.

		result = p1.score - p2.score;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by index.

		result = p2.index - p1.index;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by length.

		return p2.length - p1.length;
	}

}
