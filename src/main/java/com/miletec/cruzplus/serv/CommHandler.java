/*
 * Keeps one Bluetooth RFCOMM serial link to the scanner and drives it from messages handled on one
 * looper thread. connect opens the socket, reads dp0, authorizes, syncs the profile and starts a
 * poll that queues its own next run, while disconnect or a lost link tears everything down. A
 * LinkReader thread cuts incoming text into replies at each ">" line and passes them through a
 * blocking queue to writeCOMM, which sends one command and waits for one reply while holding
 * _ioLock. The JSON replies fill the shared property objects, and the listener hears of each step
 * in order.
 */
package com.miletec.cruzplus.serv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miletec.monstergauge.utils.JSONHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to the OBD scanner over a Bluetooth serial port, run on the service's comm looper.
 * Commands are text lines "*cmd\r"; the scanner ends each reply with a line holding only ">".
 * Messages: 1 start, 2 connect (to the temporary device while sta.temp_connect is 1, else to the
 * registered one), 3 disconnect, 5 re-read the vehicle profile. While linked the vehicle data is
 * asked for every cfg.interval_syncdata ms. This is the one writer of sta comm.state (0 idle,
 * 1 connecting, 2 linked), sta.devver, sta.devcode, sta.btaddr, and of the vprofile (dp0, vp0)
 * and vdata (vems0) properties.
 */
public class CommHandler extends Handler {

	/**
	 * The handler calls these from inside handleMessage on its looper thread. An IOException
	 * thrown by onCommVehicleData or onCommSynced counts as a failed exchange and drops the link;
	 * any other exception ends only the current message.
	 */
	public interface OnCommEventListener {
		void onCommEndConnectingMode();
		void onCommStartConnectingMode();
		void onCommTryToConnecting(String address, int retryCount);
		void onCommEndScan();
		void onCommStartScan();
		void onCommDisconnected(boolean forced);
		void onCommConnected();
		boolean onCommQueryContinueToConnecting();
		void onCommConnectingFailed(int failedPosition, String failMessage);
		void onCommLinked();
		void onCommLinkFailed();
		void onCommAuthorized();
		void onCommFailToAuthorize();
		void onCommVehicleData(JSONObject vehicleData) throws IOException;
		void onCommSynced() throws IOException;
		void onCommReviseVImage(JSONObject vimages);
		long onRequestGetODO();
	}

	private static final String TAG = "CommHandler";

	/** The serial port profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Each MSG_POLL queues the next one before it exchanges data, so the chain keeps running until
	 * disconnect removes the pending polls.
	 */
	public static final int MSG_POLL = 0;
	public static final int MSG_START = 1;
	public static final int MSG_CONNECT = 2;
	public static final int MSG_DISCONNECT = 3;
	private static final int MSG_FULLQUERY = 4;
	public static final int MSG_SYNC_PROFILE = 5;
	/**
	 * obj carries the socket whose reader ended, so handleMessage can tell the current link from
	 * one already closed.
	 */
	private static final int MSG_LINK_LOST = 6;

	/**
	 * Sent after "*jnote" as one comma list. The scanner answers with one JSON object keyed by
	 * these names, and only vems0 is copied into the vehicle properties.
	 */
	private static final String NOTES_FRAME = "trip,vems0,vems1,vems2,vtcm0,vtpms0,vdpf0,voem,hs";
	/**
	 * Adds dp0, vp0, vodo0, lnflts and qrpkts to the frame notes; the reply is kept only as raw
	 * text.
	 */
	private static final String NOTES_FULLQUERY = "dp0,vp0,trip,vodo0,vems0,vems1,vems2,vtcm0,vtpms0,vdpf0,voem,lnflts,qrpkts";

	/**
	 * Each failed try is followed by a 1000 ms pause, so three failures cost about 3 s of pauses
	 * on top of the connect attempts before any retry delay starts.
	 */
	private static final int CONNECT_TRIES = 3;
	/**
	 * Once this wait passes, writeCOMM throws IOException and handleMessage drops the link.
	 */
	private static final long REPLY_TIMEOUT_MILLIS = 3000;

