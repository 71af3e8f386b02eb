/*
 * Turns counts of work done within weighted segments into whole-number percentages of the span
 * from the minimum to the maximum bound, and sends each new one to an optional listener. Call
 * setSegmentWeight, then setLocalSize, before each segment, then advance as work is done.
 */
package com.ixtenor.tools.patternHunter;

import com.jalvetra.patternhunter.pipe.PipeCallee;

/** Class to report the progress of a sequence of search/build ops. */

public class ProgressTracker 
{
	private PipeCallee listener = null;
	
	private double minBound;
	
	private double maxBound;

	private double segmentBase = 0.0;
	
	private double segmentWeight = 100.0;
	
	private int lastPercent = -1;
	
	private int localSize = 0;
	
	private int localPos = 0;
	
	private int baseIndex;
	
	public void setListener (PipeCallee listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Values above 100 are dropped, and nothing is sent while no listener is set.
	 */
	public void reportPercent (int percent) {
		if (percent <= 100 ) {
			if (listener != null) {
				listener.sendProgress(percent);
			}
		}
	}
	
	public synchronized void advance (int delta) {
		localPos += delta;
		// With bounds 0 and 100, weight 50, size 200 and position 100, this gives (0 + 50*100/200
		// - 0) / 100 * 100 = 25.
		int percent = (int) ((segmentBase + (segmentWeight * localPos) / localSize - minBound) / (maxBound - minBound) * 100.0);
		if (percent > lastPercent) {
			// Only rising values below 100 are reported here, so 100 itself comes only from
			// reportDone.
			if (percent < 100) {
				lastPercent = percent;
				reportPercent (lastPercent);
			}
		}
	}
	
	public void printState() {
		System.out.println ("\n");
		System.out.println ("dMin      = " + minBound);
		System.out.println ("dMax      = " + maxBound);
		System.out.println ("localPos  = " + localPos);
		System.out.println ("segBase   = " + segmentBase);
		System.out.println ("localSize = " + localSize);
		System.out.println ("\n");
	}
	
	public void setLocalSize (int size) {
		localSize = size;
		localPos = 0;
	}
	
	/**
	 * Folds the finished segment's weight into the base, so it must be called once before each new
	 * segment starts.
	 */
	public void setSegmentWeight (double weight) {
		segmentBase += segmentWeight;
		segmentWeight = weight;
	}
	
	public ProgressTracker (double min, double max) {
		minBound = min;
		maxBound  = max;
		baseIndex = 0;
		// The base starts at the minimum with zero weight, so the first setSegmentWeight adds
		// nothing to it.
		segmentBase = min;
		segmentWeight = 0.0;
	}
	
	public void reportStart()
	{
		reportPercent (0);
	}
	
	public void reportDone()
	{
		reportPercent (100);
	}
	
	public boolean isCancelled() {
		return false;
	}
}
