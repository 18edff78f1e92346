/*
 * Stores JSON crash reports as timestamped files in the app's private files directory and uploads
 * the stored reports by HTTP POST to a configurable address. A report is written first and then
 * all pending files are sent. Each file is deleted only after the server answers status 200, so
 * failed ones stay for the next sendReports call. No upload is attempted until setUri has supplied
 * an address.
 */
package ericsson.tv.cloud.client.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CrashLogger {
	/**
	 * %d takes the current time in milliseconds; sendReports finds the files again by prefix and
	 * suffix.
	 */
	private static final String FILENAME = "AppCrash-%d.log";
	private static final String FILENAMEPREFIX = "AppCrash";
	private static final String FILENAMESUFFIX = ".log";

	private String uri;
	private CrashExceptionHandler handler;


	public CrashLogger(CrashExceptionHandler handler) {
		this.handler = handler;
	}

	public void setUri(String uri) {
		// A null argument keeps the current address, so an address cannot be cleared once set.
		if (uri == null || this.uri == uri )
			return;

		this.uri = uri;
	}

	public String getUri() {
		return this.uri;
	}

	public void processCrashReport( JSONObject json ) {
		try {
			final long time = System.currentTimeMillis();
			final String filename = String.format(Locale.US, FILENAME, time);
			// Indented with 4 spaces; because only whitespace sits between lines, sendReports can
			// join them without separators and still send valid JSON.
			final String payload = json.toString(4);

			FileOutputStream fos = handler.getActivity().getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(payload.getBytes());
			fos.close();

			sendReports();
		} catch(Exception e) {
			// If storing fails, the compact JSON is sent directly once and is not kept for a
			// retry.
			sendReport(json.toString());
			e.printStackTrace();
		}
	}

	public void sendReports()
	{
		try {
			Context context = handler.getActivity().getApplicationContext();

			File fileDir = context.getFilesDir();
			String[] filenames = fileDir.list( new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if ( filename.startsWith(CrashLogger.FILENAMEPREFIX) &&
						 filename.endsWith(CrashLogger.FILENAMESUFFIX) )
						 return true;
					return false;
				}
			});

			for ( String filename : filenames ) {
				StringBuilder sb = new StringBuilder();
				File file = new File(fileDir, filename);
				if ( file.canRead() ) {
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					fr.close();

					// Deleting only after a confirmed send keeps failed reports on disk for the
					// next call.
					if (sendReport(sb.toString()))
						context.deleteFile(filename);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for status 200; a null uri or payload, any other status or any exception
	 * gives false. The payload is sent as a UTF-8 JSON body.
	 */
	private boolean sendReport(String payload)
	{
		boolean crashReportSent = false;
		try {
			if ( this.uri != null && payload != null ) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(this.uri);
				post.setEntity(new StringEntity(payload, "UTF-8"));
				post.setHeader("Content-Type", "application/json; charset=UTF-8");
				HttpResponse response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == 200)
					crashReportSent = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return crashReportSent;
	}
}
