/*
 * Holds the prefix that App prepends to its debug log messages.
 */
package com.ixleno.gra.app;

public class DebugManager {
    public static String currentTag = "debug__";
}
