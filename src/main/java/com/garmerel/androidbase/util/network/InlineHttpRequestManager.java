/*
 * Performs HTTP requests synchronously and returns the result in a Bundle with "CODE" and
 * "RESPONSE" keys instead of posting it to a Handler. performRequest first calls processParams to
 * build the encoded query and the full URL. The two flags then choose whether the query goes in
 * the URL or in a form body, and the method reads either the normal or the error stream.
 * performUpload instead builds a multipart POST with the Apache HttpClient, sending each param as
 * a text part plus an optional file part. The code and response fields hold the last
 * performRequest result.
 */
package com.garmerel.androidbase.util.network;

import android.net.Uri;
import android.os.Bundle;

import com.garmerel.androidbase.util.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class InlineHttpRequestManager {

	public HashMap<String, String> headers;
	
	/**
	 * These three fields set the part name, filename and content type of the file part in
	 * performUpload; by default they describe a JPEG photo.
	 */
	public String file_param = "photo";
	public String file_name = "photo.jpg";
	public String file_type = "image/jpeg";
	
	public String queryString;
	public String urlNew;
	public String code;
	public String response;
	public boolean shouldSetParamsInUrl = false;
	public boolean shouldSetParamsInBodyUsingWww = false;
	
	/**
	 * Blocks the calling thread until the whole exchange has finished.
	 */
	public Bundle performRequest(String url, Map<String, String> params, String requestMethod) {
		HttpURLConnection conn = null;
		try {
			try {
				// Create URL connection
				processParams(url, params);
				if(shouldSetParamsInUrl)
					url = urlNew;
				// Logs on every call, without checking ServerTaskManager.shouldLog.
				Common.d("[InlineHttpRequestManager]: " + requestMethod + " : " + url);
				conn = (HttpURLConnection) new URL(url).openConnection();
				
				// Configuration
				conn.setRequestMethod(requestMethod);
				conn.setDoInput(true);
				// Shares its timeouts with the handler-based requests through ServerTaskManager's
				// static settings.
				conn.setConnectTimeout(ServerTaskManager.connectTimeout);
				conn.setReadTimeout(ServerTaskManager.readTimeout);
				// Process header
				if (headers != null) {
					for (String key : headers.keySet()) {
						String value = headers.get(key);
						// Header values are passed through as given, with no null filtering and no
						// default headers added.
						conn.setRequestProperty(key, value);
					}
				}
				// PERFORMING POST
				if(shouldSetParamsInBodyUsingWww)
				{
					conn.setDoOutput(true);
					DataOutputStream outputStream = new DataOutputStream (conn.getOutputStream());
					
					Common.d("[InlineHttpRequestManager] Body: " + queryString);
					
					// writeBytes writes the low byte of each char. The encoded query is plain
					// ASCII, so each char maps to one byte. A null queryString (no params, no query)
					// sends an empty body.
					outputStream.writeBytes(queryString != null ? queryString : "");
					outputStream.flush();
					outputStream.close();
				}
				
				// Get the response
				InputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder builder = new StringBuilder();

				String l;
				while ((l = r.readLine()) != null) {
					// Each line keeps a trailing '\n' and the text is not trimmed; bytes are
					// decoded with the platform default charset.
					builder.append(l).append("\n");
				}

				response = builder.toString();
				code = conn.getResponseCode() + "";

				r.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				try {
					// Reads the error body with the same loop; if this step fails as well, code
					// "900" and the exception message are reported.
					InputStream in = new BufferedInputStream(conn.getErrorStream());
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder builder = new StringBuilder();

					String l;
					while ((l = r.readLine()) != null) {
						builder.append(l).append("\n");
					}

					response = builder.toString();
					code = conn.getResponseCode() + "";

					r.close();
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					code = "900";
					response = ex.getMessage();
				}
				conn.disconnect();
			}
		}
		finally {
			Common.d("[InlineHttpRequestManager]: Raw Response: " + code + "\n" + response);
			Bundle bundle = new Bundle();
			bundle.putString("CODE", code);
			bundle.putString("RESPONSE", response);
			// Returning from finally means the caller always receives a Bundle, since it discards
			// any exception still in flight from the blocks above.
			return bundle;
		}
	}
	
	/**
	 * Appends each param to url's existing query and keeps both the encoded query and the full
	 * URL; params must not be null, and a param that fails to append is logged and skipped.
	 */
	protected void processParams(String url, Map<String, String> params) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (String key : params.keySet()) {
			String value = params.get(key);
			try {
				builder.appendQueryParameter(key, value);
			} catch (Exception e) {
				Common.e("[InlineHttpRequestManager] Failed to append param: " + key + " | " + params.get(key));
			}
		}
		queryString = builder.build().getEncodedQuery();
		urlNew = builder.build().toString();
	}
	
	/*
	 * upload photo and/or other parameters
	 */
	public Bundle performUpload(String url, Map<String, String> params, Uri file) {
		// Uses fixed timeouts of 60 seconds to connect and 5 minutes waiting for data, independent
		// of ServerTaskManager's settings.
		Bundle bundle = new Bundle();
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 5 * 60 * 1000);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		
		MultipartEntity reqEntity;
		try {
			 reqEntity = new MultipartEntity();
	         
	         for(String key: params.keySet())
	         {
	        	 String value = params.get(key);
	        	 // Each value becomes a UTF-8 text part under its key.
	        	 reqEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
	         }
	        
	        if(file != null)
			{
	        	// The Uri's path is used as a file system path, so it must name a readable local
	        	// file.
	        	File f = new File(file.getPath());
				FileBody fileBody = new FileBody(f, ContentType.create(file_type), file_name);
				reqEntity.addPart(file_param, fileBody);
			}
	         
	         httppost.setEntity(reqEntity);
	         
	         HttpResponse httpResponse = httpclient.execute(httppost);
	         BufferedReader r = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
	         
	         String line = null;
	         StringBuilder builder = new StringBuilder();

	         while ((line = r.readLine()) != null) {
	             // Lines are joined with nothing between them, so newlines in the reply are
	             // dropped.
	             builder.append(line);
	         }
	         r.close();

	         String response = builder.toString();
	         String code = httpResponse.getStatusLine().getStatusCode() + "";
	         
	 		Common.d("CODE: " + code);
			Common.d("RESPONSE: " + response);
			bundle.putString("CODE", code);
			bundle.putString("RESPONSE", response);
			return bundle;
		} catch (Exception e) {
			Common.e(e);
			// Any failure here, from building a part to executing the request, is reported as
			// "500" with a fixed message, unlike performRequest's "900".
			bundle.putString("CODE", "500");
			bundle.putString("RESPONSE", "Network Error");
			return bundle;
		} finally {
			// Closes the client's connections, read or not.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
