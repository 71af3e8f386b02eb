/*
 * Works out the program's folders and settings from the JVM working directory (user.dir), which
 * serves as home, with conf, help, template, temp and working folders beneath it. Two properties
 * files in the conf folder feed the fields: phserver.properties gives the per-platform commands
 * and licence entries, and defpath.properties gives job folders, memory limits and output style.
 * Each getter calls its loader first, so callers need no set-up order. The job temp and result
 * folders fall back to subfolders of the job folder, and doConfigure hands logging.properties to
 * the JDK LogManager.
 */
package com.jalvetra.patternhunter.conf;

import com.jalvetra.util.CommonUtil;
import com.jalvetra.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Each instance reads the settings files on first use and keeps the values in its own fields.
 */
public class ConfParam4SGUI implements ConfParamInterface {
	/**
	 * Set only after phserver.properties has been read without error, and loadConfig returns early
	 * while it is true.
	 */
	private boolean configLoaded = false;
	/**
	 * The same guard for defpath.properties in loadDefPathConfig; a parse failure leaves it false.
	 */
	private boolean defPathLoaded = false;

	/**
	 * Filled from the exec.* keys of phserver.properties; a missing key leaves the field null.
	 */
	private String defaultExec = null;
	private String windowsExec = null;
	private String unixExec = null;
	private String linuxExec = null;
	private String macExec = null;
	private String licFile = null;
	private String licRegUrl = null;

	// -- for user job, default path setting
	private String jobPath = null;
	/**
	 * May later be replaced by a subfolder of jobPath in its getter when the file gives it as
	 * blank.
	 */
	private String jobTempPath = null;
	private String jobResultPath = null;
	/**
	 * These defaults match the ones loadDefPathConfig uses for absent keys, and they stay in force
	 * if that file cannot be read.
	 */
	private String memUnit = "M";
	private int memSize = 512;
	private boolean blastStyle = true;

	@Override
	public File getFileChooseInitDir() {
		// Prefers the job folder and falls back to home; returns null only when both are blank.
		String curDir = getPHJobPath();
		if (CommonUtil.isBlank(curDir)){
			curDir = getPHHomePath();
		}
		if (CommonUtil.isBlank(curDir)){
			return null;
		}
		return new File(curDir);
	}

	@Override
	public File getResultChooseInitDir() {
		// Makes the same choice as getFileChooseInitDir: the job folder first, then home.
		String curDir = getPHJobPath();
		if (CommonUtil.isBlank(curDir)){
			curDir = getPHHomePath();
		}
		if (CommonUtil.isBlank(curDir)){
			return null;
		}
		return new File(curDir);
	}

	@Override
	public String getPHHomePath() {
		String phHomePath = null;

		// Example: a user.dir of /opt/ph gives /opt/ph/, while /opt/ph/ is returned as it is;
		// every home-relative path relies on this trailing separator.
		String curDir = System.getProperty("user.dir");
		if (curDir.substring(curDir.length()-1).equals(File.separator)){
			phHomePath = curDir;
		}
		else {
			phHomePath = curDir + File.separator;
		}
		return phHomePath;
	}

	@Override
	public String getPHConfPath() {
		return resolveHomeSubPath("conf");
	}

	@Override
	public String getPHHelpPath() {
		return resolveHomeSubPath("help");
	}

	@Override
	public String getPHTemplatePath() {
		return resolveHomeSubPath("template");
	}

	@Override
	public String getPHTempPath() {
		return resolveHomeSubPath("temp");
	}

