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
import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import stubs.UploadServer;

import static com.raltetia.util.TestFiles.read;
import static com.raltetia.util.TestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File runtimeLog = new File(context.getFilesDir(), "log/runtime");
    private final File uploads = new File(context.getCacheDir(), "uploads");
    /**
     * Saved before any test runs, so closeLog can put it back after init or the crash test
     * replaces it.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = UploadServer.start(uploads);
    }

    @After
    public void closeLog() {
        // closing drops the file writer, so the next test's init makes one in its own folder
        AppLogger.setLogOpen(false);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        server.stop(0);
    }

    @Test
    public void logErrorAppendsWrappedLinesToTheRuntimeLog() throws Exception {
        AppLogger.init(context);
        AppLogger.logError("first");
        AppLogger.logError("second");
        // Writes happen in the background, so the test waits for the last line before reading.
        waitFor(() -> read(runtimeLog).contains("second"));
        String[] lines = read(runtimeLog).split("\n");
        assertEquals(2, lines.length);
        // Each line starts with a millisecond timestamp, Robolectric's default process name and
        // the calling thread's name, each followed by a tab.
        String wrap = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\torg\\.robolectric\\.default\t"
                + Pattern.quote(Thread.currentThread().getName()) + "\t";
        assertTrue(lines[0], lines[0].matches(wrap + "first"));
        assertTrue(lines[1], lines[1].matches(wrap + "second"));
    }

    @Test
    public void logSwitchUploadsOrEmptiesTheRuntimeLog() throws Exception {
        AppLogger.init(context);
        AppLogger.setLogOpen(true);
        assertTrue(AppLogger.isLogOpen());
        AppLogger.logError("uploaded");
        waitFor(() -> read(runtimeLog).contains("uploaded"));
        // the service process's init with the log open uploads it
        AppLogger.init(context);
        waitFor(() -> read(new File(uploads, "runtime")).contains("\tuploaded\n"));

        AppLogger.logError("emptied");
        waitFor(() -> read(runtimeLog).contains("emptied"));
        AppLogger.setLogOpen(false);
        assertFalse(AppLogger.isLogOpen());
        // Closing empties the runtime log.
        waitFor(() -> read(runtimeLog).isEmpty());
        AppLogger.logError("not written");
        // There is nothing visible to wait for, so a fixed pause gives any stray queued write time
        // to land.
        Thread.sleep(300);
        assertEquals("", read(runtimeLog));
        // a second close does nothing more; opening again writes again
        AppLogger.setLogOpen(false);
        AppLogger.setLogOpen(true);
        AppLogger.logError("reopened");
        waitFor(() -> read(runtimeLog).contains("reopened"));
        AppLogger.setLogOpen(false);
        waitFor(() -> read(runtimeLog).isEmpty());

        // init with the log closed writes again, and empties what is there
        AppLogger.init(context);
        AppLogger.logError("again");
        waitFor(() -> read(runtimeLog).contains("again"));
        AppLogger.init(context);
        waitFor(() -> read(runtimeLog).isEmpty());
        // The log was closed before this init, so init emptied the file without uploading it.
        assertFalse(read(new File(uploads, "runtime")).contains("again"));
    }

    @Test
    public void crashIsWrittenToTheErrorLogAndUploadedByTheNextInit() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        AtomicReference<String> exit = new AtomicReference<>();
        // Stands in for a handler that was set before AppLogger's, to see whether the crash is
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        AppLogger.init(context);
        // Turns the exit that AppLogger's handler attempts into a recorded exception, so the
        // test's JVM keeps running; the permission name carries the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) {
                    exit.set(permission.getName());
                    throw new SecurityException("the test's JVM stays");
                }
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // join returns only after the dying thread has run its uncaught-exception handling, so
            // its effects are visible below.
            thread.join();
        } finally {
            // Removed in finally, so a failing run still lets the JVM exit normally.
            System.setSecurityManager(null);
        }
        File errorLog = new File(context.getFilesDir(), "log/error");
        // The error log holds a tab-separated exception entry with the throwable's toString.
        assertTrue(read(errorLog).contains("\texception\tjava.lang.IllegalStateException: boom"));
        // the crash goes on to the handler that was there before, and the exit status tells of it
        assertEquals("boom", passedOn.get().getMessage());
        assertEquals("exitVM.1", exit.get());

        AppLogger.init(context);
        waitFor(() -> read(new File(uploads, "error")).contains("boom"));
        // After its upload, the error log is left empty.
        assertEquals("", read(errorLog));
    }
}
