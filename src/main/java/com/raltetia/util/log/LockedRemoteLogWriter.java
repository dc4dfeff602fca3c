package com.raltetia.util.log;

import android.util.Log;

import com.raltetia.mdm.ModuleLoader;
import com.raltetia.util.LogUploader;
import com.raltetia.util.Util;
import com.raltetia.util.writers.AbsLogFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;

/**
 * Writes log lines to a shared file while holding an exclusive lock on it, so another process can
 * tell when writing has stopped. The first time a lock is gained, the params are handed to
 * ModuleLoader.registerUploader. upload gives up the lock and asks the service to send the file,
 * and a later write takes the lock again. ServiceLogUploader.lockAndUpload blocks on that lock
 * until it is released. Every file operation except the first lock attempt in the constructor runs
 * as a task on the supplied executor.
 */
public class LockedRemoteLogWriter extends AbsLogFileWriter implements LogUploader {
    private RemoteLogParams params;
    /**
     * Held across many writes rather than per line; it is valid only until unlockAndClose closes
     * the channel.
     */
    private FileLock fileLock;
    private RandomAccessFile lockFile;
    private FileChannel lockChannel;
    private ExecutorService executor;

    public LockedRemoteLogWriter(RemoteLogParams params, ExecutorService executorService) {
        super(new File(params.getPath()));
        this.params = params;
        executor = executorService;
        // Tries to lock immediately on the constructing thread; failure here is fine because each
        // write calls ensureLocked again.
        ensureLocked();
    }

    public void ensureLocked() {
        try {
            // Reopens the file after unlockAndClose has closed it, replacing the old
            // RandomAccessFile.
            if (lockChannel == null || !lockChannel.isOpen()) {
                Util.close(lockFile);
                lockFile = new RandomAccessFile(logFile, "rw");
                lockChannel = lockFile.getChannel();
            }
            if (fileLock == null || !fileLock.isValid()) {
                // tryLock returns null when another process holds the lock. If this JVM already
                // holds an overlapping lock it throws instead, which the Throwable catch absorbs.
                fileLock = lockChannel.tryLock();
                if (fileLock!=null){
                    // Called on every fresh lock, so the params are registered again after each
                    // upload-and-relock cycle.
                    notifyLocked();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * fileLock is not cleared, but after release and close isValid turns false, so the next
     * ensureLocked takes a new lock.
     */
    public void unlockAndClose() {

        try {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Util.close(lockChannel);
            this.lockChannel = null;
            Util.close(lockFile);
            this.lockFile = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void notifyLocked() {
        ModuleLoader.getInstance().registerUploader(params);
    }

    @Override
    public void upload(File file) {
        // Queued on the executor so writes submitted earlier reach the file before the lock is
        // dropped. With a single-thread executor, writes submitted later wait behind it. The file
        // argument is ignored, and the params path is used instead.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.e("RemoteLockedLogClient", "upload");
                unlockAndClose();
                ModuleLoader.getInstance().callServiceToUpload(params);
            }
        });
    }

    @Override
    public void writeLog(String log) {
        // submit stores any exception thrown by the task in the unused Future, so a failed write
        // is silent.
        executor.submit(new WriteTask(log));
    }

    private boolean isLocked() {
        return fileLock != null && fileLock.isValid();
    }


    @Override
    public void cleanLog() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureLocked();
                    // Truncates even if no lock was gained. If the file could not be opened,
                    // lockFile is null and the NullPointerException is caught below.
                    lockFile.setLength(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private class WriteTask implements Runnable {
        String log;
        /**
         * Counts attempts to gain the lock for this single line; it is not shared with other
         * tasks.
         */
        int retry;

        public WriteTask(String log) {
            this.log = log;
        }

        @Override
        public void run() {
            writeWithRetry();
        }

        private void writeWithRetry() {
            try {
                ensureLocked();
                if (!isLocked()) {
                    // Retries up to 5 times, 1 s apart, by recursion. If the lock is still not
                    // held after about 5 s, the line is written anyway. The sleeps hold the
                    // executor thread, so queued tasks wait too.
                    if (retry < 5) {
                        retry++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeWithRetry();
                        return;
                    }
                }
                // Log mode 0 truncates before each write, so the file keeps only the latest line;
                // mode 1, set by AppLogger, appends.
                if (params.getLogMode() == 0){
                    lockFile.setLength(0);
                }
                lockFile.seek(lockFile.length());
                lockFile.write((log + "\n").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
