package com.syvorio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class NetUtils {
	private static final String LOG_TAG = "NetUtils";
	
	private static final int SECONDS = 1000;
	/**
	 * Timeouts are in milliseconds; 20 seconds to connect and 30 seconds between reads.
	 */
	private static final int CONNECTION_TIMEOUT = 20*SECONDS;	// 20 secs
	private static final int READ_TIMEOUT = 30*SECONDS;	// 30 secs
	
	/**
	 * Only static helpers; not instantiable.
	 */
	private NetUtils() {
		
	}
	
	/**
	 * Downloads a file from a url
	 * 
	 * @param file
	 *            - file to write the downloaded data to
	 * @param src
	 *            - url to download from
	 * @param ifModifiedSince
	 *            - if greater than 0, only download when modified since this time
	 * @return true if successful
	 */
	public static boolean downloadFile(File file, String src, long ifModifiedSince) {
		boolean success = false;
		
		HttpURLConnection connection = null;
		BufferedInputStream iStream = null;
		FileOutputStream oStream = null;
		
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection)url.openConnection();
			if (ifModifiedSince > 0) {
				connection.setIfModifiedSince(ifModifiedSince);
			}
	        connection.setConnectTimeout(CONNECTION_TIMEOUT);
	        connection.setReadTimeout(READ_TIMEOUT);
	        
	        // Any other status, including 304 when ifModifiedSince is set, returns false and
	        // leaves an existing file untouched.
	        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	iStream = new BufferedInputStream(connection.getInputStream(), 8192);
		        oStream = new FileOutputStream(file);

		        int bytesRead = 0;
		        byte[] buffer = new byte[1024];
		        while (-1 != (bytesRead = iStream.read(buffer))) {
		            oStream.write(buffer, 0, bytesRead);
		        }

		        oStream.flush();
		        // The data is forced to storage before success is reported, so a true result means
		        // the file is complete on disk.
		        oStream.getFD().sync();	// Will throw a SyncFailedException if it can't sync...
		        oStream.close();
		        oStream = null;
		        
		        success = true;
	        } else {
	        	success = false;
	        }
	    } catch (MalformedURLException e) {
	        Log.e(LOG_TAG, "downloadFile: bad URL"+src);
	    } catch (SocketTimeoutException e) {
	        Log.e(LOG_TAG, "downloadFile: Timeout Exception: "+e.getLocalizedMessage());
	    } catch (SyncFailedException e) {
	        Log.e(LOG_TAG, "downloadFile: Failed to synch file to storage: "+e.getLocalizedMessage());
	    } catch (IOException e) {
	        Log.e(LOG_TAG, "downloadFile: IO Exception: "+e.getLocalizedMessage());
	    } finally {
	    	// oStream is still set only when a failure happened after the file was opened, so the
	    	// partial file is removed. On success it was nulled above.
	    	if (null != oStream) {
				try {
					oStream.close();
				} catch (IOException ignored) {}
				file.delete();
			}
		    if (null != iStream) {
				try {
					iStream.close();
				} catch (IOException ignored) {}
			}
	        if (null != connection) {
	        	connection.disconnect();
	        }
	    }
	    return success;
	}

	/**
	 * Downloads a file from a url
	 * 
	 * @param file
	 *            - file to write the downloaded data to
	 * @param src
	 *            - url to download from
	 * @return true if successful
	 */
	public static boolean downloadFile(File file, String src) {
		return downloadFile(file, src, 0);
	}

	/**
	 * Downloads a file from a url - uses NIO channels.
	 * 
	 * @param file
	 *            - file to write the downloaded data to
	 * @param src
	 *            - url to download from
	 */
	public static void downloadFileNIO(File file, String src) {
		boolean success = false;

		ReadableByteChannel channel = null;
		FileOutputStream oStream = null;
		try {
			URL url = new URL(src);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			channel = Channels.newChannel(connection.getInputStream());
			oStream = new FileOutputStream(file);
		    // Copies at most Integer.MAX_VALUE bytes; anything beyond that is not written.
		    oStream.getChannel().transferFrom(channel, 0, Integer.MAX_VALUE);
		    oStream.close();
		    oStream = null;
		    channel.close();
		    channel = null;
		    
		    success = true;
	    } catch (MalformedURLException | FileNotFoundException e) {
	        Log.e(LOG_TAG, "downloadFile: bad URL -"+src);
	    } catch (IOException e) {
	        Log.e(LOG_TAG, "downloadFile: IO Exception downloading URL -"+src);
	    } finally {
	    	if (null != oStream) {
				try {
					oStream.close();
				} catch (IOException ignored) {}
			}
	        if (null != channel) {
	        	try {
					channel.close();
				} catch (IOException ignored) {}
	        }
	    }
	    // Any failure deletes the file, including one that existed before the call.
	    if (!success) {
	    	/* Failed to download file... remove local file */
	    	file.delete();
	    }
	}
	
	/**
	 * @param ctx - a valid Context
	 * @return true if there is a network connection otherwise false
	 */
	public static boolean isNetworkConnected(Context ctx) {
		boolean networkAvailable = false;

		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected()) {
			networkAvailable = true;
		}

		return networkAvailable;
	}
}
