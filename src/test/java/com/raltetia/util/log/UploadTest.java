package com.raltetia.util.log;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.UploadServer;

import static com.raltetia.util.TestFiles.read;
import static com.raltetia.util.TestFiles.waitFor;
import static com.raltetia.util.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File uploads = new File(context.getCacheDir(), "uploads");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = UploadServer.start(uploads);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File log(String name) {
        return new File(context.getFilesDir(), "log/" + name);
    }

    /**
     * Every test log sits under files/log with the default upload mode and the library's size
     * limit; only logMode varies.
     */
    private RemoteLogParams params(String name, int logMode) {
        RemoteLogParams params = new RemoteLogParams(log(name).getPath(), LogUtil.UPLOAD_MODE_DEFAULT, LogUtil.MAX_LOG_SIZE);
        params.setLogMode(logMode);
        return params;
    }

    // Returns once the executor has run what was queued, and what that queued in turn
    private void drain() throws Exception {
        // The single thread runs tasks in order, so get on a marker returns only after everything
        // queued ahead of it.
        executor.submit(() -> { }).get();
        executor.submit(() -> { }).get();
    }

    @Test
    public void httpUploadPostsTheLogByType() throws Exception {
        new HttpLogUploader("http").upload(write(log("http"), "a line\n"));
        assertEquals("a line\n", read(new File(uploads, "http")));
    }

    @Test
    public void httpUploadThrowsOnARefusalOrAFailedConnection() throws Exception {
        File file = write(log("http"), "a line\n");
        assertThrows(RuntimeException.class, () -> new HttpLogUploader("").upload(file));
        server.stop(0);
        assertThrows(RuntimeException.class, () -> new HttpLogUploader("http").upload(file));
    }

    @Test
    public void clientWriterLinesReachTheServerThroughModuleLoader() throws Exception {
        LockedRemoteLogWriter writer = new LockedRemoteLogWriter(params("client", 1), executor);
        writer.writeLog("one");
        writer.writeLog("two");
        writer.upload(null);
        // Mode 1 appends, so the upload carries both lines in order.
        waitFor(() -> read(new File(uploads, "client")).equals("one\ntwo\n"));
    }

    @Test
    public void clientWriterInModeZeroKeepsTheLastLineUntilCleaned() throws Exception {
        LockedRemoteLogWriter writer = new LockedRemoteLogWriter(params("last", 0), executor);
        writer.writeLog("one");
        writer.writeLog("two");
        drain();
        // Mode 0 replaced the first line with the second.
        assertEquals("two\n", read(log("last")));
        writer.cleanLog();
        drain();
        assertEquals("", read(log("last")));
    }

    @Test
    public void serviceUploadWaitsForTheDelay() throws Exception {
        write(log("delayed"), "a line\n");
        RemoteLogParams params = params("delayed", 1);
        params.setDelay(1500);
        new ServiceLogUploader(executor, new HttpLogUploader("delayed"), params).lockAndUpload();
        drain();
        // With a 1500 ms delay, nothing has arrived once the queue drains; waitFor's 10 s limit
        // covers the rest.
        assertFalse(new File(uploads, "delayed").exists());
        waitFor(() -> read(new File(uploads, "delayed")).equals("a line\n"));
    }

    @Test
    public void failedServiceUploadKeepsThePendingLogForTheNext() throws Exception {
        write(log("pending"), "first\n");
        ServiceLogUploader uploader = new ServiceLogUploader(executor, new HttpLogUploader("pending"), params("pending", 1));
        server.stop(0);
        uploader.lockAndUpload();
        drain();
        // The failed post leaves the moved content in the .pending file beside the log.
        assertEquals("first\n", read(new File(log("pending").getPath() + ".pending")));

        write(log("pending"), "second\n");
        server = UploadServer.start(uploads);
        uploader.lockAndUpload();
        // Mode 1 keeps the pending content and adds the new line after it, so one upload carries
        // both, first before second.
        waitFor(() -> read(new File(uploads, "pending")).equals("first\nsecond\n"));
    }
}
