/*
 * Posts a JSON request with HttpLib.requestSimpleHttpPost and returns the parsed reply, turning
 * failures into an InvokeFailException with one of the local INVOKE_FAILCODE values. Every
 * overload ends in invokeJSONMethod(url, jo, params), which adds ver when absent, builds optional
 * client properties from params, follows a redirect field by resending the same request, and
 * rejects replies without rescode. When params is null or holds no "key=value" pair, HttpLib runs
 * with its default connect timeout.
 */
package com.miletec.monstergauge.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class InvokeUtils {

	/**
	 * Fixed at -268435455, -268435454 and -268435453, below any server rescode.
	 */
	public static int INVOKE_FAILCODE_BADFORMAT = -1 * (1 << 28) + 1;

	public static int INVOKE_FAILCODE_COMMIOERR = -1 * (1 << 28) + 2;

	public static int INVOKE_FAILCODE_ETC = -1 * (1 << 28) + 3;

	private static final boolean _trace = false;

	public static String makeURL(String baseurl, String url) {
		if (baseurl == null || url == null) {
			return null;
		}
		if (url.toLowerCase().startsWith(baseurl.toLowerCase())) {
			return url;
		} else {
			return baseurl + url;
		}
	}

	/**
	 * Adds reqid to jo itself, so the caller's object is changed; an exception from put is
	 * ignored.
	 */
	public static JSONObject invokeJSONMethod(String url, String reqid, JSONObject jo) throws InvokeFailException {
		try {
			jo.put("reqid", reqid);
		} catch (Exception e) {
		}
		return invokeJSONMethod(url, jo);
	}

	public static JSONObject invokeJSONMethod(String url, JSONObject jo) throws InvokeFailException {
		return invokeJSONMethod(url, jo, (String) null);
	}

	public static JSONObject invokeJSONMethod(String url, JSONObject jo, int connectionTimeoutMillis) throws InvokeFailException {
		return invokeJSONMethod(url, jo, "socket.timeout=" + connectionTimeoutMillis);
	}

	/**
	 * Sets the JSON version to JN1.1 when the request has none.
	 * 
	 * @param url
	 * @param jo
	 * @param params
	 * @return
	 * @throws InvokeFailException
	 */
	public static JSONObject invokeJSONMethod(String url, JSONObject jo, String params) throws InvokeFailException {
		String r = null;
		try {
			if (!jo.has("ver")) {
				jo.put("ver", "JN1.1");
			}
			if (params != null) {
				java.util.Properties p = new Properties();
				String[] ps = params.split(";");
				// "socket.timeout=3000" yields one property, and a piece without "=" is skipped.
				for (int i = 0; ps != null && i < ps.length; i++) {
					int idx = ps[i].indexOf("=");
					if (idx >= 0) {
						p.put(ps[i].substring(0, idx), ps[i].substring(idx + 1));
					}
				}
				r = HttpLib.requestSimpleHttpPost(url, jo.toString(), p.size() == 0 ? null : p, null);
			} else {
				r = HttpLib.requestSimpleHttpPost(url, jo.toString(), null, null);
			}
			JSONObject joRes = new JSONObject(r);
			if (joRes.has("redirect")) {
				// The redirected call gets no params, so it uses the default timeout, and a reply
				// that redirects again is followed in turn.
				return invokeJSONMethod(joRes.getString("redirect"), jo);
			}
			if (!joRes.has("rescode")) {
				throw new InvokeFailException(INVOKE_FAILCODE_BADFORMAT, "bad format (no rescode/resdesc)");
			}
			return joRes;
		} catch (JSONException jsonex) {
			throw new InvokeFailException(INVOKE_FAILCODE_BADFORMAT, jsonex.getMessage(), jsonex);
		} catch (InvokeFailException ife) {
			throw ife;
		} catch (Throwable thr) {
			// Failures other than JSON ones are sorted here: non-IO throwables give ETC, IO ones
			// give COMMIOERR, and a ConnectException gets a fixed message.
			if (!(thr instanceof IOException)) {
				throw new InvokeFailException(INVOKE_FAILCODE_ETC, "RunningProblem:" + thr.getMessage(), thr);
			} else {
				if (thr instanceof ConnectException) {
					throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "CommProblem: Offline or IDManager problem. please contact to developer", thr);
				} else {
					throw new InvokeFailException(INVOKE_FAILCODE_COMMIOERR, "CommProblem:" + thr.getMessage(), thr);
				}
			}
		}
	}

	/**
	 * Carries an error code next to the message, and subclasses also use it for server rescode
	 * values; toString prints "code:<n>/msg:<m>".
	 */
	public static class InvokeFailException extends Exception {

		private static final long serialVersionUID = -3684179326218769650L;

		private int _errCode;
		private String _errMsg;

		public InvokeFailException(int errcode, String errmsg) {
			super(errmsg);
			_errCode = errcode;
			_errMsg = errmsg;
		}

		public InvokeFailException(int errcode, String errmsg, Throwable cause) {
			super(errmsg, cause);
			_errCode = errcode;
			_errMsg = errmsg;
		}

		public int getErrCode() {
			return _errCode;
		}

		public String getErrMsg() {
			return _errMsg;
		}

		@Override
		public String toString() {
			return "code:" + _errCode + "/msg:" + _errMsg;
		}

	}

}
