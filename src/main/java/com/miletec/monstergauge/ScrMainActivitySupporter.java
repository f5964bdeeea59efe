/*
 * Static helpers for the main screen. readUICfg loads the stored page configuration, and if it is
 * missing or fails validation, replaces it with the six-page default from buildDefaultUiMsg and
 * saves that. The remaining helpers build the exit confirmation dialog and turn the keep-screen-on
 * window flag on or off.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the main screen.
 */
public class ScrMainActivitySupporter
{

    /**
     * Read fragment UI configuration.
     *
     * @param context
     * @return Configuration infomation json object
     */
    public static JSONObject readUICfg(Context context)
    {
        JSONObject jsonObj = null;

        try
        {
            // The configuration is kept as a JSON string under the local property key uicfgmsg;
            // null means nothing has been stored yet.
            String uicfgStr = AppUtils.loadLocalProperty(context, "uicfgmsg", null);

            if (uicfgStr != null)
            {
                jsonObj = new JSONObject(uicfgStr);

                // Verification of UI config data: six pages are expected
                if (jsonObj.has("scrpages") && jsonObj.optJSONArray("scrpages").length() == 6)
                {
                    return jsonObj;
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Reached when nothing is stored, parsing fails or the page count is wrong; the stored
        // value is overwritten with the default.
        try
        {
            // If the UI config data is not normal, create and save a new UI config.
            jsonObj = buildDefaultUiMsg(true);
            AppUtils.saveLocalProperty(context, "uicfgmsg", jsonObj.toString());
        } catch (Exception e)
        {
        }

        // If building or saving throws, the exception is ignored and jsonObj is returned as it
        // stood: the rejected parsed object or null.
        return jsonObj;
    }

    private static final int FIRM_VER_RELEASE = 220;

    public static JSONObject buildDefaultUiMsg(boolean skipExploreScr) throws JSONException
    {
        // true gives six pages, the count readUICfg accepts; false adds a seventh, navigation,
        // page.
        if (skipExploreScr)
        {
            // Default pages
            return new JSONObject()
                    .put("version", 101)
                    .put("scrpages", new JSONArray()
                            .put(new JSONObject().put("id", "driving").put("visible", 1))
                            .put(new JSONObject().put("id", "engine").put("visible", 1))
                            .put(new JSONObject().put("id", "graph").put("visible", 1))
                            .put(new JSONObject().put("id", "battery").put("visible", 1))
                            .put(new JSONObject().put("id", "tpms").put("visible", 1))
                            .put(new JSONObject().put("id", "ranking").put("visible", 1)));
        }

        // Default pages plus navigation
        return new JSONObject()
                .put("version", 101)
                .put("scrpages", new JSONArray()
                        .put(new JSONObject().put("id", "driving").put("visible", 1))
                        .put(new JSONObject().put("id", "engine").put("visible", 1))
                        .put(new JSONObject().put("id", "graph").put("visible", 1))
                        .put(new JSONObject().put("id", "battery").put("visible", 1))
                        .put(new JSONObject().put("id", "tpms").put("visible", 1))
                        .put(new JSONObject().put("id", "ranking").put("visible", 1))
                        .put(new JSONObject().put("id", "navigation").put("visible", 1)));
    }

    /**
     * Create an alert dialog for exiting apps.
     *
     * @param activity
     * @param listener
     * @return
     */
    public static AlertDialog.Builder buildExitUIAlertDialog(final Activity activity,
                                                             final DialogInterface.OnClickListener listener)
    {

        String title = activity.getResources().getString(R.string.title_confirm);
        String msg = activity.getString(R.string.ask_exit_apps);
        String positive = activity.getResources().getString(R.string.yes);
        String negative = activity.getResources().getString(R.string.no);

        // A null negative listener just dismisses the dialog. Only the builder is returned, so the
        // caller must create or show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, null);

        return builder;
    }

    public static void makeScreenKeyON(Activity activity)
    {
        // Keeps the display on while this activity's window is visible, until clearScreenKeyON
        // removes the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearScreenKeyON(Activity activity)
    {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
