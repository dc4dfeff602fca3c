/*
 * Turns a raw log line into its decorated form before output.
 */
package com.raltetia.util;

public interface LogWrapper {
    String wrapLog(String log);
}
