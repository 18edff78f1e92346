package ericsson.tv.cloud.client.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the shell. Writing and the encoding check are the UC core's
 * (com.ericsson.MediaFirstUC.core.FileUtilities); reading and the Sync writes report failures
 * as IOException, which the callers handle.
 */
public class FileUtilities {

    private FileUtilities() {
    }

    /**
     * @return the encoding the file is read with, or null if it couldn't be determined.
     */
    public static String getEncoding(File file) {
        return com.ericsson.MediaFirstUC.core.FileUtilities.getEncoding(file);
    }

    /**
     * @return a stream of the file's data, or null if the file does not exist.
     * @throws IOException if the file exists but can't be opened.
     */
    public static InputStream readFile(File file) throws IOException {
        // A file removed between the exists check and the open throws FileNotFoundException, an
        // IOException, instead of returning null.
        return file.exists() ? new FileInputStream(file) : null;
    }

    /**
     * @return the file's data, or null if the file does not exist.
     * @throws IOException if the file can't be read.
     */
    public static String readFileData(File file) throws IOException {
        InputStream stream = readFile(file);
        if (stream == null) {
            return null;
        }
        // The stream is closed even if the conversion throws, so callers never hold it.
        try {
            return Utils.inputStreamToString(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * @return 0 on success, non zero otherwise.
     */
    public static int writeFile(File file, String data) {
        return com.ericsson.MediaFirstUC.core.FileUtilities.writeFile(file, data);
    }

    /**
     * @return 0 on success, non zero otherwise.
     */
    public static int writeFile(File file, InputStream data) {
        return com.ericsson.MediaFirstUC.core.FileUtilities.writeFile(file, data);
    }

    /**
     * Writes a file, one writer at a time (the offline files are written from several threads).
     * @throws IOException if the file couldn't be written.
     */
    public static synchronized void writeFileSync(File file, String data) throws IOException {
        // A non-zero code from the core becomes an exception carrying the file name.
        if (writeFile(file, data) != 0) {
            throw new IOException("Could not write file " + file);
        }
    }

    /**
     * Writes a file, one writer at a time (the offline files are written from several threads).
     * @throws IOException if the file couldn't be written.
     */
    public static synchronized void writeFileSync(File file, InputStream data) throws IOException {
        if (writeFile(file, data) != 0) {
            throw new IOException("Could not write file " + file);
        }
    }
}
