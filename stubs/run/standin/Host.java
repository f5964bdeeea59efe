package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's part that Robolectric leaves to its caller: Robolectric records
 * startActivity, startService and bindService but creates nothing. The host creates each started
 * activity and each started or bound service of the manifest, finishes activities and hands their
 * results back, answers permission requests as the user allowing them, and lets time pass for the
 * loopers.
 */
public class Host {

    private static final long STEP_MILLIS = 20;

    private final Application _app = RuntimeEnvironment.getApplication();
    private final List<Screen> _screens = new ArrayList<Screen>();
    private final List<Intent> _outside = new ArrayList<Intent>();
    private final Map<String, Service> _services = new HashMap<String, Service>();
    private final Map<String, IBinder> _binders = new HashMap<String, IBinder>();
    private int _boundCount;
    private int _startId;
    private PermissionsRequest _lastPermissions;
    private Consumer<Activity> _onScreen = a -> { };

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Registers a binder for each service of the manifest; the service is made on first use. */
    public Host() {
        ServiceInfo[] services;
        try {
            services = _app.getPackageManager().getPackageInfo(_app.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceInfo info : services) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] { IBinder.class },
                    (proxy, method, args) -> {
                        Object target = method.getDeclaringClass() == Object.class ? name : binder(name);
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        }
    }

    /** Ends the run as Android ends the app's process: every screen and service is destroyed. */
    public void close() {
        for (int i = _screens.size() - 1; i >= 0; i--) {
            Screen screen = _screens.remove(i);
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
        }
        for (String name : new ArrayList<String>(_services.keySet())) {
            destroyService(name);
        }
    }

    /** Called with each activity as it leaves the front, covered or finished. */
    public Host onScreen(Consumer<Activity> listener) {
        _onScreen = listener;
        return this;
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        return launch(_app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()));
    }

    public Activity launch(Intent intent) {
        startActivity(intent, -1);
        return top();
    }

    /** The user goes to the home screen: the screen in front is paused and stopped. */
    public void home() {
        Screen front = _screens.isEmpty() ? null : _screens.get(_screens.size() - 1);
        if (front != null && !front.stopped) {
            _onScreen.accept(front.controller.get());
            front.controller.pause().stop();
            front.stopped = true;
        }
    }

    /** The screens of other apps, such as system settings, that the app opened. */
    public List<Intent> outside() {
        return _outside;
    }

    /** The activity in front, or null. */
    public Activity top() {
        return _screens.isEmpty() ? null : _screens.get(_screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        return (T) _services.get(cls.getName());
    }

    /** Lets the loopers run for the given real time. Call on the main thread. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets the loopers run until the condition holds; false if it did not within the timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** One tick: time moves on, then Android answers what the app asked for. */
    public void step() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        startServices();
        Intent stopped;
        while ((stopped = shadowOf(_app).getNextStoppedService()) != null) {
            destroyService(component(stopped, true).getClassName());
        }
        for (Service service : new ArrayList<Service>(_services.values())) {
            if (shadowOf(service).isStoppedBySelf()) {
                destroyService(service.getClass().getName());
            }
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ShadowActivity.IntentForResult started;
        while ((started = ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "getNextStartedActivityForResult")) != null) {
            shadowOf(_app).getNextStartedActivity();
            startActivity(started.intent, started.requestCode);
        }
        finishActivities();
        answerPermissions();
    }

    private ComponentName component(Intent intent, boolean service) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        PackageManager pm = _app.getPackageManager();
        ResolveInfo info = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
        if (info == null) {
            return null;
        }
        return service ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
                : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * A bind is recorded as a start too, with a bare component intent; starts of this app carry
     * extras. So as many bare intents as there were new binds are the binds.
     */
    private void startServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            started.add(intent);
        }
        int binds = shadowOf(_app).getBoundServiceConnections().size() - _boundCount;
        _boundCount += binds;
        for (Intent each : started) {
            if (binds > 0 && (each.getExtras() == null || each.getExtras().isEmpty())) {
                binds--;
                continue;
            }
            ComponentName name = component(each, true);
            if (name != null) {
                service(name).onStartCommand(each, 0, ++_startId);
            }
        }
    }

    private synchronized Service service(ComponentName name) {
        Service service = _services.get(name.getClassName());
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
                service = Robolectric.buildService(cls, new Intent().setComponent(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            _services.put(name.getClassName(), service);
        }
        return service;
    }

    private synchronized IBinder binder(ComponentName name) {
        IBinder binder = _binders.get(name.getClassName());
        if (binder == null) {
            binder = service(name).onBind(new Intent().setComponent(name));
            _binders.put(name.getClassName(), binder);
        }
        return binder;
    }

    private synchronized void destroyService(String className) {
        Service service = _services.remove(className);
        _binders.remove(className);
        if (service != null) {
            service.onDestroy();
        }
    }

    private void startActivity(Intent intent, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog, which answerPermissions plays once
        }
        ComponentName name = component(intent, false);
        if (name == null || !name.getPackageName().equals(_app.getPackageName())) {
            // Another app's screen, such as system settings: the user looks at it and comes back.
            _outside.add(intent);
            Screen front = _screens.isEmpty() ? null : _screens.get(_screens.size() - 1);
            if (front != null && !front.stopped) {
                front.controller.pause().stop();
                if (requestCode >= 0) {
                    shadowOf(front.controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                front.controller.restart().resume();
            }
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
            Screen below = _screens.isEmpty() ? null : _screens.get(_screens.size() - 1);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (below != null && !below.stopped) {
                _onScreen.accept(below.controller.get());
                below.controller.pause().stop();
                below.stopped = true;
            }
            _screens.add(new Screen(controller, intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finishActivities() {
        for (int i = _screens.size() - 1; i >= 0; i--) {
            Screen screen = _screens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean front = i == _screens.size() - 1;
            if (front) {
                _onScreen.accept(activity);
            }
            _screens.remove(i);
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            if (front && !_screens.isEmpty()) {
                Screen below = _screens.get(_screens.size() - 1);
                if (screen.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(below.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (below.stopped && !below.controller.get().isFinishing()) {
                    below.controller.restart().resume();
                    below.stopped = false;
                }
            }
        }
    }

    /**
     * The permission dialog is Android's: it covers the screen, the user allows what the screen
     * asks for, and the screen resumes.
     */
    private void answerPermissions() {
        Activity front = top();
        if (front == null) {
            return;
        }
        PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
        if (request == null || request == _lastPermissions) {
            return;
        }
        _lastPermissions = request;
        ActivityController<? extends Activity> controller = _screens.get(_screens.size() - 1).controller;
        controller.pause();
        shadowOf(_app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }
}
