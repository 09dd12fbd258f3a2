/*
 * Reads a text asset into one string line by line, and closes the reader whether or not reading
 * fails.
 */
package com.garmerel.androidbase.util;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetsHelper {
	
	/**
	 * Each line gets a trailing '\n', so "a\nb" returns "a\nb\n"; any IOException, including a
	 * missing asset, returns an empty string.
	 */
	public static String readXML(Resources res, String filename){
		
	    BufferedReader in = null;
	    try {
	        in = new BufferedReader(new InputStreamReader(res.getAssets().open(filename)));
	        String line; 
	        StringBuilder buffer = new StringBuilder();
	        while ((line = in.readLine()) != null) {
	            buffer.append(line).append('\n');
	        }
	        return buffer.toString();
	    } catch (IOException e) {
	        return "";
	    } finally {
	        // Runs after both returns; in stays null when opening the asset failed.
	        closeStream(in);
	    }
	}
	
	/**
	 * Closes the specified stream.
	 *
	 * @param stream The stream to close.
	 */
	private static void closeStream(Closeable stream) {
	    if (stream != null) {
	        try {
	            stream.close();
	        } catch (IOException e) {
	            // Ignore
	        }
	    }
	}
}
