/*
 * Installs as a thread's uncaught-exception handler that records a crash before passing it on. It
 * turns the throwable's toString and each stack frame into one line apiece, logs the throwable to
 * logcat and appends the lines to a file under the external storage root. When a Context was
 * supplied and a path came back, it broadcasts a media-scan request for that file. It always
 * finishes by handing the thread and throwable to the wrapped default handler.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BralatroUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Receives every exception after logging; the constructors store it as given.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	private String 	mLogDir = "MCC";
	private String	mLogFn  = "MCC_UncaughtExceptions.log";
	private Context mContext = null;
	
	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, String logDir, String logFn){
		mDefaultHandler = defaultHandler;

		try {
			// A null logDir throws here and leaves both "MCC" defaults, while a null logFn keeps
			// its default but the trimmed directory has already been stored.
			mLogDir = logDir.trim();
			mLogFn  = logFn.trim();
			
			if (mLogFn.startsWith("/"))
				mLogFn = mLogFn.substring(1);
			if (mLogDir.startsWith("/"))
				mLogDir = mLogDir.substring(1);
			// One leading and one trailing slash are stripped, so " /crash/ " becomes "crash"
			// before it is joined to the storage root with a single "/".
			if (mLogDir.endsWith("/"))
				mLogDir = mLogDir.substring(0, mLogDir.length() - 1);
		} catch (Exception e) {
			/*ignore*/
		}
		
		
	}

	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, String logDir, String logFn, Context ctx){
		mDefaultHandler = defaultHandler;

		try {
			// Assigned before the string handling so a null logDir or logFn still keeps the
			// context for permission checks and media scanning.
			mContext = ctx;
			mLogDir = logDir.trim();
			mLogFn  = logFn.trim();
			
			if (mLogFn.startsWith("/"))
				mLogFn = mLogFn.substring(1);
			if (mLogDir.startsWith("/"))
				mLogDir = mLogDir.substring(1);
			if (mLogDir.endsWith("/"))
				mLogDir = mLogDir.substring(0, mLogDir.length() - 1);
		} catch (Exception e) {
			/*ignore*/
		}
		
		
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {	
		try {
			ArrayList<String> strBuf = new ArrayList<String>();
			strBuf.add("--- UncaughtException " + throwable.toString() + " -----------------");
			
			StackTraceElement[] elems = throwable.getStackTrace();
			if (elems != null){
				int l = elems.length;
				
				for (int n = 0; n < l; n++){
					strBuf.add(elems[n].toString());
					
				}
			}
			
			
			
			Log.e(getClass().getName(), "Uncaught Exception", throwable);
			String absPath = writeToFile(strBuf, mLogDir, mLogFn);
			
			//Try to add to MediaScanner
			if (absPath != null && mContext != null){
				Uri contentUri = Uri.fromFile(new File( absPath ));  
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(contentUri);
				mContext.sendBroadcast(mediaScanIntent);
			}  
		}catch(Exception e){
			//failed
		}finally{
			// Sits in finally so the wrapped handler still sees the crash when building, writing
			// or broadcasting fails.
			mDefaultHandler.uncaughtException(thread, throwable);
		}

	}
	
	private String writeToFile(ArrayList<String> a, String assetDir, String fn) {
		FileWriter out = null;
		
		try {	
			// Writes only when the permission helper returns 0; otherwise it falls through to the
			// final null, which skips the media scan.
			if (BralatroTools.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE") == 0){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File root = Environment.getExternalStorageDirectory();

					File assetsDir = new File( root.getAbsolutePath() + "/" + assetDir );


					// Computed once, so every line of one crash carries the same prefix of
					// milliseconds since boot plus a formatted wall-clock time.
					String timestamp = SystemClock.elapsedRealtime() + " | " + BralatroTools.utcToTimestamp(System.currentTimeMillis()) + " | ";

					if(!assetsDir.exists())
						assetsDir.mkdirs();

					File target = new File(assetsDir, fn);

					try {
						// Append mode keeps earlier crashes in the same file.
						out = new FileWriter(target, true);

						int l = a.size();

						for (int n = 0; n < l; n++){
							out.append(timestamp + a.get(n) + "\n");
						}

						out.flush();
					} catch(IOException e) {
						Log.e(getClass().getName(), e.toString());
						e.printStackTrace();
					} catch(OutOfMemoryError e) {
						Log.e(getClass().getName(), e.getMessage());
					} finally {
						if (out != null){
							try { out.close(); } catch (Exception e){}
						}
					}
					// Reached even after a caught IOException or OutOfMemoryError, so the path is
					// returned whether or not all lines were written.
					return target.getAbsolutePath();
				} else {
					Log.w(getClass().getName(), "Unable to append to log, no media mounted!");
					return null;
				}
			}
			
		} catch (Exception e) {
			Log.e(getClass().getName(),"Error",e);
		}
		
		return null;
		
	}
}
