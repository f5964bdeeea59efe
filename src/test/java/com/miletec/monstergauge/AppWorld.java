package com.miletec.monstergauge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Scanner;
import standin.WebServer;

/** The world a test runs the app in: the host, the stand-in server and scanner, and a user's taps. */
class AppWorld {

    static final String QUERY = "https://api.gaugehub.example:9443";

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    WebServer server;
    Scanner scanner;

    AppWorld withServer() throws Exception {
        server = new WebServer().start();
        return this;
    }

    AppWorld withScanner(Scanner powered) {
        scanner = powered.on();
        return this;
    }

    void close() {
        host.close();
        if (scanner != null) {
            scanner.off();
        }
        if (server != null) {
            server.stop();
        }
    }

    static JSONObject vehicle(String vpcode) throws Exception {
        return new JSONObject().put("vehicleid", "V1").put("vehiclename", "투싼 2020").put("devname", "MG4000")
                .put("devaddr", Scanner.ADDRESS).put("accessid", "*0000").put("vpcode", vpcode)
                .put("fueltype", vpcode.substring(vpcode.length() - 1)).put("dver", 300);
    }

    /** What registration leaves in the service's store, with the permissions it asked for. */
    void stored(JSONObject user, JSONObject vehicle) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("s_user", user.toString())
                .putString("s_vehicle", vehicle.toString())
                .putString("s_oilprice", new JSONObject().put("gasoline", "1650").put("diesel", "1500").toString()).commit();
        shadowOf(app).grantPermissions(ScrReg1Activity.mandatoryPermissions());
    }

    /** A user and vehicle registered on the stand-in server, stored as registration leaves them. */
    JSONObject registered(String vpcode) throws Exception {
        String id = ScrVehicleRegisterSupporter.makeRandomUID();
        String passwd = ScrVehicleRegisterSupporter.makeRandomWords(8);
        GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/account.json.jsp", new JSONObject().put("reqid", "reguser")
                .put("params", new JSONObject().put("userid", id).put("userpasswd", passwd).put("username", "@monstergauge")));
        JSONObject login = GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/login.json.jsp", new JSONObject()
                .put("reqid", "login,oilprice,servcfg,servspec").put("params", new JSONObject().put("id", id).put("passwd", passwd)));
        JSONObject user = login.getJSONObject("usercfg").put("usersession", login.getJSONObject("userstatus").getString("usersession"));
        String vehicleid = GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/vehicle.json.jsp", new JSONObject()
                .put("reqid", "register_vehicle").put("params", vehicle(vpcode).put("usersession", user.getString("usersession"))))
                .getJSONObject("vehicle").getString("vehicleid");
        stored(user, server.vehicle(vehicleid));
        return server.vehicle(vehicleid);
    }

    /** Waits for the screen to be in front and, for a service screen, bound to the service. */
    Activity front(Class<? extends Activity> screen) {
        assertTrue("no " + screen.getSimpleName() + ", front: " + host.top(), host.await(() -> screen.isInstance(host.top())
                && (!(host.top() instanceof MonsterGaugeCommonActivity) || ((MonsterGaugeCommonActivity) host.top())._iService != null)
                && (!(host.top() instanceof ScrServMainActivity) || ((ScrServMainActivity) host.top())._iService != null), 30000));
        return host.top();
    }

    /** The dialog showing this title or message. */
    AlertDialog dialog(int text) {
        String expected = app.getString(text);
        assertTrue("no dialog " + expected, host.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (expected.equals(String.valueOf(shadowOf(d).getTitle()))
                    || expected.equals(String.valueOf(shadowOf(d).getMessage())));
        }, 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a list row once the list has it and takes taps. */
    void tapRow(ListView list, int position) {
        assertTrue(host.await(() -> list.getHeaderViewsCount() == 0 && list.getAdapter() != null && list.getAdapter().getCount() > position, 15000));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens a field's picker on the screen and picks a row; the screen comes back to the front. */
    void pick(Activity screen, int panel, Class<? extends Activity> picker, int row) {
        screen.findViewById(panel).performClick();
        tapRow((ListView) front(picker).findViewById(R.id.listview), row);
        front(screen.getClass());
    }

    /** Picks the first row of each vehicle field from the server's lists. */
    void chooseFirstVehicle(Activity reg3) {
        for (int field : new int[] { R.id.panel_selectbox_manufacturer, R.id.panel_selectbox_model, R.id.panel_selectbox_mfyear,
                R.id.panel_selectbox_class, R.id.panel_selectbox_fuel }) {
            pick(reg3, field, ScrSelectActivity.class, 0);
        }
    }

    /**
     * Registration from the vehicle step on: the first row of each of the server's lists, then the
     * odometer the car reports (or the one given) and complete; the gauges come up.
     */
    void completeVehicleSteps(String odometerKm) {
        Activity reg3 = front(ScrReg3SelectVehicleActivity.class);
        chooseFirstVehicle(reg3);
        reg3.findViewById(R.id.btn_next).performClick();
        Activity reg4 = front(ScrReg4DistanceAndCompleteActivity.class);
        EditText odometer = reg4.findViewById(R.id.edittext);
        assertTrue(host.await(() -> odometer.getText().length() > 0, 40000));
        if (odometerKm != null) {
            odometer.setText(odometerKm);
        }
        reg4.findViewById(R.id.btn_complete).performClick();
        front(ScrMainActivity.class);
    }

    static View page(FragmentActivity main, Class<? extends Fragment> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    void awaitText(View container, int id, String expected) {
        TextView view = container.findViewById(id);
        assertTrue("expected " + expected + " but was " + view.getText(),
                host.await(() -> expected.equals(view.getText().toString().replace('\u00a0', ' ').trim()), 15000));
    }
}
