/*
 * Scans for nearby Bluetooth devices, lists them, and on a tap drives a connect-and-authorize
 * sequence through the bound service before opening the next registration screen. A broadcast
 * receiver fills _contentsList from discovery events and switches the search panel and button,
 * while the list adapter draws each item's JSON through _valueConverter. Tapping a row marks it
 * selected, and onSelectDevice starts _connectingTask in the background. That task polls monitor
 * flags which onRecvMsgFromCZService sets from service messages. If authorization does not arrive,
 * an unlock-code dialog collects a code and calls onSelectDevice again. Receivers are registered
 * when the service interface resumes and unregistered on pause and destroy.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.ui.FreeJSonFormListAdapter;
import com.miletec.monstergauge.ui.FreeJSonFormListAdapter.Item;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own cancel listener for the progress dialog; see onCancel.
 */
public class ScrReg2BrowsingActivity extends MonsterGaugeCommonActivity implements
        DialogInterface.OnCancelListener {
    static final int CALLBACK_START_BTDISCOVERY = 1;
    /**
     * Discovery results with an RSSI below this are dropped: a device at -99 dBm is ignored, one
     * at -98 dBm is kept.
     */
    final int RSSI_ALLOWED_MIN_STRENGTH = -98;
    private boolean _deviceAccessed = false;
    /**
     * Sent as the third field of the connect request built in _connectingTask, and replaced by
     * whatever the user confirms in the unlock-code dialog.
     */
    private String _unlockCode = "*0000";
    /**
     * Points at the selected item's own JSON object inside _contentsList, not a copy, so
     * _connectingTask reads the address straight from the list entry.
     */
    private JSONObject _selectedDeviceProps = null;
    private BluetoothAdapter _bluetoothAdapter;
    private ArrayList<Item> _contentsList;
    private ListView _listView;
    private FreeJSonFormListAdapter _contentsAdapterList;
    private View _searichView;
    private View _rearchBtn;
    /**
     * Handles the search button and is also invoked directly on first load. Cancelling before
     * starting restarts any scan in progress, and the receiver's DISCOVERY_STARTED branch then
     * clears the list.
     */
    private final View.OnClickListener _btsearchOnClickListener = new View.OnClickListener() {
        public void onClick(View btn) {
            _selectedDeviceProps = null;
            _bluetoothAdapter.cancelDiscovery();
            _bluetoothAdapter.startDiscovery();
            _searichView.setVisibility(View.VISIBLE);
            _rearchBtn.setVisibility(View.GONE);
        }
    };
    boolean _firstLoad = true;
    private ProgressDialog _progress_dialog;
    private static final int REQUEST_ENABLE_BT = 1013;
    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean finished;
            Log.e(TAG, String.format("BT Action:%s", action));
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When the extra is absent, the default Short.MIN_VALUE (-32768) falls below
                // RSSI_ALLOWED_MIN_STRENGTH, so the RSSI check drops such devices.
                short rssi = (short) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Log.d(TAG, "BT_DEVICE1=" + remoteDevice.getAddress() + "/" + remoteDevice.getName() + "/" + (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED ? "(Not Paired)" : "(Paired)"));

                String address;
                String deviceName = remoteDevice.getName();
                // Devices that report no name are never listed.
                if (deviceName == null) return;
                if (rssi < RSSI_ALLOWED_MIN_STRENGTH) return;
                finished = true;
                address = remoteDevice.getAddress();
                // Addresses act as item keys. A device seen again only has its name refreshed in
                // the existing entry, and finished becomes false, so no duplicate row is added.
                for (int i = 0; i < _contentsList.size(); i++) {
                    if (_contentsList.get(i).getSubject().equals(address)) {
                        try {
                            _contentsList.get(i).getPropObj().put("name", remoteDevice.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finished = false;
                        break;
                    }
                }
                if (finished == true) {
                    try {
                        if (deviceName == null) deviceName = getString(R.string.noname);
                        // Each new row stores name, address and pairing state in a JSON object;
                        // the item click later adds a "selected" flag to the same object.
                        _contentsList.add(new Item(R.layout.panel_listitem_selectable_device,
                                remoteDevice.getAddress(),
                                (new JSONObject())
                                        .put("name", remoteDevice.getName())
                                        .put("address", remoteDevice.getAddress())
                                        .put("paired", remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED),
                                _valueConverter));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _contentsAdapterList.notifyDataSetChanged();
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, "discovery finished");
                // When the scan ends, the button becomes a re-search button wired to the same
                // listener, and the searching panel is hidden.
                Button b = findViewById(R.id.btn_search);
                b.setText(getString(R.string.research));
                b.setOnClickListener(_btsearchOnClickListener);
                _searichView.setVisibility(View.INVISIBLE);
                _rearchBtn.setVisibility(View.VISIBLE);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d(TAG, "discovery started");
                // Each new scan empties the list so that devices from a previous scan disappear.
                // The button's listener is removed while searching, so repeated taps cannot
                // restart discovery.
                _contentsList.clear();
                _contentsAdapterList.notifyDataSetChanged();
                Button b = findViewById(R.id.btn_search);
                _searichView.setVisibility(View.VISIBLE);
                b.setText(getString(R.string.searching));
                b.setOnClickListener(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_reg2browsing);
        // The tag shown is the text after the last dot of TAG. With no dot, lastIndexOf gives -1,
        // the start index becomes 0, and the whole TAG is used.
        MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
        _czUIHelper.setLightMode(false);
        _searichView = _this.findViewById(R.id.layout_searching);
        _searichView.setVisibility(View.VISIBLE);
        _rearchBtn = _this.findViewById(R.id.btn_search);
        _rearchBtn.setVisibility(View.GONE);

        _contentsList = new ArrayList<Item>();
        // Created once and reused for every connection attempt; onSelectDevice makes it
        // non-cancelable while connecting.
        _progress_dialog = new ProgressDialog(this);
        _progress_dialog.setIndeterminate(true);
        _progress_dialog.setCancelable(true);
        _progress_dialog.setOnCancelListener(ScrReg2BrowsingActivity.this);

        _contentsAdapterList =
                new FreeJSonFormListAdapter(this, R.layout.panel_customview_container,
                        R.id.panel_customview, _contentsList);
        ListView listView = findViewById(R.id.listview_regdevice);
        listView.setAdapter(_contentsAdapterList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject o;
                // Single selection is kept in the data rather than the view: every item's flag is
                // cleared before the tapped one is set, and notifyDataSetChanged redraws the
                // highlight through _valueConverter.
                for (int i = 0; i < _contentsList.size(); i++) {
                    Item item = _contentsList.get(i);
                    o = item.getPropObj();
                    try {
                        o.put("selected", false);
                    } catch (Exception e) {
                    }
                }
                o = _contentsList.get(position).getPropObj();
                try {
                    o.put("selected", true);
                    _contentsAdapterList.notifyDataSetChanged();
                } catch (Exception e) {
                }
                // onSelectDevice is posted rather than called, so it runs after this click
                // callback returns; any exception from it is only logged.
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onSelectDevice();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResumeWithCZServiceInterface() {
        _deviceAccessed = false;
        try {
            _iService.requestService(2, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same receiver is registered under three separate filters; the single
        // unregisterReceiver call in onPause removes all of them together.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(_broadcastReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(_broadcastReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(_broadcastReceiver, intentFilter);
        // Only the first resume starts a scan automatically. Later resumes keep the current list
        // and button state.
        if (_firstLoad == true) {
            Button btn = findViewById(R.id.btn_search);
            _btsearchOnClickListener.onClick(btn);
            _firstLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Discovery is cancelled on pause so scanning does not continue while the screen is
        // hidden.
        _bluetoothAdapter.cancelDiscovery();
        try {
            unregisterReceiver(_broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        _bluetoothAdapter.cancelDiscovery();
        try {
            // The receiver is normally already unregistered by onPause. Unregistering it again
            // throws IllegalArgumentException, which is swallowed here.
            unregisterReceiver(_broadcastReceiver);
        } catch (Exception e) {
        }
        try {
            // Empties both the adapter and its backing list and drops the references before the
            // superclass teardown.
            _contentsAdapterList.clear();
            _contentsList.clear();
            _contentsList = null;
            _selectedDeviceProps = null;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onRecvMsgFromCZService(int msgType, String msg) {
        super.onRecvMsgFromCZService(msgType, msg);
        // Each handled message only sets a monitor flag that _connectingTask polls. Codes not
        // listed are ignored after the superclass call.
        switch (msgType) {
            case 103:
                _monitor_authorized = true;
                break;
            case 5:
                _monitor_devConnectingFinished = true;
                Log.d(TAG, "dev connectign finished");
                break;
            case 4:
                Log.d(TAG, "try to connect");
                break;
            case 1:
                _monitor_devConnected = true;
                break;
            case 106:
            // Codes 105 and 106 are both stored in _monitor_commError and set _monitor_badAccess,
            // which ends the authorization wait in _connectingTask early.
            case 105:
                Log.d(TAG, "comm notify:" + msgType);
                _monitor_commError = msgType;
                _monitor_badAccess = true;
                break;
            case 107:
                _monitor_synced = true;
                break;
        }
    }


    /**
     * The title falls back from "title" to "name" to the noname string, and the description falls
     * back from "description" to "address" to an all-zero address. Selected rows get a light grey
     * frame with black text; other rows get grey text.
     */
    private FreeJSonFormListAdapter.ValueConverter _valueConverter =
            new FreeJSonFormListAdapter.ValueConverter() {
                @Override
                public void convert(View vg, View v,
                                    JSONObject o, int position) throws JSONException {
                    TextView title = v.findViewById(R.id.title);
                    TextView desc = v.findViewById(R.id.description);
                    title.setText(o.optString("title", o.optString("name", getString(R.string.noname))));
                    desc.setText(o.optString("description", o.optString("address", "00:00:00:00:00:00")));
                    if (o.optBoolean("selected", false) == false) {
                        v.findViewById(R.id.frameview).setBackgroundColor(0x666666);
                        ((TextView)v.findViewById(R.id.title)).setTextColor(0xffaaaaaa);
                        ((TextView)v.findViewById(R.id.description)).setTextColor(0xffaaaaaa);
                    } else {
                        v.findViewById(R.id.frameview).setBackgroundColor(0xffaaaaaa);
                        ((TextView)v.findViewById(R.id.title)).setTextColor(0xff000000);
                        ((TextView)v.findViewById(R.id.description)).setTextColor(0xff000000);
                    }
                }
            };

    private int _monitor_commError = 0;
    boolean _monitor_synced;
    boolean _monitor_authorized;
    boolean _monitor_devConnectingFinished;
    boolean _monitor_badAccess;
    boolean _monitor_devConnected;
    /**
     * Takes the first item whose "selected" flag is true and does nothing if none is. All monitor
     * flags are reset before the task starts, so values left from a previous attempt cannot end
     * the new attempt's wait loops early.
     */
    public void onSelectDevice() {
        _bluetoothAdapter.cancelDiscovery();
        _selectedDeviceProps = null;
        for (int i = 0; i < _contentsList.size(); i++) {
            JSONObject o = _contentsList.get(i).getPropObj();
            if (o.optBoolean("selected", false) == true) {
                _selectedDeviceProps = o;
                break;
            }
        }
        if (_selectedDeviceProps != null) {
            // The initial countdown text shows 30, matching the thirty one-second waits of the
            // connect loop.
            _progress_dialog.setMessage(getString(R.string.scrreg2_dlgdesc_isconnecting) + "30");
            _progress_dialog.setCancelable(false);
            _progress_dialog.show();

            _monitor_devConnected = false;
            _monitor_devConnectingFinished = false;
            _monitor_authorized = false;
            _monitor_synced = false;
            _monitor_badAccess = false;
            _monitor_commError = 0;
            // Runs the task on a background executor so that its sleeps do not block the UI
            // thread.
            AsyncTask.execute(_connectingTask);
        }
    }

    /**
     * Seconds left in the connect wait. It is written on the background thread and read by posted
     * runnables that update the dialog text.
     */
    int _timeoutCntSec = 0;
    Runnable _connectingTask = new Runnable() {
        public void run() {
            // The address and _unlockCode are read once at the start, so a code entered later
            // takes effect only when the task runs again.
            String address = _selectedDeviceProps.optString("address");
            try {
                _iService.requestService(1, "temp@3|" + address + "|" + _unlockCode);
                _timeoutCntSec = 30;
                // Phase one waits up to 30 seconds for the connected or connecting-finished flag.
                // After the sleep with i = 0 the dialog reads 29, and after i = 28 it reads 1.
                for (int i = 0; i < 30; i++) {
                    if (_monitor_devConnectingFinished == true ||
                            _monitor_devConnected == true)
                        break;
                    try{Thread.sleep(1000);}catch(Exception e){}
                    _timeoutCntSec = 29 - i;
                    _ownerHandler.post(new Runnable() {
                        public void run() {
                            _progress_dialog.setMessage(getString(R.string.scrreg2_dlgdesc_isconnecting) + _timeoutCntSec);
                        }
                    });
                }
                // Ending phase one without a connection counts as failure, whether it timed out or
                // the connecting-finished message came first. The failure text is shown,
                // requestService(2, null) is sent, and the 1.5 s sleep keeps the message visible
                // before the finally block cancels the dialog.
                if (_monitor_devConnected == false) {
                    _ownerHandler.post(new Runnable() {
                        public void run() {
                            _progress_dialog.setMessage(getString(R.string.scrreg2_dlgdesc_failtoconnect));
                        }
                    });
                    _iService.requestService(2, null);
                    try{Thread.sleep(1500);}catch(Exception e){}
                    return;
                } else {
                    _ownerHandler.post(new Runnable() {
                        public void run() {
                            _progress_dialog.setMessage(getString(R.string.scrreg2_dlgdesc_message_swapping));
                        }
                    });
                    // Phase two waits up to ten seconds for either authorization or a bad-access
                    // notice.
                    int try_cnt = 10;
                    for (int i = 0; i < try_cnt; i++) {
                        if (_monitor_authorized == true ||
                                _monitor_badAccess == true)
                            break;
                        try{Thread.sleep(1000);}catch(Exception e){}
                    }
                    // Both a bad-access notice and a timeout lead here. The unlock-code dialog is
                    // opened, and its confirm button calls onSelectDevice again with the new code.
                    if (_monitor_authorized == false) {
                        _ownerHandler.post(new Runnable() {
                            public void run() {
                                procOpenUnlockCodeDialog();
                            }
                        });
                        try {
                            _iService.requestService(2, null);
                        } catch (Exception e) {
                        }
                        return;
                    } else {
                        _ownerHandler.post(new Runnable() {
                            public void run() {
                                _progress_dialog.setMessage(getString(R.string.scrreg2_dlgdesc_connected));
                            }
                        });
                        //open a next activity.
                        int rev = _iService.getStaIntProperty("sta.devver");
                        String code = _iService.getStaStringProperty("sta.devcode");
                        if(rev < 200) {
                            _progress_dialog.cancel();
                            AppUtils.showDialog(_this, getString(R.string.title_cannot_use),
                                    getString(R.string.scrreg2_dlgdesc_only_for_intensive), new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                            return;
                        }else if(rev < 250){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), ScrReg2MoreActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            });
                            return;
                        }
                        try{Thread.sleep(1500);}catch(Exception e){}
                        _ownerHandler.post(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), ScrReg3SelectVehicleActivity.class);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        });
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early returns, so the progress dialog is
                // always dismissed. A RemoteException is only logged.
                _ownerHandler.post(new Runnable() {
                    public void run() {
                        _progress_dialog.cancel();
                    }
                });
            }
        }
    };

    AlertDialog _tempDialog;
    /**
     * Builds a text-input dialog whose confirm button stores the entered text as _unlockCode and
     * retries the connection through onSelectDevice.
     */
    public void procOpenUnlockCodeDialog() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_text_input, null);
        _tempDialog = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.title_input_code))
                .setView(v)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText edittext = _tempDialog.findViewById(R.id.edittext);
                                // An empty field is accepted as is and sent as the unlock code on
                                // the retry.
                                _unlockCode = edittext.getText().toString();
                                onSelectDevice();
                            }
                        }).create();
        _tempDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The code stays the default until the user confirms. The field is prefilled with the
                // last four characters of the phone number. A number shorter than four characters
                // throws in substring, which is swallowed and leaves the field empty.
                _unlockCode = "*0000";
                TextView message = _tempDialog.findViewById(R.id.textview);
                message.setText(getString(R.string.scrreg2_dlgdesc_input_code));
                EditText edittext = _tempDialog.findViewById(R.id.edittext);
                try {
                    // If the service call throws, the exception is ignored and the field stays
                    // empty.
                    String phone = _iService.getStaStringProperty("sys.phonenumber");
                    if(phone != null)
                    {
                        try {
                            edittext.setText(phone.substring(phone.length() - 4));
                        } catch (Exception e) {
                        }
                    }
                } catch (RemoteException e) {
                }
            }
        });
        // Showing the dialog fires the OnShowListener, which resets the code and prefills the
        // field.
        _tempDialog.show();
    }

    /**
     * Serves as the progress dialog's cancel listener and takes no action, so cancelling the
     * dialog does not stop a running _connectingTask.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
