package com.ixtenor.tools.patternHunter;

interface ObjectComparator 
{
    /**
     * Sign contract: negative means one sorts before two, positive after, zero equal.
     */
    public int compare(Object one, Object two); // 0: equal, <0: one<two, >0 one>two
}
