/*
 * Holds the five settings a masking run depends on; matches decides whether RepeatMask.load may
 * reuse a saved result.
 */
package com.ixtenor.tools.patternHunter;

import java.io.Serializable;

// 类RepeatMaskParam: 重复序列屏蔽的参数

public class RepeatMaskParam implements Serializable {
	public RepeatMaskParam() {  }
	public int		match		= SearchEngine.scanWindow;
	public int		mismatch	= -3 * SearchEngine.scanWindow;
	/**
	 * Fields are set in order, so dropoff reads the mismatch above; with scanWindow w the defaults
	 * are match w, mismatch -3w and dropoff 24w.
	 */
	public int		dropoff		= -8 * mismatch;
	public int		model		= HashIndexBase.getWeight(11, 0, false);
	public boolean	lcmask		= false;

	public boolean matches(RepeatMaskParam other) {
		if (match == other.match && mismatch == other.mismatch
			&& dropoff == other.dropoff && model == other.model
			&& lcmask == other.lcmask)
			return true;
		return false;
	}
}
