/*
 * Deprecated fragment that inflates a fixed layout and logs its lifecycle. onCreate starts a
 * background HandlerThread with its own handler, and onDestroy quits that thread's looper.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@Deprecated
public class ScrFragTest extends ServCommonFragment
{
    protected Handler _ownerHandler;
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;

    protected String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "explore fragment onCreate");

        // A daemon thread at background priority; getLooper waits until the thread has started,
        // and the looper is kept so onDestroy can quit it.
        HandlerThread ht = new HandlerThread("support_handle msg (explorer)", Process.THREAD_PRIORITY_BACKGROUND);
        ht.setDaemon(true);
        ht.start();
        _supportHandlerLooper = ht.getLooper();
        // Work posted to this handler runs on the background thread, not the UI thread.
        _supportHandler = new Handler(_supportHandlerLooper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "explore  fragment onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragscr_test, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(TAG, "explore  destroy");
    }

    @Override
    public void onDestroy()
    {
        // The looper started in onCreate ends with the fragment.
        _supportHandlerLooper.quit();
        super.onDestroy();
    }

}
