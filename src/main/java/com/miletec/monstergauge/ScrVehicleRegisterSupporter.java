/*
 * Builds JSON requests for the vehicle service's account, login and vehicle endpoints, and adds
 * local helpers for device version, time-zone offset and random tokens. The v2 methods read the
 * host from the background service's "cfg.query_addr" setting, send through
 * GenieMethodInvokeHelper, and turn RemoteException and invoke errors into IOException.
 * requestVehicles takes a ready URL instead. The older login methods post to a fixed URL built
 * from MonsterGaugeApplication.QUERYHOST and store the returned user, oil price and first vehicle
 * in the service as synced properties. The GMT offset is computed once and cached in static
 * fields.
 */
package com.miletec.monstergauge;

import android.os.RemoteException;
import android.util.Base64;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrVehicleRegisterSupporter {
    /**
     * Used only by the older login methods; the v2 methods build their URL from the service
     * configuration at call time.
     */
    public static final String loginURL_Monstergauge = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/login.json.jsp";
    public static final String postURL_Monstergauge = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/psmgauge.json.jsp";

    /**
     * While sta.temp_connect equals 1, returns sta.devver directly; otherwise it parses the
     * profile's "ver" entry. A missing entry yields 100, a non-numeric one throws
     * NumberFormatException, and a RemoteException yields 0.
     */
    public static int getDeviceVer(ICruzplusService service) {
        try {
            int isTemp = service.getStaIntProperty("sta.temp_connect");
            if (isTemp == 1) {
                return service.getStaIntProperty("sta.devver");
            } else {
                String tmp = service.getVehicleProperty("vprofile", "ver");
                if (tmp == null) {
                    return 100;
                } else {
                    return Integer.parseInt(tmp);
                }
            }
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * resdata.success decides the result: 0 returns true and 8 returns false. Any other code, or a
     * missing resdata, throws IOException. Email and name are fixed placeholders; only id,
     * password and phone come from the caller.
     */
    public static boolean register_user_v2(ICruzplusService service, String id, String passwd, String phone_number) throws IOException {
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("reqid", "reguser").put("params", new JSONObject().put("userid", id).put("userpasswd", passwd).put("useremail", "@mgauge").put("username", "@monstergauge").put("usertel", phone_number).put("code", "+82"));
        } catch (JSONException e) {
        }

        JSONObject jsonRes = null;
        try {
            String serv_addr = "https://" + service.getCfgStringProperty("cfg.query_addr") + "/v21/account.json.jsp";
            jsonRes = GenieMethodInvokeHelper.invokeJSONMethod(serv_addr, jsonReq);
            JSONObject resdata = jsonRes.optJSONObject("resdata");
            if (resdata == null) {
                throw new IOException("no response from server");
            } else {
                if (resdata.optInt("success") == 0) {
                    return true;
                } else if (resdata.optInt("success") == 8) {
                    return false;
                } else {
                    throw new IOException("unknown error");
                }
            }
        } catch (RemoteException e) {
            throw new IOException("no response from background");
        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError genieMethodInvokeError) {
            throw new IOException("invoke fail exception: "+genieMethodInvokeError.getMessage());
        }
    }

    /**
     * Asks for login, oilprice, servcfg and servspec in one call and returns the whole reply
     * unchecked, so callers must look for server errors themselves.
     */
    public static JSONObject login_v2(ICruzplusService service, String id, String passwd, String pushToken) throws IOException {
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("reqid", "login,oilprice,servcfg,servspec").put("params", new JSONObject().put("id", id).put("passwd", passwd).put("new_push_token", pushToken));
        } catch (JSONException e) {
        }

        try {
            String serv_addr = "https://" + service.getCfgStringProperty("cfg.query_addr") + "/v21/login.json.jsp";
            return GenieMethodInvokeHelper.invokeJSONMethod(serv_addr, jsonReq);
        } catch (RemoteException e) {
            throw new IOException("bad background service status");
        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError err) {
            throw new IOException("bad server response:"+err.getMessage());
        }
    }

    /**
     * queryAddr is used as the full endpoint URL. Any exception, including runtime ones, is
     * rethrown as IOException prefixed "server error:".
     */
    public static JSONObject requestVehicles(String queryAddr, String userSession) throws IOException {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("reqid", "accessible,vehicles").put("params", new JSONObject().put("usersession", userSession));
        } catch (JSONException e) {
        }

        try {
            return GenieMethodInvokeHelper.invokeJSONMethod(queryAddr, jsonRequest);
        } catch (Exception e) {
            throw new IOException("server error:"+e.getMessage());
        }
    }


    @Deprecated public static void login_v2_BySessionKey(ICruzplusService ipc, String session_key) throws JSONException, CZWebMethodLib.RedirectException, RemoteException, CZWebMethod.InvokeFailException {
        JSONObject jsonReq = new JSONObject();
        jsonReq.put("id", "@session").put("passwd", "(empty)").put("usersession", session_key);

        JSONObject jsonRet = CZWebMethodLib.invokeJSONMethod(loginURL_Monstergauge, "login,oilprice,vehicles", jsonReq);

        JSONObject oilprice = jsonRet.getJSONObject("oilprice");
        JSONArray vehicles = jsonRet.getJSONArray("vehicles");
        JSONObject user = jsonRet.getJSONObject("user");
        JSONObject vehicle = vehicles.getJSONObject(0);

        ipc.setSyncedServerProperties("user", user.toString());
        ipc.setSyncedServerProperties("oilprice", oilprice.toString());
        ipc.setSyncedServerProperties("vehicle", vehicle.toString());
        ipc.requestService(10, null);
    }


    /**
     * Same flow as the session-key login, but sends the caller's id and password.
     */
    @Deprecated public static void login(ICruzplusService ipc, String userid, String userpassword) throws JSONException, CZWebMethodLib.RedirectException, RemoteException, CZWebMethod.InvokeFailException {
        JSONObject jsonReq = new JSONObject();
        jsonReq.put("id", userid).put("passwd", userpassword);

        JSONObject jsonRet = CZWebMethodLib.invokeJSONMethod(loginURL_Monstergauge, "login,oilprice,vehicles", jsonReq);

        JSONObject oilprice = jsonRet.getJSONObject("oilprice");
        JSONArray vehicles = jsonRet.getJSONArray("vehicles");
        JSONObject user = jsonRet.getJSONObject("user");
        JSONObject vehicle = vehicles.getJSONObject(0);

        ipc.setSyncedServerProperties("user", user.toString());
        ipc.setSyncedServerProperties("oilprice", oilprice.toString());
        ipc.setSyncedServerProperties("vehicle", vehicle.toString());
        ipc.requestService(10, null);
    }

    /**
     * Same request and effects as login_v2_BySessionKey.
     */
    @Deprecated public static void loginBySessionKey(ICruzplusService ipc, String session_key) throws JSONException, CZWebMethodLib.RedirectException, RemoteException, CZWebMethod.InvokeFailException {
        JSONObject jsonReq = new JSONObject();
        jsonReq.put("id", "@session").put("passwd", "(empty)").put("usersession", session_key);

        JSONObject jsonRet = CZWebMethodLib.invokeJSONMethod(loginURL_Monstergauge, "login,oilprice,vehicles", jsonReq);

        JSONObject oilprice = jsonRet.getJSONObject("oilprice");
        JSONArray vehicles = jsonRet.getJSONArray("vehicles");
        JSONObject user = jsonRet.getJSONObject("user");
        JSONObject vehicle = vehicles.getJSONObject(0);

        ipc.setSyncedServerProperties("user", user.toString());
        ipc.setSyncedServerProperties("oilprice", oilprice.toString());
        ipc.setSyncedServerProperties("vehicle", vehicle.toString());
        ipc.requestService(10, null);
    }

    /**
     * vinfo's dp0 must contain ver, serial, dname and csid, since getString throws when one is
     * missing; cpodo and odowt default to 0. A missing phone number is sent as an empty string.
     * The reply is discarded, so success shows only as no exception.
     */
    @Deprecated public static void regUserAndVehicleV1(ICruzplusService ipc, String userid, String userpassword, String mac, String vlid, String vpCode, String vehicle_name, String accessid, String vin, JSONObject vinfo) throws JSONException, RemoteException, CZWebMethodLib.RedirectException, CZWebMethod.InvokeFailException {
        JSONObject dp0 = vinfo.optJSONObject("dp0");
        String sim_id = ipc.getStaStringProperty("sys.phonenumber");
        JSONObject regvehicle_param = new JSONObject("{}");
        regvehicle_param.put("devver", dp0.getString("ver"));
        regvehicle_param.put("devserial", dp0.getString("serial"));
        regvehicle_param.put("devname", dp0.getString("dname"));
        regvehicle_param.put("cpodo", dp0.optLong("cpodo", 0));
        regvehicle_param.put("devaddr", mac);
        regvehicle_param.put("base_mileage", 0);
        regvehicle_param.put("vlid", vlid);
        regvehicle_param.put("accessid", accessid);
        regvehicle_param.put("vehiclename", vehicle_name);
        regvehicle_param.put("vcsid", dp0.getString("csid"));
        regvehicle_param.put("vodowt", dp0.optInt("odowt", 0));
        regvehicle_param.put("vin", vin);
        regvehicle_param.put("vnote", vinfo);

        JSONObject jsonReq = new JSONObject("{}");
        jsonReq.put("userid", userid).put("userpasswd", userpassword).put("username", "@monstergauge").put("useremail", "@mgauge").put("usertel", sim_id == null ? "" : sim_id).put("vpcode", vpCode).put("regvehicle_param", regvehicle_param);

        CZWebMethodLib.invokeJSONMethod(postURL_Monstergauge, "reguservehicle", jsonReq);
    }

    /**
     * Set by the first getGMTOffset call; after that the cached value is returned even if the time
     * zone changes.
     */
    private static boolean _gmtOffsetTaken = false;
    private static double _gmtOffset;

    /**
     * getRawOffset excludes daylight saving. Integer division to seconds comes first, so half
     * hours survive: 32400000 ms gives 9.0 and 19800000 ms gives 5.5.
     */
    public static double getGMTOffset() {
        if (!_gmtOffsetTaken) {
            _gmtOffsetTaken = true;
            GregorianCalendar calendar = new GregorianCalendar();
            TimeZone mTimeZone = calendar.getTimeZone();
            int mGMTOffset = mTimeZone.getRawOffset();
            _gmtOffset = ((double) (mGMTOffset / 1000)) / 60 / 60;
        }
        return _gmtOffset;
    }


    /**
     * Base64 DEFAULT output ends with a line break, so 8 bytes give 12 characters plus a newline.
     */
    public static String makeRandomWords(int count) {
        Random rand = new Random();
        byte[] tempByte = new byte[count];
        rand.nextBytes(tempByte);
        return Base64.encodeToString(tempByte, Base64.DEFAULT);
    }

    /**
     * %08x pads to at least 8 hex digits; current millisecond values need more. The Base64 part's
     * trailing line break comes just before the '#'.
     */
    public static String makeRandomUID() {
        Random rand = new Random();
        byte[] tempByte = new byte[8];
        rand.nextBytes(tempByte);
        String UID = String.format("%s#%08x", Base64.encodeToString(tempByte, Base64.DEFAULT), System.currentTimeMillis());
        return UID;
    }
}
