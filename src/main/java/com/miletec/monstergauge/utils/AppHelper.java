/*
 * Static helpers for an Android app: unit conversion, window and orientation control, discovery of
 * explicit service intents with package preference, package lookups, alert dialogs and toasts that
 * can be requested from any thread, permission checks, a foreground test, and typed reads of
 * vehicle and synced server properties through the service interface passed in as cs. The dialog
 * helpers post their work to the UI thread and block the caller on an ObjHolder monitor for up to
 * 2 seconds until the built dialog is handed back. Property readers turn empty strings into null,
 * and the overloads with a default replace null with that default or parse the value as an int.
 */
package com.miletec.monstergauge.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.RemoteException;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.List;

public class AppHelper
{
    /**
     * Mutable pair used to hand a dialog from the UI thread that builds it to the caller waiting
     * for it. The first slot receives the dialog, the second carries the context, and the holder
     * itself is the wait/notify monitor.
     */
    protected static class ObjHolder<T, T2>
    {
        private T _param;
        private T2 _param2;

        public ObjHolder(T param, T2 param2)
        {
            _param = param;
            _param2 = param2;
        }

        public T getParam()
        {
            return _param;
        }

        public T2 getParam2()
        {
            return _param2;
        }

        public void setParam(T param)
        {
            _param = param;
        }
    }

    /**
     * Lets an anonymous click listener carry its Runnable in _param instead of capturing it.
     */
    private static abstract class DialogOnClickListener<T> implements DialogInterface.OnClickListener
    {
        protected T _param;

        public DialogOnClickListener(T param) { _param = param; }
    }

    public static final int DEV_X1_MINIMUM_VER = 250;
    /**
     * Preferred and fallback package names, checked in that order by getICruzplusServiceIntent
     * when several packages offer the service.
     */
    private static String top_priority_packagename = "com.miletec.carcloud";
    private static String second_priority_packagename = "com.miletec.cruzplus";

    public static int convertDpToPx(Context context, float dp)
    {
        // Scales by densityDpi/160 and truncates: 10dp at 480dpi gives 10*3 = 30px, and 1.5dp at
        // 240dpi gives 2.25, returned as 2.
        return (int)((dp * (context.getResources().getDisplayMetrics().densityDpi / 160f)));
    }

