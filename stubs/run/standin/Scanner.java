package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the OBD scanner and the car it is plugged into, which can't be had here. It answers
 * the app's text protocol ("*cmd\r", each reply ended by a ">" line) over Robolectric's Bluetooth
 * shadows, where one shared socket is the wire, and plays the Bluetooth stack's part in discovery
 * (started, found with its name and RSSI, finished). Every reply is computed from a simulated car
 * that cruises while it is driven: its distance, fuel, trips, temperatures, history (hs) records
 * and DPF soot move with time.
 */
public class Scanner {

    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long DISCOVERY_MILLIS = 3000;
    private static final long HS_PERIOD_MILLIS = 2000;
    /** The car cruises at this speed while it is driven. */
    public static final int CRUISE_KMH = 80;

    private final String _name;
    private final int _firmware;
    private final String _serial;
    private volatile boolean _on;
    private BluetoothSocket _socket;

    // the scanner's own settings
    private String _accessid = "*0000";
    private JSONObject _vp0 = new JSONObject();
    private JSONObject _dp0Settings = new JSONObject();

    // the simulated car
    private boolean _diesel = false;
    private boolean _driving;
    private long _lastAdvance = System.currentTimeMillis();
    private long _lastHs;
    private double _speed;
    private double _coolant = 20;
    private long _clodo = 52_345_000;
    private boolean _odometerRead = true;
    private final double[] _tripDist = new double[3];
    private final double[] _tripFuel = new double[3];
    private final double[] _tripTime = new double[3];
    /** History records: distance and fuel since the record before. */
    private final List<JSONObject> _hs = new ArrayList<JSONObject>();
    private double _hsMetres;
    private double _hsFuel;
    private int _hsReported;
    private double _soot = 42.0;
    private int _steeringSwitch;

    public Scanner(String name, int firmware) {
        _name = name;
        _firmware = firmware;
        _serial = "SN" + Math.abs(name.hashCode());
    }

    public Scanner() {
        this("MG4000", 300);
    }

    /** A diesel car reports its DPF. */
    public Scanner diesel() {
        _diesel = true;
        return this;
    }

    /** A scanner whose owner set this unlock code. */
    public Scanner locked(String accessid) {
        _accessid = accessid;
        return this;
    }

    public String accessid() {
        return _accessid;
    }

    /** Powers the scanner on: it serves the link and answers discovery. */
    public synchronized Scanner on() {
        if (_on) {
            return this;
        }
        _on = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName(_name);
        serveNextSocket();
        Thread radio = new Thread(this::answerDiscovery, "scanner radio");
        radio.setDaemon(true);
        radio.start();
        return this;
    }