	private final JSONObject _serverVehicleProp;
	private final JSONObject _vehicleProfileProp;
	private final JSONObject _vehicleProp;
	private final JSONObject _staProp;
	private final JSONObject _cfgProp;
	private final OnCommEventListener _listener;

	/**
	 * Guards the swap of socket and writer and each whole command/reply exchange, so every reply
	 * pairs with the command that asked for it.
	 */
	private final Object _ioLock = new Object();
	/**
	 * LinkReader fills this queue and writeCOMM empties it. Clearing it before each write drops
	 * any reply already queued from an earlier command that timed out.
	 */
	private final BlockingQueue<String> _replies = new LinkedBlockingQueue<String>();
	private BluetoothSocket _socket;
	private Writer _writer;
	/**
	 * Volatile because isCommConnected reads it from other threads. It is set only after dp0 has
	 * been read and is cleared in closeLink.
	 */
	private volatile boolean _linked;

	/**
	 * Raw text of the latest frame, stored only after it has parsed as JSON.
	 */
	private volatile String _lastSyncData;
	private volatile String _lastFullQuerySyncData;

	public CommHandler(Context context, Looper looper, JSONObject serverVehicleProp, JSONObject vehicleProfileProp,
			JSONObject vehicleProp, JSONObject staProp, JSONObject cfgProp, OnCommEventListener listener) {
		// All messages run on this looper. connect holds it during Bluetooth connects and their
		// pauses, so polls and disconnects wait behind it.
		super(looper);
		_serverVehicleProp = serverVehicleProp;
		_vehicleProfileProp = vehicleProfileProp;
		_vehicleProp = vehicleProp;
		_staProp = staProp;
		_cfgProp = cfgProp;
		_listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_START:
				setState(0);
				break;
			case MSG_CONNECT:
				connect();
				break;
			case MSG_DISCONNECT:
				disconnect(true);
				break;
			case MSG_POLL:
				poll();
				break;
			case MSG_FULLQUERY:
				// Replaces the null set by requestFullQuery; if the exchange throws, the field
				// stays null.
				_lastFullQuerySyncData = writeCOMM("*jnote " + NOTES_FULLQUERY + "\r");
				break;
			case MSG_SYNC_PROFILE:
				syncProfile();
				break;
			case MSG_LINK_LOST:
				// Closing a socket ends its reader, which then posts this message. Comparing
				// against the current socket keeps a late report from tearing down a newer link,
				// and after disconnect _socket is null, so the report is ignored.
				if (msg.obj == _socket) {
					disconnect(false);
				}
				break;
			}
		} catch (IOException e) {
			// A failed exchange means the link is gone.
			Log.e(TAG, "comm message " + msg.what + " failed", e);
			if (_socket != null) {
				disconnect(false);
			}
		} catch (Exception e) {
			// A bad reply or a failing listener costs this message only; the link stays.
			Log.e(TAG, "comm message " + msg.what + " failed", e);
		}
	}

	/**
	 * Sends one command and waits for its reply. Callable from any thread, and from the
	 * listener's own callbacks.
	 */
	public String writeCOMM(String command) throws IOException {
		// The lock is held across the wait, so concurrent callers take turns, and each may wait up
		// to 3 s for every command queued ahead of it.
		synchronized (_ioLock) {
			if (_writer == null) {
				throw new IOException("not connected");
			}
			_replies.clear();
			_writer.write(command);
			_writer.flush();
			try {
				// Blocks until LinkReader offers a reply or the timeout passes; a null result
				// means the timeout passed.
				String reply = _replies.poll(REPLY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				if (reply == null) {
					throw new IOException("no response: " + command.trim());
				}
				return reply;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Sends each line of a device script, skipping blank lines and "#" or "@" comments, with
	 * intervalMillis between commands.
	 */
	public void sendCOMM_CommandSet(String script, int intervalMillis) throws IOException {
		// Example: "  atz\n# note\n@x\n*rst" sends "*atz\r" and then "*rst\r", each waiting for
		// its reply. A failed command throws and stops the rest, while an interrupt during the
		// pause returns quietly.
		for (String line : script.split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("@")) {
				continue;
			}
			writeCOMM((line.startsWith("*") ? line : "*" + line) + "\r");
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Sets up how the vehicle's data is read: the vehicle profile gets vpuid, trans_param and each
	 * "key:value;" pair of info.
	 */
	public void reinitTrans(int vpuid, int transParam, String info) {
		JSONHelper.silentPut(_vehicleProfileProp, "vpuid", vpuid);
		JSONHelper.silentPut(_vehicleProfileProp, "trans_param", transParam);
		// Example: "a:1; b : x;c;:v" stores a="1" and b="x" as strings. It skips "c" because there
		// is no colon and ":v" because the colon sits at index 0.
		for (String pair : info.split(";")) {
			int colon = pair.indexOf(':');
			if (colon > 0) {
				JSONHelper.silentPut(_vehicleProfileProp, pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Asks for every note of the scanner; the result arrives later in
	 * getLastReceivedVehicleFullQuerySyncData.
	 */
	public void requestFullQuery() {
		// Clearing first lets a caller poll the getter until it turns non-null.
		_lastFullQuerySyncData = null;
		sendEmptyMessage(MSG_FULLQUERY);
	}

	public boolean isCommConnected() {
		return _linked;
	}

	public String getLastReceivedVehicleSyncData() {
		return _lastSyncData;
	}

	public String getLastReceivedVehicleFullQuerySyncData() {
		return _lastFullQuerySyncData;
	}

	private void setState(int state) {
		JSONHelper.silentPut(_staProp, "comm.state", state);
	}

	private void connect() throws IOException, JSONException {
		// A previous link is closed here without calling onCommDisconnected.
		if (_socket != null) {
			closeLink();
		}
		final boolean temp = _staProp.optInt("sta.temp_connect", 0) == 1;
		// optString with a null fallback gives null when the key is absent. The try loop then
		// never runs and the failure path follows at once.
		final String address = temp ? _staProp.optString("sta.temp_devaddr", null) : _serverVehicleProp.optString("devaddr", null);
		final String accessid = temp ? _staProp.optString("sta.temp_accessid", null) : _serverVehicleProp.optString("accessid", null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		setState(1);
		_listener.onCommStartConnectingMode();
		BluetoothSocket socket = null;
		// Stops at the first connected socket, after CONNECT_TRIES attempts, or before trying when
		// there is no address or adapter or Bluetooth is off.
		for (int retry = 0; socket == null && retry < CONNECT_TRIES && address != null && adapter != null && adapter.isEnabled(); retry++) {
			_listener.onCommTryToConnecting(address, retry);
			try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address, and
				// that is handled like a failed connect.
				socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException | IllegalArgumentException e) {
				socket = null;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		_listener.onCommEndConnectingMode();
		if (socket == null) {
			setState(0);
			_listener.onCommConnectingFailed(0, "cannot connect to " + address);
			// Another MSG_CONNECT is queued only when the listener agrees, by default 10000 ms
			// later.
			if (_listener.onCommQueryContinueToConnecting()) {
				sendEmptyMessageDelayed(MSG_CONNECT, _cfgProp.optInt("cfg.interval_retry_to_connect", 10000));
			}
			return;
		}

		// Socket, writer and reader are set together under the lock, so writeCOMM never sees a
		// writer without the socket its replies come from.
		synchronized (_ioLock) {
			_socket = socket;
			_writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			new LinkReader(socket).start();
		}
		_listener.onCommConnected();

		JSONObject dp0;
		try {
			// The first exchange on the new link. A missing or unparsable reply is handled here as
			// a failed link rather than passed up to handleMessage.
			dp0 = new JSONObject(writeCOMM("*jnote dp0\r")).getJSONObject("dp0");
		} catch (IOException | JSONException e) {
			_listener.onCommLinkFailed();
			disconnect(true);
			return;
		}
		_staProp.put("sta.devver", dp0.optInt("ver"));
		_staProp.put("sta.devcode", dp0.optString("dname"));
		_staProp.put("sta.btaddr", address);
		JSONHelper.softCopy(_vehicleProfileProp, dp0);
		// State 2 and _linked are set before authorization, so observers see the link as up while
		// "*auth" is still pending.
		setState(2);
		_linked = true;
		_listener.onCommLinked();

		// Authorization counts as granted only when the reply begins with "+".
		if (!writeCOMM("*auth " + accessid + "\r").startsWith("+")) {
			_listener.onCommFailToAuthorize();
			disconnect(true);
			return;
		}
		_listener.onCommAuthorized();
		// The first poll is only queued here and runs after this message returns, so onCommSynced
		// is called before any frame arrives.
		syncProfile();
		sendEmptyMessage(MSG_POLL);
		_listener.onCommSynced();
	}

	private void syncProfile() throws IOException, JSONException {
		// One exchange fetches both notes. vp0 is copied after dp0, so its values are written
		// last.
		JSONObject notes = new JSONObject(writeCOMM("*jnote dp0,vp0\r"));
		JSONHelper.softCopy(_vehicleProfileProp, notes.optJSONObject("dp0"));
		JSONHelper.softCopy(_vehicleProfileProp, notes.optJSONObject("vp0"));
	}

	private void poll() throws IOException, JSONException {
		// Scheduled before the exchange, so a bad JSON frame still keeps the chain going. At the
		// default 300 ms the next poll is due 300 ms after this one starts, or later if the
		// exchange takes longer.
		sendEmptyMessageDelayed(MSG_POLL, _cfgProp.optInt("cfg.interval_syncdata", 300));
		String text = writeCOMM("*jnote " + NOTES_FRAME + "\r");
		JSONObject frame = new JSONObject(text);
		JSONHelper.softCopy(_vehicleProp, frame.optJSONObject("vems0"));
		_lastSyncData = text;
		_listener.onCommVehicleData(frame);
	}

	private void disconnect(boolean forced) {
		// Pending polls are removed first, so none runs against a closed writer.
		removeMessages(MSG_POLL);
		if (_socket == null) {
			setState(0);
			return;
		}
		setState(1);
		closeLink();
		setState(0);
		_listener.onCommDisconnected(forced);
	}

	private void closeLink() {
		// Waits for any exchange in progress to finish or time out. Closing the socket ends the
		// reader's readLine, and the MSG_LINK_LOST it then posts carries a socket that is no
		// longer current.
		synchronized (_ioLock) {
			_linked = false;
			try {
				_socket.getInputStream().close();
				_socket.getOutputStream().close();
				_socket.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
			_socket = null;
			_writer = null;
		}
	}

	/**
	 * Reads the scanner's replies on its own thread, one per ">" line, and reports a broken link.
	 */
	private class LinkReader extends Thread {
		private final BluetoothSocket _readSocket;

		LinkReader(BluetoothSocket socket) {
			super("comm reader");
			// As a daemon thread, the reader does not keep the process alive.
			setDaemon(true);
			_readSocket = socket;
		}

		@Override
		public void run() {
			// Non-empty lines are joined with CRLF until a ">" line: "{", "\"a\":1}", ">" gives
			// "{\r\n\"a\":1}". Text after the last ">" is dropped when the stream ends.
			StringBuilder reply = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(_readSocket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.equals(">")) {
						_replies.offer(reply.toString());
						reply.setLength(0);
					} else if (line.length() > 0) {
						reply.append(reply.length() > 0 ? "\r\n" : "").append(line);
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "link read ended: " + e.getMessage());
			}
			// Posted on every exit, whether the stream ended or a read failed.
			sendMessage(obtainMessage(MSG_LINK_LOST, _readSocket));
		}
	}
}
