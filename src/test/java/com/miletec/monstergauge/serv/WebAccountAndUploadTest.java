package com.miletec.monstergauge.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.ScrVehicleRegisterSupporter;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class WebAccountAndUploadTest {

    private WebServer _server;
    private MGaugeServiceTask _task;
    private ICruzplusService _service;
    private final Host _host = new Host();

    @Before
    public void start() throws Exception {
        _server = new WebServer().start();
        _task = Robolectric.buildService(MGaugeServiceTask.class).create().get();
        // The binder comes straight from onBind, so calls reach the task without a real bind.
        _service = ICruzplusService.Stub.asInterface(_task.onBind(new Intent()));
    }

    @After
    public void stop() {
        // Each test gets a fresh task and server, so queued records and server state do not carry
        // over.
        _task.onDestroy();
        _server.stop();
    }

    private JSONObject signUp() throws Exception {
        String id = ScrVehicleRegisterSupporter.makeRandomUID();
        String passwd = ScrVehicleRegisterSupporter.makeRandomWords(8);
        assertTrue(ScrVehicleRegisterSupporter.register_user_v2(_service, id, passwd, "01012345678"));
        // Registering the same id again must fail, so a duplicate is refused rather than
        // overwritten.
        assertFalse(ScrVehicleRegisterSupporter.register_user_v2(_service, id, passwd, "01012345678"));
        try {
            // A wrong password must throw IOException rather than return a result.
            ScrVehicleRegisterSupporter.login_v2(_service, id, passwd + "x", null);
            fail("a wrong password logs in");
        } catch (IOException expected) {
        }
        // The login answer carries userstatus.usersession, which both callers read.
        return ScrVehicleRegisterSupporter.login_v2(_service, id, passwd, "token1");
    }

    @Test
    public void registersAUserAndLogsIn() throws Exception {
        String session = signUp().getJSONObject("userstatus").getString("usersession");
        assertTrue(session.length() > 0);
    }

    /** A registered user and vehicle in the service, and twelve hs records queued. */
    private String queuedRecords() throws Exception {
        String session = signUp().getJSONObject("userstatus").getString("usersession");
        JSONObject params = new JSONObject().put("usersession", session).put("vehiclename", "아반떼 2020")
                .put("vpcode", "HD_AVANTE_2020_SMART_1").put("devname", "MG4000").put("dver", 300);
        // The vehicle is registered by a direct JSON call to the server, not through the service;
        // its answer's "vehicle" object is what the service is given next.
        JSONObject vehicle = GenieMethodInvokeHelper.invokeJSONMethod("https://api.gaugehub.example:9443/v21/vehicle.json.jsp",
                new JSONObject().put("reqid", "register_vehicle").put("params", params)).getJSONObject("vehicle");
        _service.setSyncedServerProperties("user", new JSONObject().put("usersession", session).toString());
        _service.setSyncedServerProperties("vehicle", vehicle.toString());

        JSONArray records = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // Every record has the same fco, and dist runs 100 to 111, so the first trip's dist of
            // 100 shows that order was kept.
            records.put(new JSONObject().put("ts", System.currentTimeMillis() / 1000).put("dist", 100 + i).put("fco", 8_000_000));
        }
        _task._hsQueue.put(records);
        return session;
    }

    /** The upload interval passes. */
    private static void uploadTime() {
        // idleFor moves the main looper's clock 61 seconds, firing delayed posts without waiting
        // that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void uploadsQueuedHsRecordsIntoTheServersTrips() throws Exception {
        String session = queuedRecords();
        String image = "https://api.gaugehub.example:9443/v1/img/cars/hd_avante.jpg";
        // The server holds an rsync job for this session, to hand back in its answer to the next
        // upload.
        _server.requestRsync(new JSONObject().put("sessionkey", session).put("cmd", "httpget_nobody").put("param", image));

        uploadTime();
        // Twelve records leaving two after one interval means a batch of 10. await keeps stepping
        // the loopers for up to 20 seconds of real time until the count matches.
        assertTrue("first batch of 10", _host.await(() -> _task._hsQueue.count() == 2, 20000));
        uploadTime();
        assertTrue(_host.await(() -> _task._hsQueue.count() == 0, 20000));
        assertEquals(12, _server.trips.size());
        assertEquals(100, _server.trips.get(0).getJSONObject("record").getInt("dist"));

        // the first answer asked for an rsync job: the phone fetched the URL and replied with its status
        JSONObject reply = _server.received.get(0);
        assertEquals("ps_rsync", reply.getString("reqid"));
        assertEquals("httpget_nobody", reply.getString("cmd"));
        // The reply reports the fetch's HTTP status as its param.
        assertEquals("{result:200}", reply.getString("param"));
    }

    @Test
    public void aFailedUploadKeepsTheRecords() throws Exception {
        queuedRecords();
        // With the server stopped before the interval passes, the upload cannot reach it.
        _server.stop();
        uploadTime();
        // Three seconds of stepping give the failed attempt time to finish before the queue is
        // counted.
        _host.runFor(3000);
        assertEquals(12, _task._hsQueue.count());
    }
}
