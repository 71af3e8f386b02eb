package com.jalvetra.patternhunter.pipe;

import com.jalvetra.patternhunter.conf.ConfParam;
import com.jalvetra.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * PipeCaller acts as caller of command execute<br>
 * It will send task parameter to the callee and  
 * it also will receive progress information from the callee.<br>
 * The PipeCallee class will send and receive message by the <code>System.out</code> and
 *  <code>System.in</code> : <code>println()</code> send message , 
 *  <code>readLine()</code> receive message.
 * 
 */

public class PipeCaller extends PipeThread {
	/**
	 * With no handler, messages are dropped, including CMDPIPEREADY, so waitForReady would only
	 * time out.
	 */
	private CallerHandler handler = null;
	
	protected Process process = null;
	protected BufferedReader errorReader = null;
	protected boolean ready = false;
	
	public PipeCaller(String[] cmdArray,String cmdDir) throws Exception {
		super();
		this.setLabel("cmd caller");
		startProcess(cmdArray,cmdDir);
	}
	
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.pipe.PipeThread#closeStreams()
	 */
	public synchronized void closeStreams() {
		super.closeStreams();
		// Only forgets the process and resets ready; the child process itself is not stopped here.
		if (process != null) {
			try {
				process = null;
				ready = false;
			} catch (Exception ex) {
				ConfParam.getLogger(this).severe("Can't close the phcmd caller."+ex.toString());			
			}
		}
	}
	 
		
	protected void startProcess(String[] cmdArray,String cmdDir) throws Exception {
		// The program and its arguments are passed one by one, so a path with spaces stays whole.
		// With a null environment the child inherits this process's environment; cmdDir is its
		// working directory.
		process = Runtime.getRuntime().exec(cmdArray, null, new File(cmdDir));
		writer = new PrintWriter(process.getOutputStream());
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		// Stderr is closed at once and never read.
		errorReader.close();errorReader = null;
	}

	public synchronized boolean waitForReady(int millis) {
		try {
			// Only waits if not ready yet, so a ready message that came earlier is not lost.
			if (!ready) {
				ConfParam.getLogger(this).info("cmd caller wait for pipe ready");
				// Returns at the timeout, on notify, or on a spurious wakeup; the result is
				// whatever ready is then.
				wait(millis);
				ConfParam.getLogger(this).info(ready ? "cmd caller pipe is ready." : "cmd caller is time out.");
			}
		} catch (InterruptedException ex) {
			ConfParam.getLogger(this).severe("caller wait for pipe ready exception: "+ex.toString());            
		}
		return ready;
	}
	
	protected synchronized void markReady() {
		this.ready = true;
		// Runs on the reader thread and wakes a thread blocked in waitForReady.
		notify();
	}
	
	
	/**
	 * @return Returns the handler.
	 */
	public CallerHandler getHandler() {
		return handler;
	}
	/**
	 * @param handler The handler to set.
	 */
	public void setHandler(CallerHandler handler) {
		this.handler = handler;
	}
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.pipe.PipeThread#handleMessage(com.jalvetra.patternhunter.pipe.PipeMessage)
	 */
	public void handleMessage(PipeMessage msg) {
		if (this.handler == null) return;
		switch (msg.getType()) {
		case PipeMessage.PROGRESS:
			handler.onProgress(msg.getValue());
			break;
		case PipeMessage.ERROR:
			handler.onError(msg.getBody());
			break;
		case PipeMessage.CMDPIPEREADY:
			ConfParam.getLogger(this).info(this.getLabel()+" thread is ready.");
			markReady();
			break;
		case PipeMessage.CLOSETASK:
			// Sent by the callee on close; onFinish can call onTaskClosed again when the pipe
			// ends.
			handler.onTaskClosed();
			break;
		default:
			ConfParam.getLogger(this).severe("server receives wrong message:"+msg.toString());
		}		
	}	
	
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.pipe.PipeThread#onFinish()
	 */
	public void onFinish() {
		if (handler != null)
			handler.onTaskClosed();
	}

	public void sendJobType(int jobType) {
		send(new PipeMessage(PipeMessage.JOBTYPE,jobType));		
	}
    /**
     * @param item parameter name
     * @param value parameter value
     */
    public void sendParameter(String item,String value) {
    	// A blank name sends nothing, so the callee never sees an empty key.
    	if (CommonUtil.isBlank(item)) return;
    	PipeMessage msg = new PipeMessage(PipeMessage.PARAMETER,0);
    	msg.addLines(item);
    	// A null value is sent as an empty line so the callee always gets a second field.
    	msg.addLines(value != null ? value : "");
        send(msg);
    }
    
	public void sendExec() {
		send(new PipeMessage(PipeMessage.EXECTASK,0));
	}

	public void sendStop() {
		send(new PipeMessage(PipeMessage.STOPTASK,0));
		// Stop and close both shut the pipe right after sending, so no reply from the callee is
		// read.
		closeStreams();
	}

	public void sendClose() {
		send(new PipeMessage(PipeMessage.CLOSETASK,0));
		closeStreams();
	}

}
