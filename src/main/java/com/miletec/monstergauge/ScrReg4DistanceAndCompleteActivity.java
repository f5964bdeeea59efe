/*
 * Drives the last vehicle registration screen. The user enters a distance, and the screen prepares
 * the connected device and registers the vehicle with the management server. On the first resume,
 * SetupVehicleTask runs through three adapters: _setupHostService forwards server requests,
 * _setupConnection sends device commands, and _setupProcessListener updates the progress dialog
 * and stores the setup result. A successful setup starts _task_collectingVehicleData, which reads
 * the device odometer into the edit box. The complete button runs _task_registerVehicleData, which
 * resets the odometer, gathers device notes, registers or updates the vehicle, and then restarts
 * the app at the startup screen. Every device command goes through sendCOMMmsgs, which blocks on
 * _waitObj until onRecvMsgFromCZService delivers the reply.
 */
package com.miletec.monstergauge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.ExRunnable;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;
import com.miletec.monstergauge.utils.JSONHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.IOException;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrReg4DistanceAndCompleteActivity extends MonsterGaugeCommonActivity {
    /**
     * Endpoint for the scanscript, setupscript and update_setupsession requests and for the script
     * download in the deprecated flow. The host is the fixed QUERYHOST, not the cfg.query_addr
     * value read at resume.
     */
    public static final String QUERYURL_MGMT_SCRIPT = "https://" + MonsterGaugeApplication.QUERYHOST + "/v21/vscript.json.jsp";
    /**
     * Endpoint for the vcodeset request and for the register_vehicle and update_vehicle requests.
     */
    public static final String QUERYURL_MGMT_VEHICLE = "https://" + MonsterGaugeApplication.QUERYHOST + "/v21/vehicle.json.jsp";

    private static final boolean trace = false;

    /**
     * One dialog is shared by the UI handlers, the setup listener and the posted runnables of the
     * background tasks. It is created in onCreate and cancelled in onPause, onDestroy and at the
     * end of each task.
     */
    private ProgressDialog _progress_dialog;

    /**
     * True until the first onResumeWithCZServiceInterface call. That call starts the full setup,
     * and every later resume only re-reads the odometer.
     */
    boolean _isFirst = true;


    /**
     * Filled in asynchronously by the instance-id listener in onCreate. It may still be null when
     * login_v2 runs during registration.
     */
    private String _firebaseTokenID = null;

    /**
     * Distance in thousandths of the unit the user types, for example 12.5 becomes 12500. The
     * complete button sets it from the edit box, the collecting task overwrites it from the
     * device, and registration sends it as rstodo and base_mileage.
     */
    private int _vehicleMileage;
    /**
     * Compared against ODOTYPE_CL in the collecting task to decide whether to show the odometer
     * warning when the device reports zero.
     */
    private int _vodotype = 0;

    private String _vehicleName;

    /**
     * Monitor for the reply handshake: sendCOMMmsgs waits on it and onRecvMsgFromCZService
     * notifies it after storing the reply in the two fields below.
     */
    Object _waitObj = new Object();
    boolean _commCustomReceived = false;
    String _commCustomRMsgs = null;

    /**
     * Values for _processingStep: 1 is set after the deprecated script download and 2 after the
     * odometer has been read.
     */
    static public final int STATE_FIRSTINIT = 0;
    static public final int STATE_VEHICLE_DATA_LOADED = 1;
    static public final int STATE_VEHICLE_DATA_COLLECTED = 2;


    /**
     * The message of this exception is shown verbatim in the register task's notice dialog, so it
     * must be text the user can read.
     */
    private static class ProcessFailException extends Exception {
        public ProcessFailException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by sendCOMMmsgs when no reply arrives in time or the link is reported down. Handlers
     * react by returning the user to ScrReg1Activity.
     */
    public class COMMBrokenException extends Exception {
        public COMMBrokenException(String msg) {
            super(msg);
        }

        public COMMBrokenException() {
            super();
        }
    }

    /**
     * Required intent extra; it is sent as vpcode in every setup and registration request.
     */
    private String _vpcode;
    /**
     * Written to the device as its access id and sent to the server as accessid. It holds the last
     * four characters of the phone number, or *0000, and is computed on the first resume.
     */
    private String _newLockCode;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade animation as every screen switch in this class.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_reg4distance);

        // Turns light mode off on the shared UI helper before the views are used.
        _czUIHelper.setLightMode(false);

        // Tags the root view with the class's simple name, for example
        // a.b.ScrReg4DistanceAndCompleteActivity gives ScrReg4DistanceAndCompleteActivity.
        MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        ((EditText) findViewById(R.id.edittext)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The screen needs a vpcode extra and optionally takes a vehiclename extra, which is sent
        // as the vehicle name.
        Bundle extras = getIntent().getExtras();
        _vpcode = extras.getString("vpcode");
        _vehicleName = extras.getString("vehiclename");

        // Without a vpcode the activity closes before the Firebase request, the dialog or the
        // button handler are set up.
        if (_vpcode == null) {
            finish();
            return;
        }

        FirebaseApp.initializeApp(this);
        // Requests the instance id in the background; on failure the token stays null and only a
        // warning is logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "token getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();

                        _firebaseTokenID = token;
                    }
                });


        _progress_dialog = new ProgressDialog(this);
        _progress_dialog.setIndeterminate(true);
        // The dialog can be cancelled by the user, but that does not stop the background task that
        // showed it.
        _progress_dialog.setCancelable(true);

        // Validates the typed distance, converts it to thousandths and starts registration on a
        // background thread, because registration blocks on device and server replies.
        findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText et = findViewById(R.id.edittext);
                double distance = 0;
                try {
                    // Empty or non-numeric text throws here and ends in the only-numbers dialog
                    // without starting registration.
                    distance = Double.parseDouble(et.getText().toString());
                    // The limit is inclusive: 1000000 is accepted and 1000000.1 is rejected. The
                    // largest accepted value, times 1000, still fits in an int.
                    if (distance > 1000000) {
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_input_under_million));
                        return;
                    } else {
                        // The cast truncates: 12.3456 gives 12345.6, which is stored as 12345.
                        _vehicleMileage = (int) (distance * 1000);
                    }
                } catch (Exception e) {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_input_only_number));
                    return;
                }

                // Runs on a background executor; nothing stops a second tap from starting a second
                // registration.
                AsyncTask.execute(_task_registerVehicleData);
            }
        });
    }

    /**
     * Carries the caught JSONException into the runnable posted to the UI thread, so its text can
     * be shown in the dialog.
     */
    private Exception _lastError;

    @Deprecated
    private Runnable _task_dnVehicleScript_deprecated = new Runnable() {
        @Override
        public void run() {
            try {

                String phonenumber = null;

                // The phone number read here is later used for the scanscript and setupscript user
                // names and for anonymous user registration.
                phonenumber = _iService.getStaStringProperty("sys.phonenumber");
                _phoneNumber = phonenumber;

                _iService.requestService(17, null);

                // If no vehicle is connected, all activities are closed and registration restarts
                // at ScrReg1Activity.
                if (!_iService.vehicleConnected()) {
                    _ownerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _progress_dialog.cancel();
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_disconnected_to_intensive),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                                            Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                                            startActivity(intent);
                                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            finish();
                                        }
                                    });
                        }
                    });

                    return;
                }

                // Progress updates are posted through _ownerHandler because this code runs on a
                // background thread.
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _progress_dialog.setMessage(getString(R.string.scrreg4_dlgdesc_downloading_cardata));
                            _progress_dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                sendCOMMmsgs("clr_call");

                // A null reply means the service could not reach the device, so the user gets the
                // cannot-connect dialog.
                String dp0Data = _iService.sendVCommMsgs("jnote dp0,trip,vems0,hs,vmsgs,vimage,crmsgs");
                if (dp0Data == null) {
                    _progress_dialog.cancel();
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_continue), getString(R.string.scrreg4_dlgdesc_cannot_connect),
                            new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                    return;
                }

                JSONObject dp0_vnote = null;

                dp0Data = dp0Data != null ? dp0Data : "{}";

                JSONObject vnote = new JSONObject(dp0Data);
                dp0_vnote = vnote.getJSONObject("dp0");
                // The result is discarded, but a note with no serial throws JSONException here and
                // stops the flow through the JSONException handler.
                dp0_vnote.getString("serial");

                JSONObject sendNoteRoot = new JSONObject();
                // The request bundles the full device note with the vpcode, and dver falls back to
                // 100 when dp0 has no ver.
                sendNoteRoot.put("ver", "JN1.1").put("reqid", "vscript,exscript").put("params",
                        new JSONObject()
                                .put("usersession", null)
                                .put("vpcode", _vpcode)
                                .put("vnote", vnote)
                                .put("from", "mg")
                                .put("mgver", 102)
                                .put("dver", dp0_vnote.optString("ver", "100"))
                );

                JSONObject ret;
                try {
                    // Any transport or server failure shows its message and closes the screen
                    // before anything is written to the device.
                    ret = CZWebMethodLib.invokeJSONMethod(QUERYURL_MGMT_SCRIPT, sendNoteRoot.optString("reqid"), sendNoteRoot);
                } catch (Exception ex) {
                    _progress_dialog.cancel();
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_continue), ex.getMessage(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                    return;
                }


                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _progress_dialog.setMessage(getString(R.string.scrreg4_dlgdesc_writing_data));
                            _progress_dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                // A vscript object with a script string is required; without it, JSONException
                // ends the flow. The script is then sent to the device as one message.
                JSONObject jsonObj_vscript = ret.getJSONObject("vscript");
                String vscript = jsonObj_vscript.getString("script");


                sendCOMMmsgs(vscript);


                // The exscript part is optional: if it is absent, the id and both property objects
                // below are null.
                JSONObject jsonObjExData = ret.optJSONObject("exscript");
                String vexcsid = jsonObjExData != null ? jsonObjExData.optString("excsid", null) : null;
                JSONObject jsonObjExProp = jsonObjExData != null ? jsonObjExData.optJSONObject("exprop") : null;
                JSONObject jsonObjExCtlProp = jsonObjExData != null ? jsonObjExData.optJSONObject("ctlprop") : null;


                int trans_param = 0;

                // Packs param1 into the upper 16 bits and param2 into the lower bits, for example
                // param1=3 and param2=5 give 0x00030005, which is 196613.
                trans_param |= (jsonObjExProp != null ? jsonObjExProp.optInt("param1", 0) : 0) << 16;
                trans_param |= (jsonObjExProp != null ? jsonObjExProp.optInt("param2", 0) : 0);

                String czscript = jsonObjExProp != null ? jsonObjExProp.optString("czscript", null) : null;

                // The optional czscript is sent only when it is non-empty.
                if (czscript != null && czscript.length() > 0) {
                    sendCOMMmsgs(czscript);
                }
                // Any failure in these writes is only printed and the flow continues; this
                // includes the exception thrown when exprop is absent.
                try {

                    _iService.setCfgIntProperty("mgcfg.mgver", jsonObjExProp.optInt("mgver", 0));
                    _iService.setCfgIntProperty("mgcfg.trans_param", trans_param);
                    _iService.setCfgStringProperty("mgcfg.czscript", czscript);
                    _iService.setStaIntProperty("mgsta.trans_param", trans_param);
                    _iService.setStaIntProperty("mgsta.mgver", jsonObjExProp.optInt("mgver", 0));


                    _iService.requestService(10, null);


                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // Same service request that _setupHostService issues for the reinit_trans step.
                _iService.requestService(22, null);


                // Stores the lock code as the device access id twice, then saves the environment,
                // with short pauses between the messages.
                sendCOMMmsgs("set dp0.accessid=" + _newLockCode);
                Thread.sleep(40);
                sendCOMMmsgs("set dp0.accessid=" + _newLockCode);
                Thread.sleep(40);
                sendCOMMmsgs("envsave");
                Thread.sleep(30);
                int i = 0;
                // Sends five nop messages one second apart after envsave; the first failure ends
                // the loop early.
                for (i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(1000);
                        sendCOMMmsgs("nop");
                    } catch (Exception e) {
                        break;
                    }
                }
            } catch (RemoteException e) {
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_needtorestart),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });

                        finish();
                    }
                });
            } catch (JSONException e) {
                _lastError = e;
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_have_error) + " (" + _lastError.toString() + ")",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                    }
                });
            } catch (COMMBrokenException e) {
                e.printStackTrace();

                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_disconnected_to_intensive) + "(1)",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                                        Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    }
                                });
                    }
                });

                return;
            } catch (Throwable e) {
                e.printStackTrace();

                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_stop_cause_error),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                    }
                });

                return;
            }

            // The data-loaded state is reached only when every step above succeeded; the
            // collecting task then reads the odometer.
            _processingStep = STATE_VEHICLE_DATA_LOADED;

            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    _progress_dialog.cancel();

                }
            });

            AsyncTask.execute(_task_collectingVehicleData);
        }
    };

    int _processingStep = 0;

    /**
     * Server side of SetupVehicleTask: each request id is mapped to a management-server call, and
     * only the matching member of the reply is returned. Unknown ids and reinit_trans return null,
     * server errors become IOException with the server's message, and JSONException is rethrown
     * unchecked.
     */
    SetupVehicleTask.SetupHostService _setupHostService = new SetupVehicleTask.SetupHostService() {
        @Override
        public JSONObject request(String reqid, JSONObject params) throws IOException {
            try {
                switch (reqid) {
                    case "reinit_trans": {
                        try {
                            // A lost service connection is reported as IOException so the setup
                            // task can handle it like a server failure.
                            _iService.requestService(22, null);
                        } catch (RemoteException e) {
                            throw new IOException("background service connection broken");
                        }
                        return null;
                    }
                    case "vcodeset": {
                        // Renames the task's short keys for the vehicle endpoint (dver to devver,
                        // dserial to devserial, dname to devname) and marks the call with
                        // fordevreg.
                        JSONObject mgmtSrvParams = new JSONObject()
                                .put("vpcode", params.optString("vpcode"))
                                .put("devver", params.optString("dver"))
                                .put("devserial", params.optString("dserial"))
                                .put("devname", params.optString("dname"))
                                .put("fordevreg", true);

                        JSONObject sendNoteRoot = new JSONObject().put("reqid", "vcodeset")
                                .put("params", mgmtSrvParams);

                        JSONObject ret;
                        try {
                            ret = GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_VEHICLE, sendNoteRoot);
                        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                            throw new IOException("서버응답:" + e.getErrMsg());
                        }

                        // Returns null when the reply has no vcodeset object.
                        return ret.optJSONObject("vcodeset");
                    }
                    case "scanscript":{
                        JSONObject mgmtSrvParams = new JSONObject()
                                .put("vpcode", params.optString("vpcode"))
                                .put("usersid", params.optString("usersid", null))
                                .put("usersession", params.optString("usersession", null))
                                .put("username", String.format("mg(%s)", _phoneNumber))
                                .put("setupsession", params.optString("setupsession"))
                                .put("dver", params.optString("dver"))
                                .put("dserial", params.optString("dserial"))
                                .put("dname", params.optString("dname"));

                        JSONObject sendNoteRoot = new JSONObject().put("reqid", "scanscript")
                                .put("params", mgmtSrvParams);

                        JSONObject ret;
                        try {
                            ret = GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_SCRIPT, sendNoteRoot);
                        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                            throw new IOException("서버응답:" + e.getErrMsg());
                        }

                        return ret.optJSONObject("scanscript");
                    }
                    case "setupscript": {
                        // Same parameters as scanscript, plus the data string collected by the
                        // task.
                        JSONObject mgmtSrvParams = new JSONObject()
                                .put("vpcode", params.optString("vpcode"))
                                .put("usersid", params.optString("usersid", null))
                                .put("usersession", params.optString("usersession", null))
                                .put("username", String.format("mg(%s)", _phoneNumber))
                                .put("setupsession", params.optString("setupsession"))
                                .put("dver", params.optString("dver"))
                                .put("dserial", params.optString("dserial"))
                                .put("dname", params.optString("dname"))
                                .put("data", params.optString("data"));

                        JSONObject sendNoteRoot = new JSONObject().put("reqid", "setupscript")
                                .put("params", mgmtSrvParams);

                        JSONObject ret;
                        try {
                            ret = GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_SCRIPT, sendNoteRoot);
                        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                            throw new IOException("서버응답:" + e.getErrMsg());
                        }

                        return ret.optJSONObject("setupscript");
                    }
                    default:
                        return null;
                }
            } catch (JSONException e) {
                // JSONObject.put throws only for values it cannot store, such as non-finite
                // numbers, so this is not expected in practice.
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Device side of SetupVehicleTask; every command goes through the same sendCOMMmsgs handshake
     * as the screen's own tasks.
     */
    private SetupVehicleTask.SetupConnection _setupConnection = new SetupVehicleTask.SetupConnection() {
        @Override
        public String request(String command) throws IOException {
            try {
                // A trailing carriage return is removed before sending, so "vin\r" is sent as
                // "vin"; other commands are sent unchanged.
                return command.endsWith("\r") ?
                        sendCOMMmsgs(command.substring(0,command.length()-1)) :
                        sendCOMMmsgs(command);
            } catch (COMMBrokenException e) {
                // A timeout, a broken link, an interrupt or a service error all reach the task as
                // IOException.
                throw new IOException(e);
            } catch (InterruptedException | RemoteException e) {
                throw new IOException(e);
            }
        }

        @Override
        public JSONObject requestJSON(String command) throws IOException {
            try {
                // Parses the whole reply as one JSON object; a reply that is not JSON becomes
                // IOException.
                return new JSONObject(request(command));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        @Override
        public boolean isConnected() throws IOException {
            try {
                return _iService.vehicleConnected();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    };

    /**
     * Step numbers 0 to 2 all show the given description in the shared dialog; any other step
     * leaves the dialog unchanged.
     */
    private SetupVehicleTask.SetupProcessListener _setupProcessListener = new SetupVehicleTask.SetupProcessListener() {
        @Override
        public void onSetupStepUpdated(int step, String desc) {
            switch (step) {
                case 0: {
                    _progress_dialog.setMessage(desc);
                    _progress_dialog.show();
                    break;
                }
                case 1:{
                    _progress_dialog.setMessage(desc);
                    _progress_dialog.show();
                    break;
                }
                case 2:{
                    _progress_dialog.setMessage(desc);
                    _progress_dialog.show();
                    break;
                }
            }
        }

        @Override
        public void onSetupCompleted(final JSONObject result) {
            _progress_dialog.cancel();
            // retcode 1 means the device link broke, and the user is sent back to ScrReg1Activity.
            // Any other non-zero code shows retdesc and closes the screen. A missing retcode reads
            // as 0 and counts as success.
            if(result.optInt("retcode")==1){
                AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_continue),
                        String.format("%s(comm broken)", getString(R.string.scrreg4_dlgdesc_disconnected_to_intensive)), new Runnable() {
                    @Override
                    public void run() {
                        ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                        Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                });
                return;
            }else if(result.optInt("retcode")!=0){
                AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_continue), result.optString("retdesc"), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            // On success the result must hold a setupscript object; its vexscript becomes the
            // stored czscript configuration.
            JSONObject setupNote = result.optJSONObject("setupscript");
            String vin = setupNote.optString("vin", null);
            String vcsid = setupNote.optString("vcsid", null);
            String czscript = setupNote.optString("vscript", null);
            String exscript = setupNote.optString("vexscript", null);

            try {
                // The new flow always stores mgver 4 and a trans_param of 0 instead of values from
                // the server.
                _iService.setCfgIntProperty("mgcfg.mgver", 4);
                _iService.setCfgIntProperty("mgcfg.trans_param", 0);
                _iService.setCfgStringProperty("mgcfg.czscript", exscript);
                _iService.setStaIntProperty("mgsta.trans_param", 0);
                _iService.setStaIntProperty("mgsta.mgver", 4);

                // These synced vehicle properties are read back by the register task, which sends
                // vcsid and vexscript from them.
                MonsterGaugeAppSupporter.putSyncedServerIntProperty(_iService, "vehicle", "vpuid", setupNote.optInt("vpuid"));
                MonsterGaugeAppSupporter.putSyncedServerStringProperty(_iService, "vehicle", "vcsid", setupNote.optString("vcsid"));
                MonsterGaugeAppSupporter.putSyncedServerIntProperty(_iService, "vehicle", "vtransparam", setupNote.optInt("vtransparam"));
                MonsterGaugeAppSupporter.putSyncedServerStringProperty(_iService, "vehicle", "vin", setupNote.optString("vin"));

                // A stored setupsession makes the register task call updateSetupSession after a
                // successful registration.
                MonsterGaugeAppSupporter.putSyncedServerStringProperty(_iService, "vehicle", "setupsession", result.optString("setupsession", null));

                // Wraps the raw script in an object with a fixed version and id, the form the
                // register task sends as vexscript.
                MonsterGaugeAppSupporter.putSyncedServerJSONProperty(_iService, "vehicle", "vexscript", new JSONObject().
                        put("ver", "generated2.0").
                        put("excsid", "mg_auto_generated").
                        put("data", exscript));

                // Odometer collection starts only if all the writes above succeeded; otherwise the
                // exception is printed and the screen waits without a dialog.
                AsyncTask.execute(_task_collectingVehicleData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private String _phoneNumber;

    /**
     * Reads the device odometer after a profile sync. A non-zero reading is shown in the edit box
     * and kept in _vehicleMileage. A missing or unparsable reading resets the mileage to 0, so the
     * user must type it.
     */
    private Runnable _task_collectingVehicleData = new Runnable() {
        @Override
        public void run() {

            try {
                // Cleared first so that a reply left over from an earlier command is not taken as
                // this one.
                _commCustomRMsgs = null;
                _commCustomReceived = false;

                _iService.syncVehicleProfile();

                String retcode = sendCOMMmsgs("get vodo0.clodo");

                // Only a non-null reply beginning with + is a reading. For example, +12345 is
                // parsed from the text after the plus sign to 12345.
                if (_commCustomRMsgs != null && retcode.startsWith("+")) {
                    try {
                        _vehicleMileage = Integer.parseInt(_commCustomRMsgs.substring(1).trim());

                        if (_vehicleMileage != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        ((EditText) findViewById(R.id.edittext)).setText(String.format("%.1f", ((float) _vehicleMileage) / 1000.0f));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (_vodotype == ODOTYPE_CL) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        TextView tv = findViewById(R.id.distancewarning);
                                        if (tv != null)
                                            tv.setText("! Warning-주행거리 자동 인식 차량이나 자동 인식되지 않습니다.주행거리 인식을 위해 시동을 켠 상태에서 뒤로 돌아갔다가 다시 되돌아 오시기 바랍니다.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any parse failure of the reading falls back to 0 instead of failing the
                        // task.
                        _vehicleMileage = 0;
                    }
                } else {
                    _vehicleMileage = 0;
                }

                // Reached only when the profile sync and the odometer query both got through.
                _processingStep = STATE_VEHICLE_DATA_COLLECTED;
            } catch (COMMBrokenException e) {
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        // The (2) suffix tells this path apart from the deprecated task's (1).
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_disconnected_to_intensive) + "(2)",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                                        Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    }
                                });
                    }
                });
            } catch (Throwable e) {
                // Any other failure also closes all activities and restarts at ScrReg1Activity,
                // unlike the register task, which only closes this screen.
                e.printStackTrace();

                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_stop_cause_error),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                                        Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    }
                                });
                    }
                });
            }
        }
    };

    /**
     * Registers the vehicle. It checks the device version, resets the odometer, gathers the device
     * notes and sends register_vehicle or update_vehicle, creating an anonymous user first if no
     * session exists. It then stores the server's vehicle record and restarts at
     * ScrStartupActivity. Failures end in a notice dialog, and the finally block always cancels
     * the progress dialog.
     */
    private Runnable _task_registerVehicleData = new Runnable() {
        @Override
        public void run() {

            try {
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.setMessage(getString(R.string.scrreg4_dlgdesc_register_to_server));
                        _progress_dialog.show();
                    }
                });

                int dverval = ScrVehicleRegisterSupporter.getDeviceVer(_iService);

                // Devices with a version below 200 are refused; nothing is sent to the device or
                // the server.
                if (dverval < 200) {
                    _progress_dialog.cancel();
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_use), getString(R.string.scrreg4_dlgdesc_only_for_intensive),
                            new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                    return;
                }

                // Resets the device odometer to the distance in thousandths, for example rstodo
                // 12500 for 12.5.
                sendCOMMmsgs("rstodo " + _vehicleMileage);


                // For a reply beginning with +, the first token is skipped and the second token of
                // each following pair is kept. For example, "+ a b c d" yields [b, d].
                String pidData = sendCOMMmsgs("pidscan");
                JSONArray pidarray = null;

                if (pidData.startsWith("+")) {
                    StringTokenizer st = new StringTokenizer(pidData);

                    pidarray = new JSONArray();
                    int i = 0;

                    while (st.hasMoreTokens()) {
                        String ctok = st.nextToken();
                        if (i++ == 0)
                            continue;

                        pidarray.put(st.nextToken());
                    }
                }

                String clid = null;
                String retcode = null;

                retcode = sendCOMMmsgs("clid");
                if (retcode.startsWith("+")) {
                    clid = retcode.substring(1).trim();
                }

                String vin = "";

                // VIN defaults to an empty string when the device reply does not begin with +.
                retcode = sendCOMMmsgs("vin");
                if (retcode.startsWith("+")) {
                    vin = retcode.substring(1).trim();
                }

                sendCOMMmsgs("envsave");

                // These note requests go straight to the service and return the note text, without
                // the sendCOMMmsgs wait.
                String dp0Data = getIService().sendVCommMsgs("jnote dp0,trip,vems0,hs,vimage,crmsgs");
                String vmsgsData = getIService().sendVCommMsgs("jnote vmsgs");

                // If either note is missing, the cannot-connect dialog is shown and nothing is
                // sent to the server.
                if (dp0Data == null || vmsgsData == null) {
                    _progress_dialog.cancel();
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.title_cannot_continue), getString(R.string.scrreg4_dlgdesc_cannot_connect),
                            new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                    return;
                }

                JSONObject dp0_vnote = null;

                JSONObject vnote_vp0 = new JSONObject();

                JSONObject vnote = new JSONObject(dp0Data);

                // The body runs once: the break at its end leaves the loop, and errors leave it
                // through the exceptions.
                do {
                    try {
                        // The packet and fault lists and the vmsgs array are optional additions;
                        // if any of them fails, the note is sent without them.
                        String dataResult = _iService.sendVCommMsgs("jnote qrpkts,lnflts");
                        JSONObject data = new JSONObject(dataResult);

                        {
                            JSONObject vmsgs = new JSONObject(vmsgsData);
                            JSONHelper.silentPut(vnote, "vmsgs", vmsgs.optJSONArray("vmsgs"));
                        }

                        vnote.put("qrpkts", data.optJSONArray("qrpkts"));
                        vnote.put("lnflts", data.optJSONArray("lnflts"));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    try {
                        // Adds app version and OS details to the note; failures only skip these
                        // entries.
                        PackageInfo pi = _this.getPackageManager().getPackageInfo(_this.getPackageName(), PackageManager.GET_META_DATA);
                        String version = pi.versionName;
                        int version_code = pi.versionCode;

                        vnote.put("app", new JSONObject().put("name", "monstergauge")
                                .put("version", version)
                                .put("version_code", version_code));
                        vnote.put("os", new JSONObject().put("name", "android")
                                .put("model", Build.MODEL)
                                .put("sdk", Build.VERSION.SDK_INT));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    // Pencodings are included only when the pidscan reply began with +.
                    if (pidarray != null)
                        vnote.put("pencodings", pidarray);

                    // The dp0 section is required; without it JSONException ends in the generic
                    // error dialog.
                    dp0_vnote = vnote.getJSONObject("dp0");

                    boolean vp0exist = vnote.has("vp0");
                    if (vp0exist) {
                        vnote_vp0 = vnote.getJSONObject("vp0");
                    } else {
                        vnote_vp0 = new JSONObject();
                    }

                    String usersession = _iService.getSyncedServerProperty("user", "usersession");

                    String btaddr = null;

                    btaddr = _iService.getStaStringProperty("sta.btaddr");

                    JSONObject sendNoteRoot = new JSONObject();
                    String vpcode = _vpcode;
                    int vpuid = 0;
                    String vname = _vehicleName;
                    String vaccesscode = _newLockCode;


                    // Vehicle properties stored by the setup listener, and possibly by earlier
                    // registrations, decide between a new registration and an update.
                    JSONObject vehicleInfo = MonsterGaugeAppSupporter.getSyncedServerProperties(_iService, "vehicle");
                    String vehicleid = vehicleInfo.optString("vehicleid", null);
                    String vaccesskey = vehicleInfo.optString("vaccesskey", null);
                    String setupsession = vehicleInfo.optString("setupsession", null);

                    // A stored vehicle id without an access key cannot be updated, so it is
                    // treated as a new registration and the user session is dropped. That forces a
                    // new anonymous user below.
                    if (vehicleid != null) {
                        if (vaccesskey == null) {
                            vehicleid = null;
                            usersession = null;
                        }
                    }

                    // For example, with no vehicleid stored the request is register_vehicle, and
                    // with both vehicleid and vaccesskey stored it is update_vehicle.
                    boolean refreg = vehicleid == null;
                    sendNoteRoot.put("reqid", refreg ? "register_vehicle" : "update_vehicle");

                    // The key vcsid is put twice, and JSONObject.put replaces the value, so the
                    // device note's csid is what gets sent.
                    sendNoteRoot.put("params", new JSONObject()
                            .put("domain", "com.miletec.genie")
                            .put("dver", dp0_vnote.optInt("ver"))
                            .put("devserial", dp0_vnote.optString("serial", null))
                            .put("devtype", dp0_vnote.optString("devtype", "cruzplus"))
                            .put("devname", dp0_vnote.optString("dname", null))
                            .put("cpodo", dp0_vnote.optLong("cpodo", 0))
                            .put("devaddr", btaddr)
                            .put("base_mileage", _vehicleMileage)
                            .put("vin", vin)
                            .put("vpuid", vpuid)
                            .put("vcsid", vehicleInfo.optString("vcsid", null))
                            .put("vczscript", vehicleInfo.optString("vczscript", null))
                            .put("vexcsid", vehicleInfo.optString("vexcsid", "not_support"))
                            .put("vexscript", vehicleInfo.optJSONObject("vexscript"))
                            .put("jsonparam", null)
                            .put("accessid", vaccesscode)
                            .put("vcsid", dp0_vnote.optString("csid", null))
                            .put("vodowt", dp0_vnote.optInt("odowt", 0))
                            .put("gmt", ScrVehicleRegisterSupporter.getGMTOffset())
                            .put("vnote", vnote));

                    // no user session yet: create an anonymous account and log in with it
                    if (usersession == null) {
                        // Creates an account from a random user id and password, then logs in with
                        // it using the Firebase token, which may still be null. usercfg merged
                        // with userstatus is stored as the user properties.
                        String userid = ScrVehicleRegisterSupporter.makeRandomUID();
                        String passwd = ScrVehicleRegisterSupporter.makeRandomWords(8);

                        ScrVehicleRegisterSupporter.register_user_v2(_iService, userid, passwd, _phoneNumber != null ? _phoneNumber : "");

                        JSONObject userInfo = ScrVehicleRegisterSupporter.login_v2(_iService, userid, passwd, _firebaseTokenID);
                        JSONObject user_cfg_sts;
                        if (userInfo != null) {
                            if (userInfo.has("usercfg")) {
                                user_cfg_sts = userInfo.optJSONObject("usercfg");
                            } else {
                                user_cfg_sts = new JSONObject();
                            }

                            JSONHelper.softCopy(user_cfg_sts, userInfo.optJSONObject("userstatus"));
                        } else
                            user_cfg_sts = new JSONObject();

                        _iService.setSyncedServerProperties("user", user_cfg_sts.toString());
                        // optString gives an empty string, not null, when the login returned no
                        // session.
                        usersession = user_cfg_sts.optString("usersession");

                        // Missing oilprice or servspec data is stored as an empty object so later
                        // reads find valid JSON.
                        _iService.setSyncedServerProperties("oilprice",
                                userInfo != null && userInfo.has("oilprice") ? userInfo.optJSONObject("oilprice").toString() : "{}");

                        _iService.setSyncedServerProperties("servspec",
                                userInfo != null && userInfo.has("servspec") ? userInfo.optJSONObject("servspec").toString() : "{}");

                        _iService.requestService(10, null);
                    }

                    try {
                        JSONObject ret;
                        // A new registration sends the session, name and vpcode; an update also
                        // sends the stored vehicle id and access key.
                        if (refreg) {
                            sendNoteRoot.getJSONObject("params").put("usersession", usersession)
                                    .put("vehiclename", vname)
                                    .put("vpcode", vpcode);

                            ret = GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_VEHICLE, sendNoteRoot);

                            if (ret.has("vehicle"))
                                vaccesskey = ret.optJSONObject("vehicle").optString("vaccesskey", null);
                        } else {
                            ((JSONObject) sendNoteRoot.getJSONObject("params")).put("usersession", usersession)
                                    .put("vehicleid", vehicleid)
                                    .put("vaccesskey", vaccesskey)
                                    .put("vehiclename", vname)
                                    .put("vpcode", vpcode);

                            ret = GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_VEHICLE, sendNoteRoot);
                        }


                        _iService.requestService(2, null);

                        // The vehicle list is fetched from the cfg.query_addr host, not the fixed
                        // QUERYHOST used above.
                        JSONObject userInfo = ScrVehicleRegisterSupporter.requestVehicles("https://" + _iService.getCfgStringProperty("cfg.query_addr") + "/v21/login.json.jsp", usersession);
                        JSONArray vehicles;
                        if (userInfo != null && userInfo.has("vehicles"))
                            vehicles = userInfo.optJSONArray("vehicles");
                        else
                            vehicles = new JSONArray();

                        JSONObject vehicle = null;
                        // A single vehicle is taken as is. With several vehicles or none, a new
                        // registration fails with a fixed message. An update picks the stored
                        // vehicle id, falling back to the first entry; with an empty list that is
                        // null and ends in the generic error dialog.
                        if (vehicles.length() == 1) {
                            vehicle = vehicles.optJSONObject(0);
                        } else if (vehicleid == null) {
                            throw new ProcessFailException("차량 정보에 발급 실패 하였습니다.");
                        } else {
                            vehicle = JSONHelper.findJSONObject(vehicles, "vehicleid", vehicleid);
                            if (vehicle == null) vehicle = vehicles.optJSONObject(0);
                        }

                        // The server's vehicle record replaces the stored vehicle properties
                        // before the service request that follows.
                        _iService.setSyncedServerProperties("vehicle", vehicle.toString());
                        _iService.requestService(10, null);

                        // The setup session update is best effort: its failure is printed and does
                        // not stop the success path.
                        if (setupsession != null) {
                            String usersid = _iService.getSyncedServerStringProperty("user", "usersid");
                            try {
                                updateSetupSession(setupsession, usersid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                        // A server error becomes ProcessFailException, so the user sees a fixed
                        // notice together with the server's message.
                        throw new ProcessFailException(String.format("서버에러 입니다.잠시 기다렸다 다시 실행하여 주세요.(%s)", e.getMessage()));
                    }

                    break;
                } while (true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();
                    }
                });

                // On success all activities close and the app restarts at ScrStartupActivity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((MonsterGaugeApplication) (getApplication())).finishAllActivity();
                            Intent intent = new Intent(getApplicationContext(), ScrStartupActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (ProcessFailException e) {
                // ExRunnable carries the message into the UI runnable, where getParam returns it
                // for the dialog.
                runOnUiThread(new ExRunnable<String>(e.getMessage()) {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), (String) getParam(), new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();

                        AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg4_dlgdesc_stop_cause_error),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                    }
                });
            } finally {
                // Runs on every path, including the early returns for old devices and missing
                // notes, so the dialog never stays open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progress_dialog.cancel();
                    }
                });
            }
        }
    };

    /**
     * Set when the service reports event 2. From then on, sendCOMMmsgs stops waiting at its first
     * check and throws unless the reply has already arrived.
     */
    boolean _unlinked = false;

    /**
     * Equal to the initial value of _vodotype.
     */
    static public final int ODOTYPE_CL = 0;


    /**
     * Sends the setup session and user id to the script endpoint, ignoring the reply. Any failure,
     * including a server error, becomes IOException with the cause's message.
     */
    public void updateSetupSession(String setupsession, String usersid) throws IOException {
        try {
            JSONObject mgmtSrvParams = new JSONObject()
                    .put("usersid", usersid)
                    .put("setupsession", setupsession);

            JSONObject sendNoteRoot = new JSONObject().put("reqid", "update_setupsession")
                    .put("params", mgmtSrvParams);

            GenieMethodInvokeHelper.invokeJSONMethod(QUERYURL_MGMT_SCRIPT, sendNoteRoot);
        } catch (Exception e) {
            throw new IOException("vsetupsession update fail:" + e.getMessage());
        }
    }

    @Override
    public void onResumeWithCZServiceInterface() {
        if (_isFirst) {
            try {
                String queryhost = getIService().getCfgStringProperty("cfg.query_addr");

                _phoneNumber = _iService.getStaStringProperty("sys.phonenumber");

                // For example, 01012345678 gives 5678, while a null number or one shorter than
                // four characters, such as 123, gives *0000.
                if (_phoneNumber == null)
                    _newLockCode = "*0000";
                else if (_phoneNumber.length() < 4) {
                    _newLockCode = "*0000";
                } else {
                    try {
                        _newLockCode = _phoneNumber.substring(_phoneNumber.length() - 4);
                    } catch (Exception e2) {
                        _newLockCode = "*0000";
                    }
                }

                try {
                    // The task gets the lock code, vpcode and query host; its progress, and in the
                    // end the odometer read, arrive through the three adapters.
                    new SetupVehicleTask(_setupHostService, _setupConnection, _setupProcessListener).execute(new JSONObject().put("lockcode", _newLockCode).put("vpcode", _vpcode).put("queryhost", queryhost));
                } catch (JSONException e) {
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            _isFirst = false;
        } else {
            AsyncTask.execute(_task_collectingVehicleData);
        }
    }

    /**
     * Same resume logic as the current method, but with the deprecated script download as the
     * first step.
     */
    public void onResumeWithCZServiceInterface_OLD() {
        if (_isFirst) {
            AsyncTask.execute(_task_dnVehicleScript_deprecated);
            _isFirst = false;
        } else {
            AsyncTask.execute(_task_collectingVehicleData);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Cancelling may throw if the window is gone; the error is ignored so pausing always
            // completes.
            _progress_dialog.cancel();
        } catch (Exception xe) {

        }
    }

    @Override
    public void onDestroy() {
        // The dialog is kept: steps still running in the background cancel or update it later.
        try {
            _progress_dialog.cancel();
        } catch (Exception xe) {
        }

        super.onDestroy();
    }

    // waits up to 40 x 50ms for the reply delivered through onRecvMsgFromCZService
    private String sendCOMMmsgs(String msgs) throws COMMBrokenException, RemoteException, InterruptedException {
        // Cleared before sending so that the wait below only accepts a reply to this message.
        _commCustomRMsgs = null;
        _commCustomReceived = false;
        _iService.sendCOMMmsgs(msgs);

        // wait(50) releases the monitor, so the receiver can notify and end the wait early; the
        // loop stops as soon as the reply flag or the unlink flag is set.
        synchronized (_waitObj) {
            for (int i = 0; i < 40; i++) {
                if (_commCustomReceived)
                    break;
                else if (_unlinked)
                    break;
                else
                    _waitObj.wait(50);
            }
        }

        // About two seconds without a reply, or an unlink, ends in COMMBrokenException. The caller
        // never gets a stale reply.
        if (!_commCustomReceived) {
            throw new COMMBrokenException();
        }

        return _commCustomRMsgs;
    }

    @Override
    public void onRecvMsgFromCZService(int event_id, String key) {
        // The superclass sees every event first; this class then reacts only to events 6 and 2.
        super.onRecvMsgFromCZService(event_id, key);
        switch (event_id) {
            // Event 6 carries the reply to sendCOMMmsgs. The text and then the flag are set before
            // notify, so a sender that sees the flag can read the text.
            case 6:
                _commCustomRMsgs = key;
                _commCustomReceived = true;

                synchronized (_waitObj) {
                    _waitObj.notify();
                }

                break;
            // Event 2 marks the link as down, which ends any current or later sendCOMMmsgs wait.
            case 2:
                _unlinked = true;
                break;
            default:
        }
    }
}
