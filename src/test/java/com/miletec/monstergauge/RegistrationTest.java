/*
 * Walks the registration screens end to end, using an AppWorld that has a phone number, a server
 * and a scanner locked with code 5678. The main test goes from welcome through permissions, device
 * browsing, the unlock dialog and the vehicle steps, then checks what the server stored and that
 * live speed appears. The other tests open later screens directly by intent to cover a server
 * failure on the vpcode, odometer validation, leaving mid-setup and the CZ4000 path. Each test
 * runs against its own world, which end() closes.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final AppWorld _world = new AppWorld();

    @Before
    public void world() throws Exception {
        // The line number is set on the shadowed TelephonyManager before anything launches, so
        // every screen that reads it sees this value.
        shadowOf((TelephonyManager) _world.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        // The scanner's code 5678 is what the unlock dialog must show prefilled and what the
        // server must record as accessid.
        _world.withServer().withScanner(new Scanner().locked("5678"));
    }

    @After
    public void end() {
        _world.close();
    }

    @Test
    public void aNewUserRegistersAndReachesTheGauges() throws Exception {
        _world.host.launch();
        _world.front(ScrWelcomeActivity.class).findViewById(R.id.layer_start).performClick();
        _world.front(ScrReg1Activity.class).findViewById(R.id.btn_permission_allow).performClick();
        Activity browsing = _world.front(ScrReg2BrowsingActivity.class);
        // A refused permission would surface as an alert dialog, so none may be showing once the
        // user allowed.
        assertNull("the user allowed, yet a refusal showed", ShadowAlertDialog.getLatestAlertDialog());

        _world.tapRow((ListView) browsing.findViewById(R.id.listview_regdevice), 0);
        // Tapping the first found device opens the code dialog, with the scanner's code already in
        // its edit text. Confirming it moves on to the vehicle steps.
        AlertDialog unlock = _world.dialog(R.string.title_input_code);
        assertEquals("5678", ((EditText) unlock.findViewById(R.id.edittext)).getText().toString());
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The odometer is typed as 52400, and the server stores base_mileage 1000 times larger:
        // 52400 becomes 52,400,000.
        _world.completeVehicleSteps("52400");
        JSONObject vehicle = _world.server.vehicle("V1");
        assertEquals("HD_AVANTE_2019_SMART_1", vehicle.getString("vpcode"));
        assertEquals(Scanner.ADDRESS, vehicle.getString("devaddr"));
        assertEquals("5678", vehicle.getString("accessid"));
        assertEquals(52_400_000, vehicle.getInt("base_mileage"));

        // Driving starts only after registration ends. For up to 20 s the test polls until the top
        // screen's speed reads as a positive integer with no leading zero.
        _world.scanner.startDriving();
        assertTrue(_world.host.await(() -> {
            TextView speed = _world.host.top().findViewById(R.id.textview_speed);
            return speed != null && speed.getText().toString().trim().matches("[1-9][0-9]*");
        }, 20000));
    }

    @Test
    public void aServerFailureOnVpcodeIsReported() throws Exception {
        // The scanner's code is changed before this test starts straight at the browsing screen,
        // skipping welcome and permissions.
        _world.scanner.locked("*0000");
        _world.host.launch(new Intent(_world.app, ScrReg2BrowsingActivity.class));
        _world.tapRow((ListView) _world.front(ScrReg2BrowsingActivity.class).findViewById(R.id.listview_regdevice), 0);
        Activity reg3 = _world.front(ScrReg3SelectVehicleActivity.class);
        _world.chooseFirstVehicle(reg3);
        // the catalogue drops the chosen model before the vpcode is asked for
        _world.server.codes.getJSONArray("manufacturers").getJSONObject(0).getJSONArray("models").remove(0);
        reg3.findViewById(R.id.btn_next).performClick();
        reg3.findViewById(R.id.btn_next).performClick(); // a quick second tap is dropped
        _world.dialog(R.string.scrreg4_dlgdesc_serverfail_and_retry);
        // Two more seconds run so that any dialog raised by the dropped second tap would have time
        // to appear.
        _world.host.runFor(2000);
        String fail = _world.app.getString(R.string.scrreg4_dlgdesc_serverfail_and_retry);
        // Counts every shown AlertDialog whose message is the failure text. Exactly 1 means the
        // second tap produced no second failure dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && fail.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    public void theOdometerMustBeANumberUnderAMillionKm() {
        // Launched directly with the vpcode and vehiclename extras this screen reads, so no
        // earlier step is needed.
        Activity reg4 = _world.host.launch(new Intent(_world.app, ScrReg4DistanceAndCompleteActivity.class)
                .putExtra("vpcode", "HD_AVANTE_2019_SMART_1").putExtra("vehiclename", "아반떼 2019"));
        EditText odometer = reg4.findViewById(R.id.edittext);
        // 12km fails the digits check, while 1000001 is a number but over the limit. Each value
        // gets its own dialog, in that order.
        odometer.setText("12km");
        reg4.findViewById(R.id.btn_complete).performClick();
        _world.dialog(R.string.scrreg4_dlgdesc_input_only_number);
        odometer.setText("1000001");
        reg4.findViewById(R.id.btn_complete).performClick();
        _world.dialog(R.string.scrreg4_dlgdesc_input_under_million);
        // with no scanner linked, the setup ends by saying it cannot continue
        _world.dialog(R.string.title_cannot_continue);
    }

    @Test
    public void leavingWhileTheSetupRunsIsNoCrash() {
        Activity reg4 = _world.host.launch(new Intent(_world.app, ScrReg4DistanceAndCompleteActivity.class)
                .putExtra("vpcode", "HD_AVANTE_2019_SMART_1").putExtra("vehiclename", "아반떼 2019"));
        // Waits up to 15 s for a dialog to be showing, so that finish() lands while the setup is
        // still running.
        assertTrue(_world.host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        reg4.finish();
        // Five seconds then pass so any work still pending after finish() runs. The activity must
        // end up destroyed.
        _world.host.runFor(5000);
        assertTrue(reg4.isDestroyed());
    }

    @Test
    public void theSecondStartTakesAnOlderScannerThroughItsExtraStep() {
        // The scanner from world() is switched off and replaced by one built as ("CZ4000", 230).
        // This flow takes it through ScrReg2MoreActivity before vehicle selection.
        _world.scanner.off();
        _world.withScanner(new Scanner("CZ4000", 230));
        _world.host.launch();
        // layer_start2 opens the second start path, whose permission screen is ScrReg1CCActivity
        // rather than ScrReg1Activity.
        _world.front(ScrWelcomeActivity.class).findViewById(R.id.layer_start2).performClick();
        _world.front(ScrReg1CCActivity.class).findViewById(R.id.btn_permission_allow).performClick();
        _world.tapRow((ListView) _world.front(ScrReg2BrowsingActivity.class).findViewById(R.id.listview_regdevice), 0);
        _world.front(ScrReg2MoreActivity.class).findViewById(R.id.btn_next).performClick();
        // The test ends once front() yields the vehicle selection screen after the extra step.
        _world.front(ScrReg3SelectVehicleActivity.class);
    }
}
