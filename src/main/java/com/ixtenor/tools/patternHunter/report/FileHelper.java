package com.ixtenor.tools.patternHunter.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * General support for output to text files and buffers.
 */
public class FileHelper {
// ========= STATIC VARIABLES =========    

    /**
     * The default line separator.
     */
    public static final String NEWLINE = System.getProperty("line.separator", "\n");

    /**
     * The default line width.
     */
    public static final int DEFAULT_LINE_WIDTH = 60;

    /**
     * The wrap width.
     */
    public static final int WRAP_WIDTH = 70;

    /**
     * The label width.
     */
    public static final int LABEL_WIDTH = WRAP_WIDTH;
    
    /**
     * The maximum number of display characters.
     */
    public static final int MAX_DISPLAY_CHARS = WRAP_WIDTH - 3;
    
    /**
     * The minimum word length.
     */
    public static final int MIN_WORD_LENGTH = 5;
    
    /**
     * The maximum number of sequences.
     */
    public static final int MAX_SEQUENCES = 5000;
    
    /**
     * The default buffer size for I/O operations.
     */
    public static final int BUFFER_SIZE = 1024;
    
    /**
     * The width of an indent.
     */
    public static final int INDENT_WIDTH = 5 * 2;

    /**
     * Indicates that no limit is required.
     */
    public static final int NO_LIMIT = 0x7fffffff;
    
    /**
     * Controls the maximum number of hits for any query.
     */
    public static final int MAX_HITS = 10000;
    
    /**
     * Default scale for output percentages.
     */
    public static final int PERCENT_SCALE = 100;
    
    /**
     * Indicates forward strand.
     */
    public static final int MODE_FORWARD = 0;
    
    /**
     * Indicates reverse strand.
     */
    public static final int MODE_REVERSE = 1;
    
    /**
     * Indicates forward and reverse strands.
     */
    public static final int MODE_BOTH = 2;

// ========= STATIC METHODS =========
    
    /**
     * Returns an approximated string representation of a number.
     */
    public static String formatNumber(double number) {
        // Each threshold sits where rounding would add a digit: 99.95 with one decimal would print
        // as 100.0, so it gets none. Examples: 12.345 gives "12.3", 0.9995 gives "1.00", 123456
        // gives "1E05". The default locale sets the decimal separator.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setGroupingUsed(false);
        
        if (number >= 99999.5) {
            if (fmt instanceof DecimalFormat) ((DecimalFormat) fmt).applyPattern("0E00");
            else return "inf";
        }
        else if (number >= 99.95) {
            fmt.setMaximumFractionDigits(0);
        }
        else if (number >= 9.995) {
            fmt.setMaximumFractionDigits(1);
            fmt.setMinimumFractionDigits(1);
        }
        else if (number >= 0.9995) {
            fmt.setMaximumFractionDigits(2);
            fmt.setMinimumFractionDigits(2);
        }
        else if (number >= 0.00095) {
            fmt.setMaximumFractionDigits(3);
            fmt.setMinimumFractionDigits(3);
        }
        else {
            // Negative values and values below 9.5e-100 all print as "0.0".
            if ((number >= 9.5e-100) && (fmt instanceof DecimalFormat))
                ((DecimalFormat) fmt).applyPattern("0E00");
            else
                return "0.0";
        }
        
        return fmt.format(number);
    }

    /**
     * Appends a String around space boundries and wrapping on an arbitrary defined width.
     * 
     * @param out
     *            the output
     * @param str
     *            the string to be appended
     * @param width
     *            the width of the buffer
     */
    public static final void appendWrapped(StringBuffer out, String str, int width) {
        // previous tracks the current line length. Continuation lines are indented by ten spaces
        // that are not counted in it. A word longer than width still goes on its own line,
        // unbroken. Width 10, "aaaa bbbb cc": 4, then 4 + 1 + 4 = 9, then 9 + 1 + 2 = 12 > 10, so
        // "cc" wraps with previous reset to 2.
        int previous = 0;
        int pos = 0;
        boolean first = true;

        while (true) {
            while (pos < str.length() && Character.isSpaceChar(str.charAt(pos)))
                pos += 1;
            // Blank or all-space input appends only the final NEWLINE.
            if (pos == str.length()) break;

            int next = pos;
            while ((next < str.length()) && !Character.isSpaceChar(str.charAt(next)))
                next += 1;

            previous += next - pos;
            
            if (!first) {
                previous += 1;
                
                if (previous > width) {
                    previous = next - pos;
                    out.append(NEWLINE + "          ");
                } else out.append(' ');
            }
            out.append(str.substring(pos, next));
            first = false;
            pos = next;
        }
        out.append(NEWLINE);
    }
    
