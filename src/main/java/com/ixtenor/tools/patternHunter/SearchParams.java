package com.ixtenor.tools.patternHunter;

import java.util.Random;

public class SearchParams
{
	static final public int MODE_NONE = 0;
	static final public int MODE_ONE  = 1;
	static final public int MODE_TWO  = 2;
	static final public int MODE_DEFAULT = MODE_NONE;
	
	/**
	 * A separator string containing the line separator for this system
	 */
	public static final String lineSeparator = 
        System.getProperty ("line.separator", "\n");

	/**
	 * Global scale factor applied to every parameter measured in units of
	 * nucleotides.  See {@link #setScale setScale}.
	 */
	private static int scale = 1;
	
	/*
	 * Length parameters, measured in units of matchScore.
	 */
	
	/**
	 * See {@link #setScale setScale} for how scale affects parameters.
	 */
	public static int matchScore = 1 * scale;
	
	/**
	 * Scale is 1 while these initializers run, so the scale factors leave the base values.
	 */
	public static int mismatchScore = -1 * scale;
	
	public static int gapExtend = 1 * scale;
		
	public static int gapOpen = 5 * scale;
	
	public static int offset = 0;
	
	public static int dropoff = 0 * scale;
	
	/**
	 * Relies on matchScore being declared above it, since static fields initialize in declaration
	 * order.
	 */
	public static int seedLength = 16 * matchScore;
	
	public static int windowLength = 64 * matchScore;
	
	public static boolean countMaskedMatches = false;
	
	/*
	 * Random number stuff
	 */
	
	/** 
	 * Modulus used by {@link #randomBelow randomBelow}
	 */
	private static final int PRIME_MODULUS = 65537;
	
	public static int callCount = 0;

	/**
	 * The shared random number generator.
	 */
	public static final Random random = new Random();
	
	/*
	 * Counters
	 */
	
	public static int tally = 0;
	
	public static int pending = 0;
	
	public static int minIdentity = 0;
	
	public static int minAlignLength = 0;
	
	public static int blockSize = 16 * matchScore;
	
	public static double threshold = 10.0;
	
	public static int minLocalLength = 16;
	
	/**
	 * Copied once at class initialization and again by resetDefaults.
	 */
	public static int defaultDepth = SearchEngine.defaultDepth;

	public static int maxLength = 250;
	
	public static int maxSpan = 250;
	
	public static final int marker = 'C';
	
	public static final int padding = 5;
	
	/**
	 * Sets the scaling factor for all the length units.  All lengths are
	 * multiplied by the scale factor.  
	 * 
	 * @param scale the new scale
	 */
	public static void setScale(int scale)
	{
		SearchParams.scale = scale; 
		// This multiplies the current values, so calling setScale(2) twice leaves matchScore at 4
		// while scale is 2. Call resetDefaults first to scale from the base values. The fields
		// minLocalLength, maxLength and maxSpan are left unscaled.
		SearchParams.matchScore *= scale;
		SearchParams.mismatchScore *= scale;
		SearchParams.gapExtend *= scale;
		SearchParams.gapOpen *= scale;
		SearchParams.dropoff *= scale;
		SearchParams.seedLength *= scale;
		SearchParams.blockSize *= scale;
		SearchParams.windowLength *= scale;
	}
	
	/**
	 * Divides a value by the current scale factor.
	 * 
	 * @param a The value to be unscaled
	 * @return The value divided by the scale factor
	 */
	public static int unscale(int a) {
		// Integer division truncates toward zero: with scale 2, unscale(7) is 3 and unscale(-3) is
		// -1.
		return a / SearchParams.scale;
	}
	
	/**
	 * Returns a pseudo-random integer taken from the non-negative output of
	 * java.util.Random reduced modulo PRIME_MODULUS and then modulo limit.
	 * 
	 * @param limit the exclusive upper bound of the result
	 * @return an integer in [0, limit)
	 */
	public static final int randomBelow(int limit) 
	{
		// Masking the sign bit keeps the remainder non-negative. The first modulus bounds the
		// value to 0..65536, so a limit above 65537 never yields its upper values. A limit of 0
		// throws ArithmeticException.
		return 
			((random.nextInt() & 0x7fffffff) % PRIME_MODULUS) % limit;
		
	}

	/**
	 * Restores the default values of the parameters.
	 */
	public static void resetDefaults() {
		
		scale = 1;
		matchScore = 1;
		mismatchScore = -1;
		gapExtend = 1;
		gapOpen = 5;
		offset = 0;
		dropoff = 0;
		// Computed after matchScore is reset, giving 16.
		seedLength = 16 * matchScore;
		windowLength = 64 * matchScore;
		countMaskedMatches = false;
		callCount = 0;
		tally = 0;
		minIdentity = 0;
		minAlignLength = 0;
		blockSize = 16 * matchScore;
		threshold = 10.0;
		minLocalLength = 16;
		defaultDepth = SearchEngine.defaultDepth;
		maxLength = 250;
		maxSpan = 250;
		
	}
	
}
