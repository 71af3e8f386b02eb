package com.jalvetra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * File system utilities.
 * 
 **/
public class FileUtil {

    /** Default number for buffer size. */
    public static final int BUFFER_SIZE = 1024;

    /** Delete file (specified by path). 
    @return true if the file existed and was deleted; false otherwise
    */

    public static boolean deleteFile(String name) {

        if (CommonUtil.isBlank(name)) {
            return false;
        }

        File f = new File(name);
        return f.delete();
    }

    /** Test for existence of a file. */
    public static boolean exists(String name) {
        File f = new File(name);
        return f.exists();
    }

    /** Get length of file from file length property. */
    public static long fileLength(String name) {
        File f = new File(name);
        return f.length();
    }

    /**
     * Get the file name without its extension.
     *
     * @return the file name between the last directory separator and the last '.' (dot), or to the end of the name (if no
     *         dot is found). Null is returned for blank input.
     */
    public static String getBaseName(String fileName) {
        if (CommonUtil.isBlank(fileName)) {
            return null;
        }

        // Only the platform separator is searched, so on Windows a '/' path is not split.
        int sepIndex = fileName.lastIndexOf(File.separator);
        // A dot inside a directory name, with none in the file name, falls before sepIndex and is no
        // extension.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex <= sepIndex) {
            dotIndex = fileName.length();
        }
        return fileName.substring(sepIndex + 1, dotIndex);
    }

    /**
     * Get the parent path to a file specified by a path String.
     *
     * @return the name up to and including the last separator character. Null is returned for blank input..
     */
    public static String getParentPath(String fileName) {
        if (CommonUtil.isBlank(fileName)) {
            return null;
        }

        int i = fileName.lastIndexOf(File.separator);
        if (i < 0) {
            return null;
        }

        // Keeps the trailing separator, so the result can be joined directly to a file name.
        return fileName.substring(0, i + 1);
    }

    public static String getExtension(File file) {
        String ext = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');
        // A leading dot (hidden file) or a trailing dot gives no extension.
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /** Return a version of name that incorporates the current time and date. */
    public static String withTimestamp(String name) {
        Calendar c = Calendar.getInstance();
        long date = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
        // The leading 1000000 keeps leading zeros in the time; substring(1) drops that digit, so
        // 09:05:03 becomes "090503". Example: name "log" at 2002-02-22 09:05:03 gives
        // "log20020222090503".
        long time = 1000000 + c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(date);
        sb.append(new Long(time).toString().substring(1));
        return sb.toString();
    }

    public static boolean copyFile(String fromFileName, String toFileName) {
        File fromFile = null;
        File toFile = null;
        FileInputStream fromStream = null;
        FileOutputStream toStream = null;
        try {
            fromFile = new File(fromFileName);
            toFile = new File(toFileName);
            // A file copied onto itself already holds the contents; deleting it first would lose them.
            if (toFile.getCanonicalFile().equals(fromFile.getCanonicalFile())) {
                return true;
            }
            // Any existing target is removed first so a shorter source leaves no old tail bytes.
            if (toFile.exists()) {
                toFile.delete();
            }
            toFile.createNewFile();
            fromStream = new FileInputStream(fromFile);
            toStream = new FileOutputStream(toFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesCopied = 0;
            int bytesRead = -1;
            while ((bytesRead = fromStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                toStream.write(buffer, 0, bytesRead);
                bytesCopied += bytesRead;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (fromStream != null) {
                    fromStream.close();
                }
                if (toStream != null) {
                    toStream.close();
                }
            } catch (Exception ex) {
            }
        }
        // Close failures are swallowed, so true can be returned even if the final write failed at
        // close.
        return true;
    }

    /**
     * Assure a particular directory exists on the system. Create it if it doesn't exist. does nothing if directory exists.
     * 
     * @param name String : the directory to ensure existence of.
     */
    public static void ensureDirectory(String name) {
        File f = new File(name);
        if (f.exists()) {
            return;
        }
        // mkdirs failures are not reported.
        f.mkdirs();
    }

    public static void ensureFile(String name) {
        File f = new File(name);
        if (f.exists()) {
            return;
        }
        try {
            // With no separator in name, the parent is "" and the file is created relative to the
            // working directory.
            ensureDirectory(name.substring(0, name.lastIndexOf(File.separator) + 1));
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String withTrailingSeparator(String dirName) {
        if (CommonUtil.isBlank(dirName)) {
            return null;
        }
        String separator = File.separator;
        // The trim is used only for the test; an untrimmed name that already ends with the
        // separator is returned with its whitespace.
        return dirName.trim().endsWith(separator) ? dirName : dirName.trim() + separator;
    }
}
