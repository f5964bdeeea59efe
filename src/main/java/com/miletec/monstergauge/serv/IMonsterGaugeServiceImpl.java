/*
 * Implements the remote service interface for clients bound to the gauge service by reading and
 * writing the JSON property stores held on a shared MGaugeServiceTask instance and forwarding
 * commands to its CommHandler. The task owns all status, config, server-synced and vehicle-data
 * objects, so changes made here are seen by the task and by later calls. Only an rsync servant and
 * an in-memory UI vehicle-data object are kept on this binder. requestService dispatches integer
 * request codes to connection, property and reset actions, while JSONFunRequest dispatches
 * function codes, wraps results in a JSON envelope and passes backend-app requests to
 * onRequestBackendAppFun. destroy releases the rsync servant when the binder is no longer needed.
 */
package com.miletec.monstergauge.serv;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miletec.cruzplus.rsync.RsyncServantV2;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.MonsterGaugeApplication;
import com.miletec.monstergauge.utils.ExRunnable2;
import com.miletec.monstergauge.utils.JSONHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IMonsterGaugeServiceImpl extends ICruzplusService.Stub {
	protected String TAG = getClass().getSimpleName();

	/**
	 * MGaugeServiceTask instance
	 */
	private MGaugeServiceTask _servTaskInstance;

	private static final boolean trace = false;

	/**
	 * Built from the service interface class, the task and the posting host; used by "rsync"
	 * backend requests and released and nulled by destroy.
	 */
	RsyncServantV2 _rsyncServant;

	/**
	 * The task must be non-null, because every method dereferences its fields without a check.
	 */
	public IMonsterGaugeServiceImpl(MGaugeServiceTask servTaskInstance) {
		_servTaskInstance = servTaskInstance;
		_rsyncServant = new RsyncServantV2(ICruzplusService.class, _servTaskInstance, MonsterGaugeApplication.POSTHOST);
	}

	@Override
	public void registerCallback(ICruzplusServiceCallback aIListener) throws RemoteException {
		// Null listeners are ignored; non-null ones go into the task's callback list, which
		// sendMessageCallback later reports to.
		if (aIListener != null)
			_servTaskInstance._serviceCallbacks.register(aIListener);
	}

	@Override
	public void unregisterCallback(ICruzplusServiceCallback aIListener) throws RemoteException {
		if (aIListener != null)
			_servTaskInstance._serviceCallbacks.unregister(aIListener);
	}

	@Override
	public void requestService(int aRequestServWhat, String value) throws RemoteException {
		// Codes 1/273 (re)connect and 2/274 disconnect; the other codes edit properties, clear
		// data or reinit transport; unknown codes do nothing.
		switch (aRequestServWhat) {
			case 1:		// start
			case 273: {	// static temp waypoint
				// value: temp@uid|devaddr|accessid
				if (value != null && value.startsWith("temp@")) {
					// Example value "temp@42|dev1|acc9": the first '|' is at 7, so "42" is parsed
					// only to check it is numeric, start becomes 8, the next '|' is at 12, devaddr
					// is "dev1" and accessid is "acc9".
					int index = value.indexOf('|');
					// The queue is cleared before parsing, so a malformed value still drops queued
					// entries even though the catch below skips storing the temporary target.
					_servTaskInstance._hsQueue.deleteAll();
					try {
						Integer.parseInt(value.substring("temp@".length(), index));

						int start = index + 1;
						index = value.indexOf('|', start);
						String devaddr = value.substring(start, index);

						String accessid = value.substring(index + 1);

						_servTaskInstance._staProp.put("sta.temp_connect", 1);
						_servTaskInstance._staProp.put("sta.temp_devaddr", devaddr);
						_servTaskInstance._staProp.put("sta.temp_accessid", accessid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Without a "temp@" value, the temporary target keys are removed so the
					// reconnect does not pick up an earlier temporary device.
					_servTaskInstance._staProp.remove("sta.temp_connect");
					_servTaskInstance._staProp.remove("sta.temp_devaddr");
					_servTaskInstance._staProp.remove("sta.temp_accessid");
				}
				// restart the connection
				_servTaskInstance._commHandler.removeMessages(CommHandler.MSG_POLL);
				// Queued polls and connects are dropped before one fresh connect is sent, so the
				// restart leaves exactly one pending connect instead of piling up duplicates.
				_servTaskInstance._commHandler.removeMessages(CommHandler.MSG_CONNECT);
				_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.MSG_CONNECT);
			}
			break;
			case 2:		// stop
			case 274:
				Log.e(TAG, "stop REQSERV_STOP");
				// Stop posts only a disconnect message; queued poll or connect messages are left
				// as they are.
				_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.MSG_DISCONNECT);
				break;
			case 25: {	// set sta property "key=value"
				// value must be non-null here, as a null throws out of requestService. It is split
				// at the first '=', so "a=b=c" stores key "a" with value "b=c", and text without
				// '=' is ignored.
				int delim_index = value.indexOf('=');
				if (delim_index != -1) {
					JSONHelper.silentPut(_servTaskInstance._staProp,
							value.substring(0, delim_index)
							, value.substring(delim_index + 1));
				}
			}
			break;
			case 23: {	// set cfg int property "key=value"
				int delim_index = value.indexOf('=');
				// The part after '=' goes through Integer.parseInt, so "unit=km" throws
				// NumberFormatException out of this call instead of storing anything.
				if (delim_index != -1) {
					JSONHelper.silentPut(_servTaskInstance._cfgProp,
							value.substring(0, delim_index)
							, Integer.parseInt(value.substring(delim_index + 1)));
				}
			}
			break;
			case 24: {	// set cfg string property "key=value"
				int delim_index = value.indexOf('=');
				if (delim_index != -1) {
					JSONHelper.silentPut(_servTaskInstance._cfgProp,
							value.substring(0, delim_index)
							, value.substring(delim_index + 1));
				}
			}
			break;
			case 10: {	// save server synced props
				// Persists the current server-synced and config properties through the supporter
				// class.
				MonsterGaugeServiceTaskSupporter.saveServerSyncedPropsWithCfgOnLocal(_servTaskInstance);
			}
			break;
			case 11: {	// delete own cfg
				// Keys are removed through the iterator so the shared config object is emptied in
				// place and every holder of the same reference sees it cleared.
				Iterator<String> iterator = _servTaskInstance._cfgProp.keys();
				while (iterator.hasNext()) {
					iterator.next();
					iterator.remove();
				}

				SharedPreferences clsp = PreferenceManager.getDefaultSharedPreferences(_servTaskInstance);
				SharedPreferences.Editor ei = clsp.edit();
				ei.remove("cfg");
				// commit writes synchronously, so the "cfg" entry is gone before the config is
				// rebuilt on the next line.
				ei.commit();

				MonsterGaugeServiceTaskSupporter.createServCfgPropFromLocal(_servTaskInstance);
			}
			break;
			case 6: {	// reload all sync data
				// Drops queued entries, then clears the server-synced and device vehicle
				// properties so they can be filled again by the next sync.
				_servTaskInstance._hsQueue.deleteAll();
				MonsterGaugeServiceTaskSupporter.clearServerSyncedPropOnLocal(_servTaskInstance);
				MonsterGaugeServiceTaskSupporter.clearDeviceVehicleProps(_servTaskInstance);
			}
			break;
			case 17: {
				_servTaskInstance._hsQueue.deleteAll();
			}
			break;
			case 18: {
				_servTaskInstance._commHandler.requestFullQuery();
			}
			break;

			case 22: {	// reinit trans
				// -1 marks "no explicit value": null, non-numeric or negative text falls back to
				// the configured trans parameter (0 if absent). For example "3" reinits with
				// parameter 3, while "abc" uses mgcfg.trans_param.
				int wp = -1;
				if (value != null) {
					try {
						wp = Integer.parseInt(value);
					} catch (Exception e) {
					}
				}

				if (wp >= 0) {
					// Both branches pass the vehicle's vpuid (-1 if absent) and a descriptor such
					// as "vinfo.vpcode:X1;" for vpcode "X1", or "vinfo.vpcode:;" when none is
					// stored.
					_servTaskInstance._commHandler.reinitTrans(
							_servTaskInstance._serverVehicleProp.optInt("vpuid", -1),
							wp,
							String.format("vinfo.vpcode:%s;", _servTaskInstance._serverVehicleProp.optString("vpcode", "")));
				} else {
					_servTaskInstance._commHandler.reinitTrans(
							_servTaskInstance._serverVehicleProp.optInt("vpuid", -1),
							_servTaskInstance._cfgProp.optInt("mgcfg.trans_param", 0),
							String.format("vinfo.vpcode:%s;", _servTaskInstance._serverVehicleProp.optString("vpcode", "")));
				}
			}
			break;
			default:
		}
	}

	@Override
	public String getCfgStringProperty(String key) throws RemoteException {
		// Returns null when the key is absent.
		return _servTaskInstance._cfgProp.optString(key, null);
	}

	@Override
	public void setSyncedServerProperties(String namespace, String jsonString) throws RemoteException {
		try {
			// Invalid JSON or a null namespace is caught and only printed; an unknown namespace
			// parses the text and then changes nothing.
			JSONObject newObject = new JSONObject(jsonString);
			if (namespace.equals("user")) {
				MonsterGaugeServiceTaskSupporter.setJSONProperties(_servTaskInstance._serverUserProp, newObject);
			} else if (namespace.equals("vehicle")) {
				MonsterGaugeServiceTaskSupporter.setJSONProperties(_servTaskInstance._serverVehicleProp, newObject);
			} else if (namespace.equals("oilprice")) {
				MonsterGaugeServiceTaskSupporter.setJSONProperties(_servTaskInstance._serverOilPriceProp, newObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateSyncedServerProperties(String namespace, String jsonString) throws RemoteException {
		try {
			// Same routing and error handling as setSyncedServerProperties, but through the update
			// helper instead of the set helper.
			JSONObject newObject = new JSONObject(jsonString);
			if (namespace.equals("user")) {
				MonsterGaugeServiceTaskSupporter.updateJSONProperties(_servTaskInstance._serverUserProp, newObject);
			} else if (namespace.equals("vehicle")) {
				MonsterGaugeServiceTaskSupporter.updateJSONProperties(_servTaskInstance._serverVehicleProp, newObject);
			} else if (namespace.equals("oilprice")) {
				MonsterGaugeServiceTaskSupporter.updateJSONProperties(_servTaskInstance._serverOilPriceProp, newObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getVehicleProperty(String genre, String key) throws RemoteException {
		// A null genre throws to the caller; an unknown genre or a missing key returns null.
		if (genre.equals("vdata")) {
			return _servTaskInstance._dataVehicleProp.optString(key, null);
		} else if (genre.equals("vprofile")) {
			return _servTaskInstance._dataVehicleProfileProp.optString(key, null);
		}else if (genre.equals("trip_global")) {
			return _servTaskInstance._dataTripGlobalProp.optString(key, null);
		}else if (genre.equals("trip_ignition")) {
			return _servTaskInstance._dataTripIgnitionProp.optString(key, null);
		}else if (genre.equals("trip_today")) {
			return _servTaskInstance._dataTripTodayProp.optString(key, null);
		}else if (genre.equals("location")) {
			return _servTaskInstance._dataLocationProp.optString(key, null);
		}
		return null;
	}

	@Override
	public String[] getVehiclePropertyKeys(String genre) throws RemoteException {
		JSONObject genreObject = null;
		if (genre.equals("vdata")) {
			genreObject = _servTaskInstance._dataVehicleProp;
		} else if (genre.equals("vprofile")) {
			genreObject = _servTaskInstance._dataVehicleProfileProp;
		} else if (genre.equals("trip_global")) {
			genreObject = _servTaskInstance._dataTripGlobalProp;
		} else if (genre.equals("trip_ignition")) {
			genreObject = _servTaskInstance._dataTripIgnitionProp;
		} else if (genre.equals("trip_today")) {
			genreObject = _servTaskInstance._dataTripTodayProp;
		} else if (genre.equals("location")) {
			genreObject = _servTaskInstance._dataLocationProp;
		} else {
			// An unknown genre yields an empty array rather than null.
			genreObject = new JSONObject();
		}

		ArrayList<String> keyList = new ArrayList<String>();
		Iterator<String> keys = genreObject.keys();
		String[] strings = null;
		try {
			while (keys.hasNext()) {
				keyList.add(keys.next());
			}
			// Keys are copied into an array sized from the list; the finally block only empties
			// the local list.
			strings = new String[keyList.size()];
			keyList.toArray(strings);
		} finally {
			keyList.clear();
		}
		return strings;
	}

	@Override
	public void sendCOMMmsgs(String cmds) throws RemoteException {
		// Each line is trimmed, blank lines are skipped, and a '*' prefix is added when missing
		// before the "\r" terminator: " ATZ " becomes "*ATZ\r" and "*X" becomes "*X\r".
		StringReader sr = new StringReader(cmds);
		BufferedReader bufReader = new BufferedReader(sr);

		String line;
		String response = null;
		try {
			while ((line = bufReader.readLine()) != null) {
				line = line.trim();
				// The do/while(false) is a block that break can leave, so a blank line skips the
				// write but not the loop.
				do {
					if (line.length() == 0) {
						break;
					}

					if (!line.startsWith("*")) {
						line = String.format("*%s\r", line);
					}else{
						line = String.format("%s\r", line);
					}

					response = _servTaskInstance._commHandler.writeCOMM(line);
				} while (false);
			}

			// Only the last line's response is reported, through callback message 6; with no
			// non-blank lines it reports null, and if a write throws, the callback is skipped.
			_servTaskInstance.sendMessageCallback(6, response);

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				bufReader.close();
				sr.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String sendVCommMsgs(String cmd) throws RemoteException {
		// Unlike sendCOMMmsgs, this method always adds '*' and "\r" without trimming or checking
		// for an existing '*'. A null command, or any failure during the write, returns null.
		String line = cmd;
		String response = null;
		try {
			do {
				if (line == null) {
					break;
				}

				line = String.format("*%s\r", line);
				response = _servTaskInstance._commHandler.writeCOMM(line);
			} while (false);
		} catch (Throwable e) {
		}
		return response;
	}

	@Override
	public String[] getStaPropertyKeys() throws RemoteException {
		int i = 0;
		// The array is sized from the current key count; any exception during iteration makes the
		// method return null instead of a partial array.
		String[] strings = new String[_servTaskInstance._staProp.length()];
		Iterator<String> iterator = _servTaskInstance._staProp.keys();
		try {
			while (iterator.hasNext()) {
				strings[i] = iterator.next();
				i++;
			}
		} catch (Exception e) {
			return null;
		}
		return strings;
	}

	@Override
	public int getStaIntProperty(String key) throws RemoteException {
		// optInt gives 0 for a missing or non-numeric value, so 0 cannot be told apart from
		// "unset".
		return _servTaskInstance._staProp.optInt(key);
	}

	@Override
	public long getStaLongProperty(String key) throws RemoteException {
		// Like the int getter, a missing or non-numeric value reads as 0.
		return _servTaskInstance._staProp.optLong(key);
	}
	@Override
	public String getStaStringProperty(String key) throws RemoteException {
		// A missing key returns null rather than an empty string.
		return _servTaskInstance._staProp.optString(key,null);
	}

	@Override
	public void setStaIntProperty(String key, int value) throws RemoteException {
		JSONHelper.silentPut(_servTaskInstance._staProp, key, value);
	}

	@Override
	public void setStaLongProperty(String key, long value) throws RemoteException {
		JSONHelper.silentPut(_servTaskInstance._staProp, key, value);
	}

	@Override
	public boolean vehicleConnected() throws RemoteException {
		return _servTaskInstance._commHandler.isCommConnected();
	}

	@Override
	public String getLastReceivedVehicleFullQuerySyncData() throws RemoteException {
		return _servTaskInstance._commHandler.getLastReceivedVehicleFullQuerySyncData();
	}

	@Override
	public String getLastReceivedVehicleSyncData() throws RemoteException {
		return _servTaskInstance._commHandler.getLastReceivedVehicleSyncData();
	}

	@Override
	public void syncVehicleProfile() throws RemoteException {
		_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.MSG_SYNC_PROFILE);
	}

	@Override
	public void setCfgIntProperty(String key, int value) throws RemoteException {
		JSONHelper.silentPut(_servTaskInstance._cfgProp, key, value);
	}

	@Override
	public void setCfgStringProperty(String key, String value) throws RemoteException {
		JSONHelper.silentPut(_servTaskInstance._cfgProp, key, value);
	}

	@Override
	public int getCfgIntProperty(String key) throws RemoteException {
		// A missing or non-numeric config value reads as 0.
		return _servTaskInstance._cfgProp.optInt(key, 0);
	}

	@Override
	public String[] getCfgPropertyKeys() throws RemoteException {
		int i = 0;
		// Same sizing and null-on-exception behaviour as getStaPropertyKeys, applied to the config
		// store.
		String[] strings = new String[_servTaskInstance._cfgProp.length()];
		Iterator<String> iterator = _servTaskInstance._cfgProp.keys();
		try {
			while (iterator.hasNext()) {
				strings[i] = iterator.next();
				i++;
			}
		} catch (Exception e) {
			return null;
		}
		return strings;
	}

	@Override
	public void setStaStringProperty(String key, String value) throws RemoteException {
		JSONHelper.silentPut(_servTaskInstance._staProp, key, value);
	}

	@Override
	public String[] getSyncedServerPropertyKeys(String namespace) throws RemoteException {
		JSONObject namespaceObject = null;
		if (namespace.equals("user")) {
			namespaceObject = _servTaskInstance._serverUserProp;
		} else if (namespace.equals("vehicle")) {
			namespaceObject = _servTaskInstance._serverVehicleProp;
		} else if (namespace.equals("oilprice")) {
			namespaceObject = _servTaskInstance._serverOilPriceProp;
		} else {
			// An unknown namespace yields an empty array; a null namespace throws.
			namespaceObject = new JSONObject();
		}

		ArrayList<String> keyList = new ArrayList<String>();
		Iterator<String> keys = namespaceObject.keys();
		String[] strings = null;
		try {
			while (keys.hasNext()) {
				keyList.add(keys.next());
			}
			strings = new String[keyList.size()];
			keyList.toArray(strings);
		} finally {
			keyList.clear();
		}
		return strings;
	}

	@Override
	@Deprecated
	public String getSyncedServerProperty(String namespace, String key) throws RemoteException {
		// Kept for older clients; it only delegates to the string getter.
		return getSyncedServerStringProperty(namespace, key);
	}

	@Override
	public String getSyncedServerStringProperty(String namespace, String key) throws RemoteException {
		// Missing keys and unknown namespaces both give null.
		if (namespace.equals("user")) {
			return _servTaskInstance._serverUserProp.optString(key, null);
		} else if (namespace.equals("vehicle")) {
			return _servTaskInstance._serverVehicleProp.optString(key, null);
		} else if (namespace.equals("oilprice")) {
			return _servTaskInstance._serverOilPriceProp.optString(key, null);
		}
		return null;
	}

	/**
	 * Function codes accepted by JSONFunRequest; any other code gets errcode 1 with "no func".
	 */
	private static final int JFUNCODE_PUTSYNCEDSTRSTRINGVALUE = 128;
	private static final int JFUNCODE_PUTSYNCEDSTRINTVALUE = 129;
	private static final int JFUNCODE_REMOVE_CFGVALUE = 130;
	private static final int JFUNCODE_SAVE_CFG = 131;
	private static final int JFUNCODE_PUTSYNCEDSTRJSONVALUE = 132;
	private static final int JFUNCODE_GETSYNCEDPROPERTIES = 134;
	private static final int JFUNCODE_BACKENDAPP_REQUEST = 154;
    /**
     * UI vehicle data held only in memory on this binder. It is null until a "write_data_set" for
     * "uivdata" stores the caller's object, and "read_data_set" hands it back.
     */
    JSONObject _uivdata = null;

    @Override
	public String JSONFunRequest(int fcode, int pid, int code, String namespace, String[] jdataArray) throws RemoteException {
		// Every reply carries "funcode". For example, code 999 returns
		// {"funcode":999,"errcode":1,"errdesc":"no func"}, printed with indent 4.
		JSONObject response = new JSONObject();
		try {
			response.put("funcode", fcode);
			switch (fcode) {
				case JFUNCODE_PUTSYNCEDSTRSTRINGVALUE: {
					// jdataArray[0] is the key and jdataArray[1] the value; a shorter array or a
					// null namespace throws and ends up in the error reply below, and an unknown
					// namespace changes nothing.
					if (namespace.equals("user")) {
						_servTaskInstance._serverUserProp.put(jdataArray[0], jdataArray[1]);
					} else if (namespace.equals("vehicle")) {
						_servTaskInstance._serverVehicleProp.put(jdataArray[0], jdataArray[1]);
					} else if (namespace.equals("oilprice")) {
						_servTaskInstance._serverOilPriceProp.put(jdataArray[0], jdataArray[1]);
					}
				}
				break;

				case JFUNCODE_PUTSYNCEDSTRJSONVALUE: {
					if (namespace.equals("user")) {
						// The value text is parsed into a JSONObject, so invalid JSON produces an
						// error reply instead of a stored string.
						_servTaskInstance._serverUserProp.put(jdataArray[0], new JSONObject(jdataArray[1]));
					} else if (namespace.equals("vehicle")) {
						_servTaskInstance._serverVehicleProp.put(jdataArray[0], new JSONObject(jdataArray[1]));
					} else if (namespace.equals("oilprice")) {
						_servTaskInstance._serverOilPriceProp.put(jdataArray[0], new JSONObject(jdataArray[1]));
					}
				}
				break;

				case JFUNCODE_PUTSYNCEDSTRINTVALUE: {
					if (namespace.equals("user")) {
						// Non-numeric value text makes parseInt throw, which turns into an error
						// reply with the exception text.
						_servTaskInstance._serverUserProp.put(jdataArray[0], Integer.parseInt(jdataArray[1]));
					} else if (namespace.equals("vehicle")) {
						_servTaskInstance._serverVehicleProp.put(jdataArray[0], Integer.parseInt(jdataArray[1]));
					} else if (namespace.equals("oilprice")) {
						_servTaskInstance._serverOilPriceProp.put(jdataArray[0], Integer.parseInt(jdataArray[1]));
					}
				}
				break;

				case JFUNCODE_GETSYNCEDPROPERTIES: {
					// "retdata" embeds the live store, so the text returned reflects it at the
					// time of toString; an unknown namespace returns only "funcode" and "type".
					response.put("type", "object");
					if (namespace.equals("user")) {
						response.put("retdata", _servTaskInstance._serverUserProp);
					} else if (namespace.equals("vehicle")) {
						response.put("retdata", _servTaskInstance._serverVehicleProp);
					} else if (namespace.equals("oilprice")) {
						response.put("retdata", _servTaskInstance._serverOilPriceProp);
					}
				}
				break;

				case JFUNCODE_SAVE_CFG: {
					MonsterGaugeServiceTaskSupporter.saveServerSyncedPropsWithCfgOnLocal(_servTaskInstance);
				}
				break;

				case JFUNCODE_REMOVE_CFGVALUE: {
					// Here the namespace argument is used as the config key to remove.
					_servTaskInstance._cfgProp.remove(namespace);
				}
				break;

				case JFUNCODE_BACKENDAPP_REQUEST: {
					JSONObject retval;
					// namespace carries the request_code, jdataArray[0] the subject and
					// jdataArray[1] optional JSON for data_set. For example, namespace
					// "read_data_set" with {"user"} reads the user store with a null data_set.
					if(jdataArray == null || jdataArray.length == 0) {
						retval = onRequestBackendAppFun(namespace, pid, null, null);
					}else{
						retval = onRequestBackendAppFun(namespace, pid
								, jdataArray[0]
								, jdataArray.length < 2 || jdataArray[1] == null ? null : new JSONObject(jdataArray[1]));
					}
					response.put("type", "object");
					response.put("retdata",retval);
				}
				break;
				default: {
					response.put("errcode", 1);
					response.put("errdesc", "no func");
				}
			}
			return response.toString(4);
		} catch (Exception e) {
			e.printStackTrace();
			// On an exception, errcode 1 and the exception text are added to whatever fields were
			// already set; null is returned only if even this reply cannot be built.
			try {
				response.put("errcode", 1);
				response.put("errdesc", e.toString());
				return response.toString(4);
			} catch (JSONException e1) {
			}
		}
		return null;
	}

	/**
	 * <pre>
	 * request_code:<br>
	 *     read data set<br>
	 *       request :   {"request_code":"read_data_set", "subject":"user"} <br>
	 *       subjects:   user, vehicle, oilprice, uicfg, uivdata, servcfg, servstatus,
	 *                   dev.trips, dev.vdata, dev.vprofile, dev.rawdata <br>
	 *       response:   the data set of the subject, null for any other subject <br>
	 *     instant service<br>
	 *       request :   {"request_code":"rsync"} <br>
	 *       response:     <br>
	 *     push token<br>
	 *       request :   {"request_code":"update_push_token", "subject":"token"} <br>
	 *       response:     <br>
	 *     write data set<br>
	 *       request :   {"request_code":"write_data_set", "subject":"uivdata", "data_set": "object"} <br>
	 *       response:     <br>
	 * </pre>
	 * @param subject object for request
	 * @param request_code request type
	 * @param data_set 2nd data argument
	 * @return json object for result
	 */
	public JSONObject onRequestBackendAppFun(String request_code, int pid, String subject, JSONObject data_set) {
        // A null request_code throws, which JSONFunRequest turns into an error reply. The return
        // value becomes "retdata" and is null for every request code except "read_data_set".
        switch (request_code) {
            case "rsync": {
				// The rsync call runs on AsyncTask's serial executor instead of the binder thread;
				// subject and data_set are captured in the runnable and read back through getParam
				// and getParam2.
				AsyncTask.execute(new ExRunnable2<String,JSONObject>(subject,data_set) {
					@Override
					public void run() {
						_rsyncServant.onRequestRsyncServ(getParam(),getParam2());
					}
				});
				// The caller gets null right away and never sees the rsync result; the runnable
				// keeps its own reference to the data.
				data_set = null;
            }
            break;

			case "update_push_token":{
				JSONHelper.silentPut(_servTaskInstance._staProp, "push_token", subject);
				data_set = null;
			}
			break;

            case "read_data_set": {
                // A null subject throws. Most branches return the task's live objects by
                // reference, so the reply shows the current state of those stores.
                switch (subject) {
					case "uivdata":{
						// Before any write, an empty object is returned instead of null.
						data_set=_uivdata;
						if(data_set==null) {
							data_set = new JSONObject();
						}
					}
					break;
                    case "user": {
                        data_set = _servTaskInstance._serverUserProp;
                    }
                    break;
                    case "vehicle": {
                        data_set = _servTaskInstance._serverVehicleProp;
                    }
                    break;

                    case "uicfg": {
                        // A new object holds two strings, each made by loading a stored property,
                        // parsing it and printing it again with indent 4; a failure on one key
                        // skips only that key.
                        data_set = new JSONObject();
                        try {
                            JSONHelper.silentPut(data_set, "uicfg",
                                    JSONHelper.silentCreateJSONObject(AppUtils.loadLocalProperty(_servTaskInstance.getApplicationContext(), "uicfgmsg", null)).toString(4));
                        } catch (Exception e) {
                        }
                        try {
                            JSONHelper.silentPut(data_set, "intakeunitcfg",
                                    JSONHelper.silentCreateJSONObject(AppUtils.loadLocalProperty(_servTaskInstance.getApplicationContext(), "intakeunitcfg", null)).toString(4));
                        }catch (Exception e) {
                        }
                    }
                    break;

                    case "oilprice": {
                        data_set = _servTaskInstance._serverOilPriceProp;
                    }
                    break;

                    case "servcfg": {
                        data_set = _servTaskInstance._cfgProp;
                    }
                    break;

                    case "servstatus": {
                        data_set = _servTaskInstance._staProp;
                    }
                    break;

                    case "dev.vdata": {
                        data_set = _servTaskInstance._dataVehicleProp;
                    }
                    break;

                    case "dev.vprofile": {
                        data_set = _servTaskInstance._dataVehicleProfileProp;
                    }
                    break;

                    case "dev.trips": {
                        // Bundles the three trip stores as trip0 (global), trip1 (ignition) and
                        // trip2 (today).
                        JSONObject object = new JSONObject();
                        JSONHelper.silentPut(object, "trip0", _servTaskInstance._dataTripGlobalProp);
                        JSONHelper.silentPut(object, "trip1", _servTaskInstance._dataTripIgnitionProp);
                        JSONHelper.silentPut(object, "trip2", _servTaskInstance._dataTripTodayProp);
                        data_set = object;
                    }
                    break;
                    case "dev.rawdata":{
                        data_set = _servTaskInstance._dataVehicleRawData;
                    }break;
                    // Subjects not listed here return null.
                    default:data_set = null;
                }
            }
            break;

            case "write_data_set": {
                switch (subject) {
					case "uivdata":{
						// Only "uivdata" can be written; the caller's object is kept by reference,
						// other subjects are ignored, and the call returns null.
						_uivdata = data_set;
					}break;
                    default:
                }
                data_set = null;
            }
            break;

            default:data_set=null;
        }
        return data_set;
    }

    /**
     * Errors from the servant are ignored, and the field is nulled in finally so a second call
     * skips the destroy step.
     */
    public void destroy() {
        try{
            if(_rsyncServant!=null){
                _rsyncServant.destroy();
            }
        }catch (Exception e){

        }finally {
            _rsyncServant=null;
        }
    }

	/**
	 * Present for the interface; the method body does nothing.
	 */
	@Override
	public void commitAll() throws RemoteException {
	}
}
