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

		int result = p2.col - p1.col;

		if (result != 0)
		{
			return result;
		}

		// Sort by row;

		result = p2.row - p1.row;

		if (result != 0)
		{
			return result;
		}

		// Otherwise sort by best.

		if (bestByCell != null)
		{
			// Uses the dense table when it was allocated, else the map filled in the constructor.
			result =
				bestByCell[p1.row][p1.col] -
				bestByCell[p2.row][p2.col];
		}
		else
		{
			result =
				((Integer)bestByCellKey.get(new Integer(p1.col * qRange + p1.row))).
					intValue() -
				((Integer)bestByCellKey.get(new Integer(p2.col * qRange + p2.row))).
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

		return p2.index - p1.index;
	}

}
