/*
 * Base fragment for pages. It tracks a two-valued page state and offers empty hooks for selection,
 * connection and data events, for subclasses to override. It also reads arguments with defaults
 * and shows a delayed loading dialog. Showing and hiding run as Runnables posted to a Handler
 * created in onCreate, so the dialog methods need onCreate to have run. A delayed show can be
 * withdrawn by cancel before it appears.
 */
package com.miletec.monstergauge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class ServCommonFragment extends Fragment {
    private static final boolean trace = false;

    protected final String TAG = getClass().getSimpleName();
    public static final int IDLE = 0;
    public static final int ACTIVE = 1;

    protected Handler _ownerHandler;

    /**
     * Starts as IDLE, so the first change to ACTIVE fires onPageReady.
     */
    private int _state = IDLE;

    private ProgressDialog _progress_dialog = null;
    public String _progress_msg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._ownerHandler = new Handler();
    }

    /**
     * Fires a hook only on a real change. Repeating the current state does nothing, and values
     * other than IDLE or ACTIVE leave the state unchanged.
     */
    public void changePageState(int state) {
        if (this._state != state) {
            if (state == ACTIVE) {
                this._state = state;
                onPageReady();
            } else if (state == IDLE) {
                this._state = state;
                onPageOut();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void onPageReady() {
    }

    public void onPageOut() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void onPageSelected() {
    }

    public void onPageUnselected() {
    }

    public void onCommEvtConnected() {
    }

    public void onCommEvtDisconnected() {
    }

    public void onReqSetupFragmentWithData(JSONObject data) {
    }

    public void onReqUpdateData(JSONObject data) {
    }

    public String getArgumentString(String key) {
        return getArgumentString(key, "");
    }

    public int getArgumentInt(String key) {
        return getArgumentInt(key, 0);
    }

    /**
     * The default applies only when there is no arguments bundle; with a bundle, a missing key
     * gives Bundle.getString's null.
     */
    public String getArgumentString(String key, String default_value) {
        return (getArguments() != null) ? getArguments().getString(key) : default_value;
    }

    /**
     * With a bundle, a missing key gives Bundle.getInt's 0 rather than default_value.
     */
    public int getArgumentInt(String key, int default_value) {
        return (getArguments() != null) ? getArguments().getInt(key) : default_value;
    }

    /**
     * Dismisses and drops any dialog already open, and removes pending show posts, before creating a
     * new one. Errors from creating or showing the dialog, for example with no attached activity,
     * are swallowed.
     */
    public Runnable _task_show_loading_dialog = new Runnable() {
        @Override
        public void run() {
            if (_progress_dialog != null) {
                try {
                    _progress_dialog.dismiss();
                } catch (Exception e1) {
                } finally {
                    _progress_dialog = null;
                }
            }
            _ownerHandler.removeCallbacks(_task_show_loading_dialog);

            try {
                _progress_dialog = new ProgressDialog(getActivity());
                _progress_dialog.setIndeterminate(true);
                _progress_dialog.setCancelable(false);
                if (_progress_msg != null) {
                    _progress_dialog.setMessage(_progress_msg);
                } else {
                    _progress_dialog.setMessage(getString(R.string.servcomm_dlgdesc_onloading));
                }

                _progress_dialog.show();
            } catch (Throwable ignored) {

            }
        }
    };

    /**
     * Only hides the dialog and keeps the object; the next show dismisses it before building a new
     * one. Errors, including having no dialog yet, are swallowed.
     */
    public Runnable _task_hide_loading_dialog = new Runnable() {
        @Override
        public void run() {
            try {
                _progress_dialog.hide();
            } catch (Throwable e1) {

            }
        }
    };

    /**
     * The delay lets short operations cancel before any dialog appears. A null msg selects the
     * default loading text.
     */
    public void showSafeLoadingDialog(String msg, long delay_ms) {
        _progress_msg = msg;
        _ownerHandler.postDelayed(_task_show_loading_dialog, delay_ms);
    }

    /**
     * Drops a show that has not run yet, then posts the hide so it runs after work already queued
     * on the handler.
     */
    public void cancelSafeLoadingDialog() {
        _ownerHandler.removeCallbacks(_task_show_loading_dialog);
        _ownerHandler.post(_task_hide_loading_dialog);
    }

    @Override
    public void onDestroy() {
        _progress_msg = null;
        try {
            if (_progress_dialog != null) _progress_dialog.dismiss();
        } catch (Exception e) {
        }
        _progress_dialog = null;
        _task_show_loading_dialog = null;
        super.onDestroy();
    }


}
