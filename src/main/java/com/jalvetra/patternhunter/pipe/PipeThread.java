/*
 * The shared thread body of both pipe ends. Subclasses set reader and writer before start(). run
 * then sends CMDPIPEREADY and loops, reading one message at a time and passing it to
 * handleMessage. Any exception ends the loop, whether end of stream or a bad number, after which
 * onFinish runs and then closeStreams. send, closeStreams and message handling lock the same
 * object. Once writer is null the pipe is treated as closed and further messages and sends are
 * skipped.
 */
package com.jalvetra.patternhunter.pipe;

import com.jalvetra.patternhunter.conf.ConfParam;

import java.io.BufferedReader;
import java.io.PrintWriter;

public class PipeThread extends Thread {
	protected BufferedReader reader = null;
	protected PrintWriter writer = null;
	protected String label = "PHCMD Thread";
	
	public PipeThread() {
	}
	
	/**
	 * override finalize
	 */
	public void finalize() {
		// Closes the streams if the thread object is collected while they are still open.
		closeStreams();
	} 
	
	/**
	 * override run
	 */
	public void run() {
		// A single message object is reused; read clears its previous body each time.
		PipeMessage msg = new PipeMessage();
		try {		
			ConfParam.getLogger(this).info(this.getLabel()+" is running.");
			this.sendReady();
			// The interrupt flag is checked only between messages, not during a blocking read.
			while (!this.isInterrupted()) {
				msg.read(reader);
				// Holding the lock keeps a message from being handled while another thread runs
				// closeStreams or send.
				synchronized (this) {
					if (writer != null)
						handleMessage(msg);
				}
			}
		} catch (Exception ex) {
			ConfParam.getLogger(this).info(this.getLabel()+" pipe is closed.");			
		} finally {
			// onFinish runs before closeStreams, so a handler reacting to the end can still send
			// while the writer is open.
			onFinish();
			closeStreams();
			ConfParam.getLogger(this).info(this.getLabel()+" is finished.");
		} 
	}
	
	/** close input stream and output stream
	 * 
	 */
	public synchronized void closeStreams() {
		// A null writer marks the streams as already closed, so a second call does nothing.
		if (writer != null) {
			try {
				ConfParam.getLogger(this).info(this.getLabel()+" close");
				writer.close();
				writer = null;
				reader.close();
			} catch (Exception ex) {
				ConfParam.getLogger(this).severe(this.getLabel()+" Can't close the phcmd stream."+ex.toString());			
			}
		}
	}
	 
	public synchronized void send(PipeMessage msg) {
		// After closing, messages are logged and dropped instead of written.
		if (writer != null ) {
			msg.write(writer);
		} else {
			ConfParam.getLogger(this).info(this.getLabel()+" the out pipe close during send message - "+msg.toString());			
		}
	}
	/** hooks overridden by subclasses
	 * 
	 * @param msg
	 */
	public void handleMessage(PipeMessage msg) {
	}
	
	public void onFinish() {
	}
	
	/**
	 * The first message each side sends from run; PipeCaller's waitForReady depends on receiving
	 * it.
	 */
	public void sendReady() {
		send(new PipeMessage(PipeMessage.CMDPIPEREADY,0));		
	}
	
	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @param label The label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}
