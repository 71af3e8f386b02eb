package com.ixtenor.tools.patternHunter;

public abstract class SeedSearchBase {
	
	static final int maxModelWeight = 20;

	public int weightBits;		// number of set bits in the model
	public int span;  			// number of positions the model spans
	
	protected int length;
	protected int model = 0;

	/** Default seed for each weight; -1 marks an unsupported weight */
	
	private static int defaultSeeds [] = 
		//00,01, 10, 11,100,101,110,111
		{-1, -1,  5, 11, 27,107,235,475};
	
	
	/** Alternative seeds of weight 5, selected by seedIndex.
	 */
	
	private static int seeds5 [] = {59, 79,117,115};
	
	protected SeedSearchBase (int aModel, int aLength) {
		length = aLength;		
		model = aModel;
		weightBits = bitCount(model);
		// span is the index of the highest set bit plus one. For 107 (1101011), weightBits is 5
		// and span is 7.
		span = log2(model) + 1;
	}
	
	/**
	 * Return a seed of a given weight. The default seed of that weight
	 * is used when seedIndex is negative. Weight 5 also has alternative
	 * seeds chosen by seedIndex. Unsupported weights fall back to 107.
	 */
	
	public static int seedFor (int weight, int seedIndex) {
		// For example, weight -4 gives 15, which is four adjacent bits.
		if (weight < 0) return (1 << -weight) - 1;	// contiguous seed of -weight bits
		// seedIndex must be 0 to 3 here, the range of seeds5.
		if (weight == 5 && seedIndex >= 0) 
			return seeds5[seedIndex];
		
		// Other weights ignore seedIndex after this warning.
		if (seedIndex >= 0) 
			System.err.println("Cannot use multiple seeds at this weight.");
		
		if (weight >= defaultSeeds.length || defaultSeeds[weight] == -1) {
			System.err.println("Invalid model weight: " + weight);
			return 107;
		}
		return defaultSeeds[weight];
	}
	
	/**
	 * Floor of the base-2 logarithm; 0, 1 and negative values give 0.
	 */
	public static int log2 (int i) {
		int result = 0;
		while (i > 1) {
			i >>= 1;
			result++;
		}
		return result;
	}
	
	public static int bitCount (int i) {
		int count = 0;
		while (i != 0) {
			// Clears the lowest set bit, so the loop runs once per set bit.
			i &= i - 1;
			count++;
		}
		return count;
	}

}
