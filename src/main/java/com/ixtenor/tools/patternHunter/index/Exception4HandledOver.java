/*
 * Checked exception with an optional message and no state beyond Exception.
 */
package com.ixtenor.tools.patternHunter.index;

public class Exception4HandledOver extends Exception {
    public Exception4HandledOver() {
        super();
    }

    public Exception4HandledOver(String message) {
        super(message);
    }

}
