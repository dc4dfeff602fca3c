/*
 * Shared limits and mode codes for the logging classes; MAX_LOG_SIZE is 3 × 1024 × 1024 =
 * 3,145,728 bytes.
 */
package com.raltetia.util.log;

public class LogUtil {
	
	public static final long MAX_LOG_SIZE=3*1024*1024;

	public static final int UPLOAD_MODE_DEFAULT=0;
	public static final int UPLOAD_MODE_ON_EXIT=1;
	public static final int UPLOAD_MODE_BY_CLIENT=2;

}
