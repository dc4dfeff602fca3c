package com.raltetia.util.log;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Executors;

/** The library's use, run under Robolectric against the upload server stand-in (see README.md). */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLogger.init(context);
        AppLogger.setLogOpen(true);
        AppLogger.logError("example: the log is open");
        AppLogger.logError("example: a second line");
        System.out.println("example: logged two lines to " + new File(context.getFilesDir(), "log/runtime"));
        Thread.sleep(500);
        // as at the next start: init in the service process with the log open uploads the runtime log
        AppLogger.init(context);
        System.out.println("example: init uploads the runtime log as type runtime");

        // Uses client upload mode with the library's size limit; the file name client becomes the
        // upload type.
        RemoteLogParams params = new RemoteLogParams(new File(context.getFilesDir(), "log/client").getPath(),
                LogUtil.UPLOAD_MODE_BY_CLIENT, LogUtil.MAX_LOG_SIZE);
        // Mode 1 appends lines instead of keeping only the last one.
        params.setLogMode(1);
        LockedRemoteLogWriter writer = new LockedRemoteLogWriter(params, Executors.newSingleThreadExecutor());
        writer.writeLog("client line 1");
        writer.writeLog("client line 2");
        // With null, the log at the params' path is uploaded, as UploadTest also checks.
        writer.upload(null);
        System.out.println("example: wrote two lines to " + params.getPath() + " and asked to upload them as type client");
        Thread.sleep(2000);
        System.out.println("example: done; the server prints what it received");
    }
}
