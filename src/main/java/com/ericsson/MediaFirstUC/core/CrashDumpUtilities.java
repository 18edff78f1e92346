/*
 * Writes crash diagnostics into the dump folder given at construction. saveStackTrace writes the
 * supplied thread and throwable, followed by the stacks of every other live thread, to
 * javastacktrace.txt. saveLogCat runs logcat and copies the lines that contain this process's ID
 * to javalogcat.txt. Each call overwrites its own file, and failures are logged rather than
 * rethrown.
 */
package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class CrashDumpUtilities {
    private static final String TAG = "CrashDumpUtilities";
    /**
     * Computed once at class load. The later contains check is a plain substring match, so any
     * line with these digits anywhere is copied.
     */
    private static final String crashDumpProcessId = Integer.toString(android.os.Process.myPid());
    private File dumpFolder = null;

    /**
     * If dumpFolder is null, File(parent, name) resolves the file name alone, relative to the
     * working directory.
     */
    CrashDumpUtilities(File dumpFolder) {
        this.dumpFolder = dumpFolder;
    }

    public void saveStackTrace(Thread mThread, Throwable mException) {
        FileWriter stackTraceWriter = null;
        try {
            // FileWriter without an append flag truncates any earlier dump.
            stackTraceWriter = new FileWriter(new File(dumpFolder, "javastacktrace.txt"));
            stackTraceWriter.append("Thread: " + mThread + " : ");
            // Concatenating with "" prints "null" when the throwable has no message.
            stackTraceWriter.append("" + mException.getLocalizedMessage() + "\n");

            for (StackTraceElement element : mException.getStackTrace()) {
                stackTraceWriter.append("          at " + element + "\n");
            }
            stackTraceWriter.append(mException.getStackTrace().toString() + "\n");
            for (Map.Entry<Thread, StackTraceElement[]> stackTrace : Thread.getAllStackTraces()
                    .entrySet()) {
                // Skips the thread running this method; the throwable's own trace has already been
                // written above.
                if (Thread.currentThread() != stackTrace.getKey()) {
                    stackTraceWriter.append("Thread: " + stackTrace.getKey().toString() + "\n");
                    stackTraceWriter.append("State: " + stackTrace.getKey().getState() + "\n");
                    for (StackTraceElement element : stackTrace.getValue()) {
                        stackTraceWriter.append("          at " + element + "\n");
                    }
                    stackTraceWriter.append("\n");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to Write the java stack trace file, exception " + e);
            e.printStackTrace();
        } finally {
            if (stackTraceWriter != null) {
                try {
                    // Close the writer
                    stackTraceWriter.flush();
                    stackTraceWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close the FileWriter, exception " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveLogCat() {

        FileWriter logcatWriter = null;
        try {
            logcatWriter = new FileWriter(new File(dumpFolder, "javalogcat.txt"));

            // With -d, logcat dumps the current buffer and exits, so the read loop ends. The
            // threadtime format includes PID and TID columns, which the filter matches against.
            String[] cmd = {"logcat", "-d", "-v", "threadtime"};
            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String log = null;
            // Reads the child process's standard output line by line until logcat closes it.
            while ((log = reader.readLine()) != null) {
                if (log.contains(crashDumpProcessId)) {
                    logcatWriter.append(log + "\n");
                }
            }
        } catch (Exception e) {
            // Any failure, including exec being unavailable, is logged, and finally still closes
            // whatever was written.
            Log.e(TAG, "getLog failed, exception " + e);
        } finally {
            try {
                if (logcatWriter != null) {
                    // Close the writer
                    logcatWriter.flush();
                    logcatWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to close the FileWriter, exception " + e);
                e.printStackTrace();
            }
        }
    }
}
