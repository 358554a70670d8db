package com.syvorio.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of helper methods for file handling of the App
 */

public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    private static final long KILOBYTE = 1024L;
    /**
     * Minimal margin to accept a download, this margin should be a minimum understanding that
     * the rest of the files of the app need to be there.
     */
    private static final long MARGIN = KILOBYTE * 100;


    /**
     * Compute the unique filesystem-friendly identifier for a given URL
     * This same identifier will be used to store the resource when downloaded
     * Uses the same hashing as Java's String.hashCode
     *
     * This method is thread safe so it doesn't need async
     *
     * @param strings Source URL to calculate resource UID
     * @return Resource UID from URL
     */
    public static String getUID(String... strings)
    {
        int hash = 0;

        for (String str : strings) {
            for (int i = 0; i < str.length(); i++) {
                // This fold matches String.hashCode of all parts joined, so ("ab","c") and
                // ("a","bc") give the same id. Overflow wraps silently.
                hash = 31 * hash + str.charAt(i);
            }
        }

        // The hex has no leading zeros and negative hashes give eight digits, so names are 1 to 8
        // characters long.
        return Integer.toHexString(hash);
    }


    /**
     * Checks if external storage is available i/o read
     *
     * @return True if is available, false if not
     */
    public static boolean canWriteExternalStorage()
    {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not writable here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getDownloadLocation(Context context)
    {
        File directory = null;

        // Try to fetch it from external storage
        if (canWriteExternalStorage()) {
            // Returns null when the external volume is unusable, which triggers the internal
            // fallback.
            directory = context.getExternalFilesDir(null);
        }

        // ...if failed or there is no external fetch from internal
        if (directory == null) {
            directory = context.getFilesDir();
        }

        return directory;
    }

    public static File getDownloadLocation(Context context, String subDirectory)
    {
        File directory = getDownloadLocation(context);
        if (directory != null) {
            // The subdirectory is not created here; callers must call mkdirs before writing into
            // it.
            directory = new File(directory, subDirectory);
        }

        return directory;
    }


    /**
     * Just returns true if we have room enough, allowing MARGIN additional bytes
     *
     * @param totalBytes   size we have to store
     * @return True if the usable space minus totalBytes exceeds MARGIN
     */
    public static boolean isRoomFor(Context context, long totalBytes)
    {
        boolean result = false;

        File downloadLocation = getDownloadLocation(context);
        if (downloadLocation != null) {
            long availableBytes = downloadLocation.getUsableSpace();

            // The check is strict: there must be more than 100 KiB (102,400 bytes) free after the
            // download.
            result = ((availableBytes - totalBytes) > MARGIN);
        }
        // else - no room, result = false

        return result;
    }

    /**
     * A copy file function, useful for asset management
     * using streams to avoid UTF conversion problems
     *
     * @param inputStream  StreamOpened for input
     * @param outputStream Stream opened for output
     * @throws IOException Any IO exception that may be generated
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        final int BYTE_BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BYTE_BUFFER_SIZE];
        int read;

        // Neither stream is closed or flushed here; the caller owns both.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Read a JSON file into a String buffer from stream
     * Fast but dirty version for internal use, just with basic error control
     *
     * @param inputStream  StreamOpened for input
     * @param jsonBuffer   Reference to StringBuffer where to store the file
     * @return Parsed JSON object, or null on error
     */
    public static JSONObject readJSON(InputStream inputStream, StringBuilder jsonBuffer)
    {
        JSONObject jsonObject = null;

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // Allocate a buffer sized from the available input when none is supplied
            if (jsonBuffer == null) {
                // available() is only a size hint. It is clamped to between 1 KiB and 1 MiB, so
                // the buffer can still grow beyond it.
                int inputAvailable = Range.forceToRange(inputStream.available(), 1024, 1024*1024);
                jsonBuffer = new StringBuilder(inputAvailable);
            }

            // A caller-supplied buffer is cleared and afterwards holds the raw text, even when
            // parsing fails.
            jsonBuffer.setLength(0);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line breaks, so lines are joined with no separator; a string
                // literal split across lines loses its newline.
                jsonBuffer.append(line);
            }

            jsonObject = new JSONObject(jsonBuffer.toString());

        } catch (JSONException e) {
            Log.e(LOG_TAG, "readJSON: Error in JSON format\n" + e.getMessage());

        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "readJSON: Error in encoding format");

        } catch (IOException e) {
            Log.e(LOG_TAG, "readJSON: Error opening/reading JSON file");

        } finally {
            if (bufferedReader != null) {
                try {
                    // Closing the reader also closes the caller's stream.
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return jsonObject;
    }

    /**
     * Open a reading stream and read function
     *
     * @param file         File to be read from storage
     * @param jsonBuffer   Reference to StringBuffer where to store the file
     * @return Parsed JSON object, or null on error
     */
    public static JSONObject readJSON(File file, StringBuilder jsonBuffer)
    {
        JSONObject jsonObject = null;

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);

            jsonObject = readJSON(inputStream, jsonBuffer);

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "readJSON: Error opening/reading JSON file");

        } finally {
            // This second close is harmless, because the inner readJSON has already closed the
            // stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return jsonObject;
    }
}