	@Override
	public String getPHTempTextFile() {
		String phTempPath = getPHTempPath();
		String filePath = null;
		// Creates an empty tmp*.txt file in the home temp folder. If that throws, for example
		// because the folder does not exist, the system default temp folder is tried, and the
		// result is null when both attempts fail.
		try {
			File tmpFile = File.createTempFile("tmp", ".txt", new File(phTempPath));
			filePath = tmpFile.getAbsolutePath();
		} catch (IOException e) {
			try {
				File tmpFile = File.createTempFile("tmp", ".txt");
				filePath = tmpFile.getAbsolutePath();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return filePath;
	}

	@Override
	public String getPHWorkingPath() {
		return resolveHomeSubPath("working");
	}

	@Override
	public String getPHWorkingDataPath() {
		// Example: a working path of /opt/ph/working/ gives /opt/ph/working/data/.
		return getPHWorkingPath() + "data" + File.separator;
	}

	@Override
	public String getPHWorkingResPath() {
		return getPHWorkingPath() + "res" + File.separator;
	}

	@Override
	public String getPHWorkingTempPath() {
		return getPHWorkingPath() + "temp" + File.separator;
	}

	protected String resolveHomeSubPath(String subPath){
		String homeSubPath = null;
		String homePath = getPHHomePath();
		// A blank home is returned unchanged rather than prefixed; otherwise home /opt/ph/ and
		// conf give /opt/ph/conf/.
		if (CommonUtil.isBlank(homePath)){
			homeSubPath = homePath;
		}
		else {
			homeSubPath = homePath + subPath + File.separator;
		}
		return homeSubPath;
	}

	@Override
	public String[] getPHCommandExec() {
		loadConfig();
		String phExec = null;
		String[] phCommand = null;
		// Matching is by substring of the lower-cased os.name, tested in this order, so the first
		// platform word found decides the entry.
		String systemName = System.getProperty("os.name").toLowerCase();
		if (systemName.indexOf("window") >= 0){
			phExec = windowsExec;
		}
		else if (systemName.indexOf("unix") >= 0){
			phExec = unixExec;
		}
		else if (systemName.indexOf("linux") >= 0){
			phExec = linuxExec;
		}
		else if (systemName.indexOf("mac") >= 0){
			phExec = macExec;
		}
		else {
			phExec = defaultExec;
		}
		// With no platform entry, the default entry is run as a jar, e.g. exec.default=ph.jar
		// under home /opt/ph/ gives the arguments "java", "-jar", "/opt/ph/ph.jar".
		if (CommonUtil.isBlank(phExec)){
			phCommand = new String[] {"java", "-jar", getPHCommandExecDir() + defaultExec};
		}
		else {
			phCommand = new String[] {getPHCommandExecDir() + phExec};
		}
		return phCommand;
	}

	@Override
	public String getPHCommandExecDir() {
		loadConfig();
		// The executables are looked up in the home folder, not in a folder taken from the
		// settings file.
		return getPHHomePath();
	}

	@Override
	public String getLicFilePath() {
		loadConfig();
		// Example: lic.file=ph.lic under home /opt/ph/ gives /opt/ph/conf/ph.lic.
		return getPHConfPath()+licFile;
	}

	@Override
	public String getLicRegUrl() {
		loadConfig();
		return licRegUrl;
	}

	protected void loadConfig(){
		// Loads at most once per instance after a successful read; a failed read leaves the flag
		// false, so the next call retries.
		if (configLoaded){
			return;
		}
		
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(getPHConfPath()+"phserver.properties");
			if (in == null) {
				throw new FileNotFoundException();
			}
			prop.load(in);

			// The values are taken as they appear in the file, and a missing key sets its field to
			// null.
			defaultExec = (String)prop.get("exec.default");
			windowsExec = (String)prop.get("exec.windows");
			unixExec = (String)prop.get("exec.unix");
			linuxExec = (String)prop.get("exec.linux");
			macExec = (String)prop.get("exec.mac");
			licFile = (String)prop.get("lic.file");
			licRegUrl = (String)prop.get("lic.reg.url");

			configLoaded = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (in != null){
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void doConfigure(){
		InputStream in = null;
		try {
			in = new FileInputStream(getPHConfPath()+"logging.properties");
			// Replaces the LogManager's current settings with the file's settings; nothing records
			// that this has run, so each call reads the file again.
			LogManager.getLogManager().readConfiguration(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (in != null){
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Logger getLogger(Class clazz) {
		// Loggers are named by the fully qualified class name, so entries in logging.properties
		// can target a class or a package.
		return Logger.getLogger(clazz.getName());
	}

	@Override
	public Logger getLogger(Object object) {
		// Uses the runtime class, so an instance of a subclass gets the subclass's logger.
		return getLogger(object.getClass());
	}

	@Override
	public String getPHJobPath() {
		loadDefPathConfig();
		return jobPath;
	}

	@Override
	public String getPHJobTempPath() {
		loadDefPathConfig();
		// Because an absent key takes the working temp folder, this is null mainly when the key is
		// present but blank; then jobPath /data/jobs/ gives /data/jobs/temp/, which is cached in
		// the field and passed to FileUtil.ensureDirectory.
		if (!CommonUtil.isBlank(jobTempPath)){
			return jobTempPath;
		}
		else if (!CommonUtil.isBlank(jobPath)){
			jobTempPath = jobPath + "temp" + File.separator;
			FileUtil.ensureDirectory(jobTempPath);
			return jobTempPath;
		}
		return jobTempPath;
	}

	@Override
	public String getPHJobResultPath() {
		loadDefPathConfig();
		// Uses the same fallback as the temp folder: jobPath /data/jobs/ gives /data/jobs/res/.
		if (!CommonUtil.isBlank(jobResultPath)){
			return jobResultPath;
		}
		else if (!CommonUtil.isBlank(jobPath)){
			jobResultPath = jobPath + "res" + File.separator;
			FileUtil.ensureDirectory(jobResultPath);
			return jobResultPath;
		}
		return jobResultPath;
	}

	@Override
	public String getPHJobDataPath() {
		// Built on each call and not cached; jobPath /data/jobs/ gives /data/jobs/data/.
		return getPHJobPath() + "data" + File.separator;
	}

	@Override
	public String getMemUnit() {
		loadDefPathConfig();
		return memUnit;
	}

	@Override
	public int getMemSize() {
		loadDefPathConfig();
		return memSize;
	}

	@Override
	public boolean isBlastStyle() {
		loadDefPathConfig();
		return blastStyle;
	}

	protected void loadDefPathConfig(){
		if (defPathLoaded){
			return;
		}
		
		Properties prop = new Properties();
		String filePath = getPHConfPath()+"defpath.properties";
		FileUtil.ensureFile(filePath);
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			if (in == null) {
				throw new FileNotFoundException();
			}
			prop.load(in);

			// getProperty uses its default only for absent keys, and a key with an empty value
			// yields "", which withTrailingSeparator turns into null. With home /opt/ph/ and none
			// of the keys set, the three folders are /opt/ph/working/, /opt/ph/working/temp/ and
			// /opt/ph/working/res/.
			jobPath = withTrailingSeparator(prop.getProperty("result.path", getPHWorkingPath()));
			jobTempPath = withTrailingSeparator(prop.getProperty("result.temp.path", getPHWorkingTempPath()));
			jobResultPath = withTrailingSeparator(prop.getProperty("result.res.path", getPHWorkingResPath()));
			
			memUnit = prop.getProperty("mem.max.unit", "M");
			// A non-numeric mem.max.size throws NumberFormatException, which is caught below. The
			// fields assigned above keep their new values, defPathLoaded stays false, and the file
			// is read again on the next getter call.
			memSize = Integer.parseInt(prop.getProperty("mem.max.size", "512"));
			
			// blast style is on when the key is absent or set to "1"
			String blastStr = prop.getProperty("output.blast");
			// Example: output.blast=0 or output.blast=yes turns blast style off.
			if (blastStr != null && (blastStr == null || !blastStr.equals("1"))){
				blastStyle = false;
			}
			else {
				blastStyle = true;
			}
			
			defPathLoaded = true;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (in != null){
				try {
					in.close();
					in = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected String withTrailingSeparator(String path){
		// Blank input maps to null so callers can test with isBlank; a non-blank path is trimmed.
		if (CommonUtil.isBlank(path)){
			return null;
		}
		
		String sep = File.separator;
		// Trimming happens before the check, so " /tmp/x " becomes /tmp/x/ on systems whose
		// separator is /.
		if (path.trim().endsWith(sep)){
			return path.trim();
		}
		return path.trim()+sep;
	}
}
