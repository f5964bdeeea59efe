/*
 * Drives MGaugeServiceTask directly. Each test builds and creates the service, binds through
 * ICruzplusService, and registers a callback that records every message code in order and keeps
 * the payload of code 3 messages. Tests register a vehicle as synced server properties, request
 * service 1 and wait for given codes to arrive a given number of times. They then check status
 * properties, the foreground notification, vibration, the stored odometer and the hs queue. The
 * scanner is powered before the service is created and switched off after it is destroyed.
 */
package com.miletec.monstergauge.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.miletec.monstergauge.ScrMainActivity;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MGaugeServiceTaskTest {

    /**
     * Copy-on-write lists let await stream them while callbacks append.
     */
    private final List<Integer> _codes = new CopyOnWriteArrayList<Integer>();
    private final List<String> _frames = new CopyOnWriteArrayList<String>();
    private Scanner _scanner;
    private MGaugeServiceTask _task;
    private ICruzplusService _service;
    private final Host _host = new Host();

    @Before
    public void bindService() throws Exception {
        _scanner = new Scanner().on();
        _task = Robolectric.buildService(MGaugeServiceTask.class).create().get();
        _service = ICruzplusService.Stub.asInterface(_task.onBind(new Intent()));
        _service.registerCallback(new ICruzplusServiceCallback.Stub() {
            @Override
            public void messageCallback(int code, String msg) {
                // Code 3 payloads are parsed as frame JSON, with vems0 holding speed. Every code,
                // 3 included, is also appended to _codes.
                if (code == 3) {
                    _frames.add(msg);
                }
                _codes.add(code);
            }
        });
    }

    @After
    public void end() {
        _task.onDestroy();
        _scanner.off();
    }

    private void registerVehicle(String accessid) throws Exception {
        // The vehicle record names the scanner's address, the access id and dver 300. A wrong
        // access id, as in aWrongAccessIdIsRefused, yields code 106 and no 103.
        _service.setSyncedServerProperties("vehicle", new JSONObject().put("devaddr", Scanner.ADDRESS)
                .put("accessid", accessid).put("vehiclename", "Test car").put("dver", 300).toString());
    }

    private void await(int code, int times) {
        // Passes once code has arrived at least times within 20 s. On failure the message lists
        // every code seen.
        assertTrue("callback " + code + " x" + times + " in " + _codes,
                _host.await(() -> _codes.stream().filter(c -> c == code).count() >= times, 20000));
    }

    private void linked() throws Exception {
        registerVehicle(_scanner.accessid());
        // Requests service 1 for the registered vehicle. linked() returns only after code 107.
        _service.requestService(1, null);
        await(107, 1);
    }

    @Test
    public void linksToTheScannerAndPassesItsDataOn() throws Exception {
        linked();
        assertTrue(_codes.indexOf(1) < _codes.indexOf(103));
        assertTrue(_codes.indexOf(103) < _codes.indexOf(107));
        // comm.state reads 2 once linked, and sta.devver echoes the dver 300 given in
        // registerVehicle.
        assertEquals(2, _service.getStaIntProperty("comm.state"));
        assertEquals(300, _service.getStaIntProperty("sta.devver"));
        Notification synced = shadowOf(_task).getLastForegroundNotification();
        // The foreground notification's first text line starts with the vehicle name, and its tap
        // intent opens ScrMainActivity.
        assertTrue(synced.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString().startsWith("Test car"));
        assertEquals(ScrMainActivity.class.getName(), shadowOf(synced.contentIntent).getSavedIntent().getComponent().getClassName());

        _scanner.startDriving();
        // Driving brings code 7, then at least ten frames. The last frame's speed must be
        // positive, and the vibrator must have run for 200 ms.
        await(7, 1);
        await(3, 10);
        assertTrue(new JSONObject(_frames.get(_frames.size() - 1)).getJSONObject("vems0").getInt("speed") > 0);
        assertEquals(200, shadowOf((Vibrator) _task.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // After 2.5 s of driving, stopping brings code 8. drvstart then reads 0, hscnt is
        // positive, and the saved odometer equals trip_global dist.
        _host.runFor(2500);
        _scanner.stopDriving();
        await(8, 1);
        assertEquals("0", _service.getVehicleProperty("vdata", "drvstart"));
        assertTrue(_service.getStaIntProperty("hscnt") > 0);
        assertEquals(Long.parseLong(_service.getVehicleProperty("trip_global", "dist")),
                PreferenceManager.getDefaultSharedPreferences(_task).getLong("odometer", -1));

        // Service request 2 yields code 2 and returns comm.state to 0.
        _service.requestService(2, null);
        await(2, 1);
        assertEquals(0, _service.getStaIntProperty("comm.state"));
    }

    @Test
    public void aDriveStartedBeforeTheOdometerIsReadIsAnnouncedOnceItIs() throws Exception {
        _scanner.odometerRead(false);
        linked();
        _scanner.startDriving();
        // Waits for five frames beyond those already seen, which shows data flowing while no 7
        // arrives. Code 7 comes only after the odometer becomes readable.
        await(3, _frames.size() + 5);
        assertTrue(!_codes.contains(7));
        _scanner.odometerRead(true);
        await(7, 1);
    }

    /** Clients clear the service's own config, and hand a push token over with no data set. */
    @Test
    public void theOwnConfigIsClearedAndABareTokenIsTakenUp() throws Exception {
        _service.setCfgStringProperty("cfg.console.test", "on");
        // Request 11 clears cfg.console.test, so reading it back gives null.
        _service.requestService(11, null);
        assertEquals(null, _service.getCfgStringProperty("cfg.console.test"));

        // Function 154 named update_push_token, with a single argument and no data set, stores
        // that argument as the push_token status.
        _service.JSONFunRequest(154, 0, 0, "update_push_token", new String[] { "token-1" });
        assertEquals("token-1", _service.getStaStringProperty("push_token"));
    }

    @Test
    public void aWrongAccessIdIsRefused() throws Exception {
        registerVehicle("9999");
        _service.requestService(1, null);
        await(106, 1);
        assertTrue(!_codes.contains(103));
    }

    @Test
    public void anAutoConnectStartLinksTheRegisteredScanner() throws Exception {
        registerVehicle(_scanner.accessid());
        _service.setSyncedServerProperties("user", new JSONObject().put("usersession", "s1").toString());
        // onStartCommand is called directly with auto_connect, after both vehicle and user session
        // are set. It must link without any requestService call.
        _task.onStartCommand(new Intent().putExtra("cmd", "auto_connect"), 0, 1);
        await(107, 1);
        assertEquals(2, _service.getStaIntProperty("comm.state"));
    }

    @Test
    public void aLostLinkIsTakenUpAgain() throws Exception {
        linked();
        _scanner.off();
        await(2, 1);
        _scanner.on();
        // Idles the main looper for the configured retry interval, or for 10000 ms when that
        // config is not positive, so a second 107 can arrive after the scanner is back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_service.getCfgIntProperty("cfg.interval_retry_to_connect") > 0
                ? _service.getCfgIntProperty("cfg.interval_retry_to_connect") : 10000));
        await(107, 2);
    }

    @Test
    public void theHsQueueIsTrimmedPastAHundredRecords() throws Exception {
        JSONArray records = new JSONArray();
        for (int i = 0; i < 120; i++) {
            records.put(new JSONObject().put("n", i));
        }
        // 120 records are queued before linking. Once linked, the queue must drop to 95 within 5
        // s.
        _task._hsQueue.put(records);
        linked();
        assertTrue(_host.await(() -> _task._hsQueue.count() == 95, 5000));
    }
}
