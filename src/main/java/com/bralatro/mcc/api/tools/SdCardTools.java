/*
 * Static helpers for files under the external storage root. They build absolute paths from a
 * directory and a file name, write bytes, test for existence, ask the media scanner to index a
 * file, count a directory's entries, delete its least recently modified file and read a root-level
 * file as text. Most helpers return null, false, 0 or an empty string when storage is not mounted
 * or an exception is caught, so callers must check results instead of catching errors.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SdCardTools {
	/**
	 * Returns null when filename is null or storage is not mounted. A null assetDir means the
	 * storage root. For example, ("/pics/", " a.png ") resolves to the root path followed by
	 * "/pics/a.png".
	 */
	public static final String getAbsolutePath(String assetDir, String filename, boolean create){
		String absPath = null;
		
		try {
			String ad;
			
			if (assetDir == null) ad = "";
			else ad = assetDir;
			if (filename != null) {
				ad = ad.trim();
				filename = filename.trim();
				
				if (filename.startsWith("/"))
					filename = filename.substring(1);
				if (ad.startsWith("/"))
					ad = ad.substring(1);
				if (ad.endsWith("/"))
					ad = ad.substring(0, ad.length() - 1);
				
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File root = Environment.getExternalStorageDirectory();
					
					File assetsDir = new File( root.getAbsolutePath() + "/" + ad);
					
					
					// Only creates missing directories when create is true, so lookups made
					// without create have no side effects on disk.
					if(create && !assetsDir.exists())
						assetsDir.mkdirs();
					
					File target = new File(assetsDir, filename);
					
					return target.getAbsolutePath();
				}
			}
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.getAbsolutePath", e);
		}
		
		return absPath;
	}
	
	/**
	 * Overwrites rather than appends. It returns null for a null array or an unresolvable path.
	 * After a caught IOException it still returns the path.
	 */
	public static final String savesBytesToFile(String assetDir, String filename, byte[] b) {
		String absPath = null;
		FileOutputStream out = null;
		
		try {
			
			absPath = getAbsolutePath(assetDir, filename, true);
			if (absPath == null || b == null)
				return null;
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				
				try {
					out = new FileOutputStream(new File( absPath ));
					
					if (out != null){
						out.write(b);
						out.flush();
					}
				} catch(IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null){
						try { out.close(); } catch (Exception e){}
					}
				}
				
			}
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.saveBytesToFile", e);
		}
		
		return absPath;
	}
	
	public static final boolean fileExists(String assetDir, String filename) throws IOException {
		boolean exists = false;
		
		try {
			String absPath = getAbsolutePath(assetDir, filename, false);
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				
				File f = new File(absPath);
				exists = f.exists();
			} else {
				// This exception is caught just below and logged, so callers get false rather than
				// the declared IOException. A null filename also ends here as false.
				throw new IOException();
			}
				
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.fileExists", e);
		}
		
		return exists;
	}
	
	/**
	 * Resolves without creating directories and then defers to the path-based overload.
	 */
	public static final void registerFile(Context ctx, String assetDir, String filename){
		try {
			String absPath = getAbsolutePath(assetDir, filename, false);
			
			if (absPath != null){
				registerFile(ctx, absPath);
			}
		} catch (Exception e) {
			BralatroTools.logException("SdCardTools.registerFile", e);
		}
		
	}
	
	public static final void registerFile(Context ctx, String absPath)
	{
		if (absPath != null)
		{
			try {
				File file = new File(absPath);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile( file );  
				mediaScanIntent.setData( contentUri );
				// The scan broadcast asks the platform's media scanner to index the file. A null
				// context throws inside the try and is only logged.
				ctx.sendBroadcast( mediaScanIntent );
			} catch (Exception e) {
				BralatroTools.logException("SdCardTools.registerFile", e);
			}
		}
	}
	
	/**
	 * Unlike getAbsolutePath, only a leading slash is stripped. The count includes subdirectories
	 * as well as files. It is 0 for a missing directory, unmounted storage or a null argument.
	 */
	public static final int filesInDirectory(String assetDir)
	{
		int filesInDirectory = 0;
		
		try {
			assetDir = assetDir.trim();
			
			if (assetDir.startsWith("/"))
				assetDir = assetDir.substring(1);
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				File assetsDir = new File( root.getAbsolutePath() + "/" + assetDir);
				if (assetsDir.exists())
				{
					String[] s = assetsDir.list();
					
					if (s != null) filesInDirectory = s.length;
				}
			}
		} catch (Exception e) {}
		
		return filesInDirectory;
	}
	
	public static final String deleteOldestFileInDirectory(String assetDir)
	{
		String absPath = null;
		
		try {
			assetDir = assetDir.trim();
			
			if (assetDir.startsWith("/"))
				assetDir = assetDir.substring(1);
				
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				File assetsDir = new File( root.getAbsolutePath() + "/" + assetDir);
				
				if (assetsDir.exists())
				{
					String entry = null;
					long oldest = 0;
										
					String[] s = assetsDir.list();
					
					//Find the name of the oldest file
					if (s != null)
					{
						int l = s.length;
						
						for (int n = 0; n < l; n++)
						{
							File f = new File(assetsDir, s[n]);
							
							if (f != null && f.exists() && f.isFile()){
								// Testing entry == null makes the first regular file the starting
								// candidate despite oldest starting at 0. Strict < keeps the
								// earlier-listed file on ties. For example, a.txt at 500 and b.txt
								// at 200 selects b.txt.
								if (entry == null || f.lastModified() < oldest){
									entry = s[n];
									oldest = f.lastModified();
								}
							}
						}							
					}
					
					if (entry != null)
					{
						//And delete that file
						File f = new File(assetsDir, entry);
						
						f.delete();
						
						// The path is returned without checking delete's result. It stays null
						// when the directory holds no regular files.
						absPath = f.getAbsolutePath();
						
					}
				}
			}
		} catch (Exception e) {}
		
		return absPath;
	}
	
	/**
	 * filename is resolved against the storage root without trimming or slash stripping. The
	 * result is never null: it is "" without read permission, for a missing file or on error. A
	 * read failure partway returns the text read so far.
	 */
	public static final String loadStringFromSdCard(Context ctx, String filename){
		String loadedString = null;
		
		if (BralatroTools.checkSelfPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE") != 0){
			BralatroTools.logWarning("SdCardTools","Insufficient permissions to read from external storage");
			return "";
		}

		FileReader fs = null;
		
		StringBuffer buf = new StringBuffer();
		
		try {
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				
				File assetsDir = new File( root.getAbsolutePath() + "/");
				
				if (assetsDir.exists()){
					
					File target = new File(assetsDir, filename);
										
					if (target.exists()){
						char[] cb = new char[8096];
						
						fs = new FileReader(target);
						int c = 0;
						
						// Reads up to 8096 chars per call until read returns -1.
						while ((c = fs.read(cb)) != -1){
							if (c > 0){
								buf.append(cb, 0, c);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (fs != null){
				try { fs.close(); } catch (Exception e2) {}
			}
		}
		
		loadedString = buf.toString();
		
		
		
		return loadedString;
	}
}
