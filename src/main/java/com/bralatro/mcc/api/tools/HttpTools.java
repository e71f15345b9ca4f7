package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for HTTP GET and POST over HttpURLConnection; the timeout settings are shared
 * static state used by every call that does not pass its own timeouts.
 */
public final class HttpTools
{
	public static final String MIME_TYPE_URL_ENCODED_FORM_DATA = "application/x-www-form-urlencoded";
	public static final String MIME_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	
	/**
	 * Shared defaults read by getDataArray(context, url) and by every POST; a change here affects
	 * all later calls in the process.
	 */
	private static int CONNECTION_TIMEOUT = 30000;
	private static int SOCKET_TIMEOUT = 15000;
	
	/**
	 * Set the timeout time in milliseconds for attempting to open a connection to the target. <br>
	 * <b>Note:</b>This value overrides the default or previously set value, <br>
	 * Default 30000 (30 seconds)
	 * @param milliseconds Timeout in milliseconds for connection attempt.
	 */
	public static final void setConnectionTimeout(int milliseconds) 
	{
		// Negative values are ignored so the previous timeout stays in effect; zero is accepted
		// and means no connect timeout.
		if (milliseconds >= 0) 
		{
			CONNECTION_TIMEOUT = milliseconds;
		}
	}
	
	/**
	 * Set the timeout time in milliseconds for a reading of a response. <br>
	 * <b>Note:</b>This value overrides the default or previously set value, <br>
	 * Default 15000 (15 seconds)
	 * @param milliseconds Timeout in milliseconds for a reading of a response.
	 */
	public static final void setSocketTimeout(int milliseconds)
	{
		// Negative values are ignored; zero is accepted and means reads never time out.
		if (milliseconds >= 0)
		{
			SOCKET_TIMEOUT = milliseconds;
		}
	}
	
