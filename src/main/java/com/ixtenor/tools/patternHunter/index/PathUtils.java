/*
 * Static helpers for comparing numbers and checking file paths, used by the index classes.
 */
package com.ixtenor.tools.patternHunter.index;

import java.io.File;

public class PathUtils
{
	
	
	
	public PathUtils()
	{
		
	}
	

	
	/**
	 * False whenever aValue is below the multiplier, so 0 is never a multiple; 10 and 5 give 10/5
	 * = 2 and 2*5 - 10 = 0, so true, while 7 and 5 give -2, so false.
	 */
	public static boolean isMultiple(long aValue, long mutiplier)
	{
		if(aValue < mutiplier)
			return false;

		long v1 = aValue / mutiplier;
		if(v1 * mutiplier - aValue == 0)
			return true;
		return false;
	}
	
	
	
	public static int signum(long aValue)
	{
		if(aValue > 0)
			return 1;
		if(aValue < 0)
			return -1;
		return 0;
	}

	public static int compareLongs(long a, long b)
	{
		int compValue = 0;

		if(a > b)
			compValue = 1;
		else if(a < b)
			compValue = -1;

		return(compValue);
	}


	
	public static void ensureParentDirs(String path)
	{
		File file = new File(path);
		if(file.exists())
			return;
		String parent = null;
		// Falls back to '/' when the platform separator is absent, so forward-slash paths also get
		// their parents made; a path with neither separator creates nothing.
		int p = path.lastIndexOf(File.separator);
		if (p < 0)
			p = path.lastIndexOf("/");
		if (p >= 0)
			parent = path.substring(0, p);
		else
			return;
		new File( parent).mkdirs();
	}



	public static boolean isFile(String path)
	{
		if(path == null)
			return false;
		if(path.trim().length() == 0)
			return false;
		File file = new File(path);
		if(!file.isFile())
			return false;
		return true;
	}



	public static void deleteFile(String path)
	{
		
		if(!isFile(path))
			return;
		File file = new File(path);
		file.delete();
	}
	
	public static String getFileName(String path)
	{
		if(path == null)
			return null;
		if(path.trim().length() == 0)
			return null;
		File file = new File(path);
		return file.getName();
	}
	
	
	
	
	
}
