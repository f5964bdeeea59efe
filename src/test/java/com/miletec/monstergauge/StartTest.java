/*
 * Launches the app from its start screen under different stored states and checks where startup
 * leads. A first start shows the version and welcome, and the look-around pager has six pages. A
 * registered MG4000 user reaches live gauges, hands the push token to the server, or is held on
 * the permission check until allowed. A CZ3000 scanner is turned away, a stored floating widget
 * leads to the overlay permission settings, and the test start screen brings up the service.
 * awaitFront polls the host's top activity for up to 15 s.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.serv.MGaugeServiceTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppWorld _world = new AppWorld();
    /**
     * Shortcuts to the world's app and host, fixed when the test instance is built.
     */
    private final Application _app = _world.app;
    private final Host _host = _world.host;

    @After
    public void end() {
        _world.close();
    }

    private void registered(String devname) throws Exception {
        // Stores user u1 with session s1 and an Avante 2020 whose devname comes from the caller.
        // MG4000 goes on to gauges, while CZ3000 ends on the cannot-use notice.
        _world.stored(new JSONObject().put("userid", "u1").put("usersession", "s1"),
                AppWorld.vehicle("HD_AVANTE_2020_SMART_1").put("devname", devname));
    }

    private boolean awaitFront(Class<? extends Activity> screen) {
        return _host.await(() -> screen.isInstance(_host.top()), 15000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFirstStartWelcomesAndLooksAround() {
        Activity startup = _host.launch();
        // The version label must read V1.7.22 on the start screen before it moves on to welcome.
        assertEquals("V1.7.22", text(startup, R.id.textview_version));
        assertTrue(awaitFront(ScrWelcomeActivity.class));

        _host.top().findViewById(R.id.layer_lookaround).performClick();
        assertTrue(awaitFront(ScrBrowseAroundActivity.class));
        assertEquals(6, ((ViewPager) _host.top().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aRegisteredUserReachesTheLiveGauges() throws Exception {
        registered("MG4000");
        _world.withScanner(new Scanner()).scanner.startDriving();
        _host.launch();
        assertTrue(awaitFront(ScrMainActivity.class));
        assertTrue(_host.await(() -> {
            TextView speed = _host.top().findViewById(R.id.textview_speed);
            // Passes once the speed text is non-empty and parses to more than 0.
            return speed != null && speed.getText().length() > 0 && Integer.parseInt(speed.getText().toString().trim()) > 0;
        }, 20000));
    }

    @Test
    public void aRegisteredStartHandsThePushTokenToTheServer() throws Exception {
        _world.withServer().withScanner(new Scanner()).registered("HD_TUCSON_2020_MODERN_2");
        _host.launch();
        assertTrue(awaitFront(ScrMainActivity.class));
        MonsterGaugeApplication app = (MonsterGaugeApplication) _app;
        assertTrue(_host.await(() -> {
            synchronized (_world.server) {
                // The token is read from the app config at every poll, so a token stored after
                // launch still matches a later put_push_token request.
                return _world.server.received.stream().anyMatch(r -> r.optString("reqid").equals("put_push_token")
                        && r.optString("token").equals(app.getAppCfgStringProperty("push_token", null)));
            }
        }, 10000));
    }

    @Test
    public void aPrimeScannerIsTurnedAway() throws Exception {
        registered("CZ3000");
        _host.launch();
        assertTrue(awaitFront(ScrStartupFailNotice2Activity.class));
        assertEquals(_app.getString(R.string.scrstartup_need_to_intensive), text(_host.top(), R.id.description));
        assertEquals(_app.getString(R.string.title_cannot_use), text(_host.top(), R.id.headtitle));
    }

    @Test
    public void theFloatingWidgetAsksForTheOverlayPermission() throws Exception {
        // floatingcfg is saved before launch. The startup's processing text must show the quoted
        // phrase, and the first intent sent outside the app must carry the overlay permission
        // settings action.
        AppUtils.saveLocalProperty(_app, "floatingcfg", new JSONObject().put("floatingwidget", "fuel_widget").toString());
        Activity startup = _host.launch();
        assertTrue(_host.await(() -> text(startup, R.id.textview_processing).contains("다른앱 위에 그리기"), 10000));
        assertTrue(_host.await(() -> !_host.outside().isEmpty(), 10000));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, _host.outside().get(0).getAction());
    }

    @Test
    public void aMissingPermissionHoldsStartupUntilGranted() throws Exception {
        registered("MG4000");
        // With every mandatory permission denied, startup stops at the check screen. Allow must
        // close it within 5 s, leave the permissions granted and go on to gauges.
        shadowOf(_app).denyPermissions(ScrReg1Activity.mandatoryPermissions());
        _host.launch();
        assertTrue(awaitFront(ScrCheckMandatoryPermissionsActivity.class));
        Activity check = _host.top();

        check.findViewById(R.id.btn_permission_allow).performClick();
        assertTrue(_host.await(check::isDestroyed, 5000));
        assertTrue(ScrReg1Activity.checkMandatoryPermissions(_app));
        assertTrue(awaitFront(ScrMainActivity.class));
    }

    @Test
    public void theTestStartConnectsTheService() throws Exception {
        registered("MG4000");
        _world.withScanner(new Scanner());
        // Opening ScrStartupTestActivity must bring MGaugeServiceTask up within 5 s. Its
        // comm.state must then reach 2 within 15 s.
        _host.launch(new Intent(_app, ScrStartupTestActivity.class));
        assertTrue(_host.await(() -> _host.service(MGaugeServiceTask.class) != null, 5000));
        ICruzplusService service = ICruzplusService.Stub.asInterface(_host.service(MGaugeServiceTask.class).onBind(new Intent()));
        assertTrue(_host.await(() -> {
            try {
                return service.getStaIntProperty("comm.state") == 2;
            } catch (Exception e) {
                return false;
            }
        }, 15000));
    }
}
