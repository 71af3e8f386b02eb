package com.jalvetra.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This class is used to locate the user application directory, based on the location of the JAR file that contains it.
 * To use it, pass in an object of the same type as the calling class.
 *
 * The user.dir location is used if it contains the data folder; otherwise, under a JET VM, the name of the jet.home
 * directory is used, else the directory of the class file or JAR file of the given object.
 */

public class AppHomeLocator {

    /**
     * Name of the folder whose presence in user.dir selects user.dir as the install directory.
     */
    private String folderName = "UninstallerData";

    private final String vmNameKey = "java.vm.name";
    private final String JET_VM_MARKER = "JET";
    private final String JET_HOME_KEY = "jet.home";

    public AppHomeLocator() {}

    public AppHomeLocator(String newFolderName) {
        this.folderName = newFolderName;
    }

    /**
     * Order: user.dir if it holds the data folder, else the JET home name, else the folder of the
     * class's JAR or class directory. The result always ends with a separator, except when the
     * user.dir case is taken it already has one.
     */
    public String getInstallDirectory(Object object) {
        // Check if the data folder exists in user.dir.
        String rv = getUserDirIfDataExists();
        if (rv == null) {
            if (isJetVm()) {
                // getJetHomeName() may return null, giving "null" plus a separator.
                rv = getJetHomeName() + File.separator;
            } else {
                rv = getClassLocationDir(object) + File.separator;
            }
        }
        return rv;
    }

    /** Concatenate a String appropriately to the end of getInstallDirectory(Object object). */
    public String resolvePath(Object object, String subFolder) {
        String installDir = getInstallDirectory(object);
        return installDir + subFolder + File.separator;
    }

    protected String getUserDirIfDataExists() // Returns user.dir if it contains the data folder.
    {
        final String userDir = System.getProperty("user.dir");
        final String dataDir = userDir + File.separator + folderName;

        final File dirFile = new File(dataDir);
        if (dirFile.isDirectory()) {
            return userDir + File.separator;
        }
        return null;
    }

    protected boolean isJetVm() {
        String vmName = System.getProperty(vmNameKey);
        if (vmName == null) {
            return false;
        }
        // Matches the marker anywhere in the VM name and is case-sensitive.
        int i = vmName.indexOf(JET_VM_MARKER);
        if (i < 0) {
            return false;
        }
        return true;
    }

    protected String getJetHomeName() {
        String property = getJetHomeProperty();
        if (property == null) {
            return null;
        }
        File f = new File(property);
        // Returns just the last path element, not the full path; a plain file yields null.
        if (f.isFile()) {
            return null;
        }
        return f.getName();
    }

    /** Reveal the value of this system property(jet.home). */
    protected String getJetHomeProperty() {
        return System.getProperty(JET_HOME_KEY);
    }

    protected String getClassLocationDir(Object object) {
        URL url = findClassResource(object);
        // For a class inside a JAR, the URL is turned into the JAR file's own URL so the parent
        // directory can be taken; if that fails the jar: URL path is used as is.
        if (url.getProtocol().equals("jar")) {
            try {
                JarURLConnection jarConn = (JarURLConnection) url.openConnection();
                url = jarConn.getJarFileURL();
            } catch (IOException e) {
                // just ignore
            }
        }

        // Decodes URL escapes such as %20 so paths with spaces resolve to real files; a '+' stays a
        // '+' rather than becoming a space.
        File f = new File(URLDecoder.decode(url.getPath().replace("+", "%2B")));

        // The class is in a JAR file
        if (f.isFile()) {
            return f.getParent();
        }

        // The class is in a directory
        return f.getPath();
    }

    /** Used to retrieve the class as a resource. */
    private URL findClassResource(Object object) {
        String className = object.getClass().getName();
        int lastDot = className.lastIndexOf('.');

        // The simple name is used with getResource so the lookup is relative to the class's own
        // package. Nested classes keep their '$' part.
        String classResource = className.substring(lastDot + 1) + ".class";
        URL url = object.getClass().getResource(classResource);

        // Falls back to a ".bsiclass" resource when no ".class" is found; the result can still be
        // null, and getClassLocationDir would then throw.
        if (url == null) {
            classResource = className.substring(lastDot + 1) + ".bsiclass";
            url = object.getClass().getResource(classResource);
        }

        return url;
    }

}
