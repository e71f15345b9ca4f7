package com.bralatro.mcc.api.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A log file on external storage. Lines are buffered and written when the buffer grows past
 * FLUSH_SIZE or on flush(). Levels: -1 plain text, 0 debug, 1 error, 2 info, 3 warning.
 */
public class LogFile {

    private static final int FLUSH_SIZE = 8 * 1024;
    private static final String[] LEVELS = {"D", "E", "I", "W"};

    private final String mFullFilename;
    private final long mCreationTime;
    private final StringBuilder mBuffer = new StringBuilder();

    /** The directory is relative to the external storage root and ends with "/". */
    public LogFile(String directory, String fileName, long creationTimeMs) {
        File dir = new File(Environment.getExternalStorageDirectory(), directory);
        dir.mkdirs();
        mFullFilename = new File(dir, fileName).getAbsolutePath();
        mCreationTime = creationTimeMs;
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    private void appendLine(String tag, String message, int level) {
        if (level >= 0 && level < LEVELS.length) {
            mBuffer.append(BralatroTools.utcToTimestamp(BralatroTools.currentTimeMillis()))
                    .append(' ').append(LEVELS[level]).append('/').append(tag).append(": ");
        }
        mBuffer.append(message).append('\n');
    }

    /** Returns true when the buffer was written to the file. */
    public synchronized boolean append(String tag, String message, int level) {
        appendLine(tag, message, level);
        return flushIfFull();
    }

    public synchronized boolean append(String tag, List<String> lines, int level) {
        for (String line : lines) {
            appendLine(tag, line, level);
        }
        return flushIfFull();
    }

    private boolean flushIfFull() {
        return mBuffer.length() >= FLUSH_SIZE && write();
    }

    public synchronized void flush() {
        write();
    }

    private boolean write() {
        if (mBuffer.length() == 0) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(mFullFilename, true);
            try {
                out.write(mBuffer.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            mBuffer.setLength(0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's whole text, including lines not yet written; null if it cannot be read. */
    public synchronized String load() {
        write();
        try {
            File file = new File(mFullFilename);
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
