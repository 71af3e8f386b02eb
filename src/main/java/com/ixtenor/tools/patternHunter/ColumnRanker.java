package com.ixtenor.tools.patternHunter;

/**
 * Cell window comparison.
 *
 * Sorts by column, then by row, then by the best score in the cell.
 */
public class ColumnRanker extends CellRanker
{
	/**
	 * Segment scores here are indexes into cells.
	 */
	public ColumnRanker(Alignment[] cells, SequenceBase seqA, SequenceBase seqB)
	{
		super(cells, seqA, seqB);
	}


	@Override
	public int compare(Segment2 s1, Segment2 s2)
	{
		// Column first, then row, then the cell's best score; unlike CellRanker, length comes
		// before index.
		Alignment p1 = cells[s1.score];

		Alignment p2 = cells[s2.score];

		// Sort by column;

		int result = p2.sbjctStart - p1.sbjctStart;

		if (result != 0)
		{
			return result;
		}

		// Sort by row;

		result = p2.queryStart - p1.queryStart;

		if (result != 0)
		{
			return result;
		}

		// Otherwise sort by best.

		if (bestByCell != null)
		{
			// Uses the dense table when it was allocated, else the map filled in the constructor.
			result =
				bestByCell[p1.queryStart][p1.sbjctStart] -
				bestByCell[p2.queryStart][p2.sbjctStart];
		}
		else
		{
			result =
				((Integer)bestByCellKey.get(new Integer(p1.sbjctStart * qRange + p1.queryStart))).
					intValue() -
				((Integer)bestByCellKey.get(new Integer(p2.sbjctStart * qRange + p2.queryStart))).
					intValue();
		}

		if (result != 0)
		{
			return result;
		}

		// Otherwise sort by score.

		result = p1.score - p2.score;

		if (result != 0)
		{
			return result;
		}

		// Otherwise sort by length.

		result = p2.length - p1.length;

		if (result != 0)
		{
			return result;
		}

		// Otherwise sort by index.

		return p2.queryFrame - p1.queryFrame;
	}

}
