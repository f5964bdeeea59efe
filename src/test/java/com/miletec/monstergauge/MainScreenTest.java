/*
 * Runs the gauges screen against a test scanner and server: each test stores or registers a car,
 * launches the app, waits for the bound gauges and then checks page contents, page turns, the exit
 * path or the ranking page. The pager holds the pages in the order driving, engine, graph,
 * battery, tyre pressure and ranking, which the indexes set below follow.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.serv.MGaugeServiceTask;
import com.miletec.monstergauge.utils.InvokeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AppWorld _world = new AppWorld();

    @After
    public void end() {
        _world.close();
    }

    /** The gauges, fed by a scanner in a car that is being driven. */
    private ScrMainActivity drivenGauges(String vpcode, Scanner scanner) throws Exception {
        // The stored user carries only a session; the vpcode decides the car, and with it which
        // pages appear, as the electric car test shows.
        _world.stored(new JSONObject().put("usersession", "s1"), AppWorld.vehicle(vpcode));
        _world.withScanner(scanner).scanner.startDriving();
        _world.host.launch();
        return (ScrMainActivity) _world.front(ScrMainActivity.class);
    }

    @Test
    public void everyPageShowsTheScannersValues() throws Exception {
        ScrMainActivity main = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner().diesel());
        ViewPager pager = main.findViewById(R.id.pager);

        // Page 0 needs no swipe; waiting for the cruise speed there also confirms live data is
        // arriving before the other pages are read.
        _world.awaitText(AppWorld.page(main, ScrFragDriving2.class), R.id.textview_speed, String.valueOf(Scanner.CRUISE_KMH));
        assertTrue(_world.host.await(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0, 5000));
        pager.setCurrentItem(1);
        View engine = AppWorld.page(main, ScrFragEngineNew.class);
        // The soot figure and the visible DPF block come from the diesel scanner given above.
        _world.awaitText(engine, R.id.textview_soot_percent, "42");
        assertEquals(View.VISIBLE, engine.findViewById(R.id.layout_dpf).getVisibility());
        pager.setCurrentItem(2);
        // The graph page's value sits inside its first item view, bitem0, so the lookup starts
        // there.
        _world.awaitText(AppWorld.page(main, ScrFragGraph.class).findViewById(R.id.bitem0), R.id.value, "2800");
        pager.setCurrentItem(3);
        _world.awaitText(AppWorld.page(main, ScrFragBattery3.class), R.id.textview_battery_size, "85");
        pager.setCurrentItem(4);
        View tyres = AppWorld.page(main, ScrFragTPMS.class);
        _world.awaitText(tyres, R.id.textview_fl_ps, "34.0");
        // The rear-right description is compared with the app's scrtpms_lack string, so a change
        // to that text is picked up here.
        _world.awaitText(tyres, R.id.textview_rr_desc, _world.app.getString(R.string.scrtpms_lack));
    }

    @Test
    public void anElectricCarGetsTheEvDrivingPage() throws Exception {
        ScrMainActivity main = drivenGauges("HD_IONIQ5_2021_EXCLUSIVE_4", new Scanner());
        TextView power = AppWorld.page(main, ScrFragEVDriving.class).findViewById(R.id.textview_instant_fco);
        // Only the kW unit at the end is checked, so any power value passes.
        assertTrue(_world.host.await(() -> power.getText().toString().endsWith(_world.app.getString(R.string.unit_kw)), 15000));
    }

    @Test
    public void theSteeringSwitchTurnsThePages() throws Exception {
        ViewPager pager = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner()).findViewById(R.id.pager);
        // Switch 2 moves one page forward and switch 1 one page back, as the two waits show.
        _world.scanner.pressSteeringSwitch(2);
        assertTrue(_world.host.await(() -> pager.getCurrentItem() == 1, 5000));
        _world.host.runFor(1100);
        _world.scanner.pressSteeringSwitch(1);
        assertTrue(_world.host.await(() -> pager.getCurrentItem() == 0, 5000));
    }

    @Test
    public void backAsksAndExitStopsTheService() throws Exception {
        ScrMainActivity main = drivenGauges("HD_TUCSON_2020_MODERN_2", new Scanner());
        // The service must be running first, or its absence at the end would prove nothing.
        assertTrue(_world.host.await(() -> _world.host.service(MGaugeServiceTask.class) != null, 5000));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        _world.dialog(R.string.ask_exit_apps);
        // The positive button is the exit choice; it must stop the service and destroy the gauges.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(_world.host.await(() -> _world.host.service(MGaugeServiceTask.class) == null && main.isDestroyed(), 5000));
    }

    /** A registered car with one 10 km trip on the server this week. */
    private void aCarWithATripThisWeek() throws Exception {
        JSONObject vehicle = _world.withServer().registered("HD_TUCSON_2020_MODERN_2");
        String session = new JSONObject(android.preference.PreferenceManager.getDefaultSharedPreferences(_world.app)
                .getString("s_user", "{}")).getString("usersession");
        // ts is now in seconds, so the trip falls in this week; dist 10000 shows as 10.0, and the
        // expected efficiency of 10.0 over that distance puts fco 1 000 000 000 at one unit of
        // fuel.
        JSONArray trips = new JSONArray().put(new JSONObject().put("ts", System.currentTimeMillis() / 1000).put("dist", 10000).put("fco", 1_000_000_000L));
        InvokeUtils.invokeJSONMethod(AppWorld.QUERY + "/v1/psts.json.jsp", "ps_trip", new JSONObject().put("usersession", session)
                .put("vehicleid", vehicle.getString("vehicleid")).put("tripdata", trips));
    }

    @Test
    public void theRankingShowsThisWeeksTripsAndTheCar() throws Exception {
        aCarWithATripThisWeek();
        _world.host.launch();
        ScrMainActivity main = (ScrMainActivity) _world.front(ScrMainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        View ranking = AppWorld.page(main, ScrFragRanking2.class);
        // The rank of 1 and the week's figures come from the one trip posted above; the car image
        // is awaited until a 160-pixel-wide bitmap has loaded.
        _world.awaitText(ranking, R.id.textview_thisweek_fueleffi, "10.0");
        _world.awaitText(ranking, R.id.textview_thisweek_dist, "10.0");
        _world.awaitText(ranking, R.id.textview_rank, "1");
        ImageView car = ranking.findViewById(R.id.textview_carimg);
        assertTrue(_world.host.await(() -> car.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) car.getDrawable()).getBitmap().getWidth() == 160, 10000));

        // the toggle answers 500 ms later; the user has left by then
        ranking.findViewById(R.id.layout_toggle).performClick();
        // Finishing right after the tap and then running a second lets the late answer land on a
        // finished screen; the test passes only if that does not throw.
        main.finish();
        _world.host.runFor(1000);
    }

    @Test
    public void aRankingOnlyScreenLoadsItsRanking() throws Exception {
        aCarWithATripThisWeek();
        JSONArray pages = new JSONArray();
        for (String id : new String[] { "driving", "engine", "graph", "battery", "tpms", "ranking" }) {
            // Every page but ranking is marked hidden, so the ranking must load with no swipe to
            // reach it.
            pages.put(new JSONObject().put("id", id).put("visible", id.equals("ranking") ? 1 : 0));
        }
        // The page layout is saved under uicfgmsg before launch, so the screen reads it at start.
        AppUtils.saveLocalProperty(_world.app, "uicfgmsg", new JSONObject().put("version", 101).put("scrpages", pages).toString());
        _world.host.launch();
        ScrMainActivity main = (ScrMainActivity) _world.front(ScrMainActivity.class);
        _world.awaitText(AppWorld.page(main, ScrFragRanking2.class), R.id.textview_rank, "1");
    }
}
