/*
 * Contract for a log sink that takes lines and can be cleared.
 */
package com.raltetia.util;

public interface LogFileWritable {
    void writeLog(String log);

    void cleanLog();
}
