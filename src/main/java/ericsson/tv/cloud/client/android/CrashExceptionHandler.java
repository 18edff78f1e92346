/*
 * Installs itself as the process-wide default uncaught exception handler. When a thread dies, it
 * builds a crash report and then passes the exception on to the handler that was the default
 * before it. The active path gathers build info, a gzip-and-Base64 packed stack trace, a tail of
 * logcat and, when external storage is mounted, the newest media player log directory. It writes
 * these as one JSON object to a private file. On a later run checkForCrashfile reads that file,
 * deletes it and hands its text to a script callback registered through subscribeEvent. The static
 * methods reach the single instance set up by register and throw if register has not run.
 */
package ericsson.tv.cloud.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler, IBridgeAdapter {

	/**
	 * Single instance created by register; the static accessors throw InvalidObjectException while
	 * it is null.
	 */
	private static CrashExceptionHandler current;
	private static final String TAG = "CrashExceptionHandler";
	private static final String CRASHDUMP_FILENAME = "ecrashfile";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private MainActivity activity;
	private long bootTime;
	/**
	 * The logger gets this handler so it can reach the activity's context for file storage and
	 * upload.
	 */
	private CrashLogger logger = new CrashLogger(this);
	private final IAdapterCallback adapterCallback;
	// The javascript callback that receives a stored crash report. If null is set, no callback
	// will be made.
	private String onPostCrashLogCallback = null;
	/**
	 * Constant false, so uncaughtException always takes the analytics path.
	 */
	private static final boolean usePreviousVersion = false;
	/**
	 * Process ids that logcat lines are filtered by; an empty array means no filtering. Filled by
	 * getProcessIds.
	 */
	private String[] processIds = new String[0];

	/**
	 * Handler that was the default before this one; each crash is passed on to it after the report
	 * is written.
	 */
	private Thread.UncaughtExceptionHandler handler = null;

	// Private constructor and class initializer
	private CrashExceptionHandler(MainActivity activity, IAdapterCallback adapterCallback)
	{
		this.activity = activity;
		this.adapterCallback = adapterCallback;
		this.bootTime = System.currentTimeMillis();

		// Saving the previous default before replacing it lets uncaughtException keep the earlier
		// handler's behaviour after the report is stored.
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Registers the handler once as the default uncaught exception handler.
	 * @param activity
	 * @param adapterCallback
	 */
	public static void register(MainActivity activity, IAdapterCallback adapterCallback)
	{
		// Later calls are ignored, so the activity and callback from the first call stay in use
		// and the default handler is never wrapped twice.
		if ( current == null ) {
			current = new CrashExceptionHandler(activity, adapterCallback);
		}
	}

	public static void setUri(String uri) throws InvalidObjectException
	{
		if ( current == null )
			throw new InvalidObjectException("current");

		current.logger.setUri(uri);
	}

	public static void sendReports() throws InvalidObjectException
	{
		if ( current == null )
			throw new InvalidObjectException("current");

		current.logger.sendReports();
	}

	public static CrashExceptionHandler getCurrentHandler() throws InvalidObjectException
	{
		if ( current == null )
			throw new InvalidObjectException("current");

		return current;
	}

	/**
	 * Reads the report that analyticsUncaughtException wrote on a previous crash, joining its
	 * lines with no separator. It then deletes the file, even when no callback is set, so each
	 * report is delivered at most once. A missing file ends the method without a callback.
	 */
	public void checkForCrashfile()
	{
		String strCrashFile="";
		try {
			InputStream is = activity.openFileInput(CRASHDUMP_FILENAME);
			if ( is != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(is);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ( (line=bufferedReader.readLine()) != null)
					stringBuilder.append(line);
				is.close();
				strCrashFile = stringBuilder.toString();
			}
			activity.deleteFile(CRASHDUMP_FILENAME);
		} catch (Exception e) {
			/* CrashFile probably doesn't exist */
			Log.v(TAG, "Crash file not found.");
			return;
		}

		if ( onPostCrashLogCallback != null ) {
			// The JSON text goes in unquoted as the argument, building a call expression such as
			// onLog({...}) for the script side.
			String callback = onPostCrashLogCallback+"("+strCrashFile+")";
			adapterCallback.onBridgeCommunicationCallback(callback);
		}
	}

	/**
	 * Generate and return build version string.
	 * @return Build version string.
	 */
	private String getBuildVersion()
	{
		String buildVersion = "";
		String packageName = "";
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			packageName = info.packageName;
			buildVersion = info.versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package Manager package name not found.");
		}

		// Example: package a.b with versionName 1.2 on release 9 gives
		// a.b_BuildType=release_BuildNumber=1.2_BuildType=android_BuildVersion=9. If the package
		// lookup fails, the package name and version parts stay empty.
		return packageName+"_BuildType=release_BuildNumber="+buildVersion+"_BuildType=android_BuildVersion="+Build.VERSION.RELEASE;
	}

	/**
	 * Gets the current date and time.
	 * @return The current date and time in compact format with the 8 digit boot time at the end.
	 */
	private String getCrashTime()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added to get 1 to 12.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.HOUR is the 12-hour clock value, 0 to 11, and no AM/PM marker is written.
		int hour = calendar.get(Calendar.HOUR);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		// bootTime is the handler's construction time in milliseconds, added as the last field;
		// %08d pads shorter values but does not cut longer ones.
		return String.format("%04d_%02d_%02d_%02d_%02d_%02d_%08d", year, month, day, hour, min, sec, this.bootTime);
	}

	/**
	 * Gzips the platform-default-charset bytes of text and returns them Base64 encoded without
	 * line breaks, so the result fits in one JSON string value. On an IOException it returns an
	 * empty string.
	 */
	private String compressString(String text)
	{
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		String resultString  = "";

		try {
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
			gzipOutputStream.write(text.getBytes());
			gzipOutputStream.flush();
			// Closing writes the gzip trailer, so the byte array is read only after it to get
			// complete output.
			gzipOutputStream.close();
			resultString = android.util.Base64.encodeToString(byteOutputStream.toByteArray(), android.util.Base64.NO_WRAP);

		} catch (IOException e) {
			Log.e(TAG, "Error compressing crash log string");
			e.printStackTrace();
		}

		return resultString;
	}

	/**
	 * Captures the full printed stack trace, including any cause chain, as text before compressing
	 * it.
	 */
	private String getCompressedException(Throwable ex)
	{
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		return compressString(stringWriter.toString());
	}

	/**
	 * Reads the newest directory under <external storage>/cytetor/log with no name filter.
	 */
	private String getAMCLog()
	{
		// read the most recently modified AMC log directory
		final String logdirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"cytetor"+File.separator+"log";
		// The directory sits at a fixed path under the external storage root; a null pattern lets
		// every subdirectory compete for newest.
		File logdir = new File(logdirPath);
		return getIMCLog(logdir, null);
	}

	/**
	 * Looks in the app's external files directory and only considers subdirectories named L, six
	 * digits, an underscore and three digits, such as L123456_789.
	 */
	private String getUMCLog()
	{
		File logdir = activity.getExternalFilesDir(null);
		Pattern pattern = null;

		// If compiling failed, the null pattern would make getIMCLog accept every subdirectory.
		try {
			pattern = Pattern.compile("L\\d{6}_\\d{3}");
		} catch(PatternSyntaxException ex) {
			Log.w(TAG, "Invalid UMC file pattern.");
			ex.printStackTrace();
		}

		return getIMCLog(logdir, pattern);
	}

	/**
	 * Picks the most recently modified subdirectory among those the pattern accepts, or among all
	 * of them when pattern is null. It then concatenates every file in it, each under an asterisk
	 * banner with its name and cut to its last 300 lines. Returns an empty string when no
	 * subdirectory qualifies, and a fixed message when logdir cannot be listed.
	 */
	private String getIMCLog(File logdir, Pattern pattern)
	{
		String log = "";
		File dirs[] = logdir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if ( dirs != null ) {
			File file = null;
			long file_time=0;
			for ( int i=0; i<dirs.length; i++ ) {
				Matcher matcher;
				if ( pattern != null )
					matcher = pattern.matcher(dirs[i].getName());
				else
					matcher = null;

				if ( matcher == null || matcher.matches() ) {
					long time = dirs[i].lastModified();
					// The strict comparison with a start of 0 means ties keep the first directory
					// found, and a directory reporting time 0 is never chosen.
					if (time > file_time) {
						file = dirs[i];
						file_time = time;
					}
					Log.v(TAG, "directory last modified");
				}
			}

			if ( file != null ) {
				File files[] = file.listFiles();
				final int MAX_LINES=300;
				StringBuilder sb = new StringBuilder();
				for ( int j=0; j<files.length; j++ ) {
					sb.append("*****************************");
					sb.append(LINE_SEPARATOR);
					sb.append(files[j].getName());
					sb.append(LINE_SEPARATOR);
					sb.append("*****************************");
					sb.append(LINE_SEPARATOR);
					try {
						BufferedReader reader = new BufferedReader(new FileReader(files[j]));
						List<String> fileContents = getLogFileContents(reader, MAX_LINES);
						reader.close();
						for ( int i=0; i<fileContents.size(); i++ ) {
							sb.append(fileContents.get(i));
							sb.append(LINE_SEPARATOR);
						}
					} catch (IOException e) {
						Log.w(TAG, "Error reading UMC logfile.");
					}
				}
				log = sb.toString();
			}
		} else {
			Log.v(TAG, "IMC log directory not found.");
			log = "IMC log directory not found.";
		}

		return log;
	}

	/**
	 * Keeps a sliding window of the last n_lines lines: once the list holds n_lines entries, the
	 * oldest is dropped before each add. Example with n_lines 3 and lines a, b, c, d: after c the
	 * list is [a,b,c], after d it is [b,c,d].
	 */
	private List<String> getLogFileContents(BufferedReader reader, int n_lines) throws IOException
	{
		List<String> list = new ArrayList<String>();
		String line;
		int n = 0;
		while ((line = reader.readLine()) != null) {
			if ( n==n_lines )
				list.remove(0);
			else
				++n;
			list.add(line);
		}
		return list;
	}

	/**
	 * Runs logcat -d, which dumps the current buffer and exits, and keeps the last 500 lines that
	 * pass the process id filter. Those lines are prefixed with the BuildVersion meta-data value,
	 * the media player version when available, and the session id.
	 */
	public String getLogcat()
	{
		String strLogcat = "";
		Pattern pattern;

		List<String> list = new ArrayList<String>();
		boolean doFilter = this.processIds.length > 0;

		if ( doFilter ) {
			String regex = "";
			// Each id is wrapped in word boundaries and joined with |. For example, ids 10 and 42
			// give \b10\b|\b42\b, so 10 does not match inside 1024.
			for (String processId : this.processIds) {
				if ( regex.isEmpty() )
					regex = "\\b"+processId+"\\b";
				else
					regex += "|\\b" + processId + "\\b";
			}
			pattern = Pattern.compile(regex);
		} else
			pattern = null;

		final int MAX_LINES=500;
		try {
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			int n=0;
			while ((line = bufferedReader.readLine()) != null) {
				// pattern is non-null whenever doFilter is true, since both come from the same
				// length check.
				if ( doFilter && !pattern.matcher(line).find() )
					continue;

				// Same 500-line sliding window as getLogFileContents, applied only to lines that
				// passed the filter.
				if ( n==MAX_LINES )
					list.remove(0);
				else
					++n;
				list.add(line);
			}

			bufferedReader.close();
		}
		catch(IOException e){
			Log.e(TAG, "io exception when collecting logcat for crash report: " + e.toString());
		}

		ApplicationInfo ai = null;
        try {
        	// GET_META_DATA is needed for ai.metaData to be filled in.
        	ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        String buildVersion = "";
        if ( ai != null )
        	buildVersion = (String) ai.metaData.get("BuildVersion");

		StringBuilder builder = new StringBuilder();
		builder.append("Build: "+buildVersion);
		builder.append(LINE_SEPARATOR);
		if ( activity.mpAdapter == null )
			builder.append("Shell: (not available)");
		else
			builder.append("Shell: "+activity.mpAdapter.getVersion());
		builder.append(LINE_SEPARATOR);
		builder.append("appSessionId: "+activity.appSessionId);

		builder.append(LINE_SEPARATOR);
		// The header always states 500, even when fewer lines were kept.
		builder.append("The last "+Integer.toString(MAX_LINES)+" lines of the log:");
		builder.append(LINE_SEPARATOR);
		for (String item : list) {
			builder.append(item);
			builder.append(LINE_SEPARATOR);
		}

		strLogcat = builder.toString();

		return strLogcat;
	}

	/**
	 * Writes the report first and only then passes the exception on, so the crash file exists
	 * before the previous handler runs.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if ( usePreviousVersion )
			previousUncaughtException(thread, ex);
		else
			analyticsUncaughtException(thread, ex);

		if ( handler != null )
			handler.uncaughtException(thread, ex);
	}

	/**
	 * Collects each part of the report, then stores the JSON object in the private crash file that
	 * checkForCrashfile reads on the next start. stackLog stays empty unless the media player
	 * adapter exists, external storage is mounted and its version string splits into exactly two
	 * space-separated tokens.
	 */
	private void analyticsUncaughtException(Thread thread, Throwable ex) {
		JSONObject json = new JSONObject();
		String strCrash = "";
		String strBuildVersion;
		String strZippedCrash = "";
		String strZippedLogcat = "";
		String strZippedUMC = "";
		String strCrashTime;

		strBuildVersion = getBuildVersion();
		strZippedCrash = getCompressedException(ex);
		strZippedLogcat = compressString(getLogcat());
		strCrashTime = getCrashTime();

		String state = Environment.getExternalStorageState();
		if ( activity.mpAdapter != null && Environment.MEDIA_MOUNTED.equals(state) ) {
			String mpVersion = activity.mpAdapter.getVersion();
			// Example: a version string of "Player 3.1" splits into two tokens, and the second
			// starts with 3, so getUMCLog is used. A second token starting with 2 selects
			// getAMCLog. Any other start or token count leaves stackLog empty.
			String[] tokens = mpVersion.split(" ");
			if ( tokens.length == 2 ) {
				// Pick the media player log by its major version
				Pattern pattern = Pattern.compile("^3.*");
				Matcher matcher = pattern.matcher(tokens[1]);
				if ( matcher.find() ) {
					strZippedUMC = getUMCLog();
					strZippedUMC = compressString(strZippedUMC);
				} else {
					pattern = Pattern.compile("^2.*");
					matcher = pattern.matcher(tokens[1]);
					if ( matcher.find() ) {
						strZippedUMC = getAMCLog();
						strZippedUMC = compressString(strZippedUMC);
					}
				}
			}
		}

		//---- construction of json -----
		try {
			json.put("buildVersion", strBuildVersion);
			json.put("time", strCrashTime);
			json.put("crashLog", strZippedCrash);
			json.put("stackLog", strZippedUMC);
			json.put("appLog", strZippedLogcat);
			json.put("appSessionId", activity.appSessionId);
		} catch ( JSONException e ) {
			Log.e(TAG, "Unable to create crash report JSON.");
			e.printStackTrace();
			// Returning here keeps the crash file from an earlier crash, since the delete below
			// has not run yet.
			return;
		}

		//Delete previous CrashFile
		activity.deleteFile(CRASHDUMP_FILENAME);

		strCrash = json.toString();
		//Save new CrashFile
		try {
			// MODE_PRIVATE replaces the file's contents; a write failure is only printed, so the
			// crash still reaches the previous handler.
			FileOutputStream fos =activity.openFileOutput(CRASHDUMP_FILENAME, Context.MODE_PRIVATE);
			fos.write(strCrash.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a report with crash flags, the submit time, an optional screenshot, the exception
	 * name, callstack and cause, and fields copied from the activity's environment map. It then
	 * hands the report to CrashLogger, which stores it and attempts an upload. A failure in the
	 * screenshot or exception part drops only that part; any other failure abandons the report.
	 */
	private void previousUncaughtException(Thread thread, Throwable ex) {
		JSONObject jsonCrash = new JSONObject();
		JSONObject jsonException = new JSONObject();
		JSONObject jsonScreenshot = new JSONObject();
		JSONArray jsonScreenshots = new JSONArray();
		JSONArray jsonCallstack = new JSONArray();

		try {
			final long time = System.currentTimeMillis();
			final Date date = new Date(time);
			final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);

			// Crash log entry
			jsonCrash.put("Crash", true);
			jsonCrash.put("Async", true);
			jsonCrash.put("SubmitTimeUtc", time);

			// Capture screenshot
			try {
				Bitmap bitmap = activity.captureScreenshot();
				String encodedString = MainActivity.encodeBitmap(bitmap);
				if ( encodedString != null ) {
					jsonScreenshot.put("Data", encodedString);
					jsonScreenshot.put("Width", bitmap.getWidth());
					jsonScreenshot.put("Height", bitmap.getHeight());
					jsonScreenshot.put("Date", DATE_FORMAT.format(date));
					jsonScreenshot.put("Description", "Crash Screenshot");
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonScreenshot = null;
			}

			// Exception details
			try {
				StackTraceElement[] stack = ex.getStackTrace();
				for (int i = 0; i < stack.length; ++i)
					jsonCallstack.put(stack[i].toString());

				String msg = ex.toString();
				if(msg == null) {
					jsonException.put("Name", "(None)");
					jsonCrash.put("Title", "CrashReport Android Exception");
				} else {
					jsonException.put("Name", msg);
					jsonCrash.put("Title", "CrashReport Android Exception " + msg);
				}
				jsonException.put("Description", ex.toString());
				jsonException.put("Callstack", jsonCallstack);
				if(ex.getCause() != null) {
					jsonException.put("Error", ex.getCause().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonException = null;
			}

			// Get env
			Map<String,String> env = activity.getEnvironment();
			if(env.containsKey("applicationName"))
				jsonCrash.put("ApplicationName", (String)env.get("applicationName"));
			if(env.containsKey("deviceId"))
				jsonCrash.put("ClientId", (String)env.get("deviceId"));
			if(env.containsKey("sessionId"))
				jsonCrash.put("SessionId", (String)env.get("sessionId"));
			if(env.containsKey("accountId"))
				jsonCrash.put("Alias", (String)env.get("accountId"));
			if(env.containsKey("buildVersion"))
				jsonCrash.put("BuildVersion", (String)env.get("buildVersion"));

			if(env.containsKey("loggingServiceEndpoint"))
				jsonCrash.put("LogServiceUrl", (String)env.get("loggingServiceEndpoint"));

			// The upload address is set before processCrashReport so the report can be sent in
			// that same call.
			if(env.containsKey("testServiceEndpoint"))
				logger.setUri((String)env.get("testServiceEndpoint"));

			jsonCrash.put("Description", "Android Crash Report");

			// Put the screenshot key details into the JSON crash report
			if ( jsonScreenshot != null ) {
				jsonScreenshots.put(jsonScreenshot);
				jsonCrash.put("Screenshots", jsonScreenshots);
			}

			if ( jsonException != null )
				jsonCrash.put("Exception", jsonException);

			logger.processCrashReport(jsonCrash);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds running processes whose ps line contains the app's package name and takes the digits
	 * after the first word as the pid. It stores them in processIds so getLogcat keeps only lines
	 * that mention them. If the package lookup fails, a fixed package name is searched for
	 * instead.
	 */
	@SuppressWarnings("unused")
	private void getProcessIds()
	{
		ArrayList<String> processes = new ArrayList<String>();
		//example line: app_31        10924 764   1113952 38784 ffffffff afd0b5a0 S com.ericsson.mediaroom.tv3client
		//In this case we have to register to all 'com.ericsson.mediaroom.tv3client' processes
		Pattern pattern = Pattern.compile("\\w+\\s+(\\d+)");

		String buildVersion;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			buildVersion = info.packageName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package Manager package name not found.");
			buildVersion = "com.ericsson.mediaroom.tv3client";
		}

		try {
			Process process = Runtime.getRuntime().exec("ps");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if ( line.indexOf(buildVersion) < 0 ) continue;
				Matcher matcher = pattern.matcher(line);
				if ( matcher.find() ) {
					processes.add(matcher.group(1));
				}
			}
		}
		catch(IOException e){
			Log.e(TAG, "io exception when collecting logcat for crash report: " + e.toString());
		}

		// Replaces the array as a whole; with no matches it becomes empty, which turns the logcat
		// filter off.
		this.processIds = new String[processes.size()];
		processes.toArray(this.processIds);
	}

	public Activity getActivity()
	{
		return activity;
	}

	@Override
	public void subscribeEvent(String id, String callback) {
		// Only the onPostCrashLog id is handled, and other ids are ignored; passing null as
		// callback turns the callback off.
		if (id.equals("onPostCrashLog")) {
			this.onPostCrashLogCallback = callback;
		}

	}
}