    public static float convertPxToDP(Context context, int px)
    {
        // Inverse conversion using the density factor, with no rounding: 30px at density 3.0 gives
        // 10.0dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    // Define a function to check if a service is running
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Matches on the fully qualified class name only, so a service of that class in any
        // package counts as running.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void useExpandScreen(Activity activity)
    {
        // On SDK 19 and up, the window is only allowed to extend past the screen limits. Older
        // versions instead hide the status bar with FLAG_FULLSCREEN and set system UI flags that
        // hide the navigation and status bars.
        if (android.os.Build.VERSION.SDK_INT >= 19)
        {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            //Status bar 감추기
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView;

            try
            {
                decorView = activity.getWindow().getDecorView();
                // Existing visibility flags are kept, and the hide flags are ORed on top.
                int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();

                // navigation bar and status bar hide
                int newUiOptions = uiOptions
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

                if (Build.VERSION.SDK_INT >= 19)
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                decorView.setSystemUiVisibility(newUiOptions);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * With no package name, the first resolved service wins. Otherwise only an exact package match
     * is returned, and the result is null when nothing matches or no service resolves.
     */
    public static Intent findServiceIntent(Context context, String action, String packageName)
    {
        Intent[] intents = queryExplicitServiceIntents(context, action);

        if(intents == null)
            return null;

        if(packageName == null)
            return intents[0];

        for (int i = 0; i < intents.length; i++)
        {
            if(intents[i].getComponent().getPackageName().equals(packageName))
            {
                return intents[i];
            }
        }
        return null;
    }

    public static Intent getICruzplusServiceIntent(Context context) {
        Intent intent = null;

        // The action string is the interface's fully qualified name, so any installed service that
        // declares that action is a candidate.
        Intent[] intents = queryExplicitServiceIntents(context, "com.miletec.cruzplus.serv.ICruzplusService");

        if (intents != null) {
            // Package preference applies only when there is more than one candidate. A single
            // candidate, or a list with neither preferred package, falls back to the first entry.
            if (intents.length > 1) {
                for (int i = 0; i < intents.length; i++) {
                    if (top_priority_packagename.equals(intents[i].getComponent().getPackageName())) {
                        intent = intents[i];
                        break;
                    }
                }

                if (intent == null) {
                    for (int i = 0; i < intents.length; i++) {
                        if (second_priority_packagename.equals(intents[i].getComponent().getPackageName())) {
                            intent = intents[i];
                            break;
                        }
                    }
                }
            }

            if(intent == null)
                intent = intents[0];

        }

        return intent;
    }

    /**
     * Resolves every installed service that handles the action and returns one explicit intent per
     * service, built from its package and class name, in the order the PackageManager lists them.
     * Returns null rather than an empty array when nothing resolves, so callers must null-check
     * before indexing.
     */
    public static Intent[] queryExplicitServiceIntents(Context context, String action) {
        List<ResolveInfo> resInfos;
        String pkgName;
        String srvName;
        PackageManager pkgManager = context.getPackageManager();
        Intent queryIntent = new Intent(action);

        //1. 설치된 모든 서비스 검사
        resInfos = pkgManager.queryIntentServices(queryIntent, 0);
        if(resInfos != null) {
            int length = resInfos.size();
            try {
                if (length != 0) {
                    ArrayList<Intent> arrIntent = new ArrayList<Intent>();
                    for (int i = 0; i < length; i++) {
                        ResolveInfo resInfo = resInfos.get(i);
                        pkgName = resInfo.serviceInfo.packageName;
                        srvName = resInfo.serviceInfo.name;
                        arrIntent.add(new Intent().setComponent(new ComponentName(pkgName, srvName)));
                    }

                    Intent[] temp = new Intent[arrIntent.size()];
                    arrIntent.toArray(temp);//리스트를 Intent 배열로 변환
                    return temp;
                }
            }finally
            {
                // Runs after the array is built, so clearing the query result does not affect what
                // is returned.
                if(resInfos!=null)
                    resInfos.clear();
                resInfos=null;
            }
        }
        return null;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName)
    {
        try{
            // The signing-certificate flag makes the returned info carry signing data. A missing
            // package throws NameNotFoundException, which this method turns into null.
            PackageInfo pii = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if(packageName != null && packageName.equals(pii.packageName))
            {
                return pii;
            }
        }catch(PackageManager.NameNotFoundException e)
        {

        }

        return null;
    }

    public static boolean isPackageInstalled(Context context, String packageName)
    {
        try{
            // Same lookup as getPackageInfo, reduced to a boolean; only NameNotFoundException is
            // caught.
            PackageInfo pii = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if(packageName != null && packageName.equals(pii.packageName))
            {
                return true;
            }
        }catch(PackageManager.NameNotFoundException e)
        {

        }

        return false;
    }

    /**
     * Two-step lookup: it finds the container under v, then the child inside that container, so
     * the same id used elsewhere in v is not matched. Returns null if the container is absent.
     */
    public static View findViewByID(View v, int containerId, int childComponentId)
    {
        View tmpV = v.findViewById(containerId);

        if(tmpV == null)
            return null;

        return tmpV.findViewById(childComponentId);
    }

    private static AlertDialog _buildAlertDialog(Context ctx, String title, String text, Runnable onConfirm, String cancelText, Runnable onCancel)
    {
        // Passes a null confirmText, so the positive button uses the platform OK label.
        return _buildAlertDialog(ctx, title, text, null, onConfirm, cancelText, onCancel);
    }

    /**
     * Builds a non-cancelable dialog, so back presses and outside taps don't dismiss it. The
     * positive button is always present, labelled confirmText or, when that is null, the platform
     * OK string; the negative button is added only when cancelText is non-null. Each button runs
     * its Runnable if there is one, sets RESULT_OK or RESULT_CANCELED when ctx is an Activity,
     * then dismisses.
     */
    private static AlertDialog _buildAlertDialog(Context ctx, String title, String text, String confirmText, Runnable onConfirm, String cancelText, Runnable onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        if(title != null)
            builder.setTitle(title);

        if(text != null)
            builder.setMessage(text);

        builder.setCancelable(false);

        if(confirmText != null)
        {
            builder.setPositiveButton(confirmText, new DialogOnClickListener<Runnable>(onConfirm) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(_param != null)
                        _param.run();

                    // Setting the result does not finish the activity; it only fixes what is
                    // returned if the activity finishes later.
                    if(ctx instanceof Activity)
                        ((Activity)ctx).setResult(Activity.RESULT_OK);

                    dialog.dismiss();
                }
            });
        }
        else
        {
            builder.setPositiveButton(android.R.string.ok, new DialogOnClickListener<Runnable>(onConfirm) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(_param != null)
                        _param.run();
                    if(ctx instanceof Activity)
                        ((Activity)ctx).setResult(Activity.RESULT_OK);
                    dialog.dismiss();
                }
            });
        }

        if(cancelText != null)
        {
            builder.setNegativeButton(cancelText, new DialogOnClickListener<Runnable>(onCancel) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(_param != null)
                        _param.run();
                    if(ctx instanceof Activity)
                        ((Activity)ctx).setResult(Activity.RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    /**
     * Builds and shows an OK-only dialog on the UI thread. Called on the UI thread, runOnUiThread
     * runs the body at once, so the holder is filled before the wait check and the dialog returns
     * immediately. Called from another thread, it waits up to 2000ms and returns null if the
     * dialog was not built in that time. The returned dialog may not be showing yet, because show
     * runs after the notify.
     */
    public static AlertDialog showSafeAlertDialog(Activity activity, String title, String text, Runnable onConfirm)
    {
        if(activity == null)
            return null;

        final ObjHolder<AlertDialog, Context> dialogHolder = new ObjHolder<>(null, activity);

        activity.runOnUiThread(new ExRunnable4<ObjHolder, String, String, Runnable>(dialogHolder, title, text, onConfirm)
        {
            @Override
            public void run() {

                ObjHolder<AlertDialog, Context> holder = getParam();

                // A null cancel text and handler give a dialog with only the positive button.
                AlertDialog dialog = AppHelper._buildAlertDialog(holder.getParam2(), getParam2(), getParam3(), getParam4(), null, null);

                // Set before notify so the woken caller reads the dialog. show comes afterwards,
                // so a failing show is logged but the dialog is still returned.
                holder.setParam(dialog);

                synchronized (holder)
                {
                    holder.notify();
                }



                try {
                    dialog.show();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        try
        {
            synchronized (dialogHolder)
            {
                // Checked under the monitor so a notify sent before this point is not waited for;
                // the timed wait also limits how long the caller blocks if the UI thread is busy.
                if(dialogHolder.getParam() == null)
                    dialogHolder.wait(2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dialogHolder.getParam();
    }

    public static AlertDialog showSafeAlertDialog(Activity activity, String title, String text)
    {
        // A null onConfirm means the OK button only sets the activity result and dismisses.
        return showSafeAlertDialog(activity, title, text, null);
    }



    public static AlertDialog showSafeAlertDialog(Activity activity, String title, String text, Runnable onConfirm, String cancelText, Runnable onCancel)
    {
        // Delegates with a null confirm label, which gives the platform OK text.
        return showSafeAlertDialog(activity, title, text, null, onConfirm, cancelText, onCancel);
    }

    /**
     * Same handoff and 2-second limit as the OK-only overload, but with custom button labels and
     * an optional cancel button.
     */
    public static AlertDialog showSafeAlertDialog(final Activity activity, final String title, final String text, final String confirmtext, final Runnable onConfirm, final String cancelText, final Runnable onCancel)
    {
        if(activity == null)
            return null;

        final ObjHolder<AlertDialog, Context> dialogHolder = new ObjHolder<>(null, activity);

        activity.runOnUiThread(new ExRunnable3<ObjHolder, Runnable, Runnable>(dialogHolder, onConfirm, onCancel){
            @Override
            public void run() {

                ObjHolder holder = getParam();
                Runnable r1 = getParam2();
                Runnable r2 = getParam3();

                AlertDialog dialog = AppHelper._buildAlertDialog(activity, title, text, confirmtext, r1, cancelText, r2);

                holder.setParam(dialog);

                synchronized (holder)
                {
                    holder.notify();
                }

                try {
                    dialog.show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        try
        {
            synchronized (dialogHolder)
            {
                if(dialogHolder.getParam() == null)
                    dialogHolder.wait(2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return dialogHolder.getParam();
    }



    /**
     * Any time other than Toast.LENGTH_SHORT shows a long toast: a millisecond value such as 5000
     * gives LENGTH_LONG, not a 5-second toast.
     */
    public static void showSafeToast(Activity activity, String text, int time)
    {
        if(activity == null)
            return;

        activity.runOnUiThread(new ExRunnable3<Context, String, Integer>(activity, text, time)
        {
            @Override
            public void run() {

                if(getParam() != null)
                    Toast.makeText(getParam(), getParam2(), (getParam3() == Toast.LENGTH_SHORT) ? Toast.LENGTH_SHORT:Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pins the activity to the orientation it shows now, based on the display rotation and the
     * current configuration.
     */
    public static void lockScreenOrientation(Activity activity)
    {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // This test detects devices whose natural orientation is landscape: they show landscape at
        // rotation 0 or 180 and portrait at 90 or 270. For them each rotation maps to an
        // orientation a quarter turn away from the second table. For example, such a device at
        // ROTATION_90 in portrait locks to REVERSE_PORTRAIT, while a natural-portrait device at
        // ROTATION_90 locks to LANDSCAPE.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);break;
            }
        }
        else
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);break;
            }
        }

    }


    public static void unlockScreenOrientation(Activity activity)
    {
        // Returns orientation control to the system, undoing lockScreenOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The second argument is used as time already spent, not as a timestamp: a minimum of 500 with
     * 200 spent sleeps 300ms, and nothing happens when 500 or more is spent. Interruption and any
     * other exception are swallowed.
     */
    public static void minSpacingSleep(long min_spacing, long startdTime)
    {
        if(min_spacing > startdTime)
            try {Thread.sleep(min_spacing - startdTime);}catch(Exception e){}
    }


    public static String getVehicleStringProperty(ICruzplusService cs, String genre, String name) throws RemoteException {
        String v = cs.getVehicleProperty(genre, name);

        // Empty strings become null so callers test only for null; the overloads with defaults
        // rely on this.
        if (v != null && v.length() == 0) {
            v = null;
        }
        return v;
    }

    public static String getVehicleStringProperty(ICruzplusService cs, String genre, String name, String def) throws RemoteException {
        String tmpval = getVehicleStringProperty(cs, genre, name);

        if (tmpval == null) {
            return def;
        }

        return tmpval;
    }

    public static int getVehicleIntProperty(ICruzplusService cs, String genre, String name, int def) throws RemoteException
    {
        String tmpval = getVehicleStringProperty(cs, genre, name);

        if (tmpval == null) {
            return def;
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric value such as "12.5" or
        // " 42"; only a missing or empty value falls back to def.
        return Integer.parseInt(tmpval);
    }

    public static String getSyncedServerStringProperty(ICruzplusService cs,String namespace, String name) throws RemoteException {
        String v = cs.getSyncedServerStringProperty(namespace, name);

        if (v != null && v.length() == 0) {
            v = null;
        }
        return v;
    }

    public static String getSyncedServerStringProperty(ICruzplusService cs, String namespace, String name, String def) throws RemoteException {
        // Repeats the empty-to-null step inline instead of calling the three-argument overload;
        // the result is the same.
        String tmpval = cs.getSyncedServerStringProperty(namespace, name);

        if (tmpval != null && tmpval.length() == 0) {
            tmpval = null;
        }

        if (tmpval == null) {
            return def;
        }

        return tmpval;
    }

    public static int getSyncedServerIntProperty(ICruzplusService cs, String namespace, String name, int def) throws RemoteException
    {
        // Same parse and default rules as getVehicleIntProperty.
        String tmpval = getSyncedServerStringProperty(cs, namespace, name);

        if (tmpval == null) {
            return def;
        }

        return Integer.parseInt(tmpval);
    }

    /**
     * Requests only the permissions not yet granted and returns false when it issues a request;
     * the outcome arrives later through the activity's permission result callback with
     * requestCode. Returns true without requesting when all are already granted, including for an
     * empty array.
     */
    public static boolean checkPermissionsAndOpenDialogActivity(String[] perms, Activity activity, int requestCode) {
        ArrayList<String> check_first = new ArrayList<String>();

        for(int i = 0; i < perms.length; i++) {
            if (ActivityCompat.checkSelfPermission(activity, perms[i])
                    != PackageManager.PERMISSION_GRANTED) {
                // only check permission first
                check_first.add(perms[i]);
            }
        }

        if (check_first.size() != 0) {
            String[] tmp = new String[check_first.size()];

            check_first.toArray(tmp);

            ActivityCompat.requestPermissions(activity,tmp, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAllPermisionResultGranted(int[] grantResults) {
        // An empty result array counts as not granted; otherwise every entry must be
        // PERMISSION_GRANTED.
        if (grantResults == null || grantResults.length == 0)
            return false;

        for(int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static boolean isAppOnForeground(Context context, String packageName)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses= activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Compares the process name with the package name, so only a process whose name equals
            // the package counts; components running in separately named processes do not.
            if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
