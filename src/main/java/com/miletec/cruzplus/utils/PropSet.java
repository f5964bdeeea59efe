package com.miletec.cruzplus.utils;

import com.miletec.monstergauge.utils.JSONHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A string map whose text form is a JSON object, so it travels in intent extras and reads back
 * with loadPropSet.
 */
public class PropSet {

	private final LinkedHashMap<String, String> _props = new LinkedHashMap<String, String>();

	public PropSet append(String key, String value) {
		_props.put(key, value);
		return this;
	}

	public PropSet append(String key, int value) {
		return append(key, Integer.toString(value));
	}

	public String getProperty(String key) {
		return _props.get(key);
	}

	public String getProperty(String key, String def) {
		String value = _props.get(key);
		return value == null ? def : value;
	}

	public int getIntProperty(String key, int def) {
		try {
			return Integer.parseInt(_props.get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void clear() {
		_props.clear();
	}

	/**
	 * Replaces the content with the text's properties. A text cut before its closing brace is
	 * read as if it had one; text that is not a JSON object leaves the set empty.
	 */
	public void loadPropSet(String text) {
		clear();
		String source = text.trim();
		JSONObject jo = JSONHelper.silentCreateJSONObject(source.endsWith("}") ? source : source + "}");
		for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
			String key = keys.next();
			_props.put(key, jo.isNull(key) ? null : jo.optString(key));
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, String> e : _props.entrySet()) {
			jo.put(e.getKey(), e.getValue());
		}
		return jo;
	}

	@Override
	public String toString() {
		try {
			return toJSONObject().toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