    /** Powers the scanner off: the link drops and connecting fails until it is on again. */
    public synchronized void off() {
        _on = false;
        try {
            shadowOf(_socket).getInputStreamFeeder().close();
            _socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Until the scanner has read the car's odometer it reports it as 0. */
    public synchronized void odometerRead(boolean read) {
        _odometerRead = read;
    }

    public synchronized void startDriving() {
        advance();
        _driving = true;
        _lastHs = System.currentTimeMillis();
        _tripDist[1] = _tripFuel[1] = _tripTime[1] = 0;
    }

    public synchronized void stopDriving() {
        advance();
        _driving = false;
    }

    /** A steering-wheel switch press: 1 pages back, 2 forward; it reads 0 once released. */
    public synchronized void pressSteeringSwitch(int direction) {
        _steeringSwitch = direction;
    }

    private synchronized void serveNextSocket() {
        try {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
            _socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ShadowBluetoothSocket wire = shadowOf(_socket);
        Thread serve = new Thread(() -> serve(wire), "scanner link");
        serve.setDaemon(true);
        serve.start();
    }

    private void serve(ShadowBluetoothSocket wire) {
        InputStream in = wire.getOutputStreamSink();
        OutputStream out = wire.getInputStreamFeeder();
        StringBuilder command = new StringBuilder();
        try {
            while (true) {
                int c;
                try {
                    c = in.read();
                } catch (IOException e) {
                    // The piped wire reports a finished writer thread; the link itself stays up.
                    if (!_on) {
                        return;
                    }
                    continue;
                }
                if (c == -1) {
                    break;
                }
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String reply = answer(command.toString().trim());
                command.setLength(0);
                out.write((reply + "\r\n>\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the phone closed the link
        }
        if (_on) {
            serveNextSocket();
        }
    }

    private void answerDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Context context = RuntimeEnvironment.getApplication();
        while (_on) {
            if (adapter.isDiscovering()) {
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
                context.sendBroadcast(found);
                sleep(DISCOVERY_MILLIS);
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            sleep(100);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The reply to one command line, "*" included. */
    synchronized String answer(String line) {
        advance();
        String cmd = line.startsWith("*") ? line.substring(1) : line;
        int space = cmd.indexOf(' ');
        String name = space < 0 ? cmd : cmd.substring(0, space);
        String arg = space < 0 ? "" : cmd.substring(space + 1).trim();
        try {
            switch (name) {
            case "jnote":
                return jnote(arg.split(",")).toString();
            case "auth":
                return arg.equals(_accessid) ? "+OK" : "-DENIED";
            case "set":
                return set(arg);
            case "get": {
                int dot = arg.indexOf('.');
                Object value = jnote(new String[] { arg.substring(0, dot) }).getJSONObject(arg.substring(0, dot)).opt(arg.substring(dot + 1));
                return value == null ? "-NOKEY" : "+" + value;
            }
            case "clearhs":
                _hs.subList(0, Math.min(_hsReported, _hs.size())).clear();
                _hsReported = 0;
                return "+OK";
            case "rstodo":
                _tripDist[0] = arg.length() > 0 ? Double.parseDouble(arg) : _clodo;
                return "+OK";
            case "reset_odo":
                _tripDist[0] = _tripFuel[0] = _tripTime[0] = 0;
                return "+OK";
            case "reset_trip":
                for (int i = 1; i < 3; i++) {
                    _tripDist[i] = _tripFuel[i] = _tripTime[i] = 0;
                }
                return "+OK";
            case "load_factory":
            case "unlock_load_factory":
                _accessid = "*0000";
                _vp0 = new JSONObject();
                _dp0Settings = new JSONObject();
                return "+OK";
            case "vin":
                return "+KMHSIMULATED00001";
            case "vid":
                return "+" + _vp0.optString("vpcode", "none");
            case "clid":
                return "+CL" + _serial;
            case "pidscan":
                return "+ 01 0C 01 0D 01 05 01 2F";
            case "obdw":
            case "udsw":
                return "+" + (arg.startsWith("01") ? "41" : "62") + arg.substring(Math.min(2, arg.length())) + " 00 BE 1F A8 13";
            case "nop":
            case "envsave":
            case "clearmsg":
            case "cldtc":
            case "qrdtc":
            case "qrpdtc":
                return "+OK";
            default:
                return name.startsWith("clr_") ? "+OK" : "-UNKNOWN " + name;
            }
        } catch (JSONException | RuntimeException e) {
            return "-ERR " + e.getMessage();
        }
    }

    private String set(String assignment) throws JSONException {
        int eq = assignment.indexOf('=');
        String key = assignment.substring(0, eq).trim();
        String value = assignment.substring(eq + 1).trim();
        if (key.equals("dp0.accessid")) {
            _accessid = value;
        } else if (key.startsWith("dp0.")) {
            _dp0Settings.put(key.substring(4), value);
        } else if (key.startsWith("vp0.")) {
            _vp0.put(key.substring(4), value);
        } else {
            return "-NOKEY";
        }
        return "+OK";
    }

    /** Moves the simulated car on to now. */
    private void advance() {
        long now = System.currentTimeMillis();
        double dt = (now - _lastAdvance) / 1000.0;
        _lastAdvance = now;
        if (!_driving) {
            _speed = 0;
            _coolant = Math.max(20, _coolant - dt * 0.2);
            return;
        }
        _speed = CRUISE_KMH;
        _coolant = Math.min(90, _coolant + dt * 2);
        double metres = _speed / 3.6 * dt;
        double fuel = fuelRate() / 3600 * dt * 1e9;
        for (int i = 0; i < 3; i++) {
            _tripDist[i] += metres;
            _tripFuel[i] += fuel;
            _tripTime[i] += dt;
        }
        _clodo += (long) metres;
        _hsMetres += metres;
        _hsFuel += fuel;
        _soot = Math.min(99, _soot + dt * 0.01);
        if (now - _lastHs >= HS_PERIOD_MILLIS) {
            _lastHs = now;
            try {
                _hs.add(new JSONObject().put("ts", now / 1000).put("dist", (long) _hsMetres).put("fco", (long) _hsFuel)
                        .put("spd", (int) _speed));
                _hsMetres = _hsFuel = 0;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Litres an hour. */
    private double fuelRate() {
        return _driving ? 0.8 + _speed * 0.07 : 0;
    }

    private int rpm() {
        return _driving ? (int) (800 + _speed * 25) : 0;
    }

    private JSONObject jnote(String[] notes) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String note : notes) {
            note = note.trim();
            switch (note) {
            case "dp0":
                JSONObject dp0 = new JSONObject().put("ver", _firmware).put("serial", _serial).put("dname", _name)
                        .put("devtype", "cruzplus").put("odotype", 0).put("cpodo", _clodo).put("csid", "cs" + _firmware).put("odowt", 1);
                reply.put(note, dp0);
                for (Iterator<String> k = _dp0Settings.keys(); k.hasNext();) {
                    String key = k.next();
                    dp0.put(key, _dp0Settings.get(key));
                }
                break;
            case "vp0":
                reply.put(note, new JSONObject(_vp0.toString()));
                break;
            case "vodo0":
                reply.put(note, new JSONObject().put("clodo", _odometerRead ? _clodo : 0));
                break;
            case "trip":
                JSONArray trips = new JSONArray();
                for (int i = 0; i < 3; i++) {
                    trips.put(trip(i));
                }
                reply.put(note, trips);
                break;
            case "trip1":
                reply.put(note, trip(1).put("sdst", (long) _tripDist[1]));
                break;
            case "vems0":
                reply.put(note, new JSONObject().put("speed", (int) (_firmware >= 200 ? _speed * 1000 : _speed)).put("rpm", rpm())
                        .put("igpw", _driving ? 1 : 0).put("drvstart", _driving ? 1 : 0).put("fuelcut", 0)
                        .put("accel", _driving ? 1 : 0).put("brake", 0).put("fco100ms", (long) (fuelRate() * 1e9 / 36000)));
                break;
            case "vems1": {
                double torque = _driving ? 120 + _speed : 0;
                reply.put(note, new JSONObject().put("coolant", (int) _coolant).put("bt_vol", _driving ? 14.1 : 12.6)
                        .put("etq_req", torque).put("etq_res", torque).put("afr_lambda", 1.0).put("stfueltrim", 1.5)
                        .put("ltfueltrim", -0.8).put("eoiltmp", (int) _coolant + 5).put("eoilps", 300).put("tps", _driving ? 18 : 0)
                        .put("engload", _driving ? 35 : 0).put("int_atmp", 28).put("at_ps", 101).put("map", _driving ? 140 : 101)
                        .put("atmp", 22).put("fp", 350).put("exhaust_air_temp", new JSONArray().put(_driving ? 420 : 60).put(380).put(0).put(0))
                        .put("exhaust_o2_temp", _driving ? 400 : 50).put("ftmp", 30).put("fco100ms", (long) (fuelRate() * 1e9 / 36000)));
                break;
            }
            case "vems2": {
                int sw = _steeringSwitch;
                _steeringSwitch = 0;
                reply.put(note, new JSONObject().put("etq_loss", 10).put("etq_stnd", 250).put("ftnk_cur", 38.5).put("ftnk_lv", 70)
                        .put("eoil_life", 80).put("bcapt", 60).put("bsize", 85).put("bcurt", _driving ? 12 : -2).put("btmp", 25)
                        .put("bold", 92).put("cr_mainsw_lmp", 0).put("cr_ctlsw", sw));
                break;
            }
            case "vtcm0":
                reply.put(note, new JSONObject().put("lockup", _speed > 50 ? 1 : 0).put("temp_at", (int) _coolant - 10).put("fanlv", 1)
                        .put("gear_pos", _driving ? 0xD4 : 0xC0).put("tgear_pos", _driving ? 0xD4 : 0xC0));
                break;
            case "vtpms0": {
                JSONObject tpms = new JSONObject().put("tread_wn", 0);
                String[] wheels = { "fl", "fr", "rl", "rr" };
                for (int i = 0; i < 4; i++) {
                    int psi = i == 3 ? 28 : 34;
                    tpms.put(wheels[i] + "_ps", psi).put(wheels[i] + "_tmp", 24 + i).put(wheels[i] + "_wrn", psi < 30 ? 1 : 0);
                }
                reply.put(note, tpms);
                break;
            }
            case "vdpf0":
                reply.put(note, new JSONObject().put("percent", _diesel ? (int) _soot : -1).put("amnt_g", _diesel ? _soot * 0.3 : -1)
                        .put("drv_dst", 120_000).put("exhast_tmp", _driving ? 380 : 60).put("regen", 0).put("sox", 12)
                        .put("fluid_level", 75).put("fluid_amnt_l", 9.5).put("fluid_rdist", 4200).put("ps", 3));
                break;
            case "voem":
                reply.put(note, new JSONObject().put("spt_eoiltmp", 1).put("spt_eoilps", 1).put("spt_dpf", _diesel ? 1 : 0)
                        .put("spt_fueltemp", 1).put("spt_atoil_tmp", 1).put("spt_gearpos", 1).put("spt_tpms", 1)
                        .put("spt_tpms_tmp", 1).put("spt_tpms_ps", 1).put("spt_bcapt", 1).put("spt_bsize", 1)
                        .put("spt_bcurt", 1).put("spt_btmp", 1).put("spt_bold", 1).put("spt_afr", 1));
                break;
            case "hs":
                _hsReported = _hs.size();
                reply.put(note, new JSONArray(_hs.toString()));
                break;
            case "lnflts":
            case "qrpkts":
            case "vmsgs":
            case "crmsgs":
                reply.put(note, new JSONArray());
                break;
            case "vimage":
                reply.put(note, new JSONObject());
                break;
            default:
                break;
            }
        }
        return reply;
    }

    private JSONObject trip(int i) throws JSONException {
        return new JSONObject().put("dist", (long) _tripDist[i]).put("fco", (long) _tripFuel[i]).put("ts", (long) _tripTime[i]);
    }
}
