package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies every byte read from the source into outputFile. The file is opened on the first read
 * that finds no open stream, and write errors are logged but not thrown.
 */
public class FileTeeInputStream extends InputStream {

    private static final String TAG = "FileTeeInputStream";

    private final InputStream inputStream;
    private FileOutputStream fileOutputStream = null;
    private File outputFile = null;

    public FileTeeInputStream(InputStream inputStream, File outputFile) {
        this.inputStream = inputStream;
        this.outputFile = outputFile;
    }

    private void open() throws IOException {

        if (outputFile != null) {
            // Make the required directories (if required)
            File parent = outputFile.getParentFile();
            // Creates the missing parent directories; mkdirs failing is not checked here, so the
            // FileOutputStream open below would throw.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Open up the file for writting.
            fileOutputStream = new FileOutputStream(outputFile);
        }
    }

    public int read() throws IOException {

        // Returns 0 when there is no source stream.
        int readResult = 0;

        if (inputStream != null) {

            readResult = inputStream.read();

            // The file is opened after the source read, so a failure to open throws even though
            // the byte was already consumed.
            if (fileOutputStream == null) {
                open();
            }

            // Only dump the data that is valid... -1 signifies an EoF so
            // ignore updating the file and let it close with a call to close().
            if (fileOutputStream != null && readResult != -1) {
                try {
                    fileOutputStream.write(readResult);
                } catch (IOException ex) {
                    Log.d(TAG, String.format("Error writing to file '%s'", outputFile), ex);
                }
            }
        }

        return readResult;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {

        int readResult = 0;

        if (inputStream != null) {
            readResult = inputStream.read(b);

            if (fileOutputStream == null) {
                open();
            }

            // Only dump the data that is valid... -1 signifies an EoF so
            // ignore updating the file and let it close with a call to close().
            if (fileOutputStream != null && readResult != -1) {
                try {
                    // Only the bytes actually read are copied, starting at index 0.
                    fileOutputStream.write(b, 0, readResult);
                } catch (IOException ex) {
                    Log.d(TAG, String.format("Error writing to file '%s'", outputFile), ex);
                }
            }
        }

        return readResult;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {

        int readResult = 0;
        if (inputStream != null) {
            readResult = inputStream.read(b, off, len);

            if (fileOutputStream == null) {
                open();
            }

            // Only dump the data that is valid... -1 signifies an EoF so
            // ignore updating the file and let it close with a call to close().
            if (fileOutputStream != null && readResult != -1) {
                try {
                    // Copies from off, matching where the source placed the bytes.
                    fileOutputStream.write(b, off, readResult);
                } catch (IOException ex) {
                    Log.d(TAG, String.format("Error writing to file '%s'", outputFile), ex);
                }
            }
        }

        return readResult;
    }

    @Override
    public long skip(long n) throws UnsupportedOperationException {
        // Skipping would leave gaps in the copy, so skip, mark and reset are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {

        // The source is closed first; if that throws, the file stream stays open.
        if (inputStream != null) {
            inputStream.close();
        }

        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException ex) {
                Log.d(TAG, String.format("Error closing file '%s'", outputFile), ex);
            }

            // Reset to null so that a later read would open the file again.
            fileOutputStream = null;
        }
    }

    @Override
    public synchronized void mark(int readlimit) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void reset() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
