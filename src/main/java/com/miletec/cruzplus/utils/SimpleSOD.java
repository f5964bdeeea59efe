package com.miletec.cruzplus.utils;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Line reading for the remote-support console.
 */
public class SimpleSOD {

	/**
	 * Reads one line into buf (cleared first) and returns it, or null at the end of the stream.
	 */
	public static String readLine(StringBuffer buf, BufferedReader reader) throws IOException {
		buf.setLength(0);
		String line = reader.readLine();
		if (line != null) {
			buf.append(line);
		}
		return line;
	}
}
