package com.ixtenor.tools.patternHunter;

public class SeedIndex extends HashIndexBase
{
	public static final int TABLE_SIZE = 134206199;
	
    @Override
    public final int getHead(int hash_idx)
    {
        // The hash is reduced modulo the table size here as well, so callers may pass an unreduced
        // fingerprint; a negative argument would give a negative index.
        return head[hash_idx % bucketCount];
    } 

    @Override
    public void build(NucleotideSequence2 ns, 
			          int             offset, 
			          int             size, 
			          int             shape_word, 
			          SearchEngine              engine)
    {
    	initShape(shape_word);
    	
        bucketCount = TABLE_SIZE;
        
        if (head == null || head.length != bucketCount)
            head = new int[bucketCount];

        //------------------------------------------------------------
        // initialize heads for each indexing
        //------------------------------------------------------------
        for (int i=0; i<bucketCount; i++) 
        	head[i] = -1;


        if (next == null || next.length != size)
            next = new int[size];
            
        for (int i=0; i<size; ++i)
        	next[i] = -1;



        // Walks positions from high to low so each bucket's chain, read from head through next,
        // lists positions in ascending order. The last depth positions are skipped because a
        // full shape would not fit there.
        for (int i = size-this.depth; --i>=0; )
        {
        	int fp = hashAt(ns, offset+i, engine);
        	
            if (fp== -1) // no fingerprint at this position
                continue;

            fp = fp % bucketCount;
            // Pushes position i onto the front of its bucket's chain; -1 marks the end of a chain.
            next[i] = head[fp];
            head[fp] = i;
        }
    }
}
