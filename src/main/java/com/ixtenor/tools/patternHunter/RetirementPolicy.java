package com.ixtenor.tools.patternHunter;

//--------------------------------------------------------------------
// Tells the AVL tree whether old segments are obsolete, so that their
// nodes can be reused.
//--------------------------------------------------------------------
public interface RetirementPolicy 
{
	//------------------------------------------------------- 
	// Called by AvlTree to discover whether the segment
	// is obsolete.
	//-------------------------------------------------------
	public boolean isObsolete(Segment2 one);

	//-------------------------------------------------------
	// Called when the segment is retired.
	//-------------------------------------------------------
	public void onRetire(Segment2 one);
}
