/*
 * Runs one HTTP request on HttpURLConnection and reports the outcome through a Handler instead of
 * a return value. performRequest first calls processParams to turn the params map into an encoded
 * query and a full URL. The two flags then choose whether that query goes in the URL or in a form
 * body. The method reads the body and posts a Message whose Bundle holds "CODE" and "RESPONSE".
 * The code and response fields keep the last call's result, and local failures with no HTTP status
 * are reported as code "900".
 */
package com.garmerel.androidbase.util.network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garmerel.androidbase.util.Common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestManager {

	/**
	 * Must be set before performRequest, because the finally block posts the result to it on every
	 * path.
	 */
	public Handler handler;
	/**
	 * Per-request headers; entries with a null key or value are skipped.
	 */
	public HashMap<String, String> headers;
	/** The default headers as they were when the task started (ServerTaskManager.defaultHeaders is rebuilt for each task). */
	public HashMap<String, String> defaultHeaders;
	
	public String queryString;
	public String urlNew;
	public String code;
	public String response;
	public boolean shouldSetParamsInUrl = false;
	public boolean shouldSetParamsInBodyUsingWww = false;
	
	public void performRequest(String url, Map<String, String> params, String requestMethod) 
	{
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedReader reader = null;
		try {		
			// Create URL connection
			processParams(url, params);
			// Without this flag the original url is used, and params reach the server only through
			// the form body, if that flag is set.
			if(shouldSetParamsInUrl)
				url = urlNew;
			if (ServerTaskManager.shouldLog)
				Common.d("[ServerTaskManager]: " + requestMethod + " : " + url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Configuration
			conn.setRequestMethod(requestMethod);
			conn.setDoInput(true);
			conn.setConnectTimeout(ServerTaskManager.connectTimeout);
			conn.setReadTimeout(ServerTaskManager.readTimeout);
			conn.setUseCaches(false);
			// Asks the server to close the socket after this one exchange instead of keeping it
			// alive.
			conn.setRequestProperty("Connection", "close");
			// Process header
			if (headers != null) {
				for (String key : headers.keySet()) {
					String value = headers.get(key);
					if (key != null && value != null) {
						conn.setRequestProperty(key, value);
					}
				}
			}
			// Process default header
			if (defaultHeaders != null) {
				// Applied after headers, so a default header replaces a per-request header with
				// the same name.
				for (String key : defaultHeaders.keySet()) {
					String value = defaultHeaders.get(key);
					if (key != null && value != null) {
						conn.setRequestProperty(key, value);
					}
				}
			}
			// PERFORMING POST
			if(shouldSetParamsInBodyUsingWww)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				if (ServerTaskManager.shouldLog)
					Common.d("[ServerTaskManager] Body: " + queryString);
				// No params and no query in the URL leave queryString null: the body is then empty.
				byte[] postDataBytes = (queryString != null ? queryString : "").getBytes(StandardCharsets.UTF_8);
				// Fixing the length lets the body stream with a known Content-Length, and it has
				// to happen before getOutputStream is called.
				conn.setFixedLengthStreamingMode(postDataBytes.length);
				try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
					os.write(postDataBytes);
					os.flush();
				}
			}
			
			// Get the response
			int responseCode = conn.getResponseCode();
			in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
			// Statuses of 400 and above are read from the error stream, which can be null when the
			// server sends no body; the status is still reported, with an empty response.
			if (in != null) {
				reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with '\n' and the result trimmed, so a body "ok\r\n"
					// becomes "ok".
					builder.append(line).append('\n');
				}
				code = String.valueOf(responseCode);
				response = builder.toString().trim();
			} else {
				code = String.valueOf(responseCode);
				response = "";
			}
		} catch (IOException e) {
			// An IOException after the connection object exists may still come with a status, so
			// the error body is read if there is one.
			if (conn != null) {
				// Try to read the error body of the failed request
				try {
					// If asking for the status throws again, the inner catch reports code "900"
					// with the exception's description.
					int responseCode = conn.getResponseCode();
					InputStream errorStream = conn.getErrorStream();
					if (errorStream == null) {
						code = String.valueOf(responseCode);
						response = "";
					} else {
						try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = errorReader.readLine()) != null) {
								builder.append(line).append('\n');
							}
							response = builder.toString().trim();
						}
						code = String.valueOf(responseCode);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					code = "900";
					response = buildExceptionResponse(ex);
				}
			} else {
				code = "900";
				response = buildExceptionResponse(e);
			}
		} catch (Exception e) {
			code = "900";
			response = buildExceptionResponse(e);
			Log.e("HttpRequestManager", "Request failed", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignored) {
				}
			}
			if (ServerTaskManager.shouldLog)
				Common.d("[ServerTaskManager]: Raw Response: " + code + "\n" + response);

			// Runs after cleanup on every path, so the handler gets one message per call.
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("CODE", code);
			bundle.putString("RESPONSE", response);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Builds a one-line description of a failure for the response field. For example, an
	 * IOException with message "timeout" and no cause gives "java.io.IOException: timeout". A
	 * cause appends " | cause=" followed by its class and message.
	 */
	private String buildExceptionResponse(Exception exception) {
		String type = exception.getClass().getName();
		String message = exception.getMessage();
		Throwable cause = exception.getCause();
		String causeSummary = "";
		if (cause != null) {
			causeSummary = " | cause=" + cause.getClass().getName()
					+ (cause.getMessage() != null ? ": " + cause.getMessage() : "");
		}
		return type + (message == null || message.isEmpty() ? "" : ": " + message) + causeSummary;
	}
	
	protected void processParams(String url, Map<String, String> params) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (String key : params.keySet()) {
			String value = params.get(key);
			try {
				builder.appendQueryParameter(key, value);
			} catch (Exception e) {
				Common.e("[ServerTaskManager] Failed to append param: " + key + " | " + params.get(key));
			}
		}
		queryString = builder.build().getEncodedQuery();
		urlNew = builder.build().toString();
	}
}
