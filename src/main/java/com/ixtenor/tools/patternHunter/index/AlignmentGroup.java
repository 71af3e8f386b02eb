/*
 * Holds the alignments (Hsp objects) found for one pair identified by an X and a Y length value,
 * plus two flags, and moves them to and from an object stream. write emits a fixed layout: X
 * length, Y length, one byte per flag (1 or 0), an int count, then each Hsp through its own write;
 * read expects the same order and rebuilds the list. The header, count and single-alignment
 * methods are public, so callers can stream a group piecewise by writing a count first and the
 * alignments after it. Groups order by X length, then Y length.
 */
package com.ixtenor.tools.patternHunter.index;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AlignmentGroup implements Comparator
{
	protected long 		seqXLength     = 0;
	protected long 		seqYLength     = 0;
	/**
	 * Number of alignments that write emits and read loads; addAlignment keeps it equal to the
	 * list size, but setAlignmentCount and setAlignments change one without the other, and write
	 * loops this many times over the list.
	 */
	protected int  		alignmentCount = 0;
	protected List 		alignments     = null;
	protected boolean 	isDNA          = false;
	protected boolean   isTransDNA     = false;


	public AlignmentGroup()
	{
		alignmentCount = 0;
		alignments = new ArrayList();
	}

	public void addAlignment(Hsp alignment)
	{
		alignments.add(alignment);
		alignmentCount++;
	}

	

	public void write(ObjectOutputStream stream) throws Exception
	{
		writeHeader(stream);
		writeCount(stream);
		for(int i=0; i<alignmentCount; i++)
		{
			Hsp a = (Hsp) alignments.get(i);
			a.write(stream);
		}
	}
	
	public void writeHeader(ObjectOutputStream stream)throws Exception
	{
		stream.writeLong( seqXLength);
		stream.writeLong( seqYLength);
		
		if (isDNA())
			stream.writeByte(1);
		else
			stream.writeByte(0);
		if(isTransDNA())
			stream.writeByte(1);
		else
			stream.writeByte(0);
		
	}
	public void writeCount(ObjectOutputStream stream)throws Exception
	{
		stream.writeInt(alignmentCount);
	}
	public void writeAlignment(ObjectOutputStream stream,  Hsp a) throws Exception
	{
		a.write(stream);
	}

	public void read(ObjectInputStream stream) throws Exception
	{
		
		readHeader( stream);
		readCount(stream);
		
		// A fresh list replaces any alignments left from an earlier read.
		alignments = new ArrayList();
		for(int i=0; i<alignmentCount; i++)
		{
			Hsp a = new Hsp();
			a.read(stream);
			alignments.add(a);
		}
	}
	
	public void readHeader(ObjectInputStream stream)throws Exception
	{
		
		seqXLength = stream.readLong();
		seqYLength = stream.readLong();
		
		// Any nonzero byte reads as true, matching the 1 that writeHeader writes.
		int i = stream.readByte();
		if (i == 0)
			isDNA = false;
		else
			isDNA = true;
		i = stream.readByte();
		if (i == 0)
			isTransDNA = false;
		else
			isTransDNA = true;
	}
	public void readCount(ObjectInputStream stream)throws Exception
	{
		alignmentCount = stream.readInt();
	}
	
	
	public Hsp readAlignment( ObjectInputStream stream) throws Exception
	{
			Hsp a = new Hsp();
			a.read(stream);
			return a;
	}
	
	/**
	 * Both lengths at Long.MAX_VALUE make this group compare greater than or equal to any other,
	 * e.g. a real group with X 5 against it gives -1.
	 */
	public static AlignmentGroup createSentinel()
	{
		AlignmentGroup group = new AlignmentGroup();
		group.setSeqXLength(Long.MAX_VALUE);
		group.setSeqYLength(Long.MAX_VALUE);
		return(group);
	}
	

	public int compareWith(AlignmentGroup group)
	{
		return(compare(this, group));
	}
	
	/**
	 * Casts both arguments, so a non-AlignmentGroup throws ClassCastException; a tie on X (100 and
	 * 100) falls through to Y, where 50 against 80 returns -1.
	 */
	public int compare(Object aGroup, Object bGroup)
	{
		AlignmentGroup a = (AlignmentGroup) aGroup; 
		AlignmentGroup b = (AlignmentGroup) bGroup; 
		
		int compValue = PathUtils.compareLongs(a.getSeqXLength(), b.getSeqXLength());

		if(compValue != 0)
			return(compValue);
		compValue = PathUtils.compareLongs(a.getSeqYLength(), b.getSeqYLength());
		
		return(compValue);
	}


	
	
	

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("seqxn=" + seqXLength + "\t");
		buffer.append("seqyn=" + seqYLength + "\t");
		buffer.append("alignmentCount=" + alignmentCount + "\t");

		buffer.append("isDNA=" + isDNA + "\t");
		buffer.append("isTransDNA=" + isTransDNA + "\n\n");

		if((alignments == null) || (alignments.size() == 0))
			return(buffer.toString());

		for(int i=0; i<alignments.size(); i++)
		{
			buffer.append(((Hsp) alignments.get(i)).toString() + "\n");
		}
		return(buffer.toString());
	}
	public long getSeqXLength()
	{
		return seqXLength;
	}
	public void setSeqXLength(long seqXLength)
	{
		this.seqXLength = seqXLength;
	}
	public long getSeqYLength()
	{
		return seqYLength;
	}
	public void setSeqYLength(long seqYLength)
	{
		this.seqYLength = seqYLength;
	}
	public int getAlignmentCount()
	{
		return alignmentCount;
	}
	public void setAlignmentCount(int alignmentCount)
	{
		this.alignmentCount = alignmentCount;
	}
	public List getAlignments()
	{
		return alignments;
	}
	public void setAlignments(List alignments)
	{
		this.alignments = alignments;
	}
	public boolean isDNA()
	{
		return isDNA;
	}
	public void setDNA(boolean isDNA)
	{
		this.isDNA = isDNA;
	}
	public boolean isTransDNA()
	{
		return isTransDNA;
	}
	public void setTransDNA(boolean isTransDNA)
	{
		this.isTransDNA = isTransDNA;
	}
	

}
