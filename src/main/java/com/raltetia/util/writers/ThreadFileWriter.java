/*
 * Writes and empties a log file on an executor thread, so callers don't wait for the disk; on a
 * single-thread executor the writes run in call order. In logMode 1 each line is appended; in any
 * other mode each line replaces the file's contents.
 */
package com.raltetia.util.writers;

import com.raltetia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class ThreadFileWriter extends AbsLogFileWriter {
    private ExecutorService executorService;
    private int logMode;

    public ThreadFileWriter(File logFile, ExecutorService executorService, int logMode) {
        super(logFile);
        this.executorService = executorService;
        this.logMode = logMode;
    }

    @Override
    public void writeLog(final String log) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                write(log + "\n", logMode == 1);
            }
        });
    }

    @Override
    public void cleanLog() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Opening without append and writing nothing truncates the file to zero bytes.
                write("", false);
            }
        });
    }

    private void write(String text, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(logFile, append);
            // Encodes with the platform default charset.
            out.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(out);
        }
    }
}
