package com.raltetia.util.log;

import android.content.Context;
import android.util.Log;

import com.raltetia.mdm.ModuleLoader;
import com.raltetia.util.LogFileWritable;
import com.raltetia.util.LogWrapper;
import com.raltetia.util.NativeUtil;
import com.raltetia.util.Util;
import com.raltetia.util.printers.DefaultLogPrinter;
import com.raltetia.util.printers.WrapLogPrinter;
import com.raltetia.util.uploaders.ThreadUploader;
import com.raltetia.util.writers.AbsLogFileWriter;
import com.raltetia.util.writers.ThreadFileWriter;
import com.raltetia.util.writers.WrapLogFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * Sets up process-wide logging in three parts, all driven by init. Runtime log lines go to logcat
 * and, while logging is switched on, to a runtime file written on a background thread. In the
 * service process that file is registered with ModuleLoader for upload. Uncaught exceptions are
 * appended to a separate error file, and whatever that file already holds is uploaded over HTTP at
 * startup. All state is static and shared, and init must run before isLogOpen, setLogOpen or
 * logError can do any work.
 */
public class AppLogger {
	/**
	 * Entry point for logError: adds the timestamp, process and thread prefix, then forwards to
	 * filePrinter.
	 */
	private static WrapLogPrinter logPrinter;
	/**
	 * Holds the current runtime file writer; setting fileWriter to null stops file output while
	 * logcat output continues.
	 */
	private static FileLogPrinter filePrinter;
	private static Context appContext;

	private static LogWrapper logWrapper=new LogWrapper() {

		private SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

		// Synchronized because a SimpleDateFormat instance cannot be safely shared between threads
		// without it. Output is like "2024-01-02 03:04:05:006<TAB>process<TAB>thread<TAB>message".
		@Override
		public synchronized String wrapLog(String log) {
			return dateFormat.format(new Date()) +"\t" + ModuleLoader.getInstance().getProcessName() + "\t" + Thread.currentThread().getName() + "\t" + log;
		}
	};

	/**
	 * Writes every level to logcat through the parent class, then appends the same already-wrapped
	 * line to the file when a writer is present.
	 */
	private static class FileLogPrinter extends DefaultLogPrinter {
		LogFileWritable fileWriter;

		@Override
		public void logD(String log) {
			super.logD(log);
			if (fileWriter!=null){
				fileWriter.writeLog(log);
			}
		}

		@Override
		public void logE(String log) {
			super.logE(log);
			if (fileWriter!=null){
				fileWriter.writeLog(log);
			}
		}

		@Override
		public void logI(String log) {
			super.logI(log);
			if (fileWriter!=null){
				fileWriter.writeLog(log);
			}
		}

		@Override
		public void logW(String log) {
			super.logW(log);
			if (fileWriter!=null){
				fileWriter.writeLog(log);
			}
		}
	}