	/**
	 * Posts a key-value pair to the specify url
	 * @param context context of the calling application
	 * @param urlString Url to which the post will be made
	 * @param key The keyname for the key-value pair 
	 * @param value The value of the key-value pair
	 * @return A string representing the response from the server
	 * @throws IOException
	 * @throws NullPointerException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final String postString(Context context, String urlString, String key, String value) 
	throws IOException, NullPointerException, SocketTimeoutException, HttpResponseException, Exception
	{
		// Only the value is URL-encoded, so a key with '=' or '&' will corrupt the form body;
		// getBytes() uses the platform default charset on the encoded text.
		return postData(context, urlString, (key+"="+URLEncoder.encode(value,"UTF-8")).getBytes(), 
				                                                  MIME_TYPE_URL_ENCODED_FORM_DATA, false);
	}
	
	/**
	 * Retrieves data from the specified url
	 * @param context context of the calling application
	 * @param urlString url from which the data will be retrieved 
	 * @return A string containing the data retrieved from the server
	 * @throws IOException Network error
	 * @throws SocketTimeoutException Socket timeout has occurred
	 * @throws HttpResponseException HTTP return code other than 200
	 * @throws Exception All other errors
	 */
	public static final String getData(Context context, String urlString) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		byte[] data = getDataArray(context, urlString);
		// The body is always decoded as UTF-8, whatever charset the server declares.
		return new String(data, "UTF-8");
	}
	
	/**
	 * Retrieves data from the specified url
	 * @param context context of the calling application
	 * @param urlString url from which the data will be retrieved 
	 * @param connectionTimeOut milliseconds allowed for a connection to be established
	 * @param socketTimeOut milliseconds allowed for data to be returned from socket
	 * @return A string containing the data retrieved from the server
	 * @throws IOException Network error
	 * @throws SocketTimeoutException Socket timeout has occurred
	 * @throws HttpResponseException HTTP return code other than 200
	 * @throws Exception All other errors
	 */
	public static final String getData(Context context, String urlString, 
			int connectionTimeOut, int socketTimeOut) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		byte[] data = getDataArray(context, urlString, connectionTimeOut, socketTimeOut);
		return new String(data, "UTF-8");
	}
	
	/**
	 * Retrieves data from the specified url
	 * @param context context of the calling application
	 * @param urlString url from which the data will be retrieved 
	 * @return Byte array containing the data retrieved from the server
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final byte[] getDataArray(Context context, String urlString) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		// Snapshots the current static timeouts at call time.
		return HttpTools.getDataArray(context, urlString, 
				CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
	}
	
/**
	 * Retrieves data from the specified url
	 * @param context context of the calling application
	 * @param urlString url from which the data will be retrieved 
	 * @param connectionTimeOut milliseconds allowed for a connection to be established
	 * @param socketTimeOut milliseconds allowed for data to be returned from socket
	 * @return Byte array containing the data retrieved from the server
	 * @throws IOException Network error
	 * @throws SocketTimeoutException Socket timeout has occurred
	 * @throws HttpResponseException HTTP return code other than 200
	 * @throws Exception All other errors
	 */
	public static final byte[] getDataArray(Context context, String urlString, 
			int connectionTimeOut, int socketTimeOut) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		HttpURLConnection conn = null;
		HttpInterruptThread interruptThread = null;
		
		try
		{
			BralatroTools.log("com.bralatro.tools.HttpTools", "GET " + urlString 
					+ " (connectTimeout="+connectionTimeOut+" readTimeout="+socketTimeOut+")");
			URL url = new URL(urlString);
			conn = (HttpURLConnection)url.openConnection();
			
			// Watchdog allows both timeouts plus 5 seconds, e.g. 30000 + 15000 + 5000 = 50000 ms,
			// so a transfer that keeps trickling data past the per-read timeout is still cut off.
			interruptThread = new HttpInterruptThread(conn, connectionTimeOut + socketTimeOut + 5000);
			interruptThread.start();
			
			conn.setConnectTimeout(connectionTimeOut);
			conn.setReadTimeout(socketTimeOut);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Asking for gzip disables the connection's transparent decompression, so the
			// Content-Encoding check below must inflate the stream itself.
			conn.setRequestProperty("Accept-Encoding","gzip");
			conn.setRequestProperty("Cache-Control","no-cache");
			conn.setRequestProperty("Pragma","no-cache");
			conn.setRequestMethod("GET");
			
			// Connect after all request settings are applied; they cannot be changed once
			// connected.
			conn.connect();
			
			int resp = conn.getResponseCode();
			String respMsg = conn.getResponseMessage();
			// Only 200 counts as success; any other status, including other 2xx codes, raises
			// HttpResponseException.
			if (resp == 200)
			{
				try
				{
					// Header logging is best effort; failures are swallowed so they never affect
					// the returned data.
					ArrayList<String> logOutput = new ArrayList<String>();
					for (Map.Entry<String, List<String>> entry: conn.getHeaderFields().entrySet())
					{
					    for (String value: entry.getValue())
					    {
					    	// The status line is stored under a null key, so it is logged without
					    	// a "key:" prefix.
					    	if (entry.getKey() == null)
					    	{
					    		logOutput.add(value);
					    	} else
					    	{
					    		logOutput.add(entry.getKey() + ":" + value);
					    	}
					    }
					}
					BralatroTools.log("com.bralatro.tools.HttpTools", logOutput);
				} catch (Exception e)
				{
					// Problem getting the logging output (Not important)
				}
				
				String contentEncoding = conn.getHeaderField("Content-Encoding");
				// Decompression depends on the response header rather than on the request, since
				// the server may ignore Accept-Encoding.
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
				{
					BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Encoding: gzip");
					GZIPInputStream zipInputStream = null;
					zipInputStream = new GZIPInputStream(conn.getInputStream());
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					InputStream is = zipInputStream;
					if (is != null)
					{
						byte[] read = new byte[8096];
						int bufLen;
						while((bufLen = is.read(read)) != -1)
						{
							baos.write(read, 0, bufLen);
						}
						
						if (is != null)
						{
							is.close();
						}
					}
					// Returns the decompressed bytes; an empty body gives an empty array, never
					// null.
					return baos.toByteArray();
					
				} else
				{
					InputStream is = conn.getInputStream();
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					if (is != null)
					{
						byte[] read = new byte[8096];
						int bufLen;
						while((bufLen = is.read(read)) != -1)
						{
							baos.write(read, 0, bufLen);
						}
						
						if (is != null)
						{
							is.close();
						}
					}
					return baos.toByteArray();
				}
			} else
			{
				//Http error, throw Exception. 
				throw new HttpResponseException(resp, respMsg);
			}
		} 
		finally
		{
			// Cancel the watchdog before disconnecting so it cannot act on a connection that is
			// already finished.
			if (interruptThread != null)
			{
				try
				{
					interruptThread.cancel();
					// Interrupt wakes the watchdog if it is sleeping, so it ends promptly.
					interruptThread.interrupt();
				} catch (Exception e) 
				{
					// Ignore
				}
			}
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				} catch (Exception e)
				{
					// Ignore
				}
			}
		}
	}
	
	/**
	 * Posts a byte array to the url specified
	 * @param context context of the calling application
	 * @param urlString Url to which the post will be made
	 * @param data The data to be posted
	 * @param contentType The contentType or ''transport method'' to be used for the data 
	 * @param gzipStream Zip up the data to be posted
	 * @return A String representing the response from the server
	 * @throws IOException NetworkError
	 * @throws SocketTimeoutException Socket timeout has occurred
	 * @throws HttpResponseException HTTP return code other than 200
	 * @throws Exception All other exceptions
	 */
	public static final String postData(Context context, String urlString, byte[] data, 
			String contentType, boolean gzipStream) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		try
		{
			String resp = null;
			
			// Checked here so a null array fails before any gzip work or connection attempt.
			if (data == null)
			{
				throw new NullPointerException("Data is null.");
			}
			
			if (gzipStream)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();			
				GZIPOutputStream zipOutputStream = null;
				try
				{
					// The compressed bytes are only complete after close(), which writes the gzip
					// trailer; baos is read only after the finally block below.
					zipOutputStream = new GZIPOutputStream(baos);
					zipOutputStream.write(data);
				} 
				
				finally
				{
					if (zipOutputStream != null)
					{
						try
						{
							zipOutputStream.close();
						} catch (IOException e)
						{
						
						}
					}
				}
				
				byte[] compressedData = baos.toByteArray();
				
				// true makes _postData send a Content-Encoding: gzip header matching the
				// compressed body.
				resp = _postData(context, urlString, compressedData, contentType, true);
			} else
			{
				resp = _postData(context, urlString, data, contentType, false);
			}
			
			return resp;
			
		} catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Reads the whole file into memory, gzipping it if requested, then posts it. Fails early if
	 * external storage is not mounted, the name is null, or the file is missing or empty.
	 */
	public static final String postFile(Context context, String urlString, String filename, 
			String contentType, boolean gzipStream) 
	throws IOException, NullPointerException, SocketTimeoutException, 
			HttpResponseException, FileNotFoundException, Exception
	{
		String state = Environment.getExternalStorageState();

		// Checked even when the file is not on external storage.
		if (!Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    throw new IOException("External media not mounted");
		} 
		
		if (filename == null)
		{
			throw new NullPointerException("Filename is null.");
		}
		
		File file = new File(filename);

		if (!file.exists())
		{
			throw new FileNotFoundException();
		}

		// A zero-length file is reported as FileNotFoundException rather than posted as an empty
		// body.
		if (file.length() <= 0)
		{
			throw new FileNotFoundException("File contains no data");
		}
		
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		
		try
		{
			fis = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
			
			byte [] read = new byte[8096];
			int bufLen = 0;
			
			if (gzipStream)
			{
				GZIPOutputStream zipOutputStream = null;
				try
				{
					zipOutputStream = new GZIPOutputStream(baos);
					
					while((bufLen = fis.read(read)) != -1)
					{
						zipOutputStream.write(read, 0, bufLen);
					}
				} 
				finally 
				{
					if (zipOutputStream != null)
					{
						try
						{
							// Must close before baos is read so the gzip trailer is written.
							zipOutputStream.close();
						} catch (Exception e) 
						{
							//Fail out silently.
						}
					}
				}
			} else
			{
				while((bufLen = fis.read(read)) != -1)
				{
					baos.write(read, 0, bufLen);
				}
			}
					
		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (Exception e)
				{
					//Fail out silently
				}
			}
		}
		
		// Data is already compressed above when gzipStream is set
		return _postData(context, urlString, baos.toByteArray(), contentType, gzipStream);
	}
	
	/**
	 * Sends one POST using the static timeouts and returns the 200 response body as UTF-8. The
	 * gzipped flag only sets the header; callers must compress the data themselves.
	 */
	private static final String _postData(Context context, String urlString, byte[] data, 
			String contentType, boolean gzipped) 
	throws IOException, SocketTimeoutException, HttpResponseException, Exception
	{
		HttpURLConnection conn = null;
		HttpInterruptThread interruptThread = null;
		
		try
		{
			if (data != null)
			{					
				BralatroTools.log("com.bralatro.tools.HttpTools", "POST " + urlString);
				BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Length:" 
							+ data.length + " Content-Type:"+contentType+" gzipped="+gzipped);
				URL url = new URL(urlString);
				conn = (HttpURLConnection)url.openConnection();
				
				// Same watchdog budget as GET, but always built from the static timeouts.
				interruptThread = new HttpInterruptThread(conn, 
						SOCKET_TIMEOUT + CONNECTION_TIMEOUT + 5000);
				interruptThread.start();
				
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				conn.setReadTimeout(SOCKET_TIMEOUT);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				if (gzipped)
				{
					conn.setRequestProperty("Content-Encoding", "gzip");
				}
				// Content-Length is the size of the bytes actually sent, i.e. the compressed size
				// when gzipped.
				conn.setRequestProperty("Content-Length", "" + data.length);
				// Fixed-length streaming sends the body without buffering it, and the connection
				// fails if the bytes written differ from data.length.
				conn.setFixedLengthStreamingMode(data.length);
				
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.flush();
				os.close();
				
				// Reading the status sends the request and waits for the server's reply.
				int resp = conn.getResponseCode();
				String respMsg = conn.getResponseMessage();
				if (resp == HttpURLConnection.HTTP_OK)
				{
					
					try
					{
						ArrayList<String> logOutput = new ArrayList<String>();
						for (Map.Entry<String, List<String>> entry: conn.getHeaderFields().entrySet())
						{
						    for (String value: entry.getValue())
						    {
						    	if (entry.getKey() == null)
						    	{
						    		logOutput.add(value);
						    	} else
						    	{
						    		logOutput.add(entry.getKey() + ":" + value);
						    	}
						    }
						}
						BralatroTools.log("com.bralatro.tools.HttpTools", logOutput);
					} catch (Exception e)
					{
						// Problem getting the logging output (Not important)
					}
					
					String allData = null;

					String contentEncoding = conn.getHeaderField("Content-Encoding");
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
					{
						BralatroTools.log("com.bralatro.tools.HttpTools", "Content-Encoding: gzip");
						GZIPInputStream zipInputStream = null;
						zipInputStream = new GZIPInputStream(conn.getInputStream());
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						InputStream is = zipInputStream;
						if (is != null)
						{
							byte[] read = new byte[8096];
							int bufLen;
							while((bufLen = is.read(read)) != -1)
							{
								baos.write(read, 0, bufLen);
							}
							
							if (is != null)
							{
								is.close();
							}
						}
						// Response text is decoded as UTF-8 regardless of the declared charset.
						allData = baos.toString("UTF-8");
						
					} else
					{
						InputStream is = conn.getInputStream();
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						if (is != null)
						{
							byte[] read = new byte[8096];
							int bufLen;
							while((bufLen = is.read(read)) != -1)
							{
								baos.write(read, 0, bufLen);
							}
							
							if (is != null)
							{
								is.close();
							}
						}
						allData = baos.toString("UTF-8");
					}
					return allData;
				} else
				{
					//Http error, throw exception
					throw new HttpResponseException(resp, respMsg);
				}
			} else
			{
				throw new NullPointerException("Data is null.");
			}
		} 
		finally
		{
			if (interruptThread != null)
			{
				try
				{
					interruptThread.cancel();
					interruptThread.interrupt();
				} catch (Exception e) 
				{
					// Ignore
				}
			}
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				} catch (Exception e)
				{
					// Ignore
				}
			}
		}
	}
}
