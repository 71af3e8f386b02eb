package com.jalvetra.patternhunter.pipe;

/**
 * The call back interface of pipe callee.
 * 
 */
public interface CalleeHandler {
	/**
	 * Called from the callee's reader thread, in message order.
	 */
	public void setJobType(int jobType);
	public void setParameter(String key,String value);
	public void execTask();
	public void stopTask();
	public void closeTask();
}
