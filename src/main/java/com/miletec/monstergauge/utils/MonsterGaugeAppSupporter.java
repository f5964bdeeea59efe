/*
 * Support routines linking the app to a companion background service and to its HTTPS query host.
 * Ranking data and extra config properties are fetched through InvokeUtils.invokeJSONMethod, using
 * URLs built from MonsterGaugeApplication.QUERYHOST. startService picks which installed package
 * hosts the service and resolves an explicit service intent for it through
 * queryExplicitServiceIntent and findExplicitServiceIntent. The remaining wrappers turn typed
 * calls into ICruzplusService.JSONFunRequest calls, each with its own function code and argument
 * array, and parse the JSON text replies.
 */
package com.miletec.monstergauge.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.MonsterGaugeApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonsterGaugeAppSupporter {
	/**
	 * Function codes passed as the first argument of JSONFunRequest by the wrappers below, one per
	 * operation.
	 */
	private static final int JFUNCODE_PUTSYNCEDSTRSTRINGVALUE = 0x80;
	private static final int JFUNCODE_PUTSYNCEDSTRINTVALUE = 0x81;
	private static final int JFUNCODE_PUTSYNCEDSTRJSONVALUE = 0x84;
	private static final int JFUNCODE_REMOVE_CFGVALUE = 0x82;
	private static final int JFUNCODE_SAVE_CFG = 0x83;
	private static final int JFUNCODE_GETSYNCEDPROPERTIES = 0x86;
	private static final int JFUNCODE_BACKENDAPP_REQUEST = 0x9a;

	public final static String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService";
	public final static String mgservice_action_name = "com.miletec.monstergauge.serv.IMonsterGaugeService";
	public static final String PKGNAME_CRUZPLUS = "com.miletec.cruzplus";
	public static final String PKGNAME_CARCLOUD = "com.miletec.carcloud";
	public static final String PKGNAME_MONSTERGAUGE = "com.miletec.monstergauge";

	/**
	 * Sent as the mgver field when downloading extra config properties.
	 */
	public static final int MONSTERGAUGE_CFG_VERSION = 102;

	public final static String CFGDOWNLOAD_URL = "https://"
			+ MonsterGaugeApplication.QUERYHOST + "/v1/qrprop.json.jsp";

	public final static String QUERY_RANKING_URL = "https://"
			+ MonsterGaugeApplication.QUERYHOST + "/v1/qrranking.json.jsp";

	public static void attachDbgNameTag(Context context, View axisViewName,
			String ctxName) {
	}

	/**
	 * Posts the session and vehicle id with method ranking0, then copies five required fields plus
	 * up to three optional records into a new object. A missing required field makes getInt or
	 * getString throw. That error, like any request failure, is caught, and the method returns
	 * null.
	 */
	public static JSONObject queryFuelEffiencyRanking(String session,
			String vehId) {
		JSONObject param = new JSONObject();
		try {
			param.put("usersession", session).put("vehicleid", vehId);
			JSONObject ret = InvokeUtils.invokeJSONMethod(QUERY_RANKING_URL,
					"ranking0", param);
			JSONObject result = new JSONObject()
					.put("total", ret.getInt("total"))
					.put("nextsdate", ret.getString("nextsdate"))
					.put("nextedate", ret.getString("nextedate"))
					.put("startdate", ret.getString("startdate"))
					.put("enddate", ret.getString("enddate"));
			if (ret.has("top_record")) {
				result.put("top_record", ret.getJSONObject("top_record"));
			}
			if (ret.has("my_record")) {
				result.put("my_record", ret.getJSONObject("my_record"));
			}
			if (ret.has("my_today_record")) {
				result.put("my_today_record", ret.getJSONObject("my_today_record"));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * InvokeFailException is rethrown so callers can tell a failed invocation apart from other
	 * errors, which return false. session is sent only when non-null. The reply is merged into
	 * save through updateJSONProperties, overwriting shared keys.
	 */
	public static boolean downloadMGExtraConfigProperties(String session,
			String vehId, JSONObject save) throws InvokeUtils.InvokeFailException {
		JSONObject param = new JSONObject();
		try {
			if (session != null) {
				param.put("usersession", session);
			}
			param.put("vehicleid", vehId);
			param.put("from", "mg").put("mgver", MONSTERGAUGE_CFG_VERSION);
			JSONObject prop = InvokeUtils.invokeJSONMethod(CFGDOWNLOAD_URL,
					"qrexprop", param);
			updateJSONProperties(save, prop);
			return true;
		} catch (InvokeUtils.InvokeFailException e) {
			throw e;
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isCruzplusInstalled(Context ctx) {
		if (AppHelper.isPackageInstalled(ctx, PKGNAME_CRUZPLUS)) {
			return true;
		}
		return false;
	}

	/**
	 * Same merge as JSONHelper.leftJoin: the first failing key ends the loop, and keys already
	 * copied stay in save.
	 */
	public static void updateJSONProperties(JSONObject save, JSONObject prop) {
		Iterator<String> keys = prop.keys();
		try {
			while (keys.hasNext()) {
				String keyName = keys.next();
				save.put(keyName, prop.get(keyName));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Converts the services that answer an implicit intent into explicit intents, one per match,
	 * each with its component set from the package and class name. No match returns null rather
	 * than an empty array.
	 */
	public static Intent[] queryExplicitServiceIntent(Context ctx,
			Intent mandatoryIntent) {
		PackageManager PM = ctx.getPackageManager();
		List<ResolveInfo> matchList = PM.queryIntentServices(mandatoryIntent,
				0);
		if (matchList == null)
			return null;

		Intent ret[] = null;
		int sz = 0;
		if ((sz = matchList.size()) == 0)
			return null;
		ArrayList<Intent> repath = new ArrayList<Intent>();
		try {
			for (int t = 0; t < sz; t++) {
				ResolveInfo info = matchList.get(t);
				String packageName = info.serviceInfo.packageName;
				String className = info.serviceInfo.name;
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, className));
				repath.add(intent);
			}
			ret = new Intent[repath.size()];
			repath.toArray(ret);
		} finally {
			repath.clear();
			matchList.clear();
		}
		return ret;
	}

	/**
	 * Returns the first explicit intent whose component belongs to pkgName, or null if there is
	 * none. pkgName must be non-null.
	 */
	public static Intent findExplicitServiceIntent(Context ctx,
			final Intent mandatoryIntent, String pkgName) {
		Intent[] set = queryExplicitServiceIntent(ctx, mandatoryIntent);
		if (set == null)
			return null;
		for (int t = 0; t < set.length; t++) {
			if (pkgName.equals(set[t].getComponent().getPackageName()))
				return set[t];
		}
		return null;
	}

	/**
	 * Prefers the market: scheme when some installed activity can open it. Otherwise it falls back
	 * to the web store address for the same package.
	 */
	public static String getGooglePlayStoreURL(Context ctx, String packageName) {
		PackageManager mgr = ctx.getPackageManager();
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent openGooglePlay = new Intent(Intent.ACTION_VIEW).setData(uri);
		if(openGooglePlay.resolveActivity(mgr) != null) {
			return "market://details?id=" + packageName;
		}
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public static boolean canDrawOverlays(Context ctx) {
		// Settings.canDrawOverlays exists from API level 23 on, so earlier versions report true.
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.canDrawOverlays(ctx) == true) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Chooses the host package in a fixed order: PKGNAME_CARCLOUD, then PKGNAME_CRUZPLUS, then
	 * this app itself. This app uses mgservice_action_name instead of service_action_name. extra,
	 * when given, travels as intent extras.
	 */
	public static void startService(Context ctx, Bundle extra) {
		boolean cruzplusInstalled = false;
		String targetPkgName = null;
		if (AppHelper.isPackageInstalled(ctx, PKGNAME_CARCLOUD)) {
			targetPkgName = PKGNAME_CARCLOUD;
			cruzplusInstalled = true;
		} else if (AppHelper.isPackageInstalled(ctx, PKGNAME_CRUZPLUS)) {
			targetPkgName = PKGNAME_CRUZPLUS;
			cruzplusInstalled = true;
		} else {
			targetPkgName = PKGNAME_MONSTERGAUGE;
			cruzplusInstalled = false;
		}
		if (cruzplusInstalled == true) {
			Intent intent = findExplicitServiceIntent(ctx, new Intent(
							MonsterGaugeAppSupporter.service_action_name),
					targetPkgName);
			// Nothing starts when the chosen package exposes no service for the action.
			if (intent == null)
				return;
			try {
				if (extra != null)
					intent.putExtras(extra);
				ctx.startService(intent);
			} catch (IllegalStateException pex) {
				if (targetPkgName.equals(PKGNAME_CARCLOUD)) {
					Log.e("monstergauge", "Service IllegalStateException -> so restartService");
					Intent i = new Intent();
					i.setClassName(targetPkgName,
							"com.miletec.carcloud.serv.CarCloudRestartService");
					// Resolving the class-named intent checks that the restart service exists in
					// that package before it is started.
					i = findExplicitServiceIntent(ctx, i, targetPkgName);
					if (i == null)
						return;
					if (extra != null)
						i.putExtras(extra);
					ctx.startService(i);
				}
			}
		} else {
			Intent intent = findExplicitServiceIntent(ctx, new Intent(
					MonsterGaugeAppSupporter.mgservice_action_name),
			targetPkgName);
			if (extra != null)
				intent.putExtras(extra);
			ctx.startService(intent);
		}
	}

	/**
	 * Returns the retdata object of the reply, or null when the reply is null, lacks retdata or
	 * fails to parse, since a parse failure yields an empty object.
	 */
	public static JSONObject getSyncedServerProperties(ICruzplusService cs,
			String usession) throws RemoteException {
		String resData = null;
		JSONObject ret = null;
		JSONObject jretobj = null;

		resData = cs.JSONFunRequest(JFUNCODE_GETSYNCEDPROPERTIES, 0, 0,
				usession, null);
		if (resData != null) {
			jretobj = JSONHelper.silentCreateJSONObject(resData);
			if (jretobj.has("retdata")) {
				ret = jretobj.optJSONObject("retdata");
			}
		}
		return ret;

	}

	/**
	 * The argument array is [key, value], with the int sent as its decimal text, e.g. 42 becomes
	 * "42".
	 */
	public static void putSyncedServerIntProperty(ICruzplusService cs,
			String session, String key, int val) throws RemoteException {
		String[] carr = new String[2];
		carr[0] = key;
		carr[1] = Integer.toString(val);
		cs.JSONFunRequest(JFUNCODE_PUTSYNCEDSTRINTVALUE, 0, 0, session,
				carr);
	}

	public static void putSyncedServerStringProperty(ICruzplusService cs,
			String session, String key, String val) throws RemoteException {
		String[] carr = new String[2];
		carr[0] = key;
		carr[1] = val;
		cs.JSONFunRequest(JFUNCODE_PUTSYNCEDSTRSTRINGVALUE, 0, 0,
				session, carr);
	}

	/**
	 * The JSON value is sent serialized as text in the second slot.
	 */
	public static void putSyncedServerJSONProperty(ICruzplusService cs,
			String session, String key, JSONObject val) throws RemoteException {
		String[] carr = new String[2];
		carr[0] = key;
		carr[1] = val.toString();
		cs.JSONFunRequest(JFUNCODE_PUTSYNCEDSTRJSONVALUE, 0, 0, session,
				carr);
	}

	/**
	 * The key goes in the slot that the other calls use for the session string.
	 */
	public static void removeCfgValue(ICruzplusService cs, String key)
			throws RemoteException {
		cs.JSONFunRequest(JFUNCODE_REMOVE_CFGVALUE, 0, 0, key, null);
	}

	public static void saveCfg(ICruzplusService cs) throws RemoteException {
		cs.JSONFunRequest(JFUNCODE_SAVE_CFG, 0, 0, null, null);
	}

	/**
	 * The argument array is sent only when cbid or objarg is set, as [cbid, serialized objarg],
	 * and either slot may be null. pid goes in the second parameter. A null reply gives null;
	 * otherwise parseJSONFunObjType may raise RemoteException.
	 */
	public static JSONObject runBackendAppFun(ICruzplusService cs,
			String backendAppPkg, int pid, String cbid, JSONObject objarg)
			throws RemoteException {
		String jsonStr = null;
		String[] carr = null;

		if (cbid != null || objarg != null) {
			carr = new String[2];
			carr[0] = cbid;
			carr[1] = objarg == null ? null : objarg.toString();
		}
		jsonStr = cs.JSONFunRequest(JFUNCODE_BACKENDAPP_REQUEST, pid, 0,
				backendAppPkg, carr);
		if (jsonStr == null)
			return null;
		return parseJSONFunObjType(jsonStr);
	}

	/**
	 * Maps replies onto RemoteException so callers handle one exception type. An errcode field
	 * gives "code:errdesc", e.g. errcode 3 with errdesc "busy" gives "3:busy", and a non-integer
	 * errcode becomes -1. A type other than "object" is rejected, including a missing one, which
	 * is read as "none". Text that is not JSON is reported with the parser's message. A valid
	 * object reply without retdata returns null.
	 */
	private static JSONObject parseJSONFunObjType(String msg)
			throws RemoteException {
		if (msg == null)
			return null;
		try {
			JSONObject jobj = new JSONObject(msg);
			if (jobj.has("errcode")) {
				int errCode = jobj.optInt("errcode", -1);
				throw new RemoteException(errCode + ":"
						+ jobj.optString("errdesc"));
			}

			if (!jobj.optString("type", "none").equals("object")) {
				throw new RemoteException(
						String.format(
								"format error: bad return format (expect object but %s)",
								jobj.optString("type", "none")));
			}

			if (jobj.has("retdata") == false) {
				return null;
			}
			return jobj.optJSONObject("retdata");
		} catch (JSONException jex) {
			throw new RemoteException("remote format error: not json format ("
					+ jex.toString() + ")");
		}
	}
}
