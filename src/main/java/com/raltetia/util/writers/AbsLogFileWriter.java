/*
 * Holds the target log file and creates its parent folders at construction, so subclasses can open
 * it directly.
 */
package com.raltetia.util.writers;

import com.raltetia.util.LogFileWritable;

import java.io.File;

public abstract class AbsLogFileWriter implements LogFileWritable {
    protected File logFile;

    protected AbsLogFileWriter(File logFile) {
        this.logFile = logFile;
        logFile.getParentFile().mkdirs();
    }
}
