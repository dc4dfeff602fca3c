/*
 * Keeps one process-wide registry of log uploaders keyed by RemoteLogParams, and builds each
 * uploader with the same single-thread executor. registerUploader must come before
 * callServiceToUpload for the same params; otherwise the call finds nothing and does nothing. Both
 * methods are synchronized on the instance, which guards the plain HashMap.
 */
package com.raltetia.mdm;

import android.app.Application;

import com.raltetia.util.log.HttpLogUploader;
import com.raltetia.util.log.RemoteLogParams;
import com.raltetia.util.log.ServiceLogUploader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModuleLoader {
    private static final ModuleLoader instance = new ModuleLoader();

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Map<RemoteLogParams, ServiceLogUploader> uploaders = new HashMap<>();

    public static ModuleLoader getInstance() {
        return instance;
    }

    public String getProcessName() {
        return Application.getProcessName();
    }

    // Uploads run in the app's main process
    public static boolean isServiceProcess() {
        // Android names secondary processes package:suffix, so a colon marks a process other than
        // the main one.
        return !getInstance().getProcessName().contains(":");
    }

    public synchronized void registerUploader(RemoteLogParams params) {
        if (!uploaders.containsKey(params)) {
            // The upload type is the file's last path segment, e.g. .../log/runtime gives runtime.
            String type = new File(params.getPath()).getName();
            uploaders.put(params, new ServiceLogUploader(executorService, new HttpLogUploader(type), params));
        }
    }

    public synchronized void callServiceToUpload(RemoteLogParams params) {
        ServiceLogUploader uploader = uploaders.get(params);
        if (uploader != null) {
            uploader.lockAndUpload();
        }
    }
}
