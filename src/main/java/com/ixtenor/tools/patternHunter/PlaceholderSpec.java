/*
 * An empty public class with no fields or methods.
 */
package com.ixtenor.tools.patternHunter;

public class PlaceholderSpec {
}
