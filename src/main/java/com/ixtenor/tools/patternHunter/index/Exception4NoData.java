/*
 * Checked exception carrying an optional message, with nothing beyond what Exception holds.
 */
package com.ixtenor.tools.patternHunter.index;

public class Exception4NoData extends Exception {
    public Exception4NoData() {
        super();
    }

    public Exception4NoData(String message) {
        super(message);
    }
}
