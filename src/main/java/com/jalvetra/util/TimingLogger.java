/*
 * Times intervals by key: start stores the current epoch milliseconds in a map, and report prints
 * end, start and their difference to the writer; entries are never removed, so repeated reports
 * measure from the same start.
 */
package com.jalvetra.util;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TimingLogger {

    private Map timestamps = null;
    private PrintWriter out = null;

    public TimingLogger(PrintWriter out) {
        super();
        this.timestamps = new HashMap();
        this.out = out;
    }

    public void start(String key) {
        long timestamp = Calendar.getInstance().getTimeInMillis();
        this.timestamps.put(key, new Long(timestamp));
    }

    public void report(String key) {
        long endTimestamp = Calendar.getInstance().getTimeInMillis();
        long startTimestamp = 0;
        Object o = this.timestamps.get(key);
        // An unstarted key keeps start at 0, so the printed difference is the whole epoch time.
        if (o != null) {
            startTimestamp = ((Long) o).longValue();
        }
        out.println(key + ": (" + endTimestamp + "-" + startTimestamp + ")=" + (endTimestamp - startTimestamp));
        out.flush();
    }
}
