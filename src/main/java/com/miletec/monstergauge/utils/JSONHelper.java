/*
 * Static helpers over org.json objects and arrays: finding elements by a field value, reading and
 * writing dotted paths, copying, clearing, and join-style merges of one collection's records into
 * another. Lookups and the by-key joins share one equality rule, valueEquals, and each by-key join
 * uses findJSONObject to pick the first reference record whose key field matches. Helpers prefixed
 * silent catch JSONException, print its stack trace and fall back to a default instead of
 * throwing. No state is kept between calls, and callers' objects are changed in place.
 */
package com.miletec.monstergauge.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Compares each element by the string optString returns for it and stops at the first match,
	 * so a null key matches nothing and missing elements read as null and are skipped.
	 */
	public static boolean containString(JSONArray queryArg, String key) {
		int max = queryArg.length();
		if (key == null)
			return false;
		for (int t = 0; t < max; t++) {
			if (key.equals(queryArg.optString(t, null)))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first element, in array order, that is a JSONObject holding keyFieldStr with a
	 * value equal to value under valueEquals. Non-object elements are skipped, and a null argument
	 * or no match gives null. Example: for [{"id":"a"},{"id":"b"}] with key "id" and value "b",
	 * the second object is returned.
	 */
	public static JSONObject findJSONObject(JSONArray sets, String keyFieldStr,
			Object value) {
		int max = 0;
		JSONObject tempObj = null;

		if (sets == null || value == null || keyFieldStr == null)
			return null;

		max = sets.length();
		for (int t = 0; t < max; t++) {
			tempObj = sets.optJSONObject(t);
			if (tempObj == null)
				continue;
			Object fieldVal = tempObj.opt(keyFieldStr);
			if (fieldVal == null)
				continue;
			if (tempObj.has(keyFieldStr) == true) {
				if (valueEquals(value, fieldVal) == true)
					return tempObj;
			}
		}
		return null;
	}

	public static boolean hasJSONObject(JSONArray sets, String keyFieldStr,
			Object value) {
		return findJSONObject(sets, keyFieldStr, value) != null;
	}

	public static boolean hasJSONObject(List<JSONObject> sets,
			String keyFieldStr, Object value) {
		return findJSONObject(sets, keyFieldStr, value) != null;
	}

	/**
	 * Two nulls are equal, and a single null is not. For String, Integer, Long and Double, dst is
	 * cast to src's class, so dst must be of that same class. Numbers compare by primitive value,
	 * e.g. Integer 5 and Integer 5 are equal through intValue. Any other type falls back to
	 * equals.
	 */
	public static boolean valueEquals(Object src, Object dst) {
		if (src == null || dst == null) {
			if (src == null && dst == null)
				return true;
			else
				return false;
		}
		if (src instanceof String) {
			if (((String) src).equals((String) dst))
				return true;
			else
				return false;
		} else if (src instanceof Integer) {
			if (((Integer) src).intValue() == ((Integer) dst).intValue())
				return true;
			else
				return false;

		} else if (src instanceof Long) {
			if (((Long) src).longValue() == ((Long) dst).longValue())
				return true;
			else
				return false;
		} else if (src instanceof Double) {
			if (((Double) src).doubleValue() == ((Double) dst).doubleValue())
				return true;
			else
				return false;
		}

		if (src.equals(dst))
			return true;
		else
			return false;
	}

	/**
	 * Same search as the JSONArray overload, but over a List, skipping null entries.
	 */
	public static JSONObject findJSONObject(List<JSONObject> sets,
			String keyFieldStr, Object value) {
		int max = 0;
		JSONObject tempObj = null;

		if (sets == null || value == null || keyFieldStr == null)
			return null;
		max = sets.size();
		for (int t = 0; t < max; t++) {
			tempObj = sets.get(t);
			if (tempObj == null)
				continue;
			Object fieldVal = tempObj.opt(keyFieldStr);
			if (fieldVal == null)
				continue;
			if (tempObj.has(keyFieldStr) == true) {
				if (valueEquals(value, fieldVal) == true)
					return tempObj;
			}
		}
		return null;
	}

	/**
	 * Collects every match in list order. The result list is only created on the first match, so
	 * no match, like a null argument, returns null rather than an empty list.
	 */
	public static List<JSONObject> findAllJSONObject(List<JSONObject> sets,
			String keyFieldStr, Object value) {
		int max = 0;
		JSONObject tempObj = null;
		List<JSONObject> ret = null;

		if (sets == null || value == null || keyFieldStr == null)
			return null;
		max = sets.size();
		for (int t = 0; t < max; t++) {
			tempObj = sets.get(t);
			if (tempObj == null)
				continue;
			Object fieldVal = tempObj.opt(keyFieldStr);
			if (fieldVal == null)
				continue;
			if (tempObj.has(keyFieldStr) == true) {
				if (valueEquals(value, fieldVal) == true) {
					if (ret == null) {
						ret = new ArrayList<>();
					}
					ret.add(tempObj);
				}
			}
		}
		return ret;
	}

	/**
	 * Same as {@link #domainOpt(JSONObject, String)}.
	 * 
	 * @param target
	 *            source json object
	 * @param domain
	 *            domain format key.
	 * @return target domain value.
	 */
	@Deprecated
	public static Object findValuebyDomain(final JSONObject target, String domain) {
		return domainOpt(target, domain);
	}

	/**
	 * Walks a dot-separated path one key at a time, e.g. "a.b" on {"a":{"b":3}} gives 3. It
	 * returns null when a key is missing, or when a non-object value is reached with tokens still
	 * left, so "a.b.c" there gives null. StringTokenizer skips empty tokens, so "a..b" reads like
	 * "a.b", and a path with no tokens returns target itself.
	 */
	public static Object domainOpt(final JSONObject target, String domain) {
		if (domain == null)
			return null;
		StringTokenizer tokener = new StringTokenizer(domain, ".");
		Object current = target;
		String key = null;
		while (current != null && tokener.hasMoreTokens()) {
			if (current instanceof JSONObject) {
				key = tokener.nextToken();
				current = ((JSONObject) current).opt(key);
			} else {
				return null;
			}
		}
		return current;
	}

	/**
	 * Writes put at the end of a dot-separated path. A new JSONObject is created for each missing
	 * intermediate key, and it replaces any intermediate value that is not an object. Example:
	 * domainPut({}, "a.b", 1) leaves {"a":{"b":1}}. The domain needs at least one token, because
	 * the first nextToken has no guard. The return value is whatever put returns on the innermost
	 * object.
	 */
	public static Object domainPut(final JSONObject target, String domain,
			Object put) throws JSONException {
		if (domain == null)
			return null;

		StringTokenizer tokener = new StringTokenizer(domain, ".");
		JSONObject current = target;
		Object next = null;
		String key = null;
		while (true) {
			key = tokener.nextToken();
			next = current.opt(key);
			// The last token is written after the loop, so intermediate objects are created only
			// for the tokens before it.
			if (!tokener.hasMoreTokens())
				break;
			if (next == null || !(next instanceof JSONObject)) {
				next = new JSONObject();
				current.put(key, next);
			}
			current = (JSONObject) next;
		}
		return current.put(key, put);
	}

	/**
	 * On a parse failure an empty object is returned, so callers cannot tell bad input apart from
	 * an empty document.
	 */
	public static JSONObject silentCreateJSONObject(String context) {
		try {
			return new JSONObject(context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public static void silentDomainPut(final JSONObject target, String domain,
			Object value) {
		try {
			domainPut(target, domain, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when serialization fails.
	 */
	public static String silentToString(JSONObject target, int indentFactor) {
		try {
			return target.toString(indentFactor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Always returns a new array, which is empty for a null or empty list.
	 */
	public static JSONArray toJSONArray(List<?> array) {
		JSONArray ret = new JSONArray();
		if (array == null || array.size() == 0)
			return ret;
		putToJSONArray(ret, array);
		return ret;
	}

	/**
	 * Appends each list element, in order, after whatever target already holds, and returns the
	 * same target.
	 */
	public static JSONArray putToJSONArray(JSONArray target, List<?> array) {
		for (int t = 0; t < array.size(); t++) {
			target.put(array.get(t));
		}
		return target;
	}

	/**
	 * Nested objects and arrays are copied by serializing and reparsing them, so later changes to
	 * src's nested containers do not reach dst. Other values are put as they are. Keys found only
	 * in dst are kept, and shared keys take src's value. A key that fails to copy is reported and
	 * skipped.
	 */
	public static void hardCopy(JSONObject dst, JSONObject src) {
		if (src == null)
			return;
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String keyStr = keys.next();
			try {
				Object val = src.opt(keyStr);
				if (val instanceof JSONObject) {
					dst.put(keyStr, new JSONObject(((JSONObject) val)
							.toString()));
				} else if (val instanceof JSONArray) {
					dst.put(keyStr, new JSONArray(((JSONArray) val).toString()));
				} else {
					dst.put(keyStr, val);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shallow version of hardCopy: nested containers end up shared between src and dst.
	 */
	public static void softCopy(JSONObject dst, JSONObject src) {
		if (src == null)
			return;
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String keyStr = keys.next();
			try {
				Object retObj = src.opt(keyStr);
				dst.put(keyStr, retObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes from the last index down, so the indices not yet visited stay valid. Nested
	 * containers are emptied first, which also empties them for any other holder of the same
	 * references.
	 */
	private static void clearJSONArray(JSONArray array) {
		for (int t = 0, sz = array.length(); t < sz; t++) {
			int idx = sz - t - 1;
			Object val = array.opt(idx);
			if (val instanceof JSONObject) {
				clearTree((JSONObject) val);
			} else if (val instanceof JSONArray) {
				clearJSONArray((JSONArray) val);
			}
			array.remove(idx);
		}
	}

	/**
	 * Removes every key through the key iterator, after recursively emptying nested objects and
	 * arrays.
	 */
	public static void clearTree(JSONObject dst) {
		Iterator<String> keys = dst.keys();
		while (keys.hasNext()) {
			Object val = dst.opt(keys.next());
			if (val instanceof JSONObject) {
				clearTree((JSONObject) val);
			} else if (val instanceof JSONArray) {
				clearJSONArray((JSONArray) val);
			}
			keys.remove();
		}
	}

	/**
	 * Removes only the top-level keys, leaving nested values intact wherever else they are
	 * referenced.
	 */
	public static void clear(JSONObject dst) {
		Iterator<String> keys = dst.keys();
		while (keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	/**
	 * putOpt does nothing when the key or the value is null.
	 */
	public static void silentPut(JSONObject target, String key, Object val) {
		try {
			target.putOpt(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left join
	 */
	public static void leftJoinByStringKey(JSONArray target,
			JSONArray reference, String referenceKey) {
		if (target == null)
			throw new NullPointerException("target can't be null");
		if (reference == null)
			return;
		// For each target element, reads referenceKey as a string and finds the first reference
		// object with the same value there. All of that object's fields are then shallow-copied
		// onto the element, overwriting shared keys. Because the search value is a String, the
		// reference field is compared through the String branch of valueEquals.
		for (int t = 0; t < target.length(); t++) {
			JSONObject curFrom = target.optJSONObject(t);
			// optString with a null fallback turns a missing key into null, and that element is
			// skipped unchanged.
			String keyId = curFrom.optString(referenceKey, null);
			if (keyId == null)
				continue;
			JSONObject retJSON = JSONHelper.findJSONObject(reference,
					referenceKey, keyId);
			if (retJSON == null)
				continue;
			softCopy(curFrom, retJSON);
		}
	}

	/**
	 * Left join
	 */
	public static void leftJoinByStringKey(List<JSONObject> target,
			JSONArray reference, String referenceKey) {
		if (target == null)
			throw new NullPointerException("target can't be null");
		if (reference == null)
			return;
		// Same join as the JSONArray overload, over a List of target records.
		for (int t = 0; t < target.size(); t++) {
			JSONObject curFrom = target.get(t);
			String keyId = curFrom.optString(referenceKey, null);
			if (keyId == null)
				continue;
			JSONObject retJSON = JSONHelper.findJSONObject(reference,
					referenceKey, keyId);
			if (retJSON == null)
				continue;
			softCopy(curFrom, retJSON);
		}
	}

	/**
	 * Left join as sibling mode
	 */
	public static void leftSiblingJoinByStringKey(List<JSONObject> target,
			JSONArray reference, String referenceKey, String targetKey,
			String[] returnKeys) {
		if (target == null)
			throw new NullPointerException("target can't be null");
		if (reference == null)
			return;
		// Copies only the returnKeys fields of the matched record. They are nested as a new object
		// under targetKey when it is set, and otherwise merged flat into the element. Failures
		// while putting are ignored, so one bad record does not stop the rest.
		for (int t = 0; t < target.size(); t++) {
			JSONObject curFrom = target.get(t);
			String keyId = curFrom.optString(referenceKey, null);
			if (keyId == null)
				continue;
			JSONObject retJSON = JSONHelper.findJSONObject(reference,
					referenceKey, keyId);
			if (retJSON == null)
				continue;
			try {
				if (targetKey != null) {
					curFrom.put(targetKey, newJSONObject(retJSON, returnKeys));
				} else {
					softCopy(curFrom, newJSONObject(retJSON, returnKeys));
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Left join as sibling mode
	 */
	public static void leftSiblingJoinByStringKey(List<JSONObject> target,
			List<JSONObject> reference, String referenceKey, String targetKey,
			String[] returnKeys) {
		if (target == null)
			throw new NullPointerException("target can't be null");
		if (reference == null)
			return;
		// Same as the overload above, with the reference records held in a List.
		for (JSONObject curFrom : target) {
			String keyId = curFrom.optString(referenceKey, null);
			if (keyId == null)
				continue;
			JSONObject retJSON = JSONHelper.findJSONObject(reference,
					referenceKey, keyId);
			if (retJSON == null)
				continue;
			try {
				if (targetKey != null) {
					curFrom.put(targetKey, newJSONObject(retJSON, returnKeys));
				} else {
					softCopy(curFrom, newJSONObject(retJSON, returnKeys));
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Create specified JSONObdect contains filter key
	 */
	public static JSONObject newJSONObject(JSONObject src, String[] filterKeys) {
		JSONObject ret = new JSONObject();

		if (filterKeys == null || src == null)
			return ret;
		// Builds a shallow filtered copy. Null names and keys absent from src are skipped, so keys
		// ["a","z"] on {"a":1,"b":2} give {"a":1}. Null inputs give an empty object.
		for (int t = 0; t < filterKeys.length; t++) {
			if (filterKeys[t] == null)
				continue;
			try {
				Object clearValue = src.opt(filterKeys[t]);
				if (clearValue != null)
					ret.put(filterKeys[t], clearValue);
			} catch (Exception e) {

			}
		}
		return ret;
	}

	/**
	 * Left join
	 */
	public static void leftJoin(JSONObject dst, JSONObject source) {
		// Copies every key of source into dst, overwriting shared keys. Unlike softCopy, the first
		// failure ends the loop, and keys already copied stay in place.
		if (dst == null || source == null)
			return;

		Iterator<String> keys = source.keys();
		try {
			while (keys.hasNext()) {
				String keyName = keys.next();
				dst.put(keyName, source.get(keyName));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