    /**
     * Creates a heading, if applicable.
     */
    public static String buildHeader(boolean query, String[] paths, long count, long totalLetters) throws Exception {
        // A null path array yields no header; only the file names are listed, without their
        // directories.
        if (paths == null) return "";
        
        StringBuffer results = new StringBuffer(100);
        StringBuffer buf = new StringBuffer(100);
        results.append(query ? "Query" : "Database");       
        results.append(": ");
        for (int pathIndex = 0, length = paths.length; pathIndex < length; pathIndex += 1) {
            if (pathIndex > 0) buf.append(' ');       
            String path = paths[pathIndex];
            File pathFile = new File(path);       
            buf.append(pathFile.getName());           
        }
        FileHelper.appendWrapped(results, buf.toString(), WRAP_WIDTH);
        results.append("          " + count + " sequences; ");
        results.append(totalLetters + " total letters" + NEWLINE);
        return results.toString();
    }
    
    /**
     * Returns a complement of DNA.
     */
    public static String reverseComplement(String dna) throws Exception {
        // Null or whitespace-only input returns null; characters other than ACGT (either case) are
        // kept as they are, but still in reversed order.
        if ((dna == null) || (dna.trim().length() == 0)) return null;
        
        int dnaLength = dna.length();
        char[] results = new char[dnaLength];
        
        for (int i = 0; i < dnaLength; i += 1) {
            char srcChar = dna.charAt(i);
            if (srcChar == 'A') results[dnaLength - i - 1] = 'T';
            else if (srcChar == 'a') results[dnaLength - i - 1] = 't';
            else if (srcChar == 'T') results[dnaLength - i - 1] = 'A';
            else if (srcChar == 't') results[dnaLength - i - 1] = 'a';
            else if (srcChar == 'G') results[dnaLength - i - 1] = 'C';
            else if (srcChar == 'g') results[dnaLength - i - 1] = 'c';
            else if (srcChar == 'C') results[dnaLength - i - 1] = 'G';
            else if (srcChar == 'c') results[dnaLength - i - 1] = 'g';
            else results[dnaLength - i - 1] = srcChar;
        }
        return new String(results);
    }
    
    /**
     * Introduces gaps into a clean sequence per the character codes in
     * an indel pattern.
     * 
     * @param data    the data
     * @param indels  the indel pattern
     * @return a formatted version
     * @throws Exception if an internal error occurs
     */
    public static String applyGaps(String data, List indels) throws Exception {
        // Positive entries copy that many characters of data, negative entries insert that many
        // '-' characters, and zero is skipped. "ACGT" with [2, -1, 2] gives "AC-GT". Data past the
        // last copied run is dropped, and copying past the end of data throws.
        if (data == null) return "";
        
        if ((indels == null) || (indels.size() == 0)) return data;
        
        StringBuffer results = new StringBuffer();
        int offset = 0;
        
        for (int i = 0, count = indels.size(); i < count; i += 1) {
            int indel = ((Integer) indels.get(i)).intValue();
            
            if (indel > 0) {
                results.append(data.subSequence(offset, offset + indel));
                offset += indel;
            }
            else if (indel < 0) {
                byte[] insertion = new byte[-indel];
                
                for (int ii = 0; ii < -indel; ii += 1) {
                    insertion[ii] = '-';
                }
                results.append(new String(insertion));
            }
        }
        
        return results.toString();
    }    
    
    /**
     * Returns the total number of bytes represented by a collection of file.
     * 
     * @param paths             the list of input files
     * 
     * @return the total number of bytes
     */
    public static double totalFileSize(String[] paths) {
        // A file that cannot be opened counts as 0 bytes instead of failing the total.
        double results = 0.0;
        
        for (int i = 0; i < paths.length; i += 1) {
            String path = paths[i];
            FileChannel channel = null;
            long size = 0;
            
            try (FileInputStream in = new FileInputStream(path)) {
                channel = in.getChannel();
                size = channel.size();
            }
            catch (Exception e) {}
            
            results += size;
        }
        return results;
    }   
    
