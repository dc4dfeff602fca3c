package com.raltetia.util.uploaders;

import com.raltetia.util.LogUploader;

/** Uploads on the caller's thread. */
public abstract class SyncUploader implements LogUploader {
}
