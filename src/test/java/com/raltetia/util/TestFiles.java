/*
 * File helpers for tests: read a file as text, write text after creating its folders, and poll a
 * condition.
 */
package com.raltetia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public class TestFiles {

    public static String read(File file) throws IOException {
        // A missing file reads as empty text, so waits for content don't throw before the file
        // exists.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Checked once more after the 10 s limit, so a timeout fails the test.
        assertTrue(condition.call());
    }
}