    /**
     * Returns the generic path for index files.
     * 
     * @return the index directory
     */
    public static String getIndexDirectory() {
        // The trailing separator lets callers append a file name directly, as indexFileName does.
        StringBuffer results = new StringBuffer();
        results.append(System.getProperty("user.dir"));
        results.append(File.separatorChar);
        results.append("index");
        results.append(File.separatorChar);
        return results.toString();    
    }
    
    /**
     * Returns a root path for an index.
     * 
     * @param baseDirectory                        the base directory
     * @param path                                 the input path
     * 
     * @return the index path
     */
    public static String indexFileName(String baseDirectory, String path) {
        // The absolute path is appended directly to baseDirectory, so the base must end with a
        // separator. "." and ".." are resolved, so "../q.fa" names a directory that can be made.
        // Colons are removed so a drive prefix such as "C:" becomes a plain directory name.
        File f = new File(path);
        path = f.toPath().toAbsolutePath().normalize().toString();
        path = path.replaceAll(":", "");
        
        StringBuffer results = new StringBuffer(String.valueOf(baseDirectory));
        results.append(path);
        results.append(".");
        results.append(indexExtension());
        return results.toString();    
    }
    
    /**
     * Returns the index name of an file.
     * 
     * @param baseName                             the base name
     * 
     * @return the index path
     */
    public static String indexNameOf(String baseName) {
        StringBuffer buf = new StringBuffer(String.valueOf(baseName));
        buf.append(".index");
        return buf.toString();
    }
    
    /**
     * Returns the extension for the descriptive index files.
     * 
     * @return the extension
     */
    public static String indexExtension() {
        return "phfdx";
    }
    
    /**
     * Returns the prefix for temporary index files.
     * 
     * @return the prefix
     */
    public static String tempFilePrefix() {
        return "phtmprdx";
    }
    
    /**
     * Returns the extension of the binary data file.
     * 
     * @return the extension
     */
    public static String dataExtension() {
        return "phrdx";
    }
    
    /**
     * Returns the extension of summary binary data file.
     * 
     * @return the extension
     */
    public static String summaryName() {
        return "sumary";
    }
    
    /**
     * Attempts to rename a file.
     */
    public static void renameFile(String sourceName, String destinationName) {
        try {
            File sourceFile = new File(sourceName);
            // The boolean result of renameTo is ignored, so a failed rename is silent.
            sourceFile.renameTo(new File(destinationName));
        }
        catch (Exception e) {}
    }
    
    /**
     * Returns an unused output file path in the working directory's out folder.
     * 
     * @return the path
     */
    public static String getOutputDirectory() {
        StringBuffer results = new StringBuffer();
        results.append(System.getProperty("user.dir"));
        results.append(File.separatorChar);
        results.append("out");
        results.append(File.separatorChar);
        return FileHelper.createTempPath(results.toString(), "phn", "out");
    }
    
    /**
     * Returns an unused output file path in a directory.
     * 
     * @param baseDirectory                        the base directory
     * 
     * @return the path
     */
    public static String createNamedOutputFile(String baseDirectory) {
        return FileHelper.createTempPath(baseDirectory, "phn", "out");
    }
    
    /**
     * Returns an unused temporary output file path in the working directory's out folder.
     * 
     * @return the path
     */
    public static String getTempOutputDirectory() {
        StringBuffer results = new StringBuffer();
        results.append(System.getProperty("user.dir"));
        results.append(File.separatorChar);
        results.append("out");
        results.append(File.separatorChar);
        return FileHelper.createTempPath(results.toString(), "tph", "out");
    }
    
    /**
     * Returns an unused temporary output file path in a directory.
     * 
     * @param baseDirectory                        the base directory
     * 
     * @return the path
     */
    public static String createTempOutputFile(String baseDirectory) {
        return FileHelper.createTempPath(baseDirectory, "tph", "out");
    }
        
    /**
     * Returns a temp file name with basic formatting but without the file existing.
     * 
     * @return the path
     */
    public static String createTempPath(String baseDirectory, String prefix, String extension) {
        StringBuffer results = new StringBuffer();
        results.append(baseDirectory);
        
        try {
            // The file is created only to obtain an unused name and is deleted at once; the name
            // stays free only as long as nothing else creates it.
            File f = File.createTempFile(prefix, "." + extension, new File(results.toString()));
            String name = f.getAbsolutePath();
            f.delete();
            return name;
        }
        catch (IOException ioExplicit) {
            // Used when the directory cannot hold a temporary file; the plain name is not checked
            // for an existing file.
            results.append(prefix);
            results.append(".");
            results.append(extension);
            return results.toString();
        }
    }
    
}
