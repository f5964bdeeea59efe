/*
 * Handles remote-support requests that arrive as JSON objects. Each request is first acknowledged
 * to the server with an HTTP GET, and then one of three things runs: a one-shot dump upload, a
 * single HTTP probe, or a long-lived line-based control session over TCP. The inner agent binds an
 * AIDL service, and once the binder arrives it posts a runnable onto its own background looper
 * thread; that runnable calls the bound service for every job. The agent's fields carry state
 * between the caller thread, the binder callback and the looper thread. Work starts through start
 * or runOnceService, and destroy must be called to stop any session and quit the looper.
 */
package com.miletec.cruzplus.rsync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.utils.SimpleSOD;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.serv.MonsterGaugeServiceWrapper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Handler built with the no-argument constructor, so it must be created on a thread that already
 * has a Looper. It owns exactly one control agent; onRequestRsyncServ is the entry point for
 * server requests and destroy releases the agent.
 */
@Deprecated
public class RsyncServantDeprecated extends Handler {
    private static final boolean trace = false;
    protected static String TAG = RsyncServantDeprecated.class.getName();

    public final int REQ_RSYNC = 1;
    /**
     * The single agent driven by this servant; a new start on it replaces a running session
     * instead of running alongside it.
     */
    RSyncRealtimeControlAgent _realtimeCtlAgent;
    Context _applicationCtx;
    protected final String _hostAddr;
    protected final String _rsyncURL;

    public RsyncServantDeprecated(Context applicationCtx, String hostaddr) {
        _applicationCtx = applicationCtx;
        _realtimeCtlAgent = new RSyncRealtimeControlAgent(applicationCtx);

        _hostAddr = hostaddr;
        // Fixed HTTPS endpoint on the given host; sendRsyncResponse appends its query parameters
        // to this base.
        _rsyncURL = "https://" + _hostAddr + "/v1/ps_rsync.jsp";
    }

    /**
     * Any exception from the agent's teardown is swallowed, so destroying the servant never
     * throws.
     */
    public void destroy() {
        try {
            _realtimeCtlAgent.destroy();
        } catch (Exception ex) {}
    }

    void print(Writer w, String s) throws IOException {
        w.write(s);
        w.flush();
    }

    void println(Writer w, String s) throws IOException {
        w.write(s);
        w.write("\r\n");
        w.flush();
    }

    /**
     * Writes one status line: success is "+:0 msg" and failure is "-:N msg", ending in CRLF and
     * flushed. For example, error 103 with "unknown" yields "-:103 unknown".
     */
    void printResponse(Writer w, int error, String msg) throws IOException {
        if (error == 0) {
            w.write("+:" + error + " ");
        } else {
            w.write(String.format("-:%d ", error));
        }

        w.write(msg);
        w.write("\r\n");
        w.flush();
    }

    /**
     * 서버로 rsync 명령 실행에 대한 결과를 전송한다.
     *
     * @param sessionkey
     * @param cmd
     * @param rescode    rescode가 0 이면 성공, 0이 아니면 fail code이다.
     * @param param      rescode가 0 일때 param 필드는 유효하다.
     * @throws IOException
     */
    public void sendRsyncResponse(String sessionkey, String cmd, int rescode, String param) throws IOException {
        // cmd, sessionkey and rescode are appended as-is and only param is URL-encoded. A null
        // param passes through String.valueOf and becomes the text "null". For example, the param
        // "{result:200}" is sent as %7Bresult%3A200%7D.
        StringBuffer sb = new StringBuffer().append(_rsyncURL).append("?type=resp");
        sb.append("&cmd=").append(cmd);
        sb.append("&sessionkey=").append(sessionkey);
        sb.append("&rescode=").append(rescode);
        sb.append("&param=").append(URLEncoder.encode(String.valueOf(param), "UTF-8"));
        // The reply body is expected to be a JSON object that carries its own rescode field.
        String response = HttpUtils.requestSimpleHttpGet(sb.toString());

        try {
            JSONObject root = new JSONObject(response);

            // optInt yields 0 when rescode is absent, so a JSON reply without that field counts as
            // success.
            if (root.optInt("rescode") != 0) {
                throw new IOException("server error (rescode:" + root.optInt("rescode") + ")");
            }
        } catch (JSONException ex) {
            // A body that isn't JSON is reported as IOException, so callers catch a single
            // exception type for both network and format failures.
            throw new IOException("server bad response");
        } finally {
            sb.setLength(0);
        }
    }

