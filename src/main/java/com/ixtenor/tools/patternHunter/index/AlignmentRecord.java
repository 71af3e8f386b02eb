/*
 * Extends an alignment group with two int file numbers, fileX and fileY, which travel with the
 * record through copying, header serialization and toString. writeHeader and readHeader put the
 * two numbers ahead of the inherited header fields, so a stream written by one must be read by the
 * other in that same order. Static factories build placeholder records: one whose lengths are
 * Long.MAX_VALUE, and others that hold a single Hsp.minimum() alignment.
 */
package com.ixtenor.tools.patternHunter.index;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * An alignment group that also stores the numbers of the two files it relates.
 */
public class AlignmentRecord extends AlignmentGroup
{
protected int fileX = 0;
protected int fileY = 0;

public AlignmentRecord()
{
	alignmentCount = 0;
	alignments = new ArrayList();
}

/**
 * Copies the file numbers, lengths and the two sequence flags but no alignments, so the copy
 * starts with an empty alignment list.
 */
public AlignmentRecord copy()
{
	AlignmentRecord ret = new AlignmentRecord();
	ret.setFileX(fileX);
	ret.setFileY(fileY);
	ret.setSeqXLength(seqXLength);
	ret.setSeqYLength(seqYLength);
	ret.setDNA(isDNA);
	ret.setTransDNA(isTransDNA);
	return ret;
}

public AlignmentRecord copyWithMatches()
{
	AlignmentRecord ret = new AlignmentRecord();
	ret.setFileX(fileX);
	ret.setFileY(fileY);
	ret.setSeqXLength(seqXLength);
	ret.setSeqYLength(seqYLength);
	ret.setDNA(isDNA);
	ret.setTransDNA(isTransDNA);
	// Walks only the first alignmentCount entries and adds each one to the copy in order.
	for (int i = 0; i < alignmentCount; i++)
	{
		Hsp alignment = (Hsp) alignments.get(i);
		ret.addAlignment(alignment);
	}
	return ret;
}

public void writeHeader(ObjectOutputStream output) throws Exception
{
	// The file numbers go first, and readHeader reads them in this order before the inherited
	// fields.
	output.writeInt(fileX);
	output.writeInt(fileY);
	super.writeHeader(output);
}

public void readHeader(ObjectInputStream input) throws Exception
{
	fileX = input.readInt();
	fileY = input.readInt();
	super.readHeader(input);
}

public static AlignmentRecord createMax()
{
	AlignmentRecord ret = new AlignmentRecord();
	// Both lengths are the largest long, so no real record has a greater length.
	ret.setSeqXLength(Long.MAX_VALUE);
	ret.setSeqYLength(Long.MAX_VALUE);
	return ret;
}

public static AlignmentGroup createSentinel()
{
	return createMax();
}

public static AlignmentRecord createEmpty()
{
	AlignmentRecord ret = new AlignmentRecord();
	Hsp m = Hsp.minimum();
	ret.addAlignment(m);
	return ret;
}

public static AlignmentRecord createUnset()
{
	AlignmentRecord ret = new AlignmentRecord();
	Hsp m = Hsp.minimum();
	ret.addAlignment(m);
	return ret;
}

public String toString()
{
	StringBuffer s = new StringBuffer();
	s.append("filexn=").append(fileX).append("\t");
	s.append("seqxn=").append(seqXLength).append("\t");
	s.append("fileyn=").append(fileY).append("\t");
	s.append("seqyn=").append(seqYLength).append("\t");
	s.append("alignmentCount=").append(alignmentCount).append("\t");
	s.append("isDNA=").append(isDNA).append("\t");
	s.append("isTransDNA=").append(isTransDNA).append("\n\n");
	if (alignments != null && alignments.size() > 0)
	{
		for (int i = 0; i < alignmentCount; i++)
		{
			Hsp alignment = (Hsp) alignments.get(i);
			s.append(alignment.toString());
			s.append("\n");
		}	
	}
	return s.toString();	
}

public int getFileX()
{
	return fileX;
}

public void setFileX(int fileX)
{
	this.fileX = fileX;
}

public int getFileY()
{
	return fileY;
}

public void setFileY(int fileY)
{
	this.fileY = fileY;
}

}
