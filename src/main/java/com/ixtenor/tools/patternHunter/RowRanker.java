/*
 * Orders cells by row (queryStart) descending, then column descending, then the cell's best score,
 * then its own score ascending, then queryFrame and length descending. Each segment's score field
 * indexes the inherited cells array.
 */
package com.ixtenor.tools.patternHunter;

public class RowRanker extends CellRanker{


	public RowRanker(Alignment[] cells, SequenceBase seqA, SequenceBase seqB) {
		super(cells, seqA, seqB);
	}

	@Override
	public int compare(Segment2 s1, Segment2 s2) {
		Alignment p1 = cells[s1.score];
		Alignment p2 = cells[s2.score];

		// Sort by row;

		int result = p2.queryStart - p1.queryStart;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by column;

		result = p2.sbjctStart - p1.sbjctStart;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by best.

		if (bestByCell != null) {
			result =
					bestByCell[p1.queryStart][p1.sbjctStart] -
					bestByCell[p2.queryStart][p2.sbjctStart];
		}
		else {
			// Used when the parent constructor fell back to its key map; keys are sbjctStart *
			// qRange + queryStart, so column 4, row 7 and qRange 100 give 407.
			result =
					((Integer) bestByCellKey.get(new Integer(p1.sbjctStart * qRange + p1.queryStart))).
					intValue() -
					((Integer) bestByCellKey.get(new Integer(p2.sbjctStart * qRange + p2.queryStart))).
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

		result = p2.queryFrame - p1.queryFrame;

		if (result != 0) {
			return result;
		}

		// Otherwise sort by length.

		return p2.length - p1.length;
	}

}
