/*
 * Runs vehicle setup on a background thread, alternating device commands through SetupConnection
 * with server requests through SetupHostService. It reads dp0, registers the vehicle code and runs
 * a fetched scan script. It sends the scan output back and runs the returned setup script, then
 * writes the access id, saves, resets odometer and trip, and reads the starting odometer. Progress
 * and the result reach SetupProcessListener through onProgressUpdate and onPostExecute, which
 * AsyncTask calls on the main thread.
 */
package com.miletec.monstergauge;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupVehicleTask extends AsyncTask<JSONObject, Integer, JSONObject> {
    public static final String TAG = "SetupVehicleTask";
    private static final boolean trace = false;

    public static final int STEPCODE_START_SETUP = 0;
    public static final int STEPCODE_DOWNLOAD_SETUP = 1;
    public static final int STEPCODE_CONFIGURATION = 2;

    private SetupProcessListener _processEventListener;
    private SetupConnection _setupConnection;
    private SetupHostService _setupHostService;
    /**
     * Volatile because other threads write these flags while the background thread reads them.
     * _doing spans onPreExecute to onPostExecute; _exixtFlag is checked by runVScript.
     */
    private volatile boolean _doing;
    private volatile boolean _exixtFlag;

    /**
     * Has effect only during a run. The run then stops before the next script line with
     * IOException "setup cancelled", reported as retcode 1; commands outside the scripts are not
     * interrupted.
     */
    public void cancel() {
        if (_doing) {
            _exixtFlag = true;
        }
    }


    public SetupVehicleTask(SetupHostService setupHostService, SetupConnection setupConnection, SetupProcessListener eventListener) {
        this._setupConnection = setupConnection;
        this._processEventListener = eventListener;
        this._setupHostService = setupHostService;
    }

    /**
     * Codes other than download and configuration, including STEPCODE_START_SETUP, get the generic
     * description.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        int step = progress[0];
        String desc;
        switch (step) {
            case STEPCODE_DOWNLOAD_SETUP:
                desc = "차량 데이터를 다운로드 중입니다.";
                break;
            case STEPCODE_CONFIGURATION:
                desc = "차량 셋업중입니다.";
                break;
            default:
                desc = "기타 셋업중입니다.";
        }
        _processEventListener.onSetupStepUpdated(step, desc);
    }

    @Override
    protected void onPreExecute() {
        // The start step is reported before the guard, so starting a task that is already running
        // still notifies the listener and then throws.
        _processEventListener.onSetupStepUpdated(STEPCODE_START_SETUP, "차량 연결작업을 시작합니다.");
        if (_doing) {
            throw new RuntimeException("setup task is running");
        }
        _doing = true;
        _exixtFlag = false;
    }

    @Override
    protected void onPostExecute(JSONObject jData) {
        _doing = false;
        _processEventListener.onSetupCompleted(jData);
    }

    /**
     * retcode is 0 on success, with setupsession, the full setup reply and clodo. It is 1 for
     * JSONException or IOException, including cancellation, and 999 for anything else. Examples of
     * the last are InterruptedException, a non-numeric odometer or a missing dp0.
     */
    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        JSONObject jParams = params[0];
        String vpCode = jParams.optString("vpcode");
        String queryHost = jParams.optString("queryhost");
        String lockCode = jParams.optString("lockcode");
        JSONObject jResult = new JSONObject();
        try {
            JSONObject jRet = _setupConnection.requestJSON("jnote dp0");
            JSONObject jDp0Local = jRet.optJSONObject("dp0");

            publishProgress(STEPCODE_DOWNLOAD_SETUP);
            _setupHostService.request("vcodeset", new JSONObject()
                    .put("vpcode", vpCode)
                    .put("dver", jDp0Local.getString("ver"))
                    .put("dserial", jDp0Local.getString("serial"))
                    .put("dname", jDp0Local.getString("dname"))
                    .put("fordevreg", true));

            // A 32-character hex token (36-character UUID minus 4 dashes). It is sent with both
            // script requests and returned as setupsession, linking the two server calls.
            String randomToken = UUID.randomUUID().toString().replace("-", "");
            // get setup script
            JSONObject jReqVehicleScript = _setupHostService.request("scanscript", new JSONObject()
                    .put("vpcode", vpCode)
                    .put("setupsession", randomToken)
                    .put("dver", jDp0Local.optString("ver", null))
                    .put("dserial", jDp0Local.optString("serial", null))
                    .put("dname", jDp0Local.optString("dname", null)));

            String command = jReqVehicleScript.optString("result");

            publishProgress(STEPCODE_CONFIGURATION);
            _setupConnection.request("clr_call");
            Thread.sleep(40);
            String data = runVScript(command, 2);
            // send scan result & receive setup script
            publishProgress(STEPCODE_DOWNLOAD_SETUP);

            JSONObject result = _setupHostService.request("setupscript", new JSONObject()
                    .put("vpcode", vpCode)
                    .put("setupsession", randomToken)
                    .put("dver", jDp0Local.optString("ver", null))
                    .put("dserial", jDp0Local.optString("serial", null))
                    .put("dname", jDp0Local.optString("dname", null))
                    .put("data", data));

            publishProgress(STEPCODE_CONFIGURATION);
            String vin = result.optString("vin", null);
            String vcsid = result.optString("vcsid", null);
            String vscript = result.optString("vscript", null);
            String vexscript = result.optString("vexscript", null);

            String vcr = runVScript(vscript);

            Thread.sleep(200);
            _setupConnection.request("nop");

            jRet = _setupConnection.requestJSON("jnote dp0,vp0\r");
            jDp0Local = jRet.optJSONObject("dp0");
            // odotype 0 selects the odometer wait further down.
            int odoType = jDp0Local.optInt("odotype");


            Thread.sleep(20);
            _setupConnection.request("set dp0.accessid=" + lockCode);

            Thread.sleep(20);
            _setupConnection.request("set dp0.accessid=" + lockCode);

            Thread.sleep(20);
            _setupConnection.request("envsave");

            Thread.sleep(30);

            // Five no-op commands one second apart give a pause of about five seconds before
            // odometer and trip are reset.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1000);
                _setupConnection.request("nop");
            }

            _setupConnection.request("reset_odo");
            _setupConnection.request("reset_trip");

            _setupHostService.request("reinit_trans", null);

            // Polls up to 5 times, once a second, and stops early on a reply without a leading '+'
            // or with a non-zero value; for example "+ 1520" trims to 1520 and ends the wait.
            if (odoType == 0) {
                int count = 0;

                // wait up to 5 seconds for the odometer to report a non-zero value
                for (count = 0; count < 5; count++) {
                    Thread.sleep(1000);
                    String resp = _setupConnection.request("get vodo0.clodo");

                    if (!resp.startsWith("+")) {
                        break;
                    }
                    String odo = resp.substring(1).trim();
                    int int_odo = Integer.parseInt(odo);
                    if (int_odo != 0) {
                        break;
                    }

                    _setupConnection.request("nop");
                }
            }

            // Read again after any wait. "+0" gives 0, and a reply without '+' also gives 0.
            String resp = _setupConnection.request("get vodo0.clodo");
            int start_odo;
            if (resp.startsWith("+")) {
                String send_odo = resp.substring(1).trim();
                start_odo = Integer.parseInt(send_odo);
            } else {
                start_odo = 0;
            }

            jResult.put("retcode", 0);
            jResult.put("retdesc", "ok");
            jResult.put("setupsession", randomToken);
            jResult.put("setupscript", result);
            jResult.put("clodo", start_odo);
        } catch (JSONException jsonEx) {
            try {
                jResult.put("retcode", 1);
                jResult.put("retdesc", jsonEx.toString());
            } catch (JSONException ignored) {
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                jResult.put("retcode", 1);
                jResult.put("retdesc", e.getMessage());
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jResult.put("retcode", 999);
                jResult.put("retdesc", e.getMessage());
            } catch (JSONException ignored) {
            }
        }

        return jResult;
    }


    private String runVScript(String command) throws IOException {
        return runVScript(command, 1);
    }

    /**
     * Skips blank lines and lines starting with '#' or '@', and a null reply throws IOException.
     * Lines are resent up to sendRetryCnt+1 sends, and the last reply is kept even if it is still
     * short. The output pairs each line with its reply, for example "atz\nOK\n".
     */
    private String runVScript(String command, int sendRetryCnt) throws IOException {
        BufferedReader bufReader = new BufferedReader(new StringReader(command));
        JSONArray scripts = new JSONArray();

        String line;
        StringBuilder sb = new StringBuilder();
        try {
            while (null != (line = bufReader.readLine())) {
                line = line.trim();
                if (line.startsWith("#") || line.startsWith("@") || line.length() == 0)
                    continue;
                if (_exixtFlag)
                    throw new IOException("setup cancelled");
                /**
                 * *obdw, *udsw 인 경우,
                 *  1)응답이 3자리 미만이면 재전송하고,
                 *  2)응답이  3자리 이상(NR 응답이 아닌경우)이면 무시함
                 */
                String res = null;
                int rcnt = sendRetryCnt;
                for (int index = 0; index < (rcnt + 1); index++) {
                    res = _setupConnection.request(line);
                    if (null == res) {
                        throw new IOException("res is null");
                    }
                    if ((line.startsWith("*obdw") || line.startsWith("*udsw"))) {
                        if (res.length() >= 3) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                sb.append(line);
                sb.append("\n");
                sb.append(res);
                sb.append("\n");
            }
            return sb.toString();
        } finally {
            // The returned string was built before this runs, so clearing the builder does not
            // change it.
            sb.setLength(0);
        }
    }

    /**
     * Fixed at 5 and not derived from the STEPCODE values.
     */
    public int totalStepCnt() {
        return 5;
    }

    /**
     * 연결 이벤트 리스너
     *
     */
    public interface SetupProcessListener {
        /**
         * 셋업 진행상태보고
         *
         */
        void onSetupStepUpdated(int step, String desc);

        /**
         * 셋업 완료
         */
        void onSetupCompleted(JSONObject theResult);
    }

    /**
     * 셋업시 CHIP에 직접 명령을 전송하기 위한 객체
     *
     */
    public interface SetupConnection {

        /**
         * 명령 실행
         *
         * @param command 명령
         * @return 응답
         * @throws IOException
         */
        String request(String command) throws IOException;

        /**
         * 명령 실행(jnote)
         *
         * @param command 명령
         * @return 응답
         * @throws IOException
         */
        JSONObject requestJSON(String command) throws IOException;

        /**
         * 연결 상태 조회(true, false)
         *
         * @return 연결여부
         * @throws IOException
         */
        boolean isConnected() throws IOException;
    }

    /**
     * 서버에전송시 필요한 객체
     *
     */
    public interface SetupHostService {
        /**
         * request to server
         *
         * @throws IOException
         */
        JSONObject request(String command, JSONObject params) throws IOException;
    }
}
