/*
 * Declares the settings the rest of the program reads: home-relative folders, the user's job
 * folders, memory and output options, the platform command and licence locations, and logging
 * set-up with logger lookup. Folder locations come back as strings, and the two chooser methods
 * return starting directories.
 */
package com.jalvetra.patternhunter.conf;

import java.io.File;
import java.util.logging.Logger;

public interface ConfParamInterface {
	public File getFileChooseInitDir();
	public File getResultChooseInitDir();

	public String getPHHomePath();
	public String getPHConfPath();
	public String getPHHelpPath();
	public String getPHTemplatePath();
	public String getPHTempPath();
	public String getPHTempTextFile();
	public String getPHWorkingPath();
	public String getPHWorkingDataPath();
	public String getPHWorkingResPath();
	public String getPHWorkingTempPath();

	public String getMemUnit();
	public int getMemSize();
	public boolean isBlastStyle();

	public String getPHCommandExecDir();
	public String[] getPHCommandExec();
	public String getLicFilePath();
	public String getLicRegUrl();

	public void doConfigure();
	public Logger getLogger(Class clazz);
	public Logger getLogger(Object object);

	public String getPHJobPath();
	public String getPHJobTempPath();
	public String getPHJobResultPath();
	public String getPHJobDataPath();
}
