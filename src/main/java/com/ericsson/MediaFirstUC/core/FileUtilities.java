/*
 * Static helpers for Android file I/O: copying a bundled asset file or asset folder tree into an
 * app directory, comparing two streams byte by byte, and reading or writing files. Most failures
 * are logged and reported as null, false or a nonzero code rather than thrown; a null file or data
 * argument throws IllegalArgumentException. The methods share no state beyond the copy buffer
 * size. Asset copying reads the AssetManager from Helper's main activity, so that activity must be
 * registered before the copy methods run.
 */
package com.ericsson.MediaFirstUC.core;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static class with helper methods for file operations
 */
public class FileUtilities
{
    static final String TAG = "FileUtilities";
    /**
     * Buffer size for every copy and compare loop here: 1024 << 2 = 4096 bytes.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 << 2;
	
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private FileUtilities()
	{		
	}
	
	/**
	 * Mirrors an asset path into appDirectory under the same relative path, recursing into
	 * folders; returns 1 if an exception reaches this level and 0 otherwise.
	 */
	public static int copyAssetFileOrDir(String fileOrDirectory, String appDirectory)
	{
		// If no main activity is registered with Helper, this throws NullPointerException, which
		// is caught below and returned as 1.
		AssetManager assetManager = Helper.getMainActivity().getAssets();

		String assets[] = null;
		try
		{
			assets = assetManager.list(fileOrDirectory);

			// AssetManager.list gives an empty array for a plain file, so that case is copied as a
			// file; a non-empty listing is treated as a folder.
			if (assets.length == 0)
				copyAssetFile(fileOrDirectory, appDirectory);
			else
			{
				String fullPath = appDirectory + "/" + fileOrDirectory;
				File dir = new File(fullPath);
				// mkdir creates only the last level: for nested folders the outer call has already
				// made the parent before recursing, e.g. copying "web" makes appDirectory/web
				// before it handles "web/css".
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i)
				{
					// Children are addressed by their full asset path so the target path keeps the
					// same nesting.
					copyAssetFileOrDir(fileOrDirectory + "/" + assets[i], appDirectory);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception", ex);
			return 1;
		}

		return 0;
	}

	/**
	 * Streams one asset into appDirectory/fileOrDirectory, overwriting any existing file; returns
	 * 1 if opening, reading or writing throws.
	 */
	private static int copyAssetFile(String fileOrDirectory, String appDirectory)
	{
		AssetManager assetManager = Helper.getMainActivity().getAssets();

		try
		{
			InputStream in = assetManager.open(fileOrDirectory);
			String newFileName = appDirectory + "/" + fileOrDirectory;
			OutputStream out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int read;
			// read returns -1 only at the end of the asset; each pass writes just the bytes read,
			// so a short final chunk does not copy stale buffer contents.
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}

			in.close();
			out.flush();
			out.close();
		} 
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			return 1;
		}
		return 0;
	}

    /**
     * Returns true only when both streams hold the same bytes in the same order and are the same
     * length; both streams are closed in every case, including when the other one is null.
     */
    public static boolean isInputStreamEqual(InputStream expected, InputStream actual) throws IOException
    {
        byte[] bufferA = new byte[DEFAULT_BUFFER_SIZE];
        byte[] bufferB = new byte[DEFAULT_BUFFER_SIZE];
        try
        {
            if (expected == null || actual == null)
            {
                Log.d(TAG, "Cannot compare inputstreams, null detected.");
                return false;
            }
            // readFully makes the actual stream supply exactly as many bytes as the expected
            // chunk, since a plain read may return fewer; if it runs out first it throws
            // EOFException, which is handled as unequal.
            DataInputStream dis = new DataInputStream(actual);
            int readA;
            while ((readA = expected.read(bufferA)) > 0)
            {
                dis.readFully(bufferB, 0, readA);
                for (int i = 0; i < readA; i++)
                {
                    if (bufferA[i] != bufferB[i])
                    {
                        return false;
                    }
                }
            }
            // The actual stream must not have any bytes left over
            if (dis.read() >= 0)
            {
                // Example: expected has 5 bytes and actual has 7; the loop matches 5, then the
                // check above reads the sixth byte and the streams are unequal.
                return false;
            }
            return true;
        }
        catch(EOFException ex)
        {
            //available bytes in the stream are less than expected.
            Log.d(TAG, ex.getMessage());
            return false;
        }
        finally
        {
            if (expected != null)
                expected.close();
            if (actual != null)
                actual.close();
        }
    }
    
    /**
     * Runs the same comparison, but an IOException from reading or closing yields false instead of
     * propagating.
     */
    public static boolean tryIsInputStreamEqual(InputStream expected, InputStream actual)
    {
        try
        {
            return isInputStreamEqual(expected, actual);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Get the encoding from a given file.
     * @param file The file to check
     * @return The file encoding, or null if encoding couldn't be determined.
     */
    public static String getEncoding(File file)
    {
        FileReader reader = null;
        String encoding;
        
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        if (!file.exists())
        {
            return null;
        }

        try
        {
            // FileReader.getEncoding reports the charset this reader decodes with, which this
            // constructor takes from the platform default; the file's bytes are not examined.
            reader = new FileReader(file);
            encoding = reader.getEncoding();
        }
        catch (FileNotFoundException e)
        {
            // Can still be reached after the exists check, for example for a directory or a file
            // that cannot be opened.
            encoding = null;
            Log.e(TAG, "Could not get encoding from file " + file, e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Could not close after checking for encoding from file " + file, e);
                }
            }
        }

        return encoding;
    }
    
    /**
     * Read a file
     * @param file The file to read
     * @return An InputStream for data in file, or null if file couldn't be read.
     */
    public static InputStream readFile(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        // A missing file gives null without logging; the caller owns any returned stream and must
        // close it.
        if (!file.exists())
        {
            return null;
        }
        try 
        {
            return new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            // Directories and files that cannot be opened end up here and also yield null.
            Log.e(TAG, "Could not read specified file " + file, ex);
        }
        return null;
    }
    
    /**
     * Read a file
     * @param file The file to read
     * @return The data for file, or null if file couldn't be read.
     */
    public static String readFileData(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        // A null stream from readFile means the file was missing or could not be opened, which
        // leaves data null.
        InputStream file_stream = readFile(file);
        String data = null;
        try
        {
            if (file_stream != null)
            {
                data = Utilities.InputStreamToString(file_stream);
            }
        } 
        catch (IOException ex)
        {
            Log.e(TAG, "Could not read specified file " + file, ex);
        } 
        finally
        {
            // The stream is closed whether or not conversion failed; a close failure is logged and
            // does not discard data already read.
            try
            {
                if (file_stream != null)
                    file_stream.close();
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Could not close specified file " + file, ex);
            }
        }
        
        return data;
    }

    /**
     * Writes a file.
     * @param file The file to write to.
     * @param data The file data.
     * @return 0 on success, non zero otherwise.
     */
    public static int writeFile(File file, String data)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        BufferedWriter writer = null;
        // Stays 1 unless the write completes and the close also succeeds.
        int result = 1;
        try
        {
            File dir = file.getParentFile();
            // mkdirs creates every missing ancestor so that FileWriter can create the file.
            if (!dir.exists())
                dir.mkdirs();

            Log.d(TAG, "Writing file: " + file);
            // FileWriter without an append flag truncates any existing file.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            result = 0;
        }
        catch (IOException io_ex)
        {
            Log.e(TAG, "IO exception writing file " + file, io_ex);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException ex)
                {
                    // BufferedWriter pushes remaining buffered text to the file on close, so a
                    // failing close means the file may be incomplete and counts as a failure.
                    result = 1;
                    Log.e(TAG, "IO exception closing file " + file, ex);
                }
            }
        }

        return result;
    }

    /**
     * Writes a file.
     * @param file The file to write to.
     * @param data The file data.
     * @return 0 on success, non zero otherwise.
     */
    public static int writeFile(File file, InputStream data)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file");
        }
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        FileOutputStream output = null;
        int result = 1;
        try
        {
            File dir = file.getParentFile();
            if (!dir.exists())
                dir.mkdirs();

            Log.d(TAG, "Writing file: " + file);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read = 0;
            // read starts at 0 only so the loop is entered; the loop ends when the stream returns
            // -1, and a 0-byte read writes nothing.
            while (read >= 0)
            {
                read = data.read(buffer, 0, buffer.length);
                if (read > 0)
                    output.write(buffer, 0, read);
            }
            result = 0;
        }
        catch (IOException io_ex)
        {
            Log.e(TAG, "IO exception writing file " + file, io_ex);
        }
        finally
        {
            try
            {
                // The input stream is closed here whatever happens, so callers must not reuse it
                // after this call.
                data.close();
            }
            catch (IOException io_ex)
            {
                Log.e(TAG, "IO exception closing input stream writing to " + file, io_ex);
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException ex)
                {
                    // A failed close turns an otherwise successful copy into a failure.
                    result = 1;
                    Log.e(TAG, "IO exception closing file " + file, ex);
                }
            }
        }

        return result;
    }
}
