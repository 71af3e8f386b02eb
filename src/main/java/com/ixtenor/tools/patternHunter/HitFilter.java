package com.ixtenor.tools.patternHunter;

import java.util.Arrays;

//-------------------------------------------------------------------------------
// Dynamically sized table holding, for each block of subject positions,
// the last query block recorded there.
//-------------------------------------------------------------------------------
public class HitFilter 
{
	private short[] cells;

	private final static int ROW_SHIFT = 4;
	private final static int COL_SHIFT = 4;
	

	private int origin;

	/**
	 * Each cell covers 16 subject positions, counted from s_origin. A new array starts at 4096
	 * cells and doubles until it is longer than the span divided by 16, so for a span of 100000
	 * positions it grows to 8192.
	 */
	void reset(int s_origin, int s_end)
	{
		origin = s_origin; 

		if ((cells == null) || (cells.length <= (s_end-s_origin+1) >> ROW_SHIFT))
		{ 
			int n = (cells == null) ? 4096 : cells.length; 
			while (n <= (s_end-s_origin+1) >> ROW_SHIFT) 
				n <<= 1;
			
			cells = new short [n]; 
		}
		// Every cell starts far below any block, new or reused, so the first hit on a diagonal is
		// never fresh.
		Arrays.fill (cells, (short)-10000);
	}
	
	/**
	 * Records query block q>>4 in the cell for subject s and reports whether q is not behind the
	 * previous entry and that entry is not behind block nref>>4. The short casts make the
	 * comparisons work across 16-bit wraparound.
	 */
	public boolean isFresh(int q, int s, int nref) 
	{
        s = (s - origin) >> COL_SHIFT;
        q >>= ROW_SHIFT;
        short cell = cells[s]; 
        cells[s] = (short)q;
        
        return (((short)(q - cell)>=0)) && ((short)(cell - (nref >> ROW_SHIFT)) >= 0);
	} 
}
