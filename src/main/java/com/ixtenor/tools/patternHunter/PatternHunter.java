/*
 * Picks one of two console front ends from the first "-phn" or "-tph" argument. main removes that
 * single argument and passes the rest, in order, to PHunterConsole or TransPHunterConsole; with
 * neither option present it prints the usage text. The flags and indexes are static fields and are
 * set only by main.
 */
package com.ixtenor.tools.patternHunter;

// 类PatternHunter: 解析 -phn/-tph 选项，没有选项时输出命令行参数的使用方法

public class PatternHunter {
	public PatternHunter(){  }
    private static boolean phnFlag = false;
    private static boolean tphFlag = false;
    private static int phnIndex = -1;
    private static int tphIndex = -1;

public static void main(String args[]) {
	  // The loop stops at the first match, so only the earlier of the two options chooses the
	  // console; a later -phn or -tph is passed on as an ordinary argument.
	  for (int i = 0; i < args.length; ++i) {
		  if (args[i].equals("-phn")) {
			  phnFlag = true;
			  phnIndex = i;
			  break;
		  } else if (args[i].equals("-tph")) {
			  tphFlag = true;
			  tphIndex = i;
			  break;
		  }
	  }
	 if (phnFlag) {
    	// Entries before the option keep their slot and later ones shift down by one, e.g. {"-x",
    	// "-phn", "y"} gives phnIndex 1 and newargs {"-x", "y"}.
    	int newargc = args.length - 1;
	  	String[] newargs = new String[newargc];
		for (int i = 0; i < args.length; ++i) {
			if (i == phnIndex)
				continue;
			if (i < phnIndex)
				newargs[i] = args[i];
			else
				newargs[i-1] = args[i];
		}
		PHunterConsole.main(newargs);
	 } else if (tphFlag) {
    	int newargc = args.length - 1;
	  	String[] newargs = new String[newargc];
		for (int i = 0; i < args.length; ++i) {
			if (i == tphIndex)
				continue;
			if (i < tphIndex)
				newargs[i] = args[i];
			else
				newargs[i-1] = args[i];
		}
		TransPHunterConsole.main(newargs);
	 } else {
	  	printUsage();
	 }
  }

public static void printUsage() {
	System.out.println("PatternHunter (C) Copyright 2000-2002  Example Genomics Ltd.");
	System.out.println("http://www.example-genomics.example/");
	System.out.println("Usage: PatternHunter  -phn/-tph");
  }

}
