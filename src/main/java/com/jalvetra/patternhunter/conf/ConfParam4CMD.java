/*
 * The command-line configuration: the home and working paths are both the JVM's current directory
 * as given by the user.dir property, passed through FileUtil.withTrailingSeparator, and the temp
 * text file is that path plus "temp". Nearly every other directory, command and licence value is
 * null, the memory settings are a null unit and size 0, Blast style is on, configuration does
 * nothing and both loggers are null.
 */
package com.jalvetra.patternhunter.conf;

import com.jalvetra.util.FileUtil;

import java.io.File;
import java.util.logging.Logger;

public class ConfParam4CMD implements ConfParamInterface {

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getFileChooseInitDir()
	 */
	public File getFileChooseInitDir() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getResultChooseInitDir()
	 */
	public File getResultChooseInitDir() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHHomePath()
	 */
	public String getPHHomePath() {
		// getPHTempTextFile and getPHWorkingPath are built on this value.
		return FileUtil.withTrailingSeparator(System.getProperty("user.dir"));
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHConfPath()
	 */
	public String getPHConfPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHHelpPath()
	 */
	public String getPHHelpPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHTemplatePath()
	 */
	public String getPHTemplatePath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHTempPath()
	 */
	public String getPHTempPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHTempTextFile()
	 */
	public String getPHTempTextFile() {
		// Appends "temp" directly with no separator of its own, so a home path of "/opt/ph/" gives
		// "/opt/ph/temp".
		return getPHHomePath()+"temp";
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHWorkingPath()
	 */
	public String getPHWorkingPath() {
		// The working directory is the same as the home directory in command-line mode.
		return getPHHomePath();
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHWorkingDataPath()
	 */
	public String getPHWorkingDataPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHWorkingResPath()
	 */
	public String getPHWorkingResPath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHWorkingTempPath()
	 */
	public String getPHWorkingTempPath() {
		return null;
	}

	public String getMemUnit() {
		// A null unit matches none of ConfParam.getMemSizeUnitM's cases, so that method returns
		// the size unchanged.
		return null;
	}

	public int getMemSize() {
		// With this size, ConfParam.getMemSizeUnitM returns 0; ConfParam's 512 default does not
		// apply because an implementation is loaded.
		return 0;
	}
	
	public boolean isBlastStyle() {
		// Matches the value ConfParam returns when no implementation is loaded.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHCommandExecDir()
	 */
	public String getPHCommandExecDir() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getPHCommandExec()
	 */
	public String[] getPHCommandExec() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getLicFilePath()
	 */
	public String getLicFilePath() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#getLicRegUrl()
	 */
	public String getLicRegUrl() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.jalvetra.patternhunter.conf.ConfParamInterface#doConfigure()
	 */
	public void doConfigure() {
	}
	
	/**
	 * ConfParam.getLogger(Class) passes this null straight back to its caller.
	 */
	public Logger getLogger(Class clazz) {
		return null;
	}
	
	/**
	 * ConfParam.getLogger(Object) likewise returns this null to its caller.
	 */
	public Logger getLogger(Object obj) {
		return null;
	}
	
	/**
	 * All four job directory paths are null in command-line mode.
	 */
	public String getPHJobPath() {
		return null;
	}

	public String getPHJobTempPath(){
		return null;
	}
	
	public String getPHJobResultPath() {
		return null;
	}

	public String getPHJobDataPath() {
		return null;
	}
}
