package com.ixtenor.tools.patternHunter;

/**
 * Stand-in for the licence verification server that LicenseCheck calls in its licensed branch.
 * No licence server can be reached here, so every check is refused.
 */
public class Verify {

	public static String defaultLicense = "";

	public Verify() {
	}

	/** Always refuses: this stand-in verifies no licence. */
	public boolean check(boolean online, String license, String key, Verify verify) {
		return false;
	}

	public static int getLicenseLevel() {
		return 0;
	}

	public static String getEdition() {
		return "";
	}
}