    /**
     * Dispatches on the cmd field, and each branch sends its acknowledgement before doing any
     * work. If sending the acknowledgement throws, the following agent call is skipped, because
     * the IOException jumps straight to the catch. Unknown commands are answered with rescode -1.
     */
    public void onRequestRsyncServ(JSONObject root) {
        String cmd = root.optString("cmd");

        try {
            if (cmd.equals("rmcs")) {
                sendRsyncResponse(root.optString("sessionkey"), cmd, 0, null);
                // For rmcs, param is the "host:port" address that the realtime session later
                // connects to; the acknowledgement reports success before the bind is even
                // attempted.
                _realtimeCtlAgent.start(root.optString("param"), root.optString("sessionkey"), root.optString("vehicleid"));
            } else if (cmd.equals("upload_dump")) {
                sendRsyncResponse(root.optString("sessionkey"), cmd, 0, null);
                // The once job carries only cmd; param is passed along but runOnceService does not
                // use it.
                _realtimeCtlAgent.runOnceService(cmd, root.optString("param"), root.optString("sessionkey"), root.optString("vehicleid"));
            } else if (cmd.equals("httpget_nobody")) {
                // Probes the URL in param and reports only its HTTP status, always with rescode 0.
                // Any exception becomes status 500, so the server receives "{result:500}".
                if (root.has("param")) {
                    int status;
                    StringBuffer sb = new StringBuffer();

                    try {
                        status = sendHttpGet(root.optString("param", ""), sb);
                    } catch (Exception ex) {
                        status = 500;
                    } finally {
                        sb.setLength(0);
                    }

                    sendRsyncResponse(root.optString("sessionkey"), cmd, 0, String.format("{result:%d}", status));
                } else {
                    // Without a param field there is nothing to probe, so the request is refused
                    // with rescode -1.
                    sendRsyncResponse(root.optString("sessionkey"), cmd, -1, null);
                }
            } else {
                sendRsyncResponse(root.optString("sessionkey"), cmd, -1, null);
            }
        } catch (IOException ex) {
            // Failures to reach the server are only logged; the request is dropped.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the HTTP status. Only on 200 is sb first emptied and then filled with the body, each
     * line trimmed and ending in CRLF, so the body "a \nb" becomes "a\r\nb\r\n". Any other status
     * returns at once and leaves sb untouched. A malformed URL is rethrown as IOException carrying
     * the URL text.
     */
    public static int sendHttpGet(String urlStr, StringBuffer sb) throws IOException {
        // This is a system property, so it applies to every later HttpURLConnection in the
        // process, not just this one.
        System.setProperty("http.keepAlive", "false");

        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlStr);

            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            // The connect attempt gives up after 8 seconds.
            conn.setConnectTimeout(8000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(true);
            conn.setRequestProperty("Cache-Control", "no-cache");

            int resCode = conn.getResponseCode();

            // On a non-200 status the body is never read and the caller gets the raw code, for
            // example 404.
            if (resCode != HttpURLConnection.HTTP_OK) {
                return resCode;
            }

            InputStream in = conn.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(streamReader);
            sb.setLength(0);

            try {
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line.trim() + "\r\n");
                }
            } finally {
                try {
                    br.close();
                } catch (IOException ex) {
                }
                try {
                    streamReader.close();
                } catch (IOException ex) {
                }
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }

            return HttpURLConnection.HTTP_OK;
        } catch (MalformedURLException ex) {
            throw new IOException("malform: " + urlStr);
        } finally {
            try {
                // Runs on every path, including early returns; exceptions from disconnect are
                // ignored.
                conn.disconnect();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Converts each service that resolves for the intent into an explicit Intent naming its
     * package and class. It returns null, not an empty array, when the query yields a null or
     * empty list.
     */
    public static Intent[] queryExplicitServiceIntents(Context c, Intent intent) {
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> infolist = pm.queryIntentServices(intent, 0);

        if (infolist == null) return null;

        int size = infolist.size();

        if (size == 0) return null;

        ArrayList<Intent> list = new ArrayList<>();

        try {
            for (int i = 0; i < size; i++) {
                ResolveInfo info = infolist.get(i);
                String pkgName = info.serviceInfo.packageName;
                String serviceName = info.serviceInfo.name;

                list.add(new Intent().setComponent(new ComponentName(pkgName, serviceName)));
            }

            Intent[] slist = new Intent[list.size()];
            list.toArray(slist);
            return slist;
        } finally {
            list.clear();
            infolist.clear();
        }
    }

    /**
     * Inner class, so it reads the outer _hostAddr when uploading dumps. One instance serves one
     * session at a time, and its fields are shared by start, the binder callback and the
     * runnables.
     */
    public class RSyncRealtimeControlAgent {
        Context _applicationCtx;
        ServiceConnection _czServiceConnection = null;
        /**
         * Volatile because it is set on the binder callback and looper threads but polled from the
         * caller thread in stopService.
         */
        private volatile boolean _isRunning = false;
        /**
         * Opened on the looper thread and closed from stopService on another thread; that close is
         * what breaks a blocked read and ends the session.
         */
        private Socket _socket = null;
        private String _url;
        private String _sessionKey;
        private String _vehicleid;
        Handler _handler;
        Looper _handlerLooper;
        ICruzplusService _iService;

        public RSyncRealtimeControlAgent(Context context) {
            _applicationCtx = context;
            // Background daemon thread; every runnable posted to _handler runs serially on it, so
            // at most one job executes at a time.
            final HandlerThread thread = new HandlerThread("rsync servant thread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.setDaemon(true);
            thread.start();
            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the handler built next is bound to that thread.
            _handlerLooper = thread.getLooper();
            _handler = new Handler(_handlerLooper);
        }

        /**
         * Returns 0 on success, 1 when no full-query data arrives, 2 on a JSON parse or put error,
         * and 3 on any other exception, including a failed upload. The realtime "upload_dump"
         * command maps these codes to its reply text.
         */
        public int uploadFullQueryDump(ICruzplusService iservice) throws RemoteException {
            // 풀쿼리 요청
            iservice.requestService(18, null);

            String fullquery = null;

            // Reads five times and sleeps one second after each null read, so the wait is at most
            // about five seconds; the fifth read's result decides.
            for (int i = 0; i < 5; i++) {
                fullquery = iservice.getLastReceivedVehicleFullQuerySyncData();

                if (fullquery == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (fullquery == null) {
                // 풀쿼리를 얻을수 없음
                return 1;
            }

            try {
                JSONObject fullqueryRoot = new JSONObject(fullquery);

                try {
                    // Extra data from the service is merged into the dump; if it fails, the error
                    // is only logged and the dump is still sent without it.
                    String ret = iservice.sendVCommMsgs("jnote qrpkts,lnflts");
                    JSONObject jret = new JSONObject(ret);

                    fullqueryRoot.put("qrpkts", jret.optJSONArray("qrpkts"));
                    fullqueryRoot.put("lnflts", jret.optJSONArray("lnflts"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // App and OS details are attached on a best-effort basis; a lookup failure
                    // leaves them out of the payload.
                    PackageInfo pInfo = _applicationCtx.getPackageManager().getPackageInfo(_applicationCtx.getPackageName(), PackageManager.GET_META_DATA);
                    String version = pInfo.versionName;
                    int code = pInfo.versionCode;

                    fullqueryRoot.put("app", new JSONObject().put("name", "cruzplus").put("version", version).put("version_code", code));
                    fullqueryRoot.put("os", new JSONObject().put("name", "android").put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                JSONObject rootPayload = new JSONObject();
                // The session key and vehicle id come from the last start or runOnceService call.
                rootPayload.put("usersession", _sessionKey);
                rootPayload.put("vehicleid", _vehicleid);
                rootPayload.put("rawdata", fullqueryRoot);

                CZWebMethodLib.invokeJSONMethod("https://" + _hostAddr + "/v1/support.json.jsp", "psdump", rootPayload);

            } catch (JSONException ex) {
                return 2;
            } catch (Exception ex) {
                return 3;
            }

            return 0;
        }

        public boolean isRunning() {
            return _isRunning;
        }

        /**
         * When non-null, onServiceConnected runs the once runnable instead of the socket session;
         * the once runnable clears it when it finishes.
         */
        String _onceCommand = null;

        public boolean runOnceService(String srv, String param, String sessionkey, String vehicleid) {
            _onceCommand = srv;
            // Passes a null URL so that start keeps the once command that was just stored.
            return start(null, sessionkey, vehicleid);
        }

        /**
         * Stores the session fields, stops any running session, and refuses with false if one is
         * still running after stopService's wait of up to one second. It returns true as soon as
         * the bind is requested; the real work starts only in onServiceConnected.
         */
        public boolean start(String url, String sessionkey, String vehicleid) {
            _url = url;
            _sessionKey = sessionkey;
            _vehicleid = vehicleid;
            // A non-null URL means a socket session, so any pending once command is dropped.
            if (url != null) _onceCommand = null;

            if (_isRunning) {
                stopService();
            }

            if (_isRunning) {
                return false;
            }

            // The service is bound through an explicit intent resolved by package, because recent
            // Android versions reject implicit intents in bindService.
            Intent iservIntent = MonsterGaugeAppSupporter.findExplicitServiceIntent(_applicationCtx, new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService"), "com.miletec.monstergauge");

            _applicationCtx.bindService(iservIntent, _czServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // _isRunning becomes true only here, once the binder has arrived.
                    _iService = ICruzplusService.Stub.asInterface(service);
                    _isRunning = true;

                    if (_onceCommand == null) {
                        // Posting to the looper moves the blocking socket or upload work off the
                        // thread that delivers the connection callback.
                        _handler.post(_ctlTaskRunnable);
                    } else {
                        _handler.post(_ctlOnceTaskRunnable);
                    }
                }

                // Nothing is done on disconnect; _iService keeps the old proxy until the
                // runnable's finally block clears it.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);

            return true;
        }

        /**
         * Closing the socket makes the looper thread's blocked read fail, which ends the command
         * loop. The method then polls _isRunning ten times at 100 ms intervals. A once job has no
         * socket, so the close fails and is only logged, but the wait still applies.
         */
        public void stopService() {
            if (_isRunning) {
                try {
                    _socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                for (int i = 0; i < 10 && _isRunning; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        public void destroy() {
            if (_isRunning) {
                stopService();
            }

            try {
                // Quitting the looper drops any pending posts and ends the thread, so the agent
                // cannot run new jobs afterwards.
                _handlerLooper.quit();
                _handlerLooper = null;
            } catch (Exception ignore) {
            }
        }

        /**
         * Handles only the upload_dump service; uploadFullQueryDump's result code is discarded
         * here.
         */
        Runnable _ctlOnceTaskRunnable = new Runnable() {
            public void runOnceControlService(String svc) {
                if (svc.equals("upload_dump")) {
                    try {
                        uploadFullQueryDump(_iService);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }

                }

            }

            @Override
            public void run() {
                try {
                    runOnceControlService(_onceCommand);
                } finally {
                    // Clearing the flag, unbinding and resetting the once command in finally
                    // leaves the agent ready for the next start, even if the job threw.
                    _isRunning = false;

                    try {
                        _applicationCtx.unbindService(_czServiceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    _iService = null;
                    _onceCommand = null;
                }
            }
        };

        Runnable _ctlTaskRunnable = new Runnable() {
            public void runRealtimeControlService() {
                InputStream in = null;
                OutputStream out = null;
                InputStreamReader sr = null;
                OutputStreamWriter sw = null;
                BufferedReader br = null;

                try {
                    // _url must be "host:port" and is split at the first colon, so "abc:7000"
                    // gives host "abc" and port 7000. A non-numeric port throws
                    // NumberFormatException, which ends the session through the outer catch.
                    int colonPos = _url.indexOf(":");
                    if (colonPos == -1) {
                        throw new MalformedURLException("bad format : " + _url);
                    } else {
                        String addr = _url.substring(0, colonPos);
                        int port = Integer.parseInt(_url.substring(colonPos + 1));
                        // Kept in the field so that stopService can close it from another thread.
                        _socket = new Socket(addr, port);

                        in = _socket.getInputStream();
                        out = _socket.getOutputStream();

                        sr = new InputStreamReader(in);
                        sw = new OutputStreamWriter(out);

                        br = new BufferedReader(sr);
                        // This buffer is passed to SimpleSOD.readLine on every loop and also
                        // collects httpget bodies.
                        StringBuffer sb = new StringBuffer();

                        while (true) {
                            String line = SimpleSOD.readLine(sb, br);

                            if (line != null) {
                                line = line.trim();
                            } else {
                                break;
                            }

                            // Lines starting with '*' go to the service without the star.
                            // Whitelisted commands get their reply plus CRLF, for example "*vin"
                            // sends "vin". "*jnote " replies are written without CRLF. Any other
                            // starred line must contain a space, so "*foo bar" is forwarded as
                            // "foo bar" but "*foo" gets "-bad command format".
                            if (line.startsWith("*")) {
                                if (line.startsWith("*vid") || line.startsWith("*vin") || line.startsWith("*clid") || line.startsWith("*pidscan") || line.startsWith("*cldtc") || line.startsWith("*qrdtc") || line.startsWith("*qrpdtc")
                                                || line.startsWith("*clr_crmsgs") || line.startsWith("*clr_cflts") || line.startsWith("*clr_cqrmsgs") || line.startsWith("*clr_call") || line.startsWith("*clearmsg") || line.startsWith("*envsave")
                                                || line.startsWith("*load_factory") || line.startsWith("*unlock_load_factory") || line.startsWith("*nop")
                                        ) {
                                    String res = _iService.sendVCommMsgs(line.substring(1));

                                    sw.write(res);
                                    sw.write("\r\n");
                                } else if (line.startsWith("*jnote ")) {
                                    String res = _iService.sendVCommMsgs(line.substring(1));

                                    sw.write(res);
                                } else {
                                    int spos = line.indexOf(' ');
                                    if (spos == -1) {
                                        sw.write("-bad command format");
                                        sw.write("\r\n");
                                    } else {
                                        String res = _iService.sendVCommMsgs(line.substring(1));

                                        sw.write(res);
                                        sw.write("\r\n");
                                    }
                                }
                                // A single flush covers all the starred branches above.
                                sw.flush();
                            } else if (line.length() == 0) {
                                // A blank line is answered with "-:104 empty".
                                printResponse(sw, 104, "empty");
                            } else {
                                String cmd, params;
                                // Splits at the first space only, so "setcfg a=b c" gives cmd
                                // "setcfg" and params "a=b c"; a line with no space has null
                                // params.
                                int spos = line.indexOf(' ');
                                if (spos == -1) {
                                    cmd = line;
                                    params = null;
                                } else {
                                    cmd = line.substring(0, spos);
                                    params = line.substring(spos + 1);
                                }

                                // Writes a status line, then the stored full-query data as one
                                // extra line; the data is null when nothing has been received.
                                if (cmd.equals("lastfullquery")) {
                                    String _fullquery = _iService.getLastReceivedVehicleFullQuerySyncData();
                                    if (_fullquery == null) {
                                        printResponse(sw, 0, "empty");
                                    } else {
                                        printResponse(sw, 0, "ok");
                                        sw.write(_fullquery);
                                        sw.write("\r\n");
                                        sw.flush();
                                    }

                                } else if (cmd.equals("reqfullquery")) {
                                    // Sends the same request that uploadFullQueryDump makes before
                                    // it polls, and answers "ok" immediately without waiting for
                                    // data.
                                    _iService.requestService(18, null);
                                    printResponse(sw, 0, "ok");
                                } else if (cmd.equals("upload_dump")) {
                                    int result = uploadFullQueryDump(_iService);
                                    if (result == 0) {
                                        printResponse(sw, 0, "ok");
                                    } else {
                                        // Result 1 and 2 get their own text; 3 is reported as
                                        // unknown.
                                        printResponse(sw, result, result == 1 ? "no fullquery result" : result == 2 ? "json format err" : "unknown err");
                                    }
                                } else if (cmd.equals("reinit_trans")) {
                                    // An empty param is sent as null. The reply then reports the
                                    // current integer config value. If _iService is null, only the
                                    // prompt is written.
                                    if (_iService != null) {
                                        if (params != null && params.length() > 0) {
                                            _iService.requestService(22, params);
                                        } else {
                                            _iService.requestService(22, null);
                                        }
                                        printResponse(sw, 0, String.format("trans_param:%d", _iService.getCfgIntProperty("mgcfg.trans_param")));
                                    }
                                } else if (cmd.equals("vnote")) { //paramkey
                                    // Lists every key of the named vehicle data as "key=value"
                                    // lines, ending with a line holding only "."; a missing
                                    // parameter gets error 101.
                                    if (params == null) {
                                        printResponse(sw, 101, "need param");
                                    } else if (_iService == null) {

                                    } else {
                                        String keys[] = _iService.getVehiclePropertyKeys(params);
                                        if (keys == null) {
                                            printResponse(sw, 1, "can't find vdata " + params);
                                        } else {
                                            for (int i = 0; i < keys.length; i++) {
                                                sw.write(String.format("%s=%s\r\n", keys[i], _iService.getVehicleProperty(params, keys[i])));
                                            }
                                            println(sw, ".");
                                        }
                                    }
                                } else if (cmd.equals("lastvdata")) {
                                    // The raw data, when present, is written without its own line
                                    // break, followed by the "." terminator line.
                                    String vdata = _iService.getLastReceivedVehicleSyncData();
                                    if (vdata != null) {
                                        sw.write(vdata);
                                    }
                                    println(sw, ".");
                                } else if (cmd.equals("getcfg")) {
                                    // A null params is passed to the service unchanged; a null
                                    // value is shown as "(null)".
                                    String val = _iService.getCfgStringProperty(params);
                                    printResponse(sw, 0, val != null ? val : "(null)");
                                } else if (cmd.equals("getsta")) {
                                    String val = _iService.getStaStringProperty(params);
                                    printResponse(sw, 0, val != null ? val : "(null)");
                                } else if (cmd.equals("getintcfg")) {
                                    int val = _iService.getCfgIntProperty(params);
                                    printResponse(sw, 0, String.format("%d", val));
                                } else if (cmd.equals("setcfg")) {
                                    if (params == null) {
                                        printResponse(sw, 101, "need param");
                                    } else {
                                        // Splits at the first '=', so "name=a=b" sets key "name"
                                        // to "a=b", and "name=" sets an empty value.
                                        int vpos = params.indexOf('=');

                                        if (vpos < 0) {
                                            printResponse(sw, 102, "bad param");
                                        } else {
                                            String k = params.substring(0, vpos);
                                            String v = params.substring(vpos + 1);

                                            _iService.setCfgStringProperty(k, v);

                                            printResponse(sw, 0, "ok");

                                        }
                                    }
                                } else if (cmd.equals("setintcfg")) {
                                    if (params == null) {
                                        printResponse(sw, 101, "need param");
                                    } else {
                                        int vpos = params.indexOf('=');

                                        if (vpos < 0) {
                                            printResponse(sw, 102, "bad param");
                                        } else {
                                            String k = params.substring(0, vpos);
                                            String v = params.substring(vpos + 1);

                                            try {
                                                // "x=12" stores 12; "x=1.5" fails to parse and is
                                                // answered with error 102.
                                                _iService.setCfgIntProperty(k, Integer.parseInt(v));

                                                printResponse(sw, 0, "ok");
                                            } catch (NumberFormatException ex) {
                                                printResponse(sw, 102, "bad param");
                                            }

                                        }
                                    }
                                } else if (cmd.equals("exit")) {
                                    printResponse(sw, 0, "bye bye");
                                    // Leaving the loop skips the prompt; the finally block closes
                                    // the socket, and run then unbinds the service.
                                    break;
                                } else if (cmd.equals("ddlist")) {
                                    printResponse(sw, 1, "unsupport in monstergauge");
                                } else if (cmd.equals("ddcommit")) {
                                    // Commits only when the held service object is that wrapper
                                    // type; any other object gets error 1.
                                    if (_iService instanceof MonsterGaugeServiceWrapper) {
                                        ((MonsterGaugeServiceWrapper) _iService).getICruzplusService().commitAll();
                                        printResponse(sw, 0, "ok");
                                    } else {
                                        printResponse(sw, 1, "unsupport in monstergauge");
                                    }

                                } else if (cmd.equals("httpget")) {
                                    try {
                                        // The collected body is written followed by a "."
                                        // terminator line; any exception becomes a "-:1" line
                                        // carrying its message.
                                        sendHttpGet(params, sb);
                                        sw.write(sb.toString());
                                        println(sw, ".");
                                    } catch (Exception ex) {
                                        printResponse(sw, 1, ex.getMessage());
                                    } finally {
                                        // Emptied because the same buffer goes into the next
                                        // readLine call.
                                        sb.setLength(0);
                                    }
                                } else if (cmd.equals("httpget_nobody")) {
                                    try {
                                        int status = sendHttpGet(params, sb);
                                        // Reports the code without the body, for example "+:0
                                        // status:404".
                                        printResponse(sw, 0, "status:" + status);
                                    } catch (Exception ex) {
                                        printResponse(sw, 1, ex.getMessage());
                                    } finally {
                                        sb.setLength(0);
                                    }
                                } else {
                                    printResponse(sw, 103, "unknown");
                                }

                            }

                            // Every reply except exit's is followed by a flushed ">" prompt.
                            print(sw, ">");
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including the socket closed by stopService, ends the session;
                    // the trace is only printed.
                    ex.printStackTrace();
                } finally {
                    // Each stream is closed in its own try block, so one failure doesn't skip the
                    // rest. _socket is then set to null.
                    if (_socket != null) {
                        try {
                            br.close();
                        } catch (Exception ex) {
                        }
                        try {
                            sr.close();
                        } catch (Exception ex) {
                        }
                        try {
                            sw.close();
                        } catch (Exception ex) {
                        }
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                        try {
                            out.close();
                        } catch (Exception ex) {
                        }
                        try {
                            _socket.close();
                        } catch (Exception ex) {
                        }

                        _socket = null;
                    }
                }
            }

            @Override
            public void run() {
                try {
                    runRealtimeControlService();
                } finally {
                    // stopService's wait loop watches this flag, so clearing it in finally lets a
                    // pending start go ahead.
                    _isRunning = false;

                    try {
                        _applicationCtx.unbindService(_czServiceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Dropped so that no stale proxy remains after unbinding; the next
                    // onServiceConnected sets a fresh one.
                    _iService = null;
                }
            }
        };
    }
}
