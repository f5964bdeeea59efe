/*
 * Checks remote support commands that arrive as push messages. Setup registers a Tucson on the
 * server with a powered scanner and reads the user session saved in default preferences. push()
 * then starts SmartFirebaseMessagingService with a custom rsync request carrying that session and
 * the vehicle id. Results are read either from the requests the server received or from the
 * replies a SupportConsole collects once the phone opens a session to its address. Tests that need
 * the car's data first start MGaugeServiceTask with auto_connect and wait until its binder reports
 * the vehicle connected.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.serv.MGaugeServiceTask;
import com.miletec.monstergauge.serv.SmartFirebaseMessagingService;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Scanner;
import standin.SupportConsole;

@RunWith(RobolectricTestRunner.class)
public class RemoteSupportTest {

    private final AppWorld _world = new AppWorld();
    /**
     * Set in registered() and stamped into every pushed request, which ties the push to this user
     * and car.
     */
    private String _session;
    private String _vehicleid;

    /** A registered car with its scanner powered on. */
    @Before
    public void registered() throws Exception {
        _vehicleid = _world.withServer().withScanner(new Scanner()).registered("HD_TUCSON_2020_MODERN_2").getString("vehicleid");
        // If s_user is absent the JSON falls back to {}, and getString then throws, so setup fails
        // before any test runs.
        _session = new JSONObject(PreferenceManager.getDefaultSharedPreferences(_world.app).getString("s_user", "{}")).getString("usersession");
    }

    /** The service links to the scanner. */
    private void linked() throws Exception {
        _world.app.startService(new Intent(_world.app, MGaugeServiceTask.class).putExtra("cmd", "auto_connect"));
        assertTrue(_world.host.await(() -> {
            MGaugeServiceTask task = _world.host.service(MGaugeServiceTask.class);
            // Any binder error counts as not yet connected, so await keeps polling for up to 15 s.
            try {
                return task != null && ICruzplusService.Stub.asInterface(task.onBind(new Intent())).vehicleConnected();
            } catch (Exception e) {
                return false;
            }
        }, 15000));
    }

    @After
    public void end() {
        _world.close();
    }

    /** The push server sends a custom rsync message to the phone. */
    private void push(String cmd, JSONObject params) throws Exception {
        // params is changed in place to carry the session and vehicle id, nested under the
        // request, and the whole request travels as a string extra.
        JSONObject request = new JSONObject().put("type", "rsync").put("cmd", cmd)
                .put("params", params.put("usersession", _session).put("vehicleid", _vehicleid));
        _world.app.startService(new Intent(_world.app, SmartFirebaseMessagingService.class)
                .putExtra("msgtype", "custom").putExtra("params", request.toString()));
    }

    private boolean received(String reqid) {
        // Holds the server's monitor while streaming its received list.
        synchronized (_world.server) {
            return _world.server.received.stream().anyMatch(r -> r.optString("reqid").equals(reqid));
        }
    }

    @Test
    public void anUploadDumpByPushReachesTheServer() throws Exception {
        linked();
        push("upload_dump", new JSONObject());
        // An upload_dump push must yield a psdump request within 20 s, along with an rsync_resp.
        // The dump names this vehicle and carries MG4000 as the dname of dp0.
        assertTrue(_world.host.await(() -> received("psdump"), 20000));
        assertTrue(received("rsync_resp"));
        JSONObject dump = _world.server.received.stream().filter(r -> r.optString("reqid").equals("psdump")).findFirst().get();
        assertEquals(_vehicleid, dump.getString("vehicleid"));
        assertEquals("MG4000", dump.getJSONObject("rawdata").getJSONObject("dp0").getString("dname"));
    }

    @Test
    public void aConsoleSessionSetsAndReadsConfigAndAsksTheScanner() throws Exception {
        linked();
        // Five console lines get one reply each, in order: the set and its read-back, a scanner
        // query answering with the VIN, an int setting given a non-number that is refused with
        // -:102, and exit.
        SupportConsole console = new SupportConsole("setcfg cfg.console.test=on", "getcfg cfg.console.test", "*vin",
                "setintcfg cfg.console.count=two", "exit");
        push("rmcs", new JSONObject().put("host", console.address()));
        assertTrue(_world.host.await(console::done, 20000));
        List<String> replies = console.replies();
        assertEquals("+:0 ok", replies.get(0));
        assertEquals("+:0 on", replies.get(1));
        assertEquals("+KMHSIMULATED00001", replies.get(2));
        assertEquals("-:102 bad param", replies.get(3));
        assertEquals("+:0 bye bye", replies.get(4));
    }

    /** A session asked for without a host, then one before the car has sent any data. */
    @Test
    public void aSessionWithoutAHostOrVehicleDataLeavesTheConsoleServed() throws Exception {
        // With the scanner off the service has no vehicle data. A push without a host still gets
        // an rsync_resp, and a later console asking for lastvdata receives . before the exit
        // reply.
        _world.scanner.off();
        push("rmcs", new JSONObject());
        assertTrue(_world.host.await(() -> received("rsync_resp"), 20000));
        SupportConsole console = new SupportConsole("lastvdata", "exit");
        push("rmcs", new JSONObject().put("host", console.address()));
        assertTrue(_world.host.await(console::done, 20000));
        assertEquals(List.of(".", "+:0 bye bye"), console.replies());
    }
}
