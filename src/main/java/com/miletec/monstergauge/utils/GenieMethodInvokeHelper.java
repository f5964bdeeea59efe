/*
 * Wraps InvokeUtils calls so that any reply whose rescode is not 0 becomes a
 * GenieMethodInvokeError carrying that rescode and resdesc, while local InvokeFailExceptions are
 * rewrapped with their code and message kept. A rescode that is not numeric reads as -1 and so
 * also fails.
 */
package com.miletec.monstergauge.utils;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
@Deprecated
public class GenieMethodInvokeHelper {

	@Deprecated
	public static JSONObject invokeJSONMethod(String url, JSONObject jo)
			throws GenieMethodInvokeError {
		try {
			JSONObject o = InvokeUtils.invokeJSONMethod(url, jo);
			int rc = o.optInt("rescode", -1);
			if (rc != 0) {
				throw new GenieMethodInvokeError(rc, o.optString("resdesc"));
			}
			return o;
		} catch (InvokeUtils.InvokeFailException e) {
			throw new GenieMethodInvokeError(e);
		}

	}

	@Deprecated
	public static JSONObject invokeJSONMethod(String url, JSONObject jo, int connectionTimeoutMillis ) 
			throws GenieMethodInvokeError{
		try{
			// Same checks as above, with the timeout passed down as a socket.timeout parameter.
			JSONObject o = InvokeUtils.invokeJSONMethod(url, jo, connectionTimeoutMillis);
			int rc = o.optInt("rescode", -1);
			if (rc != 0) {
				throw new GenieMethodInvokeError(rc, o.optString("resdesc"));
			}
			return o;
		} catch (InvokeUtils.InvokeFailException e) {
			throw new GenieMethodInvokeError(e);
		}
	}
	
	@Deprecated
	public static class GenieMethodInvokeError extends InvokeUtils.InvokeFailException {
		
		/**
		 * Server rescode values a reply may carry; errors built from a local InvokeFailException
		 * keep its negative INVOKE_FAILCODE code instead.
		 */
		public static final int ERRCODE_NO = 0;
		public static final int ERRCODE_SERVERDISABLED = 1;
		public static final int ERRCODE_BADREQUESTFORMAT = 2;
		public static final int ERRCODE_UNSUPPORT_VERSION = 3;
		public static final int ERRCODE_FAILTOAUTHORIZE = 4;
		public static final int ERRCODE_BADUSERSESSION = 5;
		public static final int ERRCODE_SERVER_RUNTIME_ERR = 6;
		public static final int ERRCODE_BADREQID = 8;
		public static final int ERRCODE_BADVEHICLEID = 9;
		public static final int ERRCODE_UNKNOWN = 99;
		
		/**
		 * Copies code and message from the wrapped exception and keeps it as the cause.
		 */
		public GenieMethodInvokeError(InvokeUtils.InvokeFailException ife){
			super(ife.getErrCode(), ife.getErrMsg(), ife);
		}
		
		public GenieMethodInvokeError(int errcode, String errmsg){
			super(errcode, errmsg);
		}
		
		public GenieMethodInvokeError(int errcode, String errmsg, Throwable cause){
			super(errcode, errmsg, cause);
		}
		
	}
	
}
