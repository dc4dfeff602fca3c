/*
 * Runs in the uploading process and sends a remote log file once its writer has let go of it.
 * lockAndUpload waits on the executor for the file's exclusive lock, releases it at once, and then
 * uploads, now or after the params delay. dealWithOldLog, invoked by the ThreadUploader base,
 * moves the written file's contents into the upload file under that same lock and empties the
 * source. pendingUpload is read on the caller's thread, the executor and the scheduler thread
 * without synchronization.
 */
package com.raltetia.util.log;

import android.util.Log;

import com.raltetia.util.LogUploader;
import com.raltetia.util.Util;
import com.raltetia.util.uploaders.ThreadUploader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ServiceLogUploader extends ThreadUploader {

    /**
     * The delayed upload currently scheduled, if any; it is replaced or cancelled by each
     * lockAndUpload call.
     */
    ScheduledFuture pendingUpload;

    /**
     * Separate thread only for delayed uploads, so waiting for the delay does not hold the
     * executor.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    RemoteLogParams params;

    public ServiceLogUploader(ExecutorService executorService,LogUploader logUploader,RemoteLogParams params) {
        // Path, write mode and size cap come from the params; executorService and logFile used
        // below are fields of the base class.
        super(new File(params.getPath()),params.getLogMode(),executorService,logUploader,params.getMaxSize());
        this.params = params;
    }

    public void lockAndUpload(){
        Log.e("ServiceLogUploader","tryLock start");
        if (pendingUpload!=null){
            // cancel(false) stops a delayed upload that has not started but lets a running one
            // finish.
            pendingUpload.cancel(false);
            pendingUpload = null;
        }
        Log.e("ServiceLogUploader","tryLock");
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("ServiceLogUploader","start");
                RandomAccessFile randomAccessFile = null;
                FileChannel fileChannel=null;
                FileLock fileLock=null;
                try {
                    Log.e("ServiceLogUploader","randomAccessFile");
                    randomAccessFile = new RandomAccessFile(logFile,"rw");
                    Log.e("ServiceLogUploader","fileChannel");
                    fileChannel = randomAccessFile.getChannel();
                    Log.e("ServiceLogUploader","fileLock1");
                    // Blocks until the writing process has released the file
                    fileLock = fileChannel.lock();
                    Log.e("ServiceLogUploader","fileLock2");
                    try {
                        if (fileLock!=null){
                            Log.e("ServiceLogUploader","fileLock release");
                            fileLock.release();
                            fileLock = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Util.close(fileChannel);
                    Util.close(randomAccessFile);
                    Log.e("ServiceLogUploader","start upload");
                    // Debounces uploads. With delay 5000, calls at 0 s and 3 s leave one upload at
                    // about 8 s, because the second call cancels the first schedule.
                    if (params.getDelay()>0){
                        Log.e("ServiceLogUploader","remoteLogParams.getDelay() > 0");
                        if (pendingUpload!=null){
                            pendingUpload.cancel(false);
                        }
                        pendingUpload = scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("timer","timer:run");
                                upload(logFile);
                            }
                        },params.getDelay(),TimeUnit.MILLISECONDS);
                    }else {
                        Log.e("ServiceLogUploader","upload");
                        upload(logFile);
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    // Reached only when something failed between locking and the release above,
                    // since a successful release sets fileLock to null.
                    if (fileLock!=null){
                        try {
                            Log.e("ServiceLogUploader","fileLock release");
                            fileLock.release();
                            fileLock = null;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    Util.close(fileChannel);
                    Util.close(randomAccessFile);
                }
            }
        });
    }

    @Override
    public void upload(File logFile) {
        Log.e("ServiceLogUploader","upload");
        super.upload(logFile);
    }

    @Override
    protected boolean dealWithOldLog(File oldLogFile,File newLogFile){
        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel=null;
        FileLock fileLock=null;
        RandomAccessFile newRandomAccessFile = null;
        FileChannel newFileChannel=null;
        try {
            randomAccessFile = new RandomAccessFile(oldLogFile,"rw");
            fileChannel = randomAccessFile.getChannel();
            fileLock = fileChannel.lock();
            newRandomAccessFile = new RandomAccessFile(newLogFile,"rw");
            newFileChannel = newRandomAccessFile.getChannel();
            if (logMode==0||!newLogFile.exists()||newLogFile.length()>maxFileSize){
                newRandomAccessFile.setLength(0);
            }
            try {
                // Starting at the new file's current size appends rather than overwrites; the
                // count requested is the whole old file.
                newFileChannel.transferFrom(fileChannel,newFileChannel.size(),fileChannel.size());
                // Runs only after the transfer returns, so a failed copy leaves the old content in
                // place for a later attempt.
                randomAccessFile.setLength(0);
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if (fileLock!=null){
                try {
                    fileLock.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Util.close(fileChannel);
            Util.close(randomAccessFile);
            Util.close(newFileChannel);
            Util.close(newRandomAccessFile);
        }
    }
}
