/*
 * Names a sequence with start and end values. toString renders it as name(start-->end), for
 * example chr1(100-->250), and an unset name prints as null.
 */
package com.ixtenor.tools.patternHunter.index;

public class Segment
{
private String sequenceName = null;
private long start = 0L;
private long end = 0L;

public Segment()
{
	;
}

public Segment(String seq, long start, long end)
{
	this.sequenceName = seq;
	this.start = start;
	this.end = end;
}

public String toString()
{
	StringBuffer buf = new StringBuffer();
	buf.append(sequenceName);
	buf.append("(").append(start).append("-->").append(end).append(")");
	return buf.toString();	
}

public String getSequenceName()
{
	return sequenceName;
}

public void setSequenceName(String sequenceName)
{
	this.sequenceName = sequenceName;
}

public long getEnd()
{
	return end;
}

public void setEnd(long end)
{
	this.end = end;
}

public long getStart()
{
	return start;
}

public void setStart(long start)
{
	this.start = start;
}

}
