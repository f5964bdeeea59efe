/*
 * Runs the floating widget end to end: a stored registration and a driving scanner bring up the
 * gauges, the home key sends the app to the background, and the overlay service then shows the
 * chosen widget. The tests read the widget's view from the service by reflection and feed it raw
 * touch events. They check its values, its position after a drag, the return to the gauges on a
 * tap, and that showing it again leaves one window.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.serv.AlwaysOnTopServiceTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {

    private final AppWorld _world = new AppWorld();

    @After
    public void end() {
        _world.close();
    }

    /**
     * Null until the service runs; the view is read from its linear_always field, so renaming that
     * field breaks these tests.
     */
    private View overlay() {
        AlwaysOnTopServiceTask widget = _world.host.service(AlwaysOnTopServiceTask.class);
        return widget == null ? null : ReflectionHelpers.getField(widget, "linear_always");
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and the event time are the same instant, and a meta state of 0 means no
        // modifier keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Leaves the gauges of a driven car with the chosen widget; the widget shows. */
    private ScrMainActivity leaveWith(String widget, Scanner scanner) throws Exception {
        _world.stored(new JSONObject().put("usersession", "s1"), AppWorld.vehicle("HD_TUCSON_2020_MODERN_2"));
        AppUtils.saveLocalProperty(_world.app, "floatingcfg", new JSONObject().put("floatingwidget", widget).toString());
        // Overlay permission is granted up front, since a window over other apps needs it.
        ShadowSettings.setCanDrawOverlays(true);
        _world.withScanner(scanner).scanner.startDriving();
        _world.host.launch();
        ScrMainActivity main = (ScrMainActivity) _world.front(ScrMainActivity.class);
        // Lets 1.5 s of simulated driving pass on the gauges before the home key.
        _world.host.runFor(1500);
        _world.host.home();
        assertTrue(_world.host.await(() -> overlay() != null && overlay().getVisibility() == View.VISIBLE, 5000));
        return main;
    }

    @Test
    public void theFuelWidgetShowsLiveValuesMovesAndTakesTheUserBack() throws Exception {
        ScrMainActivity main = leaveWith("fuel_widget", new Scanner());
        View widget = overlay();
        TextView effi = widget.findViewById(R.id.textview_value1);
        // 80 km/h on 6.4 L/h is 12.5 km/L; whole metres and nanolitres shave a little off a short trip
        assertTrue(_world.host.await(() -> effi.getText().toString().matches("12\\.[0-5]\\d ㎞/ℓ"), 5000));

        touch(widget, MotionEvent.ACTION_DOWN, 10, 10);
        touch(widget, MotionEvent.ACTION_MOVE, 60, 90);
        touch(widget, MotionEvent.ACTION_UP, 60, 90);
        // The drag went from (10,10) to (60,90), so the expected position 50,80 equals the
        // finger's offset.
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) widget.getLayoutParams();
        assertEquals(50, moved.x);
        assertEquals(80, moved.y);

        // A down and up at one point with no move in between counts as a tap: it opens a fresh
        // gauges screen, not main, and removes the widget.
        touch(widget, MotionEvent.ACTION_DOWN, 60, 90);
        touch(widget, MotionEvent.ACTION_UP, 60, 90);
        assertTrue(_world.host.await(() -> _world.host.top() instanceof ScrMainActivity && _world.host.top() != main, 5000));
        assertTrue(_world.host.await(() -> overlay() == null, 5000));
    }

    @Test
    public void theDpfWidgetShowsSootAndExhaustTemperature() throws Exception {
        leaveWith("dpf_widget", new Scanner().diesel());
        View widget = overlay();
        _world.awaitText(widget, R.id.textview_value2, "380.0 ℃");
        TextView soot = widget.findViewById(R.id.textview_value1);
        assertTrue(soot.getText().toString().matches("42\\.\\d %"));

        // shown again while it shows: one widget stays on the screen
        _world.app.startService(new Intent(_world.app, AlwaysOnTopServiceTask.class).putExtra("visible", true)
                .putExtra("floatingwidget", "dpf_widget"));
        // The repeated start replaces the overlay view, and only one window of the widget's layout
        // type may remain.
        assertTrue(_world.host.await(() -> overlay() != widget, 5000));
        int type = ((WindowManager.LayoutParams) widget.getLayoutParams()).type;
        ShadowWindowManagerImpl windows = Shadow.extract(_world.app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == type).count());
    }
}
