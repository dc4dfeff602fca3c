/*
 * Decorates each line with the LogWrapper before passing it to the inner writer. Cleaning goes
 * straight through, so only written lines get the decoration.
 */
package com.raltetia.util.writers;

import com.raltetia.util.LogFileWritable;
import com.raltetia.util.LogWrapper;

public class WrapLogFileWriter implements LogFileWritable {
    private LogFileWritable writer;
    private LogWrapper wrapper;

    public WrapLogFileWriter(LogFileWritable writer, LogWrapper wrapper) {
        this.writer = writer;
        this.wrapper = wrapper;
    }

    @Override
    public void writeLog(String log) {
        writer.writeLog(wrapper.wrapLog(log));
    }

    @Override
    public void cleanLog() {
        writer.cleanLog();
    }
}
