package com.ericsson.MediaFirstUC.core;

import android.annotation.TargetApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Utilities {
    private static int bufferSize = 1024; // default to 1K
    private Utilities() {}

    /**
     * Returns Buffer size used to convert InputStream to string
     * @return the buffer size
     */
    public static int getBufferSize() {
        return bufferSize;
    }

    /**
     * Sets Buffer size used to convert InputStream to string.
     * @param buffer the buffer size
     */
    public static void setBufferSize(int buffer) {
        // The value is not validated. Zero makes InputStreamToString loop forever, because read
        // returns 0, and a negative value makes the array allocation throw.
        bufferSize = buffer;
    }

    /**
     * Convert an inputStream to string type
     *
     * @param is the input stream
     * @return a non-null (size zero for empty) string represents the content of input stream or null if is == null
     */
    @TargetApi(21)
    public static String InputStreamToString(InputStream is) throws IOException {
        if (is == null) return null;

        StringBuilder sb = new StringBuilder();
        // Uses the platform default charset. The stream is neither closed nor buffered here; the
        // caller owns it.
        InputStreamReader isr = new InputStreamReader(is);
        char[] buffer = new char[bufferSize];
        int cnt;
        while((cnt = isr.read(buffer, 0, bufferSize)) != -1) {
            sb.append(buffer, 0, cnt);
        }
        return sb.toString();
    }
    /**
     * Convert an inputStream to byte array type
     *
     * @param is the input stream
     * @return a non-null byte array represents the content of input stream or null if is == null
     */
    @TargetApi(21)
    public static byte[] InputStreamToByteArray(InputStream is) throws IOException {
        if (is == null) return null;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        // Stops on a zero-length read as well as at end of stream. This is the same as end of
        // stream only for streams that block until at least one byte is available.
        while ((len = is.read(buffer)) > 0) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Convert a string to input stream type
     *
     * @param s the string
     * @return a non-null InputStream of the input string or null if s == null
     */
    @TargetApi(21)
    public static InputStream StringToInputStream(String s) {
        if (s == null) return null;
        // Encodes with the platform default charset, which may differ from the one a reader of the
        // stream expects.
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Iterate a map with list values. Create a new map with a joined string for all list values
     *
     * @param input the Map<String, List<String>> type map
     * @return a Map<String, String> with a ',' delimited string values
     */
    public static Map<String, String> MapFromMapList(Map<String, List<String>> input) {
        if (input == null) return null;

        Map<String, String> output = new HashMap<String, String>();

        for (Map.Entry<String, List<String>> entry : input.entrySet()) {
            String listString = "";
            // A null list value throws NullPointerException. An empty list maps to an empty
            // string.
            for (String s : entry.getValue())
            {
                if (!listString.isEmpty())
                    listString += ", ";

                listString += s;
            }

            output.put(entry.getKey(), listString);
        }
        return output;
    }
}
