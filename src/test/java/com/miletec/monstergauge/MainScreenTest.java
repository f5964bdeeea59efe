package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.miletec.monstergauge.serv.MGaugeServiceTask;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;
import com.miletec.monstergauge.utils.InvokeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Scanner;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String QUERY = "https://api.gaugehub.example:9443";

    private final Application _app = RuntimeEnvironment.getApplication();
    private final Host _host = new Host();
    private WebServer _server;
    private Scanner _scanner;

    @After
    public void end() {
        _host.close();
        if (_scanner != null) {
            _scanner.off();
        }
        if (_server != null) {
            _server.stop();
        }
    }

    /** What registration leaves in the service's store, and the permissions it asked for. */
    private void stored(JSONObject user, JSONObject vehicle) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(_app).edit().putString("s_user", user.toString())
                .putString("s_vehicle", vehicle.toString())
                .putString("s_oilprice", new JSONObject().put("gasoline", "1650").put("diesel", "1500").toString()).commit();
        shadowOf(_app).grantPermissions(ScrReg1Activity.mandatoryPermissions());
    }

    private static JSONObject vehicle(String vpcode) throws Exception {
        return new JSONObject().put("vehicleid", "V1").put("vehiclename", "투싼 2020").put("devname", "MG4000")
                .put("devaddr", Scanner.ADDRESS).put("accessid", "*0000").put("vpcode", vpcode)
                .put("fueltype", vpcode.substring(vpcode.length() - 1)).put("dver", 300);
    }

    /** The gauges, fed by a scanner in a car that is being driven. */
    private ScrMainActivity drivenGauges(String vpcode, Scanner scanner) throws Exception {
        stored(new JSONObject().put("usersession", "s1"), vehicle(vpcode));
        _scanner = scanner.on();
        _scanner.startDriving();
        _host.launch();
        assertTrue(_host.await(() -> _host.top() instanceof ScrMainActivity, 15000));
        return (ScrMainActivity) _host.top();
    }

    private static View page(FragmentActivity main, Class<? extends Fragment> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private void awaitText(View page, int id, String expected) {
        TextView view = page.findViewById(id);
        assertTrue("expected " + expected + " but was " + view.getText(),
                _host.await(() -> expected.equals(view.getText().toString().replace('\u00a0', ' ').trim()), 15000));
    }

    @Test
    public void everyPageShowsTheScannersValues() throws Exception {
        ScrMainActivity main = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner().diesel());
        ViewPager pager = main.findViewById(R.id.pager);

        awaitText(page(main, ScrFragDriving2.class), R.id.textview_speed, String.valueOf(Scanner.CRUISE_KMH));
        assertTrue(_host.await(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0, 5000));
        pager.setCurrentItem(1);
        View engine = page(main, ScrFragEngineNew.class);
        awaitText(engine, R.id.textview_soot_percent, "42");
        assertEquals(View.VISIBLE, engine.findViewById(R.id.layout_dpf).getVisibility());
        pager.setCurrentItem(2);
        awaitText(page(main, ScrFragGraph.class).findViewById(R.id.bitem0), R.id.value, "2800");
        pager.setCurrentItem(3);
        awaitText(page(main, ScrFragBattery3.class), R.id.textview_battery_size, "85");
        pager.setCurrentItem(4);
        View tyres = page(main, ScrFragTPMS.class);
        awaitText(tyres, R.id.textview_fl_ps, "34.0");
        awaitText(tyres, R.id.textview_rr_desc, _app.getString(R.string.scrtpms_lack));
    }

    @Test
    public void anElectricCarGetsTheEvDrivingPage() throws Exception {
        ScrMainActivity main = drivenGauges("HD_IONIQ5_2021_EXCLUSIVE_4", new Scanner());
        View driving = page(main, ScrFragEVDriving.class);
        TextView power = driving.findViewById(R.id.textview_instant_fco);
        assertTrue(_host.await(() -> power.getText().toString().endsWith(_app.getString(R.string.unit_kw)), 15000));
    }

    @Test
    public void theSteeringSwitchTurnsThePages() throws Exception {
        ScrMainActivity main = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner());
        ViewPager pager = main.findViewById(R.id.pager);
        _scanner.pressSteeringSwitch(2);
        assertTrue(_host.await(() -> pager.getCurrentItem() == 1, 5000));
        _host.runFor(1100);
        _scanner.pressSteeringSwitch(1);
        assertTrue(_host.await(() -> pager.getCurrentItem() == 0, 5000));
    }

    @Test
    public void backAsksAndExitStopsTheService() throws Exception {
        ScrMainActivity main = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner());
        assertTrue(_host.await(() -> _host.service(MGaugeServiceTask.class) != null, 5000));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(_host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && _app.getString(R.string.ask_exit_apps).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(_host.await(() -> _host.service(MGaugeServiceTask.class) == null && main.isDestroyed(), 5000));
    }

    @Test
    public void theRankingShowsThisWeeksTripsAndTheCar() throws Exception {
        _server = new WebServer().start();
        String id = ScrVehicleRegisterSupporter.makeRandomUID();
        String passwd = ScrVehicleRegisterSupporter.makeRandomWords(8);
        GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/account.json.jsp", new JSONObject().put("reqid", "reguser")
                .put("params", new JSONObject().put("userid", id).put("userpasswd", passwd).put("username", "@monstergauge")));
        JSONObject login = GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/login.json.jsp",
                new JSONObject().put("reqid", "login,oilprice,servcfg,servspec").put("params", new JSONObject().put("id", id).put("passwd", passwd)));
        String session = login.getJSONObject("userstatus").getString("usersession");
        JSONObject vehicle = vehicle("HD_TUCSON_2020_MODERN_2").put("usersession", session).put("devname", "MG4000");
        String vehicleid = GenieMethodInvokeHelper.invokeJSONMethod(QUERY + "/v21/vehicle.json.jsp",
                new JSONObject().put("reqid", "register_vehicle").put("params", vehicle)).getJSONObject("vehicle").getString("vehicleid");
        JSONArray trips = new JSONArray().put(new JSONObject().put("ts", System.currentTimeMillis() / 1000).put("dist", 10000).put("fco", 1_000_000_000L));
        InvokeUtils.invokeJSONMethod(QUERY + "/v1/psts.json.jsp", "ps_trip", new JSONObject().put("usersession", session)
                .put("vehicleid", vehicleid).put("tripdata", trips));

        stored(new JSONObject().put("usersession", session).put("username", "@monstergauge"), _server.vehicle(vehicleid));
        _host.launch();
        assertTrue(_host.await(() -> _host.top() instanceof ScrMainActivity, 15000));
        ScrMainActivity main = (ScrMainActivity) _host.top();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        View ranking = page(main, ScrFragRanking2.class);
        awaitText(ranking, R.id.textview_thisweek_fueleffi, "10.0");
        awaitText(ranking, R.id.textview_thisweek_dist, "10.0");
        awaitText(ranking, R.id.textview_rank, "1");
        ImageView car = ranking.findViewById(R.id.textview_carimg);
        assertTrue(_host.await(() -> car.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) car.getDrawable()).getBitmap().getWidth() == 160, 10000));
    }
}
