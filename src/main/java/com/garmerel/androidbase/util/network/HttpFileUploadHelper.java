package com.garmerel.androidbase.util.network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.garmerel.androidbase.util.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Blocking multipart POST, to be run off the main thread. The body is built with httpmime and sent
 * over HttpURLConnection with the same timeouts and default headers as HttpRequestManager. Like
 * it, the result is reported by posting one message to handler, with a bundle holding "CODE" and
 * "RESPONSE".
 */
public class HttpFileUploadHelper {

	public ServerTaskListener handler;
	/** The default headers as they were when the task started, as HttpRequestManager takes them. */
	public HashMap<String, String> defaultHeaders;

	/**
	 * Name of the multipart field the file is sent under, its file name and its content type.
	 */
	public String file_param = "photo";
	public String file_name = "photo.jpg";
	public String file_type = "image/jpeg";

	public HttpFileUploadHelper(ServerTaskListener handler) {
		this.handler = handler;
	}

	/**
	 * Every param goes as a UTF-8 text part. The file is read from the Uri's path, so it must
	 * name a local file. Code "900" means no HTTP status could be obtained.
	 */
	public void performUpload(String url, HashMap<String, String> params, Uri file) {
		String code;
		String response;
		HttpURLConnection conn = null;
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType textType = ContentType.create("text/plain", StandardCharsets.UTF_8);
			if (params != null) {
				for (String key : params.keySet()) {
					String value = params.get(key);
					if (key != null && value != null) {
						builder.addTextBody(key, value, textType);
					}
				}
			}
			if (file != null) {
				File f = new File(file.getPath());
				builder.addBinaryBody(file_param, f, ContentType.create(file_type), file_name);
			}
			HttpEntity entity = builder.build();

			if (ServerTaskManager.shouldLog)
				Common.d("[HttpFileUploadHelper]: POST : " + url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(ServerTaskManager.connectTimeout);
			conn.setReadTimeout(ServerTaskManager.readTimeout);
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "close");
			if (defaultHeaders != null) {
				for (String key : defaultHeaders.keySet()) {
					String value = defaultHeaders.get(key);
					if (key != null && value != null) {
						conn.setRequestProperty(key, value);
					}
				}
			}
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			long length = entity.getContentLength();
			if (length >= 0) {
				conn.setFixedLengthStreamingMode(length);
			} else {
				conn.setChunkedStreamingMode(0);
			}
			try (OutputStream os = conn.getOutputStream()) {
				entity.writeTo(os);
				os.flush();
			}

			int responseCode = conn.getResponseCode();
			InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
			StringBuilder body = new StringBuilder();
			if (in != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						body.append(line).append('\n');
					}
				}
			}
			code = String.valueOf(responseCode);
			response = body.toString().trim();
		} catch (Exception e) {
			Common.e(e);
			code = "900";
			response = e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		if (ServerTaskManager.shouldLog)
			Common.d("[HttpFileUploadHelper]: Raw Response: " + code + "\n" + response);

		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("CODE", code);
		bundle.putString("RESPONSE", response);
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
