/*
 * Contract for sending a log file; ThreadUploader takes null as its own file.
 */
package com.raltetia.util;

import java.io.File;

public interface LogUploader {
    void upload(File logFile);
}
