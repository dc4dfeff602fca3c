/*
 * Closes any Closeable quietly: it skips null and swallows any exception from close.
 */
package com.raltetia.util;

import java.io.Closeable;

public class Util {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // closing quietly
        }
    }
}
