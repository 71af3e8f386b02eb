/*
 * Stores one tandem repeat as a window-offset range with its period, orders repeats by start, and
 * renders one repeat as text.
 */
package com.ixtenor.tools.patternHunter;

import java.io.Serializable;

public class TandemRepeat implements ObjectComparator, Serializable{
	public int		start;
	public int		end;
	public int		period;

	public TandemRepeat(int s, int e, int p) {
		start = s;
		end = e;
		period = p;
	}

	// ObjectComparator ordering by start
	public int compare(Object o1, Object o2) {
		TandemRepeat r1 = (TandemRepeat)o1;
		TandemRepeat r2 = (TandemRepeat)o2;
		int order = r1.start - r2.start;
		return order;
	}

	public String describe(int num) {
		return "T" + num+": ("+ start + "," + end + ") period=" + period;
	}

	/**
	 * range is added to each offset to address residues. A '.' follows every period residues
	 * except at the end, so start 0, end 7, period 3 prints three residues, '.', three, '.', one,
	 * and period 1 prints no dots. ic counts the dots too; a line break goes in every LINE_WIDTH
	 * characters and after a final partial line.
	 */
	public String format(int num, NucleotideSequence2 sequence, int range) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(describe(num));
		buffer.append(SearchParams.lineSeparator);
		int	ic = 0;
		for (int pos = start; pos < end; ++pos) {
			buffer.append(sequence.getResidue(pos + range));
			++ic;
			if (ic % RepeatMask.LINE_WIDTH == 0)
				buffer.append(SearchParams.lineSeparator);

			if (period == 1 ) continue;
			if (pos < end - 1 && (pos - start + 1) % period == 0) {
				buffer.append('.');
				++ic;
				if (ic % RepeatMask.LINE_WIDTH == 0)
					buffer.append(SearchParams.lineSeparator);
			}
		}
		if (ic % RepeatMask.LINE_WIDTH != 0 )
			buffer.append(SearchParams.lineSeparator);
		return buffer.toString();
	}
}
