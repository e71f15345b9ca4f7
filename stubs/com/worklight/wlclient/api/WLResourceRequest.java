/*
 * Stand-in for the IBM MobileFirst client's resource request (not available from a package registry).
 * It sends the real HTTP request (method, headers, JSON body, timeout) on a background thread and hands
 * the real status and body to the listener: onSuccess for a 2xx status, onFailure otherwise. The scope,
 * which the real client uses for its sign-in, is kept but not used.
 */
package com.worklight.wlclient.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WLResourceRequest {

	private static final int DEFAULT_TIMEOUT = 10000;

	private final URI url;
	private final String method;
	private final int timeout;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public WLResourceRequest(URI url, String method, int timeout, String scope) {
		this.url = url;
		this.method = method;
		this.timeout = timeout;
	}

	public WLResourceRequest(URI url, String method, String scope) {
		this(url, method, DEFAULT_TIMEOUT, scope);
	}

	public URL getUrl() {
		try {
			return url.toURL();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getMethod() {
		return method;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void send(WLResponseListener listener) {
		send((String) null, listener);
	}

	public void send(JSONObject json, WLResponseListener listener) {
		headers.put("Content-Type", "application/json");
		send(json.toString(), listener);
	}

	private void send(final String body, final WLResponseListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) getUrl().openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (body != null) {
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					int status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					String text = read(in);
					if (status >= 200 && status < 300) {
						listener.onSuccess(new WLResponse(status, text));
					} else {
						listener.onFailure(new WLFailResponse(status, text,
								"HTTP " + status + " " + connection.getResponseMessage()));
					}
				} catch (Exception e) {
					listener.onFailure(new WLFailResponse(0, null, String.valueOf(e.getMessage())));
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws java.io.IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
