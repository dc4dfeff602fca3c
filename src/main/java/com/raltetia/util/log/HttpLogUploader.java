/*
 * Uploads a whole log file in one HTTP POST and fails loudly if the server does not confirm. The
 * body is form-style but built by hand: data holds the native info string, type holds the log type
 * given to the constructor, and log holds the raw file bytes. No encoding is applied to any part.
 * The JSON reply must contain status 1; anything else, and any I/O or parse error, is rethrown so
 * the calling uploader sees the upload as failed.
 */
package com.raltetia.util.log;

import com.raltetia.util.NativeUtil;
import com.raltetia.util.Util;
import com.raltetia.util.uploaders.SyncUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpLogUploader extends SyncUploader {

	private static String uploadUrl = "http://upload.example:8100/Update/packageLogByType";

	/**
	 * Sent as the type field so the server can tell error logs, such as the "error" type used by
	 * AppLogger, from other kinds.
	 */
	private String logType;

	public HttpLogUploader(String logType) {
		super();
		this.logType = logType;
	}

	@Override
	public void upload(File logFile) {

		HttpURLConnection connection = null;
		OutputStream out = null;
		FileInputStream in = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(uploadUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			out = connection.getOutputStream();
			String data = NativeUtil.getNativeInfo();
			out.write("data=".getBytes());
			out.write(data.getBytes());
			out.write("&type=".getBytes());
			out.write(this.logType.getBytes());
			out.write("&log=".getBytes());

			in = new FileInputStream(logFile);
			byte[] buffer = new byte[1024];
			int count = 0;
			// Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.flush();
			reader = new BufferedReader(new InputStreamReader(
										connection.getInputStream()));
			StringBuilder response = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line).append("\n");
			}

			JSONObject json = new JSONObject(response.toString());
			// optInt returns 0 when status is missing or not numeric, so such replies count as
			// failures too.
			int status = json.optInt("status");
			if (status != 1) {
				throw new RuntimeException("service error");
			}

		} catch (Throwable e){
			e.printStackTrace();

			// Any failure is rethrown with only its message, so the original stack trace survives
			// only in the printed output above.
			throw new RuntimeException(e .getMessage());
		} finally {
			Util.close(reader);
			Util.close(in);
			Util.close(out);
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

}
