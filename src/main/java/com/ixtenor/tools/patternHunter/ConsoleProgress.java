/*
 * Shows a pipe run on the console: one dot per percent of progress with a right-aligned percentage
 * label every ten dots, error lines prefixed "Error:", a completion line, and a JVM exit on
 * closeStreams. Messages are ignored, and the handler is only stored.
 */
package com.ixtenor.tools.patternHunter;

import com.jalvetra.patternhunter.pipe.CalleeHandler;
import com.jalvetra.patternhunter.pipe.PipeCallee;
import com.jalvetra.patternhunter.pipe.PipeMessage;

/**
 * Callee that reports progress and errors on the console.
 */
public class ConsoleProgress extends PipeCallee {

	private CalleeHandler listener = null;

	private int printedCount = 0;

	public ConsoleProgress() {
		super();
		setLabel("cmd callee");
		printedCount = 0;
	}

	@Override
	public CalleeHandler getHandler() {
		return listener;
	}

	@Override
	public void setHandler(CalleeHandler handler) {
		listener = handler;
	}

	@Override
	public void handleMessage(PipeMessage msg) {
	}

	@Override
	public void onFinish() {
		System.out.println("PHunter run over!");
	}

	/**
	 * Terminates the process.
	 */
	@Override
	public synchronized void closeStreams() {
		System.exit(0);
	}

	@Override
	public void sendProgress(int value) {
		// Prints dots from the last printed count up to value, capped at 100, so a repeated or
		// lower value prints nothing.
		while (printedCount < value && printedCount < 100) {
			++printedCount;
			System.out.print('.');
			if (printedCount % 10 == 0) {
				System.out.println();
				// Pads the label to three digits: at 10 one space comes before " 10%", at 100
				// none.
				int magnitude = 100;
				while (magnitude > printedCount) {
					System.out.print(' ');
					magnitude /= 10;
				}
				System.out.print(" " + printedCount + '%');
				if (printedCount == 100) {
					System.out.println();
				}
			}
			System.out.flush();
		}

	}

	@Override
	public void sendError(String errorMsg) {
		System.out.println("Error: " + errorMsg);
	}


}
