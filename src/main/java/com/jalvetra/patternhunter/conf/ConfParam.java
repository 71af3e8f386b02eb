/*
 * A static facade that chooses one ConfParamInterface implementation when the class loads and
 * forwards every configuration query to it. The static block calls initResources, which reads the
 * confparam.type key from resources/classdef.properties on the classpath, loads the matching class
 * by name, then configures it once. All state is held in static fields shared by the whole JVM.
 * When no implementation could be loaded, path getters return null and the memory and Blast-style
 * getters fall back to fixed defaults.
 */
package com.jalvetra.patternhunter.conf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A container class for common parameters.
 * The values are delegated to the ConfParamInterface implementation
 * selected by resources/classdef.properties.
 */

public class ConfParam {
	private static Logger logger = null;
	private static ConfParamInterface impl = null;
	/**
	 * Makes impl.doConfigure run at most once; a later initResources call replaces impl but leaves
	 * the new instance unconfigured, because this flag stays true.
	 */
	private static boolean configured=false;
	private static String implClassName = null;
	
	static Class implClass; 

	static {
		// Field initializers run before this block, so impl is still null here and initResources
		// always runs once on class load.
		if (impl == null) {
			initResources();
		}
	}
	/**
	 * The order matters: readImplType sets implClassName for instantiateImpl, which sets impl for
	 * doConfigure.
	 */
	public static void initResources() {
		readImplType();
		instantiateImpl();
		doConfigure();		
	}

	
	/**
	 * This getter and the ones below return null when no implementation was loaded, so callers
	 * must handle null.
	 */
	public static File getFileChooseInitDir() {
		if (impl == null)return null;
		return impl.getFileChooseInitDir();
	}
	
	public static File getResultChooseInitDir() {
		if (impl == null)return null;
		return impl.getResultChooseInitDir();
	}

	public static String getPHHomePath() {
		if (impl == null)return null;
		return impl.getPHHomePath();
	}

	public static String getPHConfPath() {
		if (impl == null)return null;
		return impl.getPHConfPath();
	}

	public static String getPHHelpPath() {
		if (impl == null)return null;
		return impl.getPHHelpPath();
	}
	
	public static String getPHTemplatePath() {
		if (impl == null)return null;
		return impl.getPHTemplatePath();
	}

	public static String getPHTempPath() {
		if (impl == null)return null;
		return impl.getPHTempPath();
	}

	public static String getPHTempTextFile() {
		if (impl == null)return null;
		return impl.getPHTempTextFile();
	}


	public static String getPHWorkingPath() {
		if (impl == null)return null;
		return impl.getPHWorkingPath();
	}

	public static String getPHWorkingDataPath() {
		if (impl == null)return null;
		return impl.getPHWorkingDataPath();
	}

	public static String getPHWorkingResPath() {
		if (impl == null)return null;
		return impl.getPHWorkingResPath();
	}

	public static String getPHWorkingTempPath() {
		if (impl == null)return null;
		return impl.getPHWorkingTempPath();
	}

	public static String[] getPHCommandExec() {
		if (impl == null)return null;
		return impl.getPHCommandExec();
	}
	
	public static String getPHCommandExecDir() {
		if (impl == null)return null;
		return impl.getPHCommandExecDir();
	}

	public static String getLicFilePath(){
		if (impl == null)return null;
		return impl.getLicFilePath();
	}
	
	public static String getLicRegUrl(){
		if (impl == null)return null;
		return impl.getLicRegUrl();
	}
	
	//---------------method--------------//
	/**
	 * configure the implementation once
	 */
	public static void doConfigure() {
		if (!configured) {
			configured = true;
			// Nothing is configured if instantiateImpl did not set impl.
			if (impl != null) impl.doConfigure();
		}
	}
	
	/**
	 * Returns null when no implementation is loaded; otherwise the implementation supplies the
	 * logger, which may itself be null.
	 */
	public static Logger getLogger(Class clazz) {
		// reuse the cached logger when it belongs to this class
		if (logger != null && logger.getName().equals(clazz.getName())){
			return logger;
		}
		if (impl == null) {
			return null;
		} 
		return impl.getLogger(clazz);
	}

