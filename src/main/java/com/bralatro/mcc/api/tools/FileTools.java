package com.bralatro.mcc.api.tools;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes files in the app's private file directory. Files may be written gzip
 * compressed (the boolean argument); readers detect compression themselves.
 */
public final class FileTools {

    private FileTools() {
    }

    public static boolean privateFileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public static long privateFileSize(Context context, String name) {
        return context.getFileStreamPath(name).length();
    }

    public static boolean deletePrivateFile(Context context, String name) {
        return context.deleteFile(name);
    }

    /** Opens a private file for reading, unpacking it if it starts with the gzip magic number. */
    private static InputStream openPrivateFile(Context context, String name) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(name));
        in.mark(2);
        int b0 = in.read();
        int b1 = in.read();
        in.reset();
        return (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(in) : in;
    }

    private static OutputStream createPrivateFile(Context context, String name, boolean gzip) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        return gzip ? new GZIPOutputStream(out) : out;
    }

    /** The object stored in the file (classes of the old datalogger packages are renamed), or null if there is no file. */
    public static Object loadObjectFromPrivateFile(Context context, String name) throws IOException, ClassNotFoundException {
        if (!privateFileExists(context, name)) {
            return null;
        }
        LegacyObjectInputStream in = new LegacyObjectInputStream(openPrivateFile(context, name));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void saveObjectToPrivateFile(Context context, String name, Object object, boolean gzip) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(createPrivateFile(context, name, gzip));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    public static void saveStorableToPrivateFile(Context context, String name, BralatroStorable storable, boolean gzip) throws IOException {
        OutputStream out = createPrivateFile(context, name, gzip);
        try {
            out.write(storable.toByteArray());
        } finally {
            out.close();
        }
    }

    public static byte[] loadBytesFromPrivateFile(Context context, String name) throws IOException {
        InputStream in = openPrivateFile(context, name);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /** An asset's text (UTF-8), or null if it is missing. */
    public static String loadAsset(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
