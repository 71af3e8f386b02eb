/*
 * The child-process end of the command pipe: it reads PipeMessages from System.in in the loop
 * inherited from PipeThread and writes replies to System.out. Incoming PARAMETER, JOBTYPE,
 * EXECTASK, STOPTASK and CLOSETASK messages are passed to the registered CalleeHandler. The task
 * reports back through sendProgress and sendError. The handler must be set before the thread
 * starts, because messages that arrive without one are dropped.
 */
package com.jalvetra.patternhunter.pipe;

import com.jalvetra.patternhunter.conf.ConfParam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Receive message from PipeCaller<br> 
 * Send message to PipeCaller<br>
 * The PipeCallee class will send and receive message by the <code>System.out</code> and
 *  <code>System.in</code> : <code>println()</code> send message , 
 *  <code>readLine()</code> receive message.
 * 
 */

public class PipeCallee extends PipeThread {


	
	/**
	 * While this is null, handleMessage ignores every message, the CMDPIPEREADY log included.
	 */
	CalleeHandler handler = null;
		
	public PipeCallee() {
		super();
		this.setLabel("cmd callee");
		// Streams must exist before start(), because run sends the ready message and begins
		// reading at once.
		initStreams();
	}

	protected void initStreams() {
		try {		
			// This writer does not flush on each println; PipeMessage.write flushes after every
			// message.
			writer = new PrintWriter(System.out);
			reader = new BufferedReader(new InputStreamReader(System.in));
		} catch (Exception ex) {
			ConfParam.getLogger(this).severe("Can't init stream of the phcmd callee."+ex.toString());			
		}
	}
	
	/**
	 * @return Returns the handler.
	 */
	public CalleeHandler getHandler() {
		return handler;
	}
	/**
	 * @param handler The handler to set.
	 */
	public void setHandler(CalleeHandler handler) {
		this.handler = handler;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.pipe.PipeThread#handleMessage(com.jalvetra.patternhunter.pipe.PipeMessage)
	 */
	public void handleMessage(PipeMessage msg) {
		if (this.handler == null) return;
		switch (msg.getType()) {
		case PipeMessage.PARAMETER:
			// The body ends every line with "\n": name "db" with value "x" gives "db\nx\n", which
			// splits into "db", "x", "". An empty value still arrives as one empty line, so
			// fields[1] is "".
			String[] fields = msg.getBody().split("\n", -1);
			handler.setParameter(fields[0],fields[1]);
			break;
		case PipeMessage.EXECTASK:
			handler.execTask();
			break;
		case PipeMessage.STOPTASK:
			handler.stopTask();
			break;
		case PipeMessage.CLOSETASK:
			handler.closeTask();
			break;
		case PipeMessage.CMDPIPEREADY:
			ConfParam.getLogger(this).info(this.getLabel()+" thread is ready.");
			break;			
		case PipeMessage.JOBTYPE:
			// The job type travels in the numeric value field, not in the body.
			handler.setJobType(msg.getValue());
			break;			
		default:
			ConfParam.getLogger(this).severe("client receives wrong message:"+msg.toString());            
		}		
	}	
	
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.pipe.PipeThread#onFinish()
	 */
	public void onFinish() {
		// Runs when the read loop ends for any reason, so closeTask can run a second time after a
		// CLOSETASK message has already called it.
		if (handler != null)
			handler.closeTask();
	}

	public void sendProgress(int value) {
		send(new PipeMessage(PipeMessage.PROGRESS,value));		
	}

	public void sendError(String errMsg) {
		// The error text goes into the body; a multi-line message becomes several body lines.
		PipeMessage msg = new PipeMessage(PipeMessage.ERROR,0);
		msg.addLines(errMsg);
		send(msg);		
	}

}
