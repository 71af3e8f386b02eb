/*
 * A line-based message format shared by both pipe ends. Each message is sent as four parts, each
 * on its own lines: the type code, an integer value, the count of body lines, then the body lines
 * themselves. read parses them back in the same order, and one instance can be reused for many
 * reads. The type constants are the protocol vocabulary that PipeCaller and PipeCallee switch on.
 */
package com.jalvetra.patternhunter.pipe;

import com.jalvetra.patternhunter.conf.ConfParam;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

public class PipeMessage {
	/**
	 * Codes written as the first line of each message; both processes must use the same numbers.
	 */
	public final static int PARAMETER 	= 1;
	public final static int EXECTASK	= 2;
	public final static int STOPTASK	= 3;
	public final static int CLOSETASK	= 4;
	public final static int PROGRESS	= 5;
	public final static int ERROR		= 6;
	public final static int JOBTYPE		= 7;
	public final static int CMDPIPEREADY		= 8;

	public final static int ARG_FIRST		= 1;
	public final static int ARG_SECOND		= 2;
	
	/**
	 * value carries the number for PROGRESS and JOBTYPE; the other messages built in the pipe
	 * classes send 0.
	 */
	private int type,value;
	private Vector lines;
	
	private String typeName() {
		switch (type){
		case PARAMETER:
			return "PARAMETER";
		case EXECTASK:
			return "EXECTASK";
		case STOPTASK:
			return "STOPTASK";
		case CLOSETASK:
			return "CLOSETASK";
		case PROGRESS:
			return "PROGRESS";
		case ERROR:
			return "ERROR";
		case JOBTYPE:
			return "JOBTYPE";
		case CMDPIPEREADY:
			return "CMDPIPEREADY";			
		default:
			// An unlisted code such as 9 is shown as "UNKNOW9,".
			return "UNKNOW"+Integer.toString(type)+",";
		}
	}

	private void init(int type,int value) {
		this.type = type;
		this.value = value;
		lines = new Vector();
	}
	
	/**
	 * Type 0 matches none of the constants, so an unread message reports as unknown.
	 */
	public PipeMessage() {
		super();
		this.init(0,0);
	}
	
	public PipeMessage(int type,int value) {
		super();
		this.init(type,value);
	}
	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * @return Returns the value.
	 */
	public int getValue() {
		return value;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	/**
	 * @return Returns the lines joined, each followed by a newline.
	 */
	public String getBody() {
		// Lines "a" and "b" give "a\nb\n"; with no lines the result is "".
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<lines.size();i++) {
			sb.append(lines.get(i)+"\n");
		}
		return sb.toString();		
	}
	/**
	 * @return Returns the lines.
	 */
	public Vector getLines() {
		// Returns the live Vector, so changes made through it change this message.
		return lines;
	}
    public void addLines(String str) {
    	// String.split drops trailing empty strings, so "a\n" adds the single line "a", "a\n\nb"
    	// adds "a", "" and "b", and "" adds one empty line.
    	String[] rec = str.split("\n");
        for(int i=0; i<rec.length; i++ ) {
        	lines.add(rec[i]);
        }
    }
    /**
     * Clear all lines
     */
    public void clearLines() {
        lines.clear();    	
    }

    /**
     * Read message from input stream
     * @param in BufferedReader stream
     * @throws Exception
     */
    public void read(BufferedReader in) throws Exception {
        String str = null;
        // Example input "5", "40", "0" reads as PROGRESS with value 40 and no body. A non-numeric
        // line throws NumberFormatException, and end of stream throws the exception below.
        str = in.readLine();
        if (str==null) throw new Exception("input stream is closed.");
        this.type = Integer.parseInt(str);
        str = in.readLine();
        if (str==null) throw new Exception("input stream is closed.");
        this.value = Integer.parseInt(str);
        // Lines are cleared only after type and value are read, so a message reused across reads
        // does not keep the previous body.
        this.clearLines();
        str = in.readLine();
        if (str==null) throw new Exception("input stream is closed.");
        int lineCount = Integer.parseInt(str);
        for(int i=0; i<lineCount; i++) {
            str = in.readLine();
            if (str==null) throw new Exception("input stream is closed.");
            // A line from readLine contains no "\n", so addLines adds exactly one entry here.
            this.addLines(str);
        }        
    }
    

    /**
     * Write message to a PrintWriter
     * @param out PrintWriter stream
     */
    public void write(PrintWriter out) {
    	try {
            // PARAMETER with body "db" and "x" is written as the lines "1", "0", "2", "db", "x".
            out.println(Integer.toString(this.type));
            out.println(Integer.toString(this.value));
            int lineCount = this.lines.size();
            out.println(Integer.toString(lineCount));
            for(int i=0; i<lineCount; i++)
            	out.println(this.lines.get(i).toString());
    	} catch (Exception ex) {
    		ConfParam.getLogger(this).severe("send phserver message error:"+ex.toString());
    	}
        // Flushes even after a logged failure, so output already written is pushed to the pipe.
        out.flush();
    }

    /**
     * Write message to a PrintStream
     * @param out PrintStream stream
     */
    public void write(PrintStream out) {
    	// Same format as the PrintWriter version, for PrintStream targets.
    	try {
            out.println(Integer.toString(this.type));
            out.println(Integer.toString(this.value));
            int lineCount = this.lines.size();
            out.println(Integer.toString(lineCount));
            for(int i=0; i<lineCount; i++)
            	out.println(this.lines.get(i).toString());
    	} catch (Exception ex) {
    		ConfParam.getLogger(this).severe("send phserver message error:"+ex.toString());
    	}
        out.flush();
    }
    
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
		// A PROGRESS message with value 40 and no body prints as "PHMessage[PROGRESS,40]="
		// followed by a newline.
		sb.append("PHMessage[").append(this.typeName()).append(",").append(Integer.toString(this.value)).append("]="+getBody()+"\n");
		return sb.toString();        
    }
}