	// The preference key is transformed natively; the plain key is the fallback
	static {
		// openKey is declared below this block with no initializer, so the value assigned here
		// stays. Adding an initializer to that declaration would overwrite it, because Java runs
		// field initializers and static blocks in source order.
		String key = "isOpen";
		try {
			key = NativeUtil.convertString(key);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		openKey = key;
	}

	private static String openKey;

	/**
	 * Order matters: initRuntimeLog creates filePrinter and its writer, which syncRemoteLog then
	 * dereferences.
	 */
	public static void init(Context context){
		appContext = context;
		initRuntimeLog();
		syncRemoteLog();
		initErrorHandling();
	}

	public static boolean isLogOpen(){
		// Reads from a private "log" preferences file and defaults to off when the key was never
		// written.
		return appContext.getSharedPreferences("log",Context.MODE_PRIVATE).getBoolean(openKey,false);
	}

	/**
	 * Persists the flag synchronously with commit. Switching on recreates the file writer if
	 * needed. Only a closed-to-open change in the service process registers the upload. Switching
	 * off truncates the runtime file and detaches the writer.
	 */
	public static void setLogOpen(boolean open){
		boolean oldOpen = isLogOpen();
		appContext.getSharedPreferences("log",Context.MODE_PRIVATE).edit().putBoolean(openKey,open).commit();
		if (open){
			initRuntimeLog();
			if (!oldOpen&&ModuleLoader.isServiceProcess()) {
				File logFile = new File(appContext.getFilesDir(),"log/runtime");
				RemoteLogParams params = new RemoteLogParams(logFile.getPath(),LogUtil.UPLOAD_MODE_DEFAULT,LogUtil.MAX_LOG_SIZE);
				params.setLogMode(1);
				ModuleLoader.getInstance().registerUploader(params);
			}
		}else if (filePrinter.fileWriter != null) {
			filePrinter.fileWriter.cleanLog();
			filePrinter.fileWriter = null;
		}
	}

	private static void initRuntimeLog() {
		// Printer and wrapper are built once; later calls only recreate the file writer after
		// setLogOpen(false) has cleared it.
		if (filePrinter==null){
			filePrinter=new FileLogPrinter();
			logPrinter=new WrapLogPrinter(filePrinter,logWrapper);
		}
		File logFile = new File(appContext.getFilesDir(),"log/runtime");
		if (filePrinter!=null&&filePrinter.fileWriter == null) {
			filePrinter.fileWriter = new ThreadFileWriter(logFile, Executors.newSingleThreadExecutor(), 1);
		}
	}

	private static void syncRemoteLog() {
		// Only the service process registers and triggers uploads of the runtime log; other
		// processes just write to it.
		if (!ModuleLoader.isServiceProcess()){
			return;
		}
		if (isLogOpen()){
			File logFile = new File(appContext.getFilesDir(),"log/runtime");
			RemoteLogParams params = new RemoteLogParams(logFile.getPath(),LogUtil.UPLOAD_MODE_DEFAULT,LogUtil.MAX_LOG_SIZE);
			params.setLogMode(1);
			ModuleLoader.getInstance().registerUploader(params);
			// On startup with logging on, the file is registered and an upload is requested
			// immediately, so lines left from the previous run are sent.
			ModuleLoader.getInstance().callServiceToUpload(params);
		}else{
			// fileWriter is non-null here because init calls initRuntimeLog first.
			filePrinter.fileWriter.cleanLog();
		}

	}

	/**
	 * Sends any error log left from an earlier crash, then installs a handler that appends new
	 * crashes to the same file.
	 */
	private static void initErrorHandling(){
		File file = new File(appContext.getFilesDir(),"log/error");
		ThreadUploader uploader = new ThreadUploader(file,1,null,new HttpLogUploader("error"),LogUtil.MAX_LOG_SIZE){
			@Override
			public void upload(final File file) {
				try {
					// A null argument means the uploader's own file, which is how the startup call
					// below uploads the error log.
					final File uploadFile = file==null ? logFile : file;
					// Each upload gets its own thread so startup does not wait on the network;
					// failures are only printed.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								doUpload(uploadFile);
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}).start();
				}catch (Throwable t){
					t.printStackTrace();
				}
			}
		};
		uploader.upload(null);
		LockedFileWriter writer = new LockedFileWriter(file);
		final LogFileWritable logWriter = new WrapLogFileWriter(writer,logWrapper);
		// Keeps the previous default handler so it still runs after the crash is recorded.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logWriter.writeLog("exception\t"+ Log.getStackTraceString(e));
				if (oldHandler != null) {
					oldHandler.uncaughtException(t, e);
				}
				// Exits even if the previous handler returned, so the process never keeps running
				// after an uncaught exception.
				System.exit(1);
			}
		});
	}

	/**
	 * Opens the file for each line and appends only while holding an exclusive lock. tryLock does
	 * not wait, so if another holder has the lock the line is dropped.
	 */
	private static class LockedFileWriter extends AbsLogFileWriter {

		protected LockedFileWriter(File logFile) {
			super(logFile);
		}

		@Override
		public void writeLog(String log) {
			FileChannel channel = null;
			FileLock lock=null;
			RandomAccessFile randomAccessFile=null;
			try {
				randomAccessFile=new RandomAccessFile(logFile, "rw");
				channel = randomAccessFile.getChannel();
				lock=channel.tryLock();
				if (lock==null){
					return;
				}
				randomAccessFile.seek(randomAccessFile.length());
				randomAccessFile.write(log.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (lock!=null){
					try {
						lock.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Util.close(channel);
				Util.close(randomAccessFile);
			}
		}

		@Override
		public void cleanLog() {

		}
	}

	/**
	 * Never throws: failures, including a null logPrinter before init, are caught and printed.
	 */
	public static void logError(String errorInfo){

		try{
			logPrinter.logE(errorInfo);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
}
