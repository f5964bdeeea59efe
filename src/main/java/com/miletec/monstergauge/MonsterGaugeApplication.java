/*
 * Holds process-wide state for the app's activities. It keeps a set of live activities that
 * register themselves so they can be finished as a group, and a map of objects shared by string
 * key. It also keeps a JSON config that is loaded from shared preferences in onCreate, read and
 * changed in memory through the get and put methods, and written back only when saveAppCfg is
 * called. The release flag picks the production or development server hosts at class load.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MonsterGaugeApplication extends Application {
    /**
     * True makes VMS_SERVER, QUERYHOST and POSTHOST take the production hosts; false gives the
     * development ones.
     */
    public static final boolean         release = true;

    public static final String          DEFAULT_OP_POSTHOST = "api.gaugehub.example:9443";
    public static final String          DEFAULT_OP_QUERYHOST = "api.gaugehub.example:9443";
    public static final String          OP_HOST = "api.gaugehub.example:9443";
	public static final String			DEV_HOST = "apidev.gaugehub.example:9443";

    private static final String PREFRENCENAME                = "mgapp";

    private static final String OP_VMS_SERVER = "vms.gaugehub.example";
    private static final String DEV_VMS_SERVER = "vms0.gaugehub.example";
    public static final String  VMS_SERVER = (release?OP_VMS_SERVER:DEV_VMS_SERVER);

    public static final String QUERYHOST = (release?DEFAULT_OP_QUERYHOST:DEV_HOST);
    public static final String POSTHOST = (release?DEFAULT_OP_POSTHOST:DEV_HOST);

    public static final int    MAX_UIDATA_SIZE                   = 150;

    /**
     * A set, so registering the same activity twice keeps one entry; entries stay until they are
     * unregistered or finished here.
     */
    public HashSet<Activity>  activityHashSet;
    public HashMap<String, Object> objectSet;

    public static boolean     use_test_server = false;

    public static boolean use_overlay_btn = true;

    /**
     * Null until onCreate runs, so config accessors must not be called before then.
     */
    private JSONObject      _appCfg;

    public MonsterGaugeApplication() {
        super();
        activityHashSet = new HashSet<Activity>();
        objectSet = new HashMap<String, Object>();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        SharedPreferences retrieve = getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        // A missing key gives "{}", and text that fails to parse also gives an empty object, so
        // every getter then returns its default.
        String json = retrieve.getString("appcfg","{}");
        try {
            _appCfg = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            _appCfg = new JSONObject();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void putObject(String key, Object obj) {
        objectSet.put(key, obj);
    }

    public Object getObject(Object key) {
        return objectSet.get(key);
    }

    public void registerActivity(Activity a) {
        activityHashSet.add(a);
    }

    public void unregisterActivity(Activity a) {
        activityHashSet.remove(a);
    }

	/**
	 * Comparison is by identity, so only the given instance survives. Entries are collected first
	 * and removed after the loop, because removing from the set during the for-each would throw
	 * ConcurrentModificationException. An activity whose finish throws is still removed.
	 */
	public void clearAllOtherActivity(Activity a) {
		ArrayList<Activity> rmlist = new ArrayList<Activity>();
		for(Activity at : activityHashSet) {
			if(at!=a) {
				rmlist.add(at);
				try {
					at.finish();
					Log.d("Application", "STOP:" + at.toString());
				} catch(Exception e) {

				}
			}
		}
		for(int i=0; i<rmlist.size(); i++) {
			activityHashSet.remove(rmlist.get(i));
		}
	}

    public void finishAllActivity() {
        ArrayList<Activity> rmlist = new ArrayList<Activity>();
        for(Activity a : activityHashSet) {
            rmlist.add(a);
            try {
                a.finish();
                Log.d("Application", "STOP:" + a.toString());
            } catch(Exception e) {

            }
        }
        for(int i=0; i<rmlist.size(); i++) {
            activityHashSet.remove(rmlist.get(i));
        }
    }

    /**
     * An existing key is overwritten; if the put fails, the config stays unchanged and the stack
     * trace is printed.
     */
    public void putAppCfgIntProperty(String key, int value) {
        try {
            _appCfg.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public int getAppCfgIntProperty(String key, int defvalue) {
        // Returns defvalue when the key is missing or its value can't be read as a number.
        return _appCfg.optInt(key, defvalue);
    }

    public String getAppCfgStringProperty(String key, String defvalue) {
        // Returns defvalue only when the key is missing; values of other types come back converted
        // to strings.
        return _appCfg.optString(key, defvalue);
    }

    public void putAppCfgStringProperty(String key, String value) {
        try {
            _appCfg.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void saveAppCfg() {
        SharedPreferences retrieve = getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = retrieve.edit();
        try {
            // Stored indented by 4 spaces and written synchronously through commit. Until this
            // runs, put changes exist only in memory and are lost with the process.
            editor.putString("appcfg", _appCfg.toString(4));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAppCfg() {
        // Returns the live object, so changes made through it are the same as using the put
        // methods and are saved by saveAppCfg.
        return _appCfg;
    }
}
