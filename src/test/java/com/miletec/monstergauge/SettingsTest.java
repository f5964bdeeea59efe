/*
 * Drives the settings hub of a running gauge screen and checks what each settings screen stores or
 * sends. gauges() stores a registered Avante locally and starts driving. settings() then opens the
 * main menu's settings item and one hub button, and returns the screen that comes to front. Unit,
 * widget and page changes are checked after the restart they cause, through the saved local
 * properties and the recreated ScrMainActivity. Device, vehicle, support-dump and mapping changes
 * are checked in the requests the server received.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final AppWorld _world = new AppWorld();

    @After
    public void end() {
        _world.close();
    }

    /** The gauges of a registered gasoline car that is being driven. */
    private ScrMainActivity gauges() throws Exception {
        // Stores session s1 and an Avante vehicle locally without a server, so the app starts
        // straight into gauges.
        _world.stored(new JSONObject().put("usersession", "s1"), AppWorld.vehicle("HD_AVANTE_2019_SMART_1"));
        return drive();
    }

    private ScrMainActivity drive() {
        // A scanner set earlier, such as the MG4100 in aReplacedScannerIsRegisteredToTheVehicle,
        // is kept. A default one is made only when none exists.
        if (_world.scanner == null) {
            _world.withScanner(new Scanner());
        }
        _world.scanner.startDriving();
        _world.host.launch();
        return (ScrMainActivity) _world.front(ScrMainActivity.class);
    }

    /** Opens a settings screen from the main menu's hub. */
    private Activity settings(ScrMainActivity main, int item, Class<? extends Activity> screen) {
        // Goes through the options menu item first, then the hub's button. front() supplies the
        // activity of the expected class.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        _world.front(ScrConfigActivity2.class).findViewById(item).performClick();
        return _world.front(screen);
    }

    @Test
    public void theIntakeUnitAndWidgetChoicesRestartTheApp() throws Exception {
        ScrMainActivity main = gauges();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager holds ScrFragEngineNew, where boost reads 140 under the intake unit
        // in use before the change.
        _world.awaitText(AppWorld.page(main, ScrFragEngineNew.class), R.id.textview_boost, "140");

        Activity etc = settings(main, R.id.btn_config_etc, ScrConfigChangeEtcActivity.class);
        // Option 0 of the intake picker and option 2 of the floating widget picker are chosen.
        // After the restart, boost reads 0.39 and floatingcfg holds fuel_widget.
        _world.pick(etc, R.id.panel_selectbox_intake, ScrSelectActivity3.class, 0);
        _world.pick(etc, R.id.panel_selectbox_floating, ScrSelectActivity4.class, 2);
        // the widget draws over other apps: the user allows that when the restart asks
        ShadowSettings.setCanDrawOverlays(true);
        etc.findViewById(R.id.btn_next).performClick();

        // Saving restarts the app: the old main activity must be destroyed within 5 s, and a new
        // ScrMainActivity takes the front.
        assertTrue(_world.host.await(() -> main.isDestroyed(), 5000));
        ScrMainActivity restarted = (ScrMainActivity) _world.front(ScrMainActivity.class);
        ((ViewPager) restarted.findViewById(R.id.pager)).setCurrentItem(1);
        _world.awaitText(AppWorld.page(restarted, ScrFragEngineNew.class), R.id.textview_boost, "0.39");
        assertEquals("fuel_widget", new JSONObject(AppUtils.loadLocalProperty(_world.app, "floatingcfg", "{}")).getString("floatingwidget"));
    }

    @Test
    public void everyUnitPickerSavesItsChoice() throws Exception {
        ScrMainActivity main = gauges();
        Activity units = settings(main, R.id.btn_config_unit, ScrConfigChangeUnitActivity.class);
        // Option 1 is picked in each of the four pickers. The saved unitcfg shows what that option
        // means for each, for example kpa for ps and dollar for fuel cost.
        for (int panel : new int[] { R.id.panel_selectbox_intake, R.id.panel_selectbox_ps, R.id.panel_selectbox_fueleffi, R.id.panel_selectbox_fuelcost }) {
            _world.pick(units, panel, ScrSelectActivity3.class, 1);
        }
        units.findViewById(R.id.btn_next).performClick();
        JSONObject saved = new JSONObject(AppUtils.loadLocalProperty(_world.app, "unitcfg", "{}"));
        assertEquals("boost_kpa", saved.getString("unitintake"));
        assertEquals("kpa", saved.getString("unitps"));
        assertEquals("mi/g", saved.getString("unitfueleffi"));
        assertEquals("dollar", saved.getString("unitfuelcost"));

        // opened again after the restart, the screen keeps the saved units
        assertTrue(_world.host.await(main::isDestroyed, 5000));
        Activity again = settings((ScrMainActivity) _world.front(ScrMainActivity.class), R.id.btn_config_unit, ScrConfigChangeUnitActivity.class);
        _world.awaitText(again.findViewById(R.id.panel_selectbox_ps), R.id.textview_value, "kpa");
        // Reopening must not rewrite unitcfg, so its string is compared with the one read before
        // the restart.
        assertEquals(saved.toString(), AppUtils.loadLocalProperty(_world.app, "unitcfg", "{}"));
    }

    @Test
    public void aHiddenPageStaysOffTheGauges() throws Exception {
        Activity edit = settings(gauges(), R.id.btn_config_pages, ScrConfigEditActivity.class);
        // Tapping the second sample frame and saving hides that page. The restarted pager then
        // holds 5 pages, and checkBox2 is unchecked when the screen is reopened.
        edit.findViewById(R.id.frame_sample2).performClick();
        edit.findViewById(R.id.btn_next).performClick();

        ScrMainActivity restarted = (ScrMainActivity) _world.front(ScrMainActivity.class);
        assertEquals(5, ((ViewPager) restarted.findViewById(R.id.pager)).getAdapter().getCount());
        Activity again = settings(restarted, R.id.btn_config_pages, ScrConfigEditActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox2)).isChecked());
    }

    @Test
    public void aReplacedScannerIsRegisteredToTheVehicle() throws Exception {
        // registered() returns the vehicle JSON, whose vehicleid later selects the server's
        // record.
        String vehicleid = _world.withServer().registered("HD_TUCSON_2020_MODERN_2").getString("vehicleid");
        // An MG4100 scanner replaces the registered one. The device screen leads back into
        // browsing and the vehicle steps, without an odometer, and the server's devname must end
        // as MG4100.
        _world.withScanner(new Scanner("MG4100", 300));
        Activity device = settings(drive(), R.id.btn_config_device, ScrConfigModifyDeviceActivity.class);
        device.findViewById(R.id.btn_next).performClick();
        _world.tapRow((ListView) _world.front(ScrReg2BrowsingActivity.class).findViewById(R.id.listview_regdevice), 0);
        _world.completeVehicleSteps(null);
        assertEquals("MG4100", _world.server.vehicle(vehicleid).getString("devname"));
    }

    @Test
    public void aChangedVehicleIsUpdatedOnTheServer() throws Exception {
        String vehicleid = _world.withServer().registered("HD_TUCSON_2020_MODERN_2").getString("vehicleid");
        Activity vehicle = settings(drive(), R.id.btn_config_vehicle, ScrConfigModifyVehicleActivity.class);
        vehicle.findViewById(R.id.btn_next).performClick();
        // With no odometer given, the vehicle steps end with the server's vpcode moved from the
        // Tucson code to HD_AVANTE_2019_SMART_1.
        _world.completeVehicleSteps(null);
        assertEquals("HD_AVANTE_2019_SMART_1", _world.server.vehicle(vehicleid).getString("vpcode"));
    }

    @Test
    public void aSupportDumpNeedsTheEngineOnAndReachesTheServer() throws Exception {
        _world.withServer().registered("HD_TUCSON_2020_MODERN_2");
        Activity support = settings(drive(), R.id.btn_config_support, ScrConfigASSupportActivity.class);
        // With driving stopped for 1 s, a request only asks for power on. Once driving resumes,
        // the request completes and a psdump naming MG4000 reaches the server.
        _world.scanner.stopDriving();
        _world.host.runFor(1000);
        support.findViewById(R.id.btn_request).performClick();
        _world.dialog(R.string.scrconfig_support_dlgdesc_plz_poweron);

        _world.scanner.startDriving();
        _world.host.runFor(1000);
        support.findViewById(R.id.btn_request).performClick();
        _world.dialog(R.string.scrconfig_support_dlgdesc_support_complete);
        JSONObject dump = _world.server.received.stream().filter(r -> r.optString("reqid").equals("psdump")).findFirst().get();
        assertEquals("MG4000", dump.getJSONObject("rawdata").getJSONObject("dp0").getString("dname"));
    }

    @Test
    public void theVehicleMappingLookupReachesTheServer() throws Exception {
        _world.withServer().registered("HD_TUCSON_2020_MODERN_2");
        Activity mapping = settings(drive(), R.id.btn_config_vmapping, ScrConfigVMappingActivity.class);
        // An empty mapping field is refused with a dialog. The second press, with V1 entered,
        // sends a request whose uid is V1.
        mapping.findViewById(R.id.btn_complete).performClick();
        _world.dialog(R.string.scrconfig_vmap_dlgdesc_no_input);
        ((EditText) mapping.findViewById(R.id.edittext)).setText("V1");
        mapping.findViewById(R.id.btn_complete).performClick();
        assertTrue(_world.host.await(() -> _world.server.received.stream().anyMatch(r -> r.optString("uid").equals("V1")), 10000));
        // the blank first try sent nothing
        assertEquals(1, _world.server.received.stream().filter(r -> r.optString("reqid").equals("vmap")).count());
    }
}
