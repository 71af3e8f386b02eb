package com.jalvetra.patternhunter.pipe;

/**
 * The call back interface of pipe caller.
 * 
 */

public interface CallerHandler {

	/**
	 * Called from the caller's reader thread for each matching message.
	 */
	public void onProgress(int value);
	public void onError(String errMsg);
	public void onTaskClosed();
	
}
