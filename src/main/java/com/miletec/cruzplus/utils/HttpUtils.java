package com.miletec.cruzplus.utils;

import com.miletec.cruzplus.rsync.RsyncServantDeprecated;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpUtils {

	/**
	 * GETs the URL and returns the body; any status but 200 is an IOException.
	 */
	public static String requestSimpleHttpGet(String url) throws IOException {
		StringBuffer body = new StringBuffer();
		int status = RsyncServantDeprecated.sendHttpGet(url, body);
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("bad res: " + status);
		}
		return body.toString();
	}
}
