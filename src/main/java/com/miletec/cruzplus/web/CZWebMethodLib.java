package com.miletec.cruzplus.web;

import com.miletec.cruzplus.utils.PropSet;
import com.miletec.monstergauge.utils.InvokeUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON web methods: the request is one JSON object with its reqid, POSTed as the body; the answer
 * is a JSON object with a rescode. A "redirect" answer is followed.
 */
public class CZWebMethodLib {

	/**
	 * Named in the throws clauses of the callers; redirects are followed, not thrown.
	 */
	public static class RedirectException extends Exception {

		private static final long serialVersionUID = 1L;
	}

	public static JSONObject invokeJSONMethod(String url, String reqid, JSONObject request) throws CZWebMethod.InvokeFailException {
		try {
			return InvokeUtils.invokeJSONMethod(url, reqid, request);
		} catch (InvokeUtils.InvokeFailException e) {
			throw new CZWebMethod.InvokeFailException(e.getErrCode(), e.getErrMsg());
		}
	}

	/**
	 * Asks methodID for a list: params and usersession are the request's fields, clientParams
	 * (such as "socket.timeout=5000") tunes the connection. The answer's "list" array fills
	 * results, one PropSet per record. A rescode other than 0 fails.
	 */
	public static void invokeListMethod(String url, String methodID, String usersession, PropSet params, String clientParams, List<PropSet> results) throws CZWebMethod.InvokeFailException {
		results.clear();
		try {
			JSONObject request = params == null ? new JSONObject() : params.toJSONObject();
			request.put("reqid", methodID);
			if (usersession != null) {
				request.put("usersession", usersession);
			}
			JSONObject response = InvokeUtils.invokeJSONMethod(url, request, clientParams);
			if (response.optInt("rescode", -1) != 0) {
				throw new CZWebMethod.InvokeFailException(response.optInt("rescode", -1), response.optString("resdesc"));
			}
			JSONArray list = response.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				PropSet record = new PropSet();
				record.loadPropSet(list.getJSONObject(i).toString());
				results.add(record);
			}
		} catch (JSONException e) {
			throw new CZWebMethod.InvokeFailException(InvokeUtils.INVOKE_FAILCODE_BADFORMAT, e.getMessage());
		} catch (InvokeUtils.InvokeFailException e) {
			throw new CZWebMethod.InvokeFailException(e.getErrCode(), e.getErrMsg());
		}
	}
}