	public static Logger getLogger(Object obj) {
		if (impl == null) {
			return null;
		} 
		return impl.getLogger(obj);
	}

	//------------directory methods----------------------------//
	public static String getPHJobPath() {
		if (impl == null)return null;
		return impl.getPHJobPath();
	}
	
	public static String getPHJobTempPath() {
		if (impl == null)return null;
		return impl.getPHJobTempPath();
	}
	public static String getPHJobResultPath() {
		if (impl == null)return null;
		return impl.getPHJobResultPath();
	}
	public static String getPHJobDataPath() {
		if (impl == null)return null;
		return impl.getPHJobDataPath();
	}

	//-----------------Memory Information-----------------------//
	
	public static String getMemUnit() {
		// "M" and 512 below are defaults used only when no implementation is loaded, not when one
		// returns null or 0.
		if (impl == null) return "M";
		return impl.getMemUnit();
	}
	
	public static int getMemSize() {
		if (impl == null) return 512;
		return impl.getMemSize();
	}
	
	/**
	 * @return Memory size in 'M'
	 */
	public static long getMemSizeUnitM() {
		// Converts using the implementation's unit: "G" with size 2 gives 2048, "K" with size 1536
		// gives 1 (integer division truncates), and any other unit, null included, returns the
		// size unchanged.
		String unit = getMemUnit();
		long memSize = getMemSize();
		if ("M".equals(unit))return memSize;
		if ("K".equals(unit))return memSize/1024;
		if ("G".equals(unit))return memSize*1024;
		return memSize;
	}
	
	/**
	 * @return whether Blast style is used
	 */
	public static boolean isBlastStyle() {
		// Defaults to Blast style when no implementation is loaded.
		if (impl == null) {
			return true;
		} else {
			return impl.isBlastStyle();			
		}
	}

	/**
	 * Maps the property to a class name: "web" and "sgui" match ignoring case, so "WEB" selects
	 * the web class, and any other value selects the command-line class; on an I/O error the stack
	 * trace is printed and implClassName keeps its old value.
	 */
	private static void readImplType() {
		Properties props = new Properties();
		InputStream in = null;
		try{
			in = ConfParam.class.getClassLoader().getResourceAsStream("resources/classdef.properties");
			props.load(in);
			String type = props.getProperty("confparam.type");
			if ( type.equalsIgnoreCase("web")) {
				implClassName="com.jalvetra.patternhunter.conf.ConfParam4Web";
			} else if (type.equalsIgnoreCase("sgui")) {
				implClassName="com.jalvetra.patternhunter.conf.ConfParam4SGUI";
			} else {
				implClassName="com.jalvetra.patternhunter.conf.ConfParam4CMD";
			}
		} catch ( FileNotFoundException ex1 ) {
			ex1.printStackTrace();
		} catch ( IOException ex2 ) {
			ex2.printStackTrace();
		} finally {
			if (in != null) {
				try {
					// Runs in finally so the resource stream is closed whether or not loading
					// succeeded.
					in.close();in=null;
				} catch (IOException ex3) {
					ex3.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * newInstance needs an accessible no-argument constructor; if the class cannot be loaded or
	 * created, or the object does not implement ConfParamInterface, impl stays null and the
	 * getters use their fallbacks.
	 */
	private static void instantiateImpl() {
		try{
			Object o = ConfParam.class.getClassLoader().loadClass(implClassName).newInstance();
			if ( o instanceof ConfParamInterface)
				impl = ( ConfParamInterface)o;
		} catch ( ClassNotFoundException ex1 ) {
			ex1.printStackTrace();
		} catch ( InstantiationException ex2 ) {
			ex2.printStackTrace();
		} catch ( IllegalAccessException ex3 ) {
			ex3.printStackTrace();
		}
	}
	
}
