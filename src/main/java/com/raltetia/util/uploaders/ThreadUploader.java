/*
 * Moves a log file's bytes into a sibling .pending file and hands that file to another LogUploader
 * on an executor thread. upload queues doUpload, which calls dealWithOldLog to transfer the bytes
 * and empty the source, then uploads and deletes the pending file. logMode and maxFileSize decide
 * whether earlier pending content stays ahead of the new bytes.
 */
package com.raltetia.util.uploaders;

import com.raltetia.util.LogUploader;
import com.raltetia.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;

public class ThreadUploader implements LogUploader {
    protected File logFile;
    protected int logMode;
    protected ExecutorService executorService;
    protected LogUploader logUploader;
    protected long maxFileSize;

    public ThreadUploader(File logFile, int logMode, ExecutorService executorService, LogUploader logUploader, long maxFileSize) {
        this.logFile = logFile;
        this.logMode = logMode;
        this.executorService = executorService;
        this.logUploader = logUploader;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public void upload(File file) {
        // Null means the file given at construction.
        final File uploadFile = file == null ? logFile : file;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doUpload(uploadFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Moves the log into its pending file, which is kept until an upload succeeds
    protected void doUpload(File file) {
        File pendingFile = new File(file.getPath() + ".pending");
        dealWithOldLog(file, pendingFile);
        // An empty pending file, with nothing logged and nothing left over, skips the inner
        // upload.
        if (pendingFile.length() > 0) {
            logUploader.upload(pendingFile);
            pendingFile.delete();
        }
    }

    protected boolean dealWithOldLog(File oldLogFile, File newLogFile) {
        RandomAccessFile randomAccessFile = null;
        RandomAccessFile newRandomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(oldLogFile, "rw");
            newRandomAccessFile = new RandomAccessFile(newLogFile, "rw");
            // Mode 0 drops earlier pending content. Other modes keep it unless it already exceeds
            // maxFileSize; e.g. with a limit of 1024, 1500 pending bytes are dropped before the
            // append.
            if (logMode == 0 || newLogFile.length() > maxFileSize) {
                newRandomAccessFile.setLength(0);
            }
            FileChannel newFileChannel = newRandomAccessFile.getChannel();
            newFileChannel.transferFrom(randomAccessFile.getChannel(), newFileChannel.size(), randomAccessFile.length());
            // The source is emptied only after the transfer returns, so an exception during the
            // transfer leaves it intact.
            randomAccessFile.setLength(0);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            Util.close(randomAccessFile);
            Util.close(newRandomAccessFile);
        }
    }
}
