/*
 * Sends log lines to the Android console through android.util.Log and, when enabled, to
 * timestamp-named files in a directory under external storage, all through one shared instance
 * from getInstance. The logging methods share one path: console output if mLogToConsole is set,
 * then, if mLogToFile is set, open a file through checkLogTimeStamp when none is open, append
 * through LogFile, and when append returns true, ask the media scanner to index the file and rerun
 * checkLogTimeStamp. checkLogTimeStamp owns mLogFile. It reopens the newest existing log, or
 * starts a new file once the current one is older than mLogInterval and then lets purgeOldLogs
 * delete files older than mLogMaximumAge. setContext supplies the context used for the storage
 * permission check and for media scanner broadcasts.
 */
package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BralatroLogger {

    /**
     * Lazily created by getInstance, which always stores a plain BralatroLogger even though the
     * constructor is protected.
     */
    private static BralatroLogger mInstance = null;

    /**
     * Held weakly so the logger does not keep the context alive; once it is collected, get()
     * returns null, the permission checks below let file writes through, and scanFile sends
     * nothing.
     */
    private WeakReference<Context> mContext;

    /**
     * Null until checkLogTimeStamp opens or creates a file; replaced on each rotation.
     */
    private LogFile mLogFile = null;
    private boolean mLogToConsole = false;
    private boolean mLogToFile = false;

    private String mLogFilenameExtension = ".log";
    private String mLogDirectory = "BralatroLogger/";
    /**
     * Rotation interval in milliseconds: 4 hours is 14,400,000 ms. The product is computed in int
     * and fits.
     */
    private long mLogInterval = 4 * 60 * 60 * 1000;
    /**
     * Retention age in milliseconds: 5 days is 432,000,000 ms, still below Integer.MAX_VALUE, so
     * the int arithmetic does not overflow.
     */
    private long mLogMaximumAge = 5 * 24 * 60 * 60 * 1000;

    /**
     * Starts true, so setLogToFile accepts true until setContext finds the permission missing.
     */
    private boolean mHasWriteExternalStoragePermissions = true;

    /**
     * Only creation is synchronized; the other methods have no locking.
     */
    public static synchronized BralatroLogger getInstance() {
        if(mInstance == null) {
            mInstance = new BralatroLogger();
        }

        return mInstance;
    }

    protected BralatroLogger() {
        mLogToConsole = mLogToFile = false;
    }

    public void setContext(Context context) {
        mContext = new WeakReference<>(context);
        if (context != null) {
            mHasWriteExternalStoragePermissions = BralatroTools.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Clearing the flag here also makes later setLogToFile(true) calls store false,
            // because setLogToFile reads the same permission flag.
            if (!mHasWriteExternalStoragePermissions && mLogToFile) {
                mLogToFile = false;
            }
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the path so the media scanner picks up new
     * content or a deletion; any exception is only printed.
     */
    public void scanFile(String path) {
        try {
            if(mContext!=null) {
                Context context = mContext.get();
                if(context!=null) {
                    Uri uri = Uri.fromFile(new File(path));
                    Intent scanSdCard = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanSdCard.setData(uri);
                    context.sendBroadcast(scanSdCard);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; an exception counts as
     * absent.
     */
    public static boolean isSdPresent() {
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        catch(Exception e) {
            return false;
        }
    }

    public void checkLogTimeStamp() {
        // Proceeds when there is no context, when the context has been collected, or when the
        // storage permission is granted. Only a live context without the permission blocks the
        // work.
        if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if(isSdPresent()) {
                if (mLogFile == null) {
                    try
                    {
                        // The log directory is the external storage root plus "/" plus
                        // mLogDirectory; it is created if missing.
                        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                        File logDir = new File(root.getAbsolutePath() + "/" + mLogDirectory);
                        if (logDir.exists() == false) {
                            logDir.mkdirs();
                        }
                        ArrayList<File> listFiles = new ArrayList<>();
                        File [] files = logDir.listFiles();
                        if (files != null) {
                            for(int i=0; i<files.length; i++) {
                                listFiles.add(files[i]);
                            }
                        }

                        // Empty directory: start a fresh file named after the current time, e.g.
                        // 1234567890123 gives "1234567890123.log", with that same value as its
                        // creation time.
                        if (listFiles.isEmpty()) {
                            long nowTimestamp = BralatroTools.currentTimeMillis();
                            mLogFile = new LogFile(mLogDirectory, nowTimestamp + mLogFilenameExtension, nowTimestamp);
                            this.scanFile(mLogFile.getFullFilename());
                        }
                        else {
                            // Keeps the largest timestamp parsed from the existing names. The
                            // first file always seeds the value, even when its name parses to -1.
                            long mostRecentTimestamp = 0;
                            for(File file : listFiles) {
                                try {
                                    long fileTimestamp = this.parseLogTimestamp(file.getName());
                                    if (mostRecentTimestamp == 0 || fileTimestamp > mostRecentTimestamp) {
                                        mostRecentTimestamp = fileTimestamp;
                                    }
                                }
                                catch(Exception e) {}
                            }

                            // A result of 0 is replaced with the current time so the reopened file
                            // gets a nonzero name and creation time.
                            if (mostRecentTimestamp == 0){
                                mostRecentTimestamp = System.currentTimeMillis();
                            }

                            if (mLogFile != null) {
                                mLogFile.flush();
                            }
                            // Reuses the newest file's timestamp, so logging continues in that
                            // file's name instead of starting a new one on every launch.
                            mLogFile = new LogFile(mLogDirectory, mostRecentTimestamp + mLogFilenameExtension, mostRecentTimestamp);
                            this.scanFile(mLogFile.getFullFilename());
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try
                    {
                        long logFileTimestamp = mLogFile.getCreationTime();
                        long nowTimestamp = BralatroTools.currentTimeMillis();

                        // Strict comparison: with creation time 1,000,000,000,000 and now
                        // 1,000,014,400,001 the gap is 14,400,001 ms, above 14,400,000, so a new
                        // file starts. A gap of exactly 14,400,000 keeps the current file.
                        if (nowTimestamp - logFileTimestamp > mLogInterval) {
                            if (mLogFile != null) {
                                // The outgoing file is flushed before mLogFile is replaced.
                                mLogFile.flush();
                            }
                            mLogFile = new LogFile(mLogDirectory, nowTimestamp + mLogFilenameExtension, nowTimestamp);
                            this.scanFile(mLogFile.getFullFilename());
                            // Old files are purged only when a rotation happens, not on every
                            // check.
                            this.purgeOldLogs();
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes every file in the log directory whose name parses to a positive timestamp older than
     * mLogMaximumAge, then rescans each deleted path.
     */
    public void purgeOldLogs() {
        try
        {
            if(isSdPresent()) {
                File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                File logDir = new File(root.getAbsolutePath() + "/" + mLogDirectory);
                if (logDir.exists() == false) {
                    logDir.mkdirs();
                }
                ArrayList<File> listFiles = new ArrayList<>();
                File [] files = logDir.listFiles();
                if (files != null) {
                    for(File file : files) {
                        listFiles.add(file);
                    }
                }

                for(File file : listFiles) {
                    // Any exception in this loop ends the whole purge through the outer catch,
                    // leaving the remaining files unchecked.
                    final long fileTimestamp = this.parseLogTimestamp(file.getName());
                    long nowTimestamp = BralatroTools.currentTimeMillis();
                    // Unparseable names give -1 and are never deleted. Example: a file stamped
                    // 1,000,000,000,000 with now 1,000,500,000,000 is 500,000,000 ms old, above
                    // 432,000,000, so it is removed.
                    if (fileTimestamp > 0 && nowTimestamp - fileTimestamp > mLogMaximumAge) {
                        String filepath = file.getAbsolutePath();
                        file.delete();
                        this.scanFile(filepath);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the name is not numeric. "app_1234567890123.log" yields 1234567890123, and
     * "42.log" is shorter than 13 characters, so it yields 42.
     */
    private long parseLogTimestamp(String filename) {
        long logFiletimestamp = -1;
        try {
            String timestamp = filename;
            if (timestamp.endsWith(".log")) {
                timestamp = timestamp.substring(0, timestamp.length() - 4);
            }
            // The timestamp is taken from the last 13 characters of the name
            if (timestamp.length() >= 13) {
                timestamp = timestamp.substring(timestamp.length() - 13, timestamp.length());
            }
            logFiletimestamp = Long.parseLong(timestamp);
        }
        catch(Exception e) {

        }
        return logFiletimestamp;
    }

    /**
     * File-only path: nothing goes to the console, the tag is empty and the third append argument
     * is -1.
     */
    public final void appendToLogFile(String tag, String message) {
        try {
            if (mLogToFile) {

                if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    if(mLogFile == null) {
                        checkLogTimeStamp();
                    }
                    if(mLogFile != null) {
                        if (mLogFile.append("", message, -1)) {
                            this.scanFile(mLogFile.getFullFilename());
                            checkLogTimeStamp();
                        }
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    public final void setLogDirectory(String directory) {
        // A null directory becomes "", putting logs directly under the storage root. A change only
        // affects LogFile objects created and purges run after this call.
        mLogDirectory = (directory == null) ? "" : directory;
    }

    public final String getLogDirectory() {
        return mLogDirectory;
    }

    public final String getLogFilename() {
        // Null until a file has been opened.
        return (mLogFile == null) ? null : mLogFile.getFullFilename();
    }

    public final void setLogToFile(boolean value) {
        // Stores false whenever the last permission check failed, whatever value is passed.
        mLogToFile = !mHasWriteExternalStoragePermissions ? false : value;
    }

    public final boolean getLogToFile() {
        return mLogToFile;
    }

    public final void setLogToConsole(boolean value) {
        mLogToConsole = value;
    }

    public final boolean getLogToConsole() {
        return mLogToConsole;
    }

    /**
     * Each list entry goes to the console as its own Log.d line, with null entries printed as
     * "null".
     */
    public final void log(String tag, List<String> message) {
        if (message != null) {
            try
            {
                if (mLogToConsole) {
                    final int count = message.size();
                    for(int i=0; i<count; i++) {
                        String msg = message.get(i);
                        if (msg == null) {
                            msg = "null";
                        }
                        Log.d(tag, msg);
                    }
                }

                if (mLogToFile) {
                    // This overload appends only when a file is already open.
                    if(mLogFile != null) {
                        if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            if(mLogFile == null) {
                                checkLogTimeStamp();
                            }
                            if(mLogFile != null) {
                                // The list is passed to append as one call, with level argument 0
                                // as in log(String, String).
                                if(mLogFile.append(tag, message, 0)) {
                                    this.scanFile(mLogFile.getFullFilename());
                                    checkLogTimeStamp();
                                }
                            }
                        }
                    }
                    else {
                        // With no open file, this call only opens one; the list passed in is not
                        // written to the file.
                        checkLogTimeStamp();
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    public final void log(String tag, String message) {
        try {
            String msg = (message == null) ? "null" : message;
            if (mLogToConsole) {
                Log.d(tag, msg);
            }

            if (mLogToFile) {
                if ((mContext == null) || (mContext != null && mContext.get() == null) ||(BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    if(mLogFile == null) {
                        checkLogTimeStamp();
                    }
                    if(mLogFile != null) {
                        // The third append argument differs per method: 0 here with Log.d, 1 with
                        // Log.e, 2 with Log.i and 3 with Log.w.
                        if(mLogFile.append(tag, msg, 0)) {
                            this.scanFile(mLogFile.getFullFilename());
                            checkLogTimeStamp();
                        }
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    public final void logError(String tag, String message) {
        try {
            String msg = (message == null) ? "null" : message;
            if (mLogToConsole) {
                Log.e(tag, msg);
            }

            if (mLogToFile) {
                if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    if(mLogFile == null) {
                        checkLogTimeStamp();
                    }
                    if(mLogFile != null) {
                        if(mLogFile.append(tag, msg, 1)) {
                            this.scanFile(mLogFile.getFullFilename());
                            checkLogTimeStamp();
                        }
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * This overload applies no storage permission check before writing to the file; only
     * mLogToFile gates file output.
     */
    public final void logError(String tag, ArrayList<String> message) {
        if (message != null) {
            try
            {
                if (mLogToConsole) {
                    final int count = message.size();
                    for(int i=0; i<count; i++) {
                        String msg = message.get(i);
                        if (msg == null) {
                            msg = "null";
                        }
                        Log.e(tag, msg);
                    }
                }

                if (mLogToFile) {
                    if(mLogFile == null) {
                        checkLogTimeStamp();
                    }
                    if(mLogFile != null) {
                        if(mLogFile.append(tag, message, 1)) {
                            this.scanFile(mLogFile.getFullFilename());
                            checkLogTimeStamp();
                        }
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    /**
     * Like logWarning, this method does not check the permission here and relies on mLogToFile
     * alone.
     */
    public final void logInfo(String tag, String message) {
        try {
            String msg = (message == null) ? "null" : message;
            if (mLogToConsole) {
                Log.i(tag, msg);
            }

            if (mLogToFile) {
                if(mLogFile == null) {
                    checkLogTimeStamp();
                }
                if(mLogFile != null) {
                    if(mLogFile.append(tag, msg, 2)) {
                        this.scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    public final void logWarning(String tag, String message) {
        try {
            String msg = (message == null) ? "null" : message;
            if (mLogToConsole) {
                Log.w(tag, msg);
            }

            if (mLogToFile) {
                if(mLogFile == null) {
                    checkLogTimeStamp();
                }
                if(mLogFile != null) {
                    if(mLogFile.append(tag, msg, 3)) {
                        this.scanFile(mLogFile.getFullFilename());
                        checkLogTimeStamp();
                    }
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * The console gets the throwable and each stack frame as separate Log.e lines. The file gets
     * them in one append as a list, with the throwable's toString first.
     */
    public final void logException(String tag, Throwable throwable) {
        if(throwable != null) {
            try {
                if (mLogToConsole) {
                    Log.e(tag, throwable.toString());
                }

                ArrayList<String> message = new ArrayList<String>();
                message.add(throwable.toString());
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                if (stackTrace != null) {
                    for(StackTraceElement stackTraceElement : stackTrace) {
                        message.add(stackTraceElement.toString());
                        if (mLogToConsole) {
                            Log.e(tag, stackTraceElement.toString());
                        }
                    }
                }

                if (mLogToFile) {
                    if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        if (mLogFile == null) {
                            checkLogTimeStamp();
                        }
                        if (mLogFile != null) {
                            if(mLogFile.append(tag, message, 1)) {
                                this.scanFile(mLogFile.getFullFilename());
                                checkLogTimeStamp();
                            }
                        }
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    public final String loadLogContents() {
        // Requires an open file: mLogFile stays null until checkLogTimeStamp has opened one.
        return mLogFile.load();
    }

    public final void flush() {
        if(mLogFile!=null) {
            // Flushing uses the same gate as the writes: it is skipped only when a live context
            // lacks the storage permission.
            if ((mContext == null) || (mContext != null && mContext.get() == null) || (BralatroTools.checkSelfPermission(mContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                mLogFile.flush();
            }
        }
    }
}
