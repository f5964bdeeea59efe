package com.miletec.monstergauge.utils;

import com.miletec.cruzplus.utils.HttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class HttpUtil {

	/**
	 * GETs the URL with the object's fields as its URL-encoded query.
	 */
	public static String sendHttpGetRequest(String url, JSONObject params) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			sb.append(separator).append(URLEncoder.encode(key, "UTF-8"))
					.append('=').append(URLEncoder.encode(params.optString(key), "UTF-8"));
			separator = '&';
		}
		return HttpUtils.requestSimpleHttpGet(sb.toString());
	}

	/**
	 * POSTs the object's JSON text and returns the body.
	 */
	public static String sendHttpPostRequest(String url, JSONObject body) throws IOException {
		return HttpLib.requestSimpleHttpPost(url, body.toString(), null, null);
	}
}
