package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Scanner;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    private final Host _host = new Host();
    private WebServer _server;
    private Scanner _scanner;

    @Before
    public void world() throws Exception {
        shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        _server = new WebServer().start();
        _scanner = new Scanner().locked("5678").on();
    }

    @After
    public void end() {
        _host.close();
        _scanner.off();
        _server.stop();
    }

    /** Waits for the screen to be in front and, for a service screen, bound to the service. */
    private Activity front(Class<? extends Activity> screen) {
        assertTrue("no " + screen.getSimpleName() + ", front: " + _host.top(), _host.await(() -> screen.isInstance(_host.top())
                && (!(_host.top() instanceof MonsterGaugeCommonActivity) || ((MonsterGaugeCommonActivity) _host.top())._iService != null), 30000));
        return _host.top();
    }

    /** The dialog showing this title or message. */
    private AlertDialog dialog(int text) {
        String expected = _app.getString(text);
        assertTrue("no dialog " + expected, _host.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (expected.equals(String.valueOf(shadowOf(d).getTitle()))
                    || expected.equals(String.valueOf(shadowOf(d).getMessage())));
        }, 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void tapRow(ListView list, int position) {
        assertTrue(_host.await(() -> list.getHeaderViewsCount() == 0 && list.getAdapter() != null && list.getAdapter().getCount() > position, 15000));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens a vehicle field's list on the server and picks its first row. */
    private void pick(Activity reg3, int panel) {
        reg3.findViewById(panel).performClick();
        tapRow((ListView) front(ScrSelectActivity.class).findViewById(R.id.listview), 0);
        front(ScrReg3SelectVehicleActivity.class);
    }

    /** Links an unlocked scanner from the search screen and returns the vehicle screen. */
    private Activity linkedVehicleScreen() {
        _scanner.locked("*0000");
        _host.launch(new Intent(_app, ScrReg2BrowsingActivity.class));
        tapRow((ListView) front(ScrReg2BrowsingActivity.class).findViewById(R.id.listview_regdevice), 0);
        return front(ScrReg3SelectVehicleActivity.class);
    }

    @Test
    public void aServerFailureOnVpcodeIsReported() throws Exception {
        Activity reg3 = linkedVehicleScreen();
        for (int panel : new int[] { R.id.panel_selectbox_manufacturer, R.id.panel_selectbox_model, R.id.panel_selectbox_mfyear,
                R.id.panel_selectbox_class, R.id.panel_selectbox_fuel }) {
            pick(reg3, panel);
        }
        // the catalogue drops the chosen model before the vpcode is asked for
        _server.codes.getJSONArray("manufacturers").getJSONObject(0).getJSONArray("models").remove(0);
        reg3.findViewById(R.id.btn_next).performClick();
        dialog(R.string.scrreg4_dlgdesc_serverfail_and_retry);
    }

    @Test
    public void theOdometerMustBeANumberUnderAMillionKm() {
        Activity reg4 = _host.launch(new Intent(_app, ScrReg4DistanceAndCompleteActivity.class)
                .putExtra("vpcode", "HD_AVANTE_2019_SMART_1").putExtra("vehiclename", "아반떼 2019"));
        EditText odometer = reg4.findViewById(R.id.edittext);
        odometer.setText("12km");
        reg4.findViewById(R.id.btn_complete).performClick();
        dialog(R.string.scrreg4_dlgdesc_input_only_number);
        odometer.setText("1000001");
        reg4.findViewById(R.id.btn_complete).performClick();
        dialog(R.string.scrreg4_dlgdesc_input_under_million);
        // with no scanner linked, the setup ends by saying it cannot continue
        dialog(R.string.title_cannot_continue);
    }

    @Test
    public void theSecondStartTakesAnOlderScannerThroughItsExtraStep() {
        _scanner.off();
        _scanner = new Scanner("CZ4000", 230).on();
        _host.launch();
        front(ScrWelcomeActivity.class).findViewById(R.id.layer_start2).performClick();
        front(ScrReg1CCActivity.class).findViewById(R.id.btn_permission_allow).performClick();
        tapRow((ListView) front(ScrReg2BrowsingActivity.class).findViewById(R.id.listview_regdevice), 0);
        front(ScrReg2MoreActivity.class).findViewById(R.id.btn_next).performClick();
        front(ScrReg3SelectVehicleActivity.class);
    }

    @Test
    public void aNewUserRegistersAndReachesTheGauges() throws Exception {
        _host.launch();
        front(ScrWelcomeActivity.class).findViewById(R.id.layer_start).performClick();
        front(ScrReg1Activity.class).findViewById(R.id.btn_permission_allow).performClick();

        Activity reg2 = front(ScrReg2BrowsingActivity.class);
        ListView devices = reg2.findViewById(R.id.listview_regdevice);
        tapRow(devices, 0);
        AlertDialog unlock = dialog(R.string.title_input_code);
        assertEquals("5678", ((EditText) unlock.findViewById(R.id.edittext)).getText().toString());
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity reg3 = front(ScrReg3SelectVehicleActivity.class);
        pick(reg3, R.id.panel_selectbox_manufacturer);
        pick(reg3, R.id.panel_selectbox_model);
        pick(reg3, R.id.panel_selectbox_mfyear);
        pick(reg3, R.id.panel_selectbox_class);
        pick(reg3, R.id.panel_selectbox_fuel);
        reg3.findViewById(R.id.btn_next).performClick();

        Activity reg4 = front(ScrReg4DistanceAndCompleteActivity.class);
        EditText odometer = reg4.findViewById(R.id.edittext);
        assertTrue(_host.await(() -> odometer.getText().length() > 0, 40000));
        odometer.setText("52400");
        reg4.findViewById(R.id.btn_complete).performClick();

        front(ScrMainActivity.class);
        JSONObject vehicle = _server.vehicle("V1");
        assertEquals("HD_AVANTE_2019_SMART_1", vehicle.getString("vpcode"));
        assertEquals(Scanner.ADDRESS, vehicle.getString("devaddr"));
        assertEquals("5678", vehicle.getString("accessid"));
        assertEquals(52_400_000, vehicle.getInt("base_mileage"));

        _scanner.startDriving();
        assertTrue(_host.await(() -> {
            TextView speed = _host.top().findViewById(R.id.textview_speed);
            return speed != null && speed.getText().toString().trim().matches("[1-9][0-9]*");
        }, 20000));
    }
}
