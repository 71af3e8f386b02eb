/*
 * Heapsort that orders a Vector in place, ascending under the given comparator: it builds a
 * max-heap, then moves the largest element to the end again and again.
 */
package com.ixtenor.tools.patternHunter;

import java.util.Vector;

final class HeapSorter 
{
	private class IntegerComparator implements ObjectComparator 
	{
        public int compare(Object one, Object two) 
        {
            return (((Integer) one).intValue() - ((Integer) two).intValue());
        }	    
	}

	private HeapSorter(){}
	
	public static void sort(Vector agn, ObjectComparator ic) 
	{
		Object v;
		int i, j, max;

		for (i=(agn.size()>>1)-1; i>=0; i--)
		{ 
			v  = agn.elementAt(i);
			j  = i;
			// The children of j are at 2j+1 and 2j+2. max starts at 2j, and the ++ in the loop
			// test moves it to the left child.
			max = j<<1;
			
			while (++max<agn.size()) 
			{
				Object tmp = agn.elementAt(max);
				
				if (max+1<agn.size() && ic.compare(tmp,agn.elementAt(max+1))<0)
				{ 
					max++;
					tmp = agn.elementAt(max);
				}
				if (ic.compare(v,tmp)>=0) break;
				
				agn.setElementAt(tmp, j);
				j = max;
				max = j<<1;
			}
			
			agn.setElementAt(v, j);
		}
		
		for (i=agn.size()-1; i>0; i--) 
		{
			// Save the last element, move the heap maximum into slot i, then sift the saved
			// element down within [0, i).
			v = agn.elementAt(i);
			
			agn.setElementAt(agn.elementAt(0), i);
		
			j  = 0;
			max = j<<1;
			
			while (++max<i) 
			{
				Object tmp = agn.elementAt(max);
				
				if (max+1<i && ic.compare(tmp,agn.elementAt(max+1))<0) 
				{ 
					max++; 
					tmp = agn.elementAt(max); 
				}
				
				if (ic.compare(v,tmp)>=0) break;
				
				agn.setElementAt(tmp, j);
				j = max;
				max = j<<1;
			}
			
			agn.setElementAt(v, j);
		}
	}
}
