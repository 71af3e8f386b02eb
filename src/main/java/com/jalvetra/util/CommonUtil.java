package com.jalvetra.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static helpers for strings, fixed-width fields, dates in "yyyy-MM-dd HH:mm:ss" form and
 * reflective dumps.
 */
public class CommonUtil {
    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Fills bs completely: copies as many bytes of s as fit, then pads the rest with spaces. "ab"
     * into a 4-byte array gives 'a','b',' ',' '; longer strings are cut to bs.length.
     */
    public static void copyToBytesPadded(byte[] bs, String s) {
        // Uses the platform default charset, so one char may take several bytes and a cut can
        // split it.
        byte[] bytes = s.getBytes();
        int min = Math.min(bs.length, bytes.length);
        int i;
        for (i = 0; i < min; i++) {
            bs[i] = bytes[i];
        }
        for (; i < bs.length; i++) {
            bs[i] = ' ';
        }
    }

    /**
     * Each byte is widened on its own, so the result is right only for single-byte text; negative
     * bytes sign-extend to chars near 0xFFFF.
     */
    public static String bytesToString(byte[] bs) {
        char[] cs = new char[bs.length];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) bs[i];
        }
        return String.valueOf(cs);
    }

    /**
     * Retrieves the first line of a String, or the entire thing if there is no newline.
     *
     * @param s The string to process.
     * @return The first line of the string.
     */
    public static String firstLine(String s) {
        int i = s.indexOf("\n");
        // A newline at index 0 falls to the last branch and yields "", not the text that follows
        // it.
        if (i > 0) {
            return s.substring(0, i);
        } else if (i < 0) {
            return s;
        } else {
            return "";
        }
    }

    /**
     * Formats a double compactly: the larger the value, the fewer fraction digits are shown; very large and very small
     * values use scientific notation.
     *
     * @param d The double that is to be formatted.
     * @return The formatted value.
     */
    public static String formatCompact(double d) {
        // Locale-dependent, so the decimal separator may be a comma.
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);

        // Thresholds sit half a unit below each rounding edge so a value never rounds up into the
        // next band's width: 99.95 would print "100.0" with one digit, so it moves to the
        // zero-digit band.
        if (d >= 99999.5) {
            // Scientific notation needs DecimalFormat; for any other NumberFormat large values
            // give up as "inf".
            if (!(format instanceof DecimalFormat)) {
                return "inf";
            }
            ((DecimalFormat) format).applyPattern("0E00");
        } else if (d >= 99.95) {
            format.setMaximumFractionDigits(0);
        } else if (d >= 9.995) {
            format.setMaximumFractionDigits(1);
            format.setMinimumFractionDigits(1);
        } else if (d >= .9995) {
            format.setMaximumFractionDigits(2);
            format.setMinimumFractionDigits(2);
        } else if (d >= .00095) {
            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(3);
        } else if (d >= 9.5e-100) {
            if (!(format instanceof DecimalFormat)) {
                return "0.0";
            }
            ((DecimalFormat) format).applyPattern("0E00");
        } else {
            return "0.0";
        }
        return format.format(d);
    }

    /** Left justify a given integer with the specified length output. */
    public static String padIntRight(int i, int width) {
        StringBuffer out = new StringBuffer();
        out.append(i);

        int padding = width - out.toString().length();
        for (int j = 0; j < padding; j++) {
            out.append(" ");
        }

        return out.toString();
    }

    /** Truncates s to be no longer than length. */
    public static String truncate(String s, int length) {
        // Throws on a null s; a negative length throws from substring.
        return s.length() > length ? s.substring(0, length) : s;
    }

    /** Truncates s with "..." at the end if it is longer than length. */
    public static String truncateWithEllipsis(String s, int length) {
        // The result can be up to length + 3 characters long.
        return s.length() > length ? s.substring(0, length) + "..." : s;
    }

    /** Generate a String padded to the given length. */
    public static String padRight(String in, int len) {
        int inLen = in == null ? 0 : in.length();
        // When inLen >= len, in is non-null unless len <= 0; a null in with len <= 0 throws here.
        if (inLen >= len) {
            return in.substring(0, len);
        }
        StringBuffer out = new StringBuffer(len);
        if (in != null) {
            out.append(in);
        }
        int padding = len - inLen;
        for (int i = 0; i < padding; i++) {
            out.append(" ");
        }
        return out.toString();

    }

    /** Right, left or center justify pad for a given String with the specified length output. */
    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;

    /**
     * Over-long s is cut to width whatever the justify value. An unknown justify value returns
     * only padding.
     */
    public static String padAligned(String s, int width, int justify) {
        if (s.length() > width) return s.substring(0, width);

        StringBuffer out = new StringBuffer();

        int padding = width - s.length();
        int i = 0;

        if (justify == JUSTIFY_LEFT) out.append(s);
        // The first half of the padding goes before a centered s and the second half after, so an
        // odd remainder lands on the right: "ab" at width 5 gives " ab  ".
        for (i = 0; i < padding / 2; i++) {
            out.append(" ");
        }
        if (justify == JUSTIFY_CENTER) out.append(s);
        for (; i < padding; i++) {
            out.append(" ");
        }
        if (justify == JUSTIFY_RIGHT) out.append(s);

        return out.toString();
    }

    /** Returns true if str is null or empty. */
    public static boolean isBlank(String str) {
        // Whitespace-only strings are not blank here.
        if ((str == null) || str.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * This method accepts a Date value and returns a String object representing the specified date value. An example output
     * would be "2002-02-22".
     *
     * @param date The Date instance to convert to string format.
     * @return The formatted string representation of the date.
     */
    public static String formatDate(Date date) {
        if (date == null) return null;

        // Uses the default time zone, so the same Date can format to a different day on another
        // host.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        String s = cal.get(Calendar.YEAR) + "-";

        // MONTH is zero-based, hence the +1 before padding.
        if ((cal.get(Calendar.MONTH) + 1) < 10) {
            s += "0" + (cal.get(Calendar.MONTH) + 1) + "-";
        } else {
            s += (cal.get(Calendar.MONTH) + 1) + "-";
        }

        if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
            s += "0" + cal.get(Calendar.DAY_OF_MONTH);
        } else {
            s += cal.get(Calendar.DAY_OF_MONTH);
        }

        return s;

    }

    /**
     * This method accepts a Date value and returns a String object representing the specified date value. An example output
     * would be "2002-02-22 12:30:20".
     * 
     * @param date The Date instance to convert to string format.
     * @return The formatted string representation of the date and time.
     */
    public static String formatDateTime(Date date) {
        // Same as formatDate plus a 24-hour time, each field zero-padded to two digits.
        if (date == null) return null;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        String s = cal.get(Calendar.YEAR) + "-";

        if ((cal.get(Calendar.MONTH) + 1) < 10) {
            s += "0" + (cal.get(Calendar.MONTH) + 1) + "-";
        } else {
            s += (cal.get(Calendar.MONTH) + 1) + "-";
        }

        if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
            s += "0" + cal.get(Calendar.DAY_OF_MONTH) + " ";
        } else {
            s += cal.get(Calendar.DAY_OF_MONTH) + " ";
        }

        if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
            s += "0" + cal.get(Calendar.HOUR_OF_DAY) + ":";
        } else {
            s += cal.get(Calendar.HOUR_OF_DAY) + ":";
        }

        if (cal.get(Calendar.MINUTE) < 10) {
            s += "0" + cal.get(Calendar.MINUTE) + ":";
        } else {
            s += cal.get(Calendar.MINUTE) + ":";
        }

        if (cal.get(Calendar.SECOND) < 10) {
            s += "0" + cal.get(Calendar.SECOND);
        } else {
            s += cal.get(Calendar.SECOND);
        }

        return s;

    }

    /**
     * This method accepts a String value representing a date, and returns a Date object. The String must be formatted as
     * "yyyy-MM-dd". This method assumes that the String is formatted correctly. When the String is formatted wrong, this
     * method can have dire results.
     *
     * @param dateString The String version of the date.
     *
     * @return The Date object parsed from the String, or null if there was a problem parsing.
     */
    public static Date parseDate(String dateString) {
        String year = "";
        String month = "";
        String day = "";
        Calendar cal;

        // Blank input returns null rather than throwing.
        if ((dateString == null) || dateString.trim().equals("")) {
            return null;
        }

        try {
            int firstDash, secondDash = 0;

            // A missing dash gives -1, so substring throws StringIndexOutOfBoundsException and
            // null is returned.
            firstDash = dateString.indexOf("-");
            year = dateString.substring(0, firstDash);

            secondDash = dateString.indexOf("-", firstDash + 1);
            month = dateString.substring(firstDash + 1, secondDash);

            day = dateString.substring((secondDash + 1), dateString.length());

        } catch (NullPointerException | IndexOutOfBoundsException npe) {
            return null;
        }

        int iYear, iMonth, iDay;

        try {
            iYear = Integer.parseInt(year);
            // Calendar months are zero-based, so "2002-02-22" sets month 1.
            iMonth = Integer.parseInt(month) - 1;
            iDay = Integer.parseInt(day);

        } catch (NumberFormatException nfe) {
            return null;
        }

        cal = new GregorianCalendar();
        // Cleared first, so the time of day is midnight rather than the current clock value. The
        // calendar is lenient, so month 13 rolls into the next year.
        cal.clear();
        cal.set(iYear, iMonth, iDay);
        return cal.getTime();
    }

    /**
     * This method accepts a String value representing a date with a time, and returns a Date object. The String must be
     * formatted as "yyyy-MM-dd HH:mm:ss". This method assumes that the String is formatted correctly. When the String is
     * formatted wrong, this method can have dire results.
     *
     * @param dateTimeString The String version of the date with the time.
     *
     * @return The Date object parsed from the String, or null if there was a problem parsing.
     */
    public static Date parseDateTime(String dateTimeString) {
        if ((dateTimeString == null) || dateTimeString.trim().equals("")) return null;

        // Any text after the second space is ignored.
        String[] dateAndTime = dateTimeString.split(" ");

        // With no space the string is treated as a date only.
        if (dateAndTime.length <= 1) {
            return parseDate(dateTimeString);
        }

        String[] date = dateAndTime[0].split("-");
        String[] time = dateAndTime[1].split(":");
        if (date.length != 3 || time.length != 3) return null;
        // Unlike parseDate, non-numeric fields throw NumberFormatException here instead of
        // returning null.
        int iYear = Integer.parseInt(date[0]), iMonth = Integer.parseInt(date[1]) - 1, iDay = Integer.parseInt(date[2]);
        int iHour = Integer.parseInt(time[0]), iMinute = Integer.parseInt(time[1]), iSecond = Integer.parseInt(time[2]);

        Calendar cal = new GregorianCalendar();
        // Cleared first, so the milliseconds are 0 rather than the current clock value.
        cal.clear();
        cal.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);
        return cal.getTime();
    }

    /** Add years to date. */
    public static Date addYears(Date date, int amount) {
        if (date == null) return null;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.YEAR, amount);

        return cal.getTime();
    }

    /** Add months to date. */
    public static Date addMonths(Date date, int amount) {
        if (date == null) return null;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.MONTH, amount);

        return cal.getTime();
    }

    /** Add days to date. */
    public static Date addDays(Date date, int amount) {
        if (date == null) return null;

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, amount);

        return cal.getTime();
    }

    /** Compare Dates. */
    public static int compareDates(Date date1, Date date2) {
        // Throws on a null date1; a null date2 throws too.
        return date1.compareTo(date2);
    }

    /**
     * This method provides a facility for dumping the member data of a class to a String via reflection. Your class ought
     * to override the toString method with something like:
     * 
     * public String toString() { return CommonUtil.reflectToString(this); }
     */
    public static final String reflectToString(Object instance) {

        // Only fields declared by the runtime class itself; inherited fields are left out.
        Field[] fields = instance.getClass().getDeclaredFields();

        StringBuffer buffer = new StringBuffer(instance.getClass().getName());
        buffer.append(": ");

        for (int i = 0; i < fields.length; i++) {
            // Allows reading private fields; this can throw where module or security rules forbid
            // it.
            fields[i].setAccessible(true);
            try {
                Object obj = fields[i].get(instance);
                // Arrays are listed element by element because their own toString shows only type
                // and hash.
                if (obj == null || !obj.getClass().isArray()) {
                    buffer.append(fields[i].getName()).append("=").append(obj).append(" ");
                } else {
                    buffer.append(fields[i].getName()).append("=[");
                    for (int j = 0; j < Array.getLength(obj); j++) {
                        buffer.append(Array.get(obj, j)).append(" ");
                    }
                    buffer.append("] ");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // The result ends with a newline.
        buffer.append("\n");
        return buffer.toString();
    }

}
