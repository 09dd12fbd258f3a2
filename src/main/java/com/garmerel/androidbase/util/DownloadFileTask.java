package com.garmerel.androidbase.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background Async Task to download file
 */
public abstract class DownloadFileTask extends AsyncTask<String, Integer, String> {
	
	protected void download(String fileUrl, String destPath) throws Exception {
		Common.d("DownloadFileTask Starts");
		// Bytes are written to a .tmp file first, so destPath only receives a complete download.
		String tempPath = destPath + ".tmp";
		File tempFile = new File(tempPath);
		if(tempFile.exists())
			tempFile.delete();
		
        int count;
        URL url = new URL(fileUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        // this will be useful so that you can show a tipical 0-100% progress bar
        int lengthOfFile = connection.getContentLength();
        // download the file; the streams are closed also when the read or the write fails
        try (InputStream input = new BufferedInputStream(url.openStream());
             OutputStream output = new FileOutputStream(tempPath)) {
            byte data[] = new byte[1024];
            // Kept as long so total * 100 stays exact for large files. For example, 512 of 2048 bytes
            // reports 25.
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int) ((total * 100) / lengthOfFile));
                // writing data to file
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
        }
        // The file is renamed only when the byte count matches the reported length. An unknown
        // length (-1) or a short read deletes the temp file.
        if(lengthOfFile == tempFile.length())
        	tempFile.renameTo(new File(destPath));
        else
        	tempFile.delete();
        Common.d("DownloadFileTask Finish");
	}
}
