/*
 * Converts bytes to hex text and hex text to bytes or chars; hexStringToBytesArray fills a
 * 256-byte scratch array via copyHexStringToBytesArray and trims it to the count returned.
 */
package com.miletec.monstergauge.utils;

import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class ByteArrayHelper {

	/**
	 * Null or empty input gives null; {0x0a, (byte)0xff} gives "0a ff" with spacing on and "0aff"
	 * with it off.
	 */
	public static String bytesToHexString(byte[] bytes, boolean seperatingSpace){
		if(bytes == null || bytes.length == 0){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if(i != 0 && seperatingSpace){
				sb.append(" ");
			}
			// Masking keeps each value in 0..255, so every byte prints as exactly two digits.
			sb.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
	
	public static String hexStringToASCString(String hex, boolean spaceIncludedString)
	{
		// Each space-separated token is one hex code turned into a char: "41 42" gives "A B" with
		// spacing kept or "AB" without, and no tokens gives null.
		StringTokenizer st = new StringTokenizer(hex, " ");
		StringBuilder sb = new StringBuilder();
		int c = 0;
		try {
			while (st.hasMoreTokens()) {
				String hexdata = st.nextToken();
				if (c != 0 && spaceIncludedString) {
					sb.append(" ");
				}
				sb.append((char) Integer.parseInt(hexdata, 16));
				c++;
			}
			if (c == 0) {
				return null;
			}
			return sb.toString();
		} finally {
			sb.setLength(0);
		}
	}

	public static byte[] hexStringToBytesArray(String hex, boolean spaceIncludedString)
	{
		if(hex==null){
			return null;
		}
		// Past 256 parsed bytes, the buffer's put throws BufferOverflowException.
		byte[] m=new byte[256];
		int l=copyHexStringToBytesArray(m, hex, spaceIncludedString);
		if(l==0){
			return null;
		}
		byte[] r=new byte[l];
		System.arraycopy(m, 0, r, 0, l);
		return r;
	}

	public static int copyHexStringToBytesArray(byte[] b, String hex, boolean spaceIncludedString)
	{
		if(hex==null){
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(b);
		if (spaceIncludedString) {
			StringTokenizer st = new StringTokenizer(hex, " ");
			int c = 0;
			while (st.hasMoreTokens()) {
				bb.put((byte) Integer.parseInt(st.nextToken(), 16));
				c++;
			}
			return c;
		} else {
			int len = hex.length();
			// Two digits make one byte, so "1f" gives (1<<4)+15 = 31; an odd length fails at
			// charAt(i+1) and is rethrown as IllegalArgumentException.
			for (int i = 0; i < len; i += 2) {
				try {
					bb.put((byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
							.digit(hex.charAt(i + 1), 16)));
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
			return (len / 2);
		}
	}

}
