/*
 * Persists and restores the state of an MGaugeServiceTask through the default SharedPreferences,
 * keeping each part as an indented JSON string under a short key. The keys are "cfg", "s_user",
 * "s_vehicle", "s_oilprice", "trip0" to "trip2", "loc", "vd", "vp", "raw" and "odometer". Config
 * loading falls back to built-in defaults and patches the version and popup keys. The loaded
 * config in _cfgProp then drives getInvokeURL, which builds the server address for
 * invokeJSONMethod. The same helpers gather device and display facts into a JSONObject and start
 * the owning service in the foreground with a fixed-id notification.
 */
package com.miletec.monstergauge.serv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.JSONHelper;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonsterGaugeServiceTaskSupporter {

    /**
     * Log tag used when the foreground notification is started.
     */
    private static final String TAG = "MonsterGaugeServiceTaskSupporter";

    public static int CALLBACK_REQUEST_CODE_READ_PHONE_STATE = 1;

    /// 동기화된 서버 속성과 설정을 로컬에 저장
    public static void saveServerSyncedPropsWithCfgOnLocal(MGaugeServiceTask serviceTask) {


        // The task itself is passed as the Context here, while the device-vehicle methods use its
        // application context; both reach the same default preferences file.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(serviceTask);
        SharedPreferences.Editor editor = pref.edit();

        // "cfg" is the key createServCfgPropFromLocal reads, so renaming it on one side makes the
        // other fall back to defaults. commit() writes synchronously, so the values are stored
        // when this returns.
        editor.putString("cfg", JSONHelper.silentToString(serviceTask._cfgProp, 4));
        // The three server-synced objects are stored as indented JSON strings, so each key holds
        // the full object, not a diff.
        editor.putString("s_user", JSONHelper.silentToString(serviceTask._serverUserProp,4));
        editor.putString("s_vehicle", JSONHelper.silentToString(serviceTask._serverVehicleProp,4));
        editor.putString("s_oilprice", JSONHelper.silentToString(serviceTask._serverOilPriceProp,4));

        editor.commit();
    }


    /**
     * Empties the in-memory server-synced objects in place, so any other holder of the same
     * JSONObject references also sees them empty. The strings stored in preferences are left
     * untouched until the next save overwrites them.
     */
    public static void clearServerSyncedPropOnLocal(MGaugeServiceTask serviceTask) {
        clearJSONProperties(serviceTask._serverUserProp);
        clearJSONProperties(serviceTask._serverVehicleProp);
        clearJSONProperties(serviceTask._serverOilPriceProp);
    }


    public static void saveDeviceVehiclePropsOnLocal(MGaugeServiceTask serviceTask) {
        Context context = serviceTask.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // trip0, trip1 and trip2 map to the global, ignition and today trip objects;
        // loadDeviceVehiclePropsFromLocal and createCurrentTripPropsFromLocal read them back with
        // the same mapping.
        editor.putString("trip0", JSONHelper.silentToString(serviceTask._dataTripGlobalProp, 4));
        editor.putString("trip1", JSONHelper.silentToString(serviceTask._dataTripIgnitionProp, 4));
        editor.putString("trip2", JSONHelper.silentToString(serviceTask._dataTripTodayProp, 4));

        editor.putString("loc", JSONHelper.silentToString(serviceTask._dataLocationProp,4));
        editor.putString("vd", JSONHelper.silentToString(serviceTask._dataVehicleProp, 4));
        editor.putString("vp", JSONHelper.silentToString(serviceTask._dataVehicleProfileProp, 4));
        editor.putString("raw", JSONHelper.silentToString(serviceTask._dataVehicleRawData, 4));

        // commit() is synchronous, so all seven keys are on disk together when this method
        // returns.
        editor.commit();
    }


    /**
     * Clears the seven device-vehicle objects in place and leaves their stored copies as they are.
     */
    public static void clearDeviceVehicleProps(MGaugeServiceTask serviceTask) {
        clearJSONProperties(serviceTask._dataTripTodayProp);
        clearJSONProperties(serviceTask._dataTripGlobalProp);
        clearJSONProperties(serviceTask._dataTripIgnitionProp);
        clearJSONProperties(serviceTask._dataLocationProp);
        clearJSONProperties(serviceTask._dataVehicleProp);
        clearJSONProperties(serviceTask._dataVehicleProfileProp);
        clearJSONProperties(serviceTask._dataVehicleRawData);
    }


    public static void loadDeviceVehiclePropsFromLocal(MGaugeServiceTask serviceTask) {
        Context context = serviceTask.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key yields "{}", which parses to an empty object, so a fresh install loads
        // empty objects instead of failing.
        try {
            String s0 = pref.getString("trip0", "{}");
            String s1 = pref.getString("trip1", "{}");
            String s2 = pref.getString("trip2", "{}");
            String sLoc = pref.getString("loc", "{}");
            String sVd = pref.getString("vd", "{}");
            String sVp = pref.getString("vp", "{}");
            String sRaw = pref.getString("raw", "{}");

            // The data is copied into the existing objects instead of replacing the fields, so
            // references to them held elsewhere stay valid. A parse failure on any key stops the
            // remaining copies, and the objects copied before it keep their new data.
            JSONHelper.softCopy(serviceTask._dataTripGlobalProp, new JSONObject(s0));
            JSONHelper.softCopy(serviceTask._dataTripIgnitionProp, new JSONObject(s1));
            JSONHelper.softCopy(serviceTask._dataTripTodayProp, new JSONObject(s2));

            JSONHelper.softCopy(serviceTask._dataLocationProp, new JSONObject(sLoc));

            JSONHelper.softCopy(serviceTask._dataVehicleProp, new JSONObject(sVd));
            JSONHelper.softCopy(serviceTask._dataVehicleProfileProp, new JSONObject(sVp));
            JSONHelper.softCopy(serviceTask._dataVehicleRawData, new JSONObject(sRaw));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 디바이스 정보 시스템 정보 수집*/
    public static void setupStatusProps(Context cxt, JSONObject jo) {
        // getLine1Number can throw when the phone-state permission is missing. The inner catch
        // turns that into "sys.phonenumber_permission_ok" = 0 and lets the rest of the keys still
        // be filled.
        TelephonyManager tm = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            try {
                jo.put("sys.phonenumber", tm.getLine1Number());
                jo.put("sys.phonenumber_permission_ok", 1);     // 성공
            }
            catch (Exception e) {
                e.printStackTrace();
                jo.put("sys.phonenumber_permission_ok", 0); // 실패
            }

            // A JSONException from here on is swallowed by the outer catch, which leaves any keys
            // after the failing put unset.
            jo.put("sys.manufacturer", android.os.Build.MANUFACTURER);
            jo.put("sys.model", android.os.Build.MODEL);
            jo.put("sys.product", android.os.Build.PRODUCT);
            jo.put("sys.cpu_abi", android.os.Build.CPU_ABI);
            jo.put("sys.device", android.os.Build.DEVICE);
            jo.put("sys.board", android.os.Build.BOARD);

            jo.put("sys.ver.codename", android.os.Build.VERSION.CODENAME);
            jo.put("sys.ver.sdk", android.os.Build.VERSION.SDK_INT);
            jo.put("sys.ver.incremental", android.os.Build.VERSION.INCREMENTAL);
            jo.put("sys.ver.release", android.os.Build.VERSION.RELEASE);

            // 디스플레이 정보
            WindowManager wm = (WindowManager)cxt.getSystemService(Context.WINDOW_SERVICE);
            // Width and height come from the default display in pixels, as reported by the older
            // Display getters.
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            jo.put("display.width", width);
            jo.put("display.height", height);
        }
        catch (JSONException e) {
        }
    }

    /**
     * The odometer is stored as a long under its own key, apart from the JSON blobs.
     */
    public static void saveODO(Context cxt, long odo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("odometer", odo);
        editor.commit();
    }


    public static long readSavedODO(Context cxt) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
        // Returns -1 when no odometer has ever been saved, so callers can tell "never stored"
        // apart from a real reading.
        return pref.getLong("odometer", -1);
    }


    /// 기본 서비스 설정값을 채움
    private static void createDefaultServConfigProps(Context cxt, JSONObject jo) {
        String version;
        try {
            PackageManager pm = cxt.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(cxt.getPackageName(), 0);
            // The app's versionName becomes cfg.cfgver, which createServCfgPropFromLocal compares
            // later to detect an app upgrade.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // This is the same fallback createServCfgPropFromLocal uses, so its version comparison
            // stays consistent when the package lookup fails.
            version = "100";
        }

        try {
            // Only the cfg.* keys set here exist on a fresh config; other keys, such as the
            // cfg.url.* overrides that getInvokeURL checks, stay absent until set elsewhere.
            jo.put("cfg.interval_syncdata", 300);
            jo.put("interval_syncdata_onstop", 1000);

            jo.put("cfg.cfgver", version);
            jo.put("cfg.autoconnect", 1);
            jo.put("cfg.interval_locdata", 10000);
            jo.put("cfg.voice.enable", 1);
            jo.put("cfg.voice.type", 1);
            jo.put("cfg.voice.timing.startup", 0);
            jo.put("cfg.voice.out", 0);
            jo.put("cfg.adiag", 1);
            jo.put("cfg.query_addr", "api.gauge-service.example:9443");
            jo.put("cfg.posting_addr", "api.gauge-service.example:9443");
            jo.put("cfg.snd.type", 1);
            jo.put("cfg.snd.disconnected", 1);  // 장치 연결 해제
            jo.put("cfg.snd.connected", 1);     // 장치 연결
            jo.put("cfg.snd.test", 0);
            jo.put("cfg.fuelcutsnd.type", 0);

            jo.put("cfg.voice_esp.val", 1);
            jo.put("cfg.messaging.interval", 60000);    // 메시지 간격
            jo.put("cfg.popup.enable", 1);              // 팝업 표시 여부

            jo.put("cfg.authtype", "email");
            jo.put("cfg.gps.enable", 1);
            jo.put("cfg.gps.type", 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /// 로컬에 저장된 설정정보를 읽어서 serviceTask의 _cfgProp 개체로 구성함.
    /// 저장된 설정이 없거나 읽을 수 없으면 기본설정을 만들어 저장함
    public static void createServCfgPropFromLocal(MGaugeServiceTask serviceTask) {
        JSONObject jo = null;
        String version;

        // The version is read first because it is compared against the stored cfg.cfgver after
        // loading; a failed lookup uses "100", the same value the defaults get.
        try {
            PackageManager pm = serviceTask.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(serviceTask.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "100";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(serviceTask);

        try {
            String value =  pref.getString("cfg", null);
            // No stored config means a first run, so defaults are built and committed right away,
            // and the next call reads them back instead of rebuilding.
            if (value == null) {
                jo = new JSONObject();
                // 기본설정 채움
                createDefaultServConfigProps(serviceTask, jo);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("cfg", JSONHelper.silentToString(jo, 4));
                editor.commit();
            }
            else {
                try {
                    // A corrupt stored string is replaced by fresh defaults and overwritten in
                    // preferences, so the bad value is not parsed again on the next start.
                    jo = new JSONObject(value);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    jo = new JSONObject();
                    // 기본설정 채움
                    createDefaultServConfigProps(serviceTask, jo);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("cfg", JSONHelper.silentToString(jo, 4));
                    editor.commit();
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            // Any other failure leaves an empty config in memory only; the checks below still add
            // cfg.cfgver and cfg.popup.enable to it.
            jo = new JSONObject();
        }

        // On a version change only cfg.cfgver and cfg.voice.enable are reset, and every other
        // stored setting is kept. For example, a stored "1.2" with app version "1.3" becomes "1.3"
        // with voice enabled. This change stays in memory until
        // saveServerSyncedPropsWithCfgOnLocal writes "cfg" again.
        if (jo.optString("cfg.cfgver", null) == null || version.equals(jo.optString("cfg.cfgver")) == false) {
            // rebuild
            try {
                jo.put("cfg.cfgver", version);
                jo.put("cfg.voice.enable", 1);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Configs saved before this key existed get it added with value 1, so readers can rely on
        // it being present.
        if (jo.has("cfg.popup.enable") == false) {
            try {
                jo.put("cfg.popup.enable", 1);
            }
            catch (Exception e) {}
        }

        // 로컬 설정값 지정
        serviceTask._cfgProp = jo;
    }


    /// 현재 주행(운행) 속성을 읽어옴
    public static void createCurrentTripPropsFromLocal(MGaugeServiceTask serviceTask) {
        // Unlike loadDeviceVehiclePropsFromLocal, this replaces the four field objects outright
        // and has no "{}" fallback.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(serviceTask);

        try {
            String s0 = pref.getString("trip0", null);
            String s1 = pref.getString("trip1", null);
            String s2 = pref.getString("trip2", null);
            String sLoc = pref.getString("loc", null);

            // A missing key gives new JSONObject(null), which throws; the catch then leaves that
            // field and the ones after it with their previous objects, while earlier assignments
            // stay.
            serviceTask._dataTripGlobalProp = new JSONObject(s0);
            serviceTask._dataTripIgnitionProp = new JSONObject(s1);
            serviceTask._dataTripTodayProp = new JSONObject(s2);
            serviceTask._dataLocationProp = new JSONObject(sLoc);
        }
        catch (Exception e) {

        }
    }

    public static void clearJSONProperties(JSONObject jsonObject) {
        // Takes a snapshot of the key names first and then removes by name, so no live key
        // iterator is open while entries are removed. names() is null for an empty object, which
        // makes this a no-op.
        JSONArray names = jsonObject.names();
        if (names == null)
            return;


        int length = names.length();
        for (int i = 0; i < length; i ++) {
            try {
                jsonObject.remove(names.getString(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole content of des with soc's entries. Because des is cleared first, passing
     * the same object as both arguments leaves it empty.
     */
    public static void setJSONProperties(JSONObject des, JSONObject soc) {
        try {
            clearJSONProperties(des);

            Iterator<String> iterator = soc.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                des.put(key, soc.get(key));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges soc into des: matching keys are overwritten and keys only in des are kept. If a put
     * fails, the entries copied before it remain.
     */
    public static void updateJSONProperties(JSONObject des, JSONObject soc) {
        Iterator<String> iterator = soc.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                des.put(key, soc.get(key));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Every failure, including URL lookup and network or parse errors, comes out as
     * InvokeFailException with code 99 and the cause's message appended.
     */
    public static JSONObject invokeJSONMethod(MGaugeServiceTask serviceTask, String whichFun, JSONObject jsonObject) throws IOException, CZWebMethod.InvokeFailException {
        JSONObject jsonRet = null;
        try {
            String url = getInvokeURL(serviceTask, whichFun);
            jsonRet = CZWebMethodLib.invokeJSONMethod(url, whichFun, jsonObject);
        }
        catch (Throwable e) {
            throw new CZWebMethod.InvokeFailException(99, "invoke 오류 : " + e.getMessage());
        }

        return jsonRet;
    }

    ///
    /// 함수별 호출 주소를 구함 (설정에 별도 주소가 있으면 우선 사용)
    ///
    private static String getInvokeURL(MGaugeServiceTask serviceTask, String whichFun) {
        String sUrl = null;

        if (whichFun.equals("ps_trip")) {
           sUrl = serviceTask._cfgProp.optString("cfg.url.ps_trip", null);
           if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/psts.json.jsp";
        }
        else if (whichFun.equals("oilprice")) {
            sUrl = serviceTask._cfgProp.optString("cfg.url.oilprice", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/qrPrice.jsp";
        }
        else if (whichFun.equals("ps_dd")) {
            sUrl = serviceTask._cfgProp.optString("cfg.url.ps_dd", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/psdd.json.jsp";
        }
        else if (whichFun.equals("qr_inform")) {
            // qr_inform and ps_inform_confirm default to the same path and differ only in which
            // override key they check.
            sUrl = serviceTask._cfgProp.optString("cfg.url.qr_inform", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/qr_mainrecord.json.jsp";
        }
        else if (whichFun.equals("ps_inform_confirm")) {
            sUrl = serviceTask._cfgProp.optString("cfg.url.ps_inform_confirm", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/qr_mainrecord.json.jsp";
        }
        else if (whichFun.equals("notifyevt")) {
            sUrl = serviceTask._cfgProp.optString("cfg.url.notifyevt", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/pevt.json.jsp";
        }
        else if (whichFun.equals("qrodo")) {
            // The "qrodo" function reads its override from the cfg.url.qruser key.
            sUrl = serviceTask._cfgProp.optString("cfg.url.qruser", null);
            if (sUrl == null)
                sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/qruser.json.jsp";
        }
        else {
            // Any other function name gets the qrEtc.jsp path, and no per-function override is
            // checked for it.
            sUrl = "https://" + serviceTask._cfgProp.optString("cfg.query_addr", null) + "/v1/qrEtc.jsp";
        }

        return sUrl;
    }




    /**
     * A fixed id means each call replaces the one foreground notification instead of adding
     * another.
     */
    private static final int MONSTERGAUGE_NOTI_ID = 12345;
    private static void showNotification(Service service, int smallIcon, String sTitle, String orgStatus, String summaryText) {
        Context cxt = service.getApplicationContext();
        NotificationCompat.Builder noti = null;

        // From Android O a notification needs a channel; creating a channel with an existing id
        // does not duplicate it, so calling this repeatedly is harmless. IMPORTANCE_MIN keeps the
        // notification low in the shade.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)cxt.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "monstergaugeService";
            String channelName = "몬스터게이지서비스";
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            noti = new NotificationCompat.Builder(cxt, channelId);
        }
        else {
            noti = new NotificationCompat.Builder(cxt);
        }



        Intent intent = new Intent();
        intent.setComponent(new ComponentName(cxt.getPackageName(), "com.miletec.monstergauge.ScrMainActivity"));
        // SINGLE_TOP with CLEAR_TOP brings an existing main activity to the front instead of
        // stacking a new one, and FLAG_UPDATE_CURRENT reuses the same request-code-0
        // PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        noti.setContentIntent(pIntent)
            .setSmallIcon(smallIcon)
            .setWhen(System.currentTimeMillis());

        // The inbox style shows orgStatus as its single line under sTitle, with summaryText below
        // it.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .addLine(orgStatus)
                .setBigContentTitle(sTitle)
                .setSummaryText(summaryText);

        noti.setStyle(inboxStyle);
        // startForeground both posts the notification and promotes the service, so the service
        // must call this itself.
        service.startForeground(MONSTERGAUGE_NOTI_ID, noti.build());
    }


    public static void startForegroundWithNotification(Service service, int smallIcon, String sTitle, String orgStatus, String summaryText) {
        Log.e(TAG, String.format("start foreground service %s with notification", summaryText));
        showNotification(service, smallIcon, sTitle, orgStatus, summaryText);
    }
}
