/*
 * Runs remote-support requests that arrive as a request id plus JSON params. onRequestRsyncServ
 * first acknowledges through sendRsyncResponse, a JSON call to the support endpoint. It then
 * starts one of three things: an interactive control session, a one-shot dump upload, or an HTTP
 * GET whose status is reported back. The inner agent binds to a service, and once connected it
 * posts a session task to its own background thread. There the task either reads text commands
 * from a TCP socket and writes replies, or uploads the dump once. The flags _isRunning, _socket
 * and _iService are shared between that thread and callers: stopService closes the socket to end a
 * session and waits for the task's cleanup to clear _isRunning.
 */
package com.miletec.cruzplus.rsync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.SimpleSOD;
import com.miletec.monstergauge.serv.MonsterGaugeServiceWrapper;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;
import com.miletec.monstergauge.utils.JSONHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the support host and one control agent. The print helpers below write CRLF-terminated,
 * flushed text to whatever writer the agent's session passes in.
 */
public class RsyncServantV2 extends Handler {
	/**
	 * Owns the service binding, the socket of the current session and a single background thread,
	 * so at most one posted task runs at a time.
	 */
	public class RSyncRealtimeControlAgent {
		Context _applicationCtx;
		Class _interfaceClass;
		private String _url;
		private String _sessionKey;
		private String _vehicleid;
		
		Looper _handlerLooper;	/*the thread*/
		Handler _rcomhandler;
		
		/**
		 * Closed by stopService from another thread so that a read blocked on it fails and the
		 * session loop ends.
		 */
		private Socket _socket = null;
		
		/**
		 * One-shot task posted instead of the session task when _onceCommand is set at connect
		 * time.
		 */
		Runnable _ctlOnceTaskRunnable = new Runnable() {
			@Override
			public void run() {
				// The finally block runs even if the command throws, so the agent always ends up
				// not running and unbound.
				try {
					runOnceControlService(_onceCommand);
				} finally {
					_isRunning = false;
					
					try {
						_applicationCtx.unbindService(_czServiceConnection);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					_iService = null;
					// Clearing the command means the next connection posts the interactive
					// session, unless runOnceService sets a command again.
					_onceCommand = null;
				}
			}
			
			// Only "upload_dump" does anything, and its result code is dropped because nobody is
			// waiting for it.
			public void runOnceControlService(String command) {
				if(command.equals("upload_dump")) {
					try {
						uploadFullQueryDump(_iService);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		/**
		 * Interactive session task: it serves one socket connection until the peer closes it,
		 * sends "exit", or stopService closes the socket.
		 */
		Runnable _ctlTaskRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					runRealtimeControlService();
				} finally {
					_isRunning = false;
					
					try {
						_applicationCtx.unbindService(_czServiceConnection);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					_iService = null;
				}
			}
			
			public void runRealtimeControlService() {
				InputStream inStream = null;
				OutputStream ouStream = null;
				
				Reader reader = null;
				Writer writer = null;
				
				BufferedReader breader = null; 
				
				try {
					int tpos = _url == null ? -1 : _url.indexOf(":");
					
					if (tpos == -1) {
						throw new MalformedURLException("bad format : " + _url);
					}

					String url_host = _url.substring(0, tpos);
					int url_port = Integer.parseInt(_url.substring(tpos + 1));
					
					// The socket is stored in the field before connecting, so stopService can
					// close it while the connect or later reads are pending.
					_socket = new Socket();
					
					try {
						_socket.connect(new InetSocketAddress(url_host, url_port));
					} catch(ConnectException e) {
						Log.e(TAG, e.getMessage());
						
						try {
							_socket.close();
						} catch(Exception ea) {
						} finally {
							_socket = null;
						}
						
						return;
					}
					
					inStream = _socket.getInputStream();
					ouStream = _socket.getOutputStream();
					
					reader = new InputStreamReader(inStream);
					writer = new OutputStreamWriter(ouStream);
					
					breader = new BufferedReader(reader);
					StringBuffer lineBuffer = new StringBuffer();
					
					for(;;) {
						// A null return from SimpleSOD.readLine ends the session as if the peer
						// had closed.
						String line = SimpleSOD.readLine(lineBuffer, breader);
						
						if(line == null)
							break;
						
						line = line.trim();
						
						String cmd, param;
						
						// Star lines go to sendVCommMsgs without the star. Listed commands pass
						// without a parameter, and "*jnote ..." passes as is. Any other starred
						// command needs a space, so "*foo" gets "-bad command format" while "*foo
						// 5" forwards "foo 5".
						if(line.startsWith("*")) {
							/*commands outside this list need a parameter, except "*jnote "*/
							if(line.startsWith("*vid")== false &&
							   line.startsWith("*vin") == false &&
							   line.startsWith("*clid") == false &&
							   line.startsWith("*pidscan") == false &&
							   line.startsWith("*cldtc") == false &&
							   line.startsWith("*qrdtc") == false &&
							   line.startsWith("*qrpdtc") == false &&
							   line.startsWith("*clr_crmsgs") == false &&
							   line.startsWith("*clr_cflts") == false &&
							   line.startsWith("*clr_cqrmsgs") == false &&
							   line.startsWith("*clr_call") == false &&
							   line.startsWith("*clearmsg") == false &&
							   line.startsWith("*envsave") == false &&
							   line.startsWith("*load_factory") == false &&
							   line.startsWith("*unlock_load_factory") == false &&
							   line.startsWith("*nop") == false) {
								if(line.startsWith("*jnote ")) {
									String result = _iService.sendVCommMsgs(line.substring(1));
									
									if(result == null)
										result = "no response\r\n";
									
									// A jnote result is written without an added CRLF; only the
									// null case gets its own line ending.
									writer.write(result);
								} else {
									int spos = line.indexOf(' ');
									
									if(spos == -1) {
										writer.write("-bad command format");
										writer.write("\r\n");
									} else {
										String result = _iService.sendVCommMsgs(line.substring(1));
										if(result == null)
											writer.write("no response\r\n");
										else {
											writer.write(result);
											writer.write("\r\n");
										}
									}
								}
							} else {
								String result = _iService.sendVCommMsgs(line.substring(1));
								if(result == null)
									writer.write("no response\r\n");
								else {
									writer.write(result);
									writer.write("\r\n");
								}
							}
							
							writer.flush();
							
							// Each reply ends with a ">" prompt so the peer knows the next command
							// can be sent.
							print(writer, ">");
							continue;
						}
						
						if(line.length() == 0) {
							// A blank line is answered with error code 104 instead of being
							// ignored.
							printResponse(writer, 104, "empty");
							
							print(writer, ">");
							continue;
						}
						
						// The line splits at the first space only: "setcfg a=b c" gives cmd
						// "setcfg" and param "a=b c"; with no space, param is null.
						int spos = line.indexOf(' ');
						
						if(spos == -1) {
							cmd = line;
							param = null;
						} else {
							cmd = line.substring(0, spos);
							param = line.substring(spos + 1);
						}
						
						// Only "exit" returns true; every other command falls through to the
						// prompt.
						if(_runRealtimeCmd(writer, cmd, param)) /*exit*/
							break;
						
						print(writer, ">");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					// Each stream is closed in its own try, so one failing close does not skip the
					// rest. When the connect was refused, _socket is already null and nothing is
					// closed here.
					if(_socket != null) {
						try { breader.close(); } catch(Exception e) {}
						try { reader.close(); } catch(Exception e) {}
						
						try { writer.close(); } catch(Exception e) {}
						
						try { inStream.close(); } catch(Exception e) {}
						try { ouStream.close(); } catch(Exception e) {}
						
						try {
							_socket.close();
						} catch(Exception e) {
						} finally {
							_socket = null;
						}
					}
				}
			}
		};
		
		ServiceConnection _czServiceConnection = null;
		String _onceCommand = null;
		
		/**
		 * Volatile because stopService polls it from the caller's thread while the handler thread
		 * clears it.
		 */
		private volatile boolean _isRunning = false;
		ICruzplusService _iService;
		
		/**
		 * Sends request code 18, then reads the full-query dump five times, sleeping one second
		 * after each null read; only the fifth read's value is kept. Returns 0 on upload, 1 when
		 * that value is null, 2 when it is not valid JSON, and 3 for any other failure.
		 */
		public int uploadFullQueryDump(ICruzplusService iService) throws RemoteException {
			iService.requestService(18, null);
			
			String qdumpcontent = null;
			
			for(int i = 0;i < 5;++i) {
				qdumpcontent = iService.getLastReceivedVehicleFullQuerySyncData();
				
				if(qdumpcontent == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(qdumpcontent == null) {
				return 1;
			}
			
			try {
				JSONObject rawDataObj = new JSONObject(qdumpcontent);
				
				try {
					// If fetching or parsing the extra packets and faults fails, the error is only
					// printed and the dump is uploaded without them.
					String result = iService.sendVCommMsgs("jnote qrpkts,lnflts");
					JSONObject qrpdkts_lnflts = new JSONObject(result);
					rawDataObj.put("qrpkts", qrpdkts_lnflts.optJSONArray("qrpkts"));
					rawDataObj.put("lnflts", qrpdkts_lnflts.optJSONArray("lnflts"));
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				//add version info
				try {
					PackageInfo pi = _applicationCtx.getPackageManager().getPackageInfo(_applicationCtx.getPackageName(),PackageManager.GET_META_DATA);
					String version = pi.versionName;
					int vcode = pi.versionCode;
					
					// App and OS details are added in their own try, so a PackageManager failure
					// leaves the dump without them but still uploads it.
					rawDataObj.put("app", new JSONObject().put("name", "cruzplus").put("version", version).put("version_code", vcode));
					rawDataObj.put("os", new JSONObject().put("name", "android").put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				JSONObject psdumpRequest = new JSONObject()
					.put("ver", "JN1.1")
					.put("reqid", "psdump")
					.put("params", new JSONObject()
						.put("usersession", _sessionKey)
						.put("vehicleid", _vehicleid)
						.put("rawdata", rawDataObj));
				
				// The reply is not examined; only an exception from the call turns the result into
				// 3.
				GenieMethodInvokeHelper.invokeJSONMethod("https://" + _hostAddr + RSYNC_SUPPORT_URI, psdumpRequest);
				
				return 0;
			} catch (JSONException e) {
				return 2;
			} catch (Exception e) {
				return 3;
			}
		}
		
		/**
		 * Starts a daemon HandlerThread at background priority, so sessions run off the caller's
		 * thread and never overlap.
		 */
		public RSyncRealtimeControlAgent(Class interfaceClass, Context applicationCtx) {
			this._applicationCtx = applicationCtx;
			this._interfaceClass = interfaceClass;
			
			HandlerThread tworker = new HandlerThread("rsync servant thread", Process.THREAD_PRIORITY_BACKGROUND);
			tworker.setDaemon(true);
			tworker.start();
			
			_handlerLooper = tworker.getLooper();
			_rcomhandler = new Handler(_handlerLooper);
		}
		
		public boolean isRunning() {
			return _isRunning;
		}
		
		/**
		 * Runs one non-star command and writes its reply through printResponse as "+:0 msg" or
		 * "-:code msg". Error 101 means a missing parameter, 102 a malformed one, and 103 an
		 * unknown command. Listing commands instead end with a "." line. Returns true only for
		 * "exit".
		 */
		private boolean _runRealtimeCmd(Writer writer, String cmd, String param) throws IOException, RemoteException {
			boolean _needToDestroy = false;
			
			switch(cmd) {
			case "exit": /*exit*/
				printResponse(writer, 0, "bye bye");
				
				_needToDestroy = true;
				
				break;
				
			case "ppuser": {
				// A null param, from a command without a space, is passed to the service
				// unchanged.
				String result = _iService.getSyncedServerStringProperty("user", param);
				
				printResponse(writer, 0, result == null ? "(null)" : result);
				break;
			}
				
			case "ppvehicle": {
				String result = _iService.getSyncedServerStringProperty("vehicle", param);
				
				printResponse(writer, 0, result == null ? "(null)" : result);
				
				break;
			}
				
			case "getcfg": {
				String result = _iService.getCfgStringProperty(param);
				printResponse(writer, 0, result == null ? "(null)" : result);
				break;
			}
				
			case "setcfg": {
				if(param == null) {
					printResponse(writer, 101, "need param");
				} else {
					// The key=value split is at the first '=', so "a=b=c" sets key "a" to "b=c",
					// and "=x" sets an empty key.
					int kpos = param.indexOf('=');
					
					if(kpos < 0) {
						printResponse(writer, 102, "bad param");
					} else {
						String key = param.substring(0, kpos);
						String val = param.substring(kpos + 1);
						
						_iService.setCfgStringProperty(key, val);
						
						printResponse(writer, 0, "ok");
					}
				}
				
				break;
			}
				
			case "getintcfg": {
				// The int value is printed as the service returns it, with no error status for a
				// missing key.
				int ival = _iService.getCfgIntProperty(param);
				
				printResponse(writer, 0, String.format("%d", ival));
				break;
			}
			
			/*{param is 'key=vvvvvv'} like setcfg, with an int value*/
			case "setintcfg": {
				if(param == null) {
					printResponse(writer, 101, "need param");
				} else {
					int kpos = param.indexOf('=');
					
					if(kpos < 0) {
						printResponse(writer, 102, "bad param");
					} else {
						String key = param.substring(0, kpos);
						String val = param.substring(kpos + 1);
						
						try {
							// "k=12" stores 12; "k=1.5" or "k=" fails to parse and answers 102
							// without calling the service.
							_iService.setCfgIntProperty(key, Integer.parseInt(val));
							
							printResponse(writer, 0, "ok");
						} catch(NumberFormatException e) {
							printResponse(writer, 102, "bad param");
						}
					}
				}
				
				break;
			}
			
			case "reinit_trans": {
				// With no service bound, nothing is written; the caller still prints the prompt.
				if(_iService == null)
					break;
				
				if(param != null && param.length() > 0) {
					_iService.requestService(22, param);
				} else {
					_iService.requestService(22, null);
				}
				
				// Reads mgcfg.trans_param back after request code 22, so the peer sees the value
				// in effect after the request.
				printResponse(writer, 0, String.format("trans_param:%d", _iService.getCfgIntProperty("mgcfg.trans_param")));
				
				break;
			}
				
			case "lastfullquery": {	/*show latest fullquery content*/
				String fullqcontent = _iService.getLastReceivedVehicleFullQuerySyncData();
				
				if(fullqcontent == null)
					printResponse(writer, 0, "empty");
				else {
					// The status line comes first, then the raw content on the following line.
					printResponse(writer, 0, "ok");
					
					writer.write(fullqcontent);
					writer.write("\r\n");
					writer.flush();
				}
				
				break;
			}
				
			case "lastvdata": {	/*show latest vsync content*/
				String vdata = _iService.getLastReceivedVehicleSyncData();
				
				// No status line here: the data, if any, is followed by a lone "." line as
				// terminator.
				if(vdata != null)
					writer.write(vdata);
				
				println(writer, ".");
				
				break;
			}
				
			case "getsta": {	/*get status of variable name*/
				String result = _iService.getStaStringProperty(param);
				
				printResponse(writer, 0, result == null ? "(null)" : result);
				
				break;
			}
				
			case "reqfullquery": {	/*require a full query*/
				_iService.requestService(18, null);
				printResponse(writer, 0, "ok");
				
				break;
			}
				
			case "ddlist": {
				// Writes an empty "{}" listing, its "." terminator, then ok; other service types
				// get error 1.
				if(_iService instanceof MonsterGaugeServiceWrapper) {
					((MonsterGaugeServiceWrapper)_iService).getICruzplusService();
					
					println(writer, "{}");
					
					println(writer, ".");
					
					printResponse(writer, 0, "ok");
				} else {
					printResponse(writer, 1, "unsupport in monstergauge");
				}
				
				break;
			}
				
			case "ddcommit": {	/*commit data dirty map*/
				// Commits through the inner service of the wrapper; other service types get error
				// 1.
				if(_iService instanceof MonsterGaugeServiceWrapper) {
					ICruzplusService ics = ((MonsterGaugeServiceWrapper)_iService).getICruzplusService();
					
					ics.commitAll();
					
					printResponse(writer, 0, "ok");
				} else {
					printResponse(writer, 1, "unsupport in monstergauge");
				}
				
				break;
			}
			
			case "vote": {	/*ListVariableOfTable*/
				if(param == null) {
					printResponse(writer, 101, "need param");
					break;
				}
				
				if(_iService != null) {
					// Writes one "key=value" line per key of the named table, then "."; a null key
					// array answers error 1.
					String[] keys = _iService.getVehiclePropertyKeys(param);
					if(keys == null) {
						printResponse(writer, 1, "can't find vdata " + param);
					} else {
						for(int i = 0;i < keys.length;++i) {
							
							writer.write(String.format("%s=%s\r\n", keys[i], _iService.getVehicleProperty(param, keys[i])));
						}
						
						println(writer, ".");
					}
				}
				
				break;
			}
			
			case "httpget": {
				// On a non-200 status sendHttpGet leaves sb empty, so only the "." line is
				// written. A thrown exception is reported as error 1 with its message.
				StringBuilder sb = new StringBuilder();
				try {
					sendHttpGet(param, sb);
					
					writer.write(sb.toString());
					
					println(writer, ".");
					
					break;
				} catch(Exception e) {
					printResponse(writer, 1, e.getMessage());
				} finally {
					sb.setLength(0);
				}
				
				break;
			}
			
			case "http_nobody": {
				StringBuilder sb = new StringBuilder();
				try {
					// Only the HTTP status is reported; the body read into sb is thrown away.
					int retcode = sendHttpGet(param, sb);
					
					printResponse(writer, 0, "status:" + retcode);
					
					break;
				} catch(Exception e) {
					printResponse(writer, 1, e.getMessage());
				} finally {
					sb.setLength(0);
				}
				
				break;
			}
			
			case "upload_dump": {			
				// Runs the same upload as the one-shot task, but synchronously, mapping codes 1
				// and 2 to messages and anything else to "unknown err".
				int retcode = uploadFullQueryDump(_iService);
				
				if(retcode == 0) {
					printResponse(writer, 0, "ok");
					
					break;
				} else {
					printResponse(writer, retcode,
						retcode == 1 ? "no fullquery result" :
							(retcode == 2 ? "json format err" : "unknown err"));
					break;
				}
			}
				
			default: {
				printResponse(writer, 103, "unknown");
				
				break;
			}
			}
			
			return _needToDestroy;
		}
		
		/**
		 * With a null url, startService keeps the command just stored, so the connection posts the
		 * one-shot task; the args parameter is not forwarded.
		 */
		public boolean runOnceService(String command, String args, String usersession, String vehicleid) {
			_onceCommand = command;
			
			return startService(null, usersession, vehicleid);
		}
		
		/**
		 * Stores the session parameters, stops a running session, and refuses with false if it is
		 * still running about one second later. It returns true once the bind is requested. The
		 * task only starts later, on the handler thread, when onServiceConnected runs.
		 */
		public boolean startService(String url, String usersession, String vehicleid) {
			this._url = url;
			this._sessionKey = usersession;
			this._vehicleid = vehicleid;
			
			// A non-null url means an interactive session, so a one-shot command left over from
			// before is dropped.
			if(url != null)
				this._onceCommand = null;
			
			if(_isRunning) {
				stopService();
			}
			
			if(_isRunning)
				return false;
			
			Intent explicitIntent = 
					MonsterGaugeAppSupporter.findExplicitServiceIntent(_applicationCtx, 
							new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService"), "com.miletec.monstergauge");
			
			_applicationCtx.bindService(explicitIntent, _czServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					/*do nothing here.*/
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					_iService = ICruzplusService.Stub.asInterface(service);
					// The flag is set before posting, so a startService call made before the task
					// starts already sees a running agent.
					_isRunning = true;
					
					if(_onceCommand == null)
						_rcomhandler.post(_ctlTaskRunnable);
					else
						_rcomhandler.post(_ctlOnceTaskRunnable);
				}
			}, Context.BIND_AUTO_CREATE);
			
			return true;
		}
		
		/**
		 * Closing the socket makes the session's blocking read throw, which ends its loop. It then
		 * polls _isRunning every 100 ms, at most 10 times, about one second in total. A null
		 * socket, as in a one-shot task, throws inside the try and is only printed.
		 */
		public void stopService() {
			if(_isRunning) {	/*to terminate*/
				try {
					_socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				int iters = 0;
				
				for(;iters < 10 && _isRunning;++iters) {
					try {
						Thread.sleep(100);
					} catch(Exception e) {}
				}
			}
		}
		
		/**
		 * Stops any session, unbinds, and quits the looper. After this, posted tasks no longer
		 * run, so the agent cannot be started again.
		 */
		public void destroy() {
			if(_isRunning) {
				stopService();
			}
			
			if(_czServiceConnection != null) {
				try {
					_applicationCtx.unbindService(_czServiceConnection);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				_handlerLooper.quit();
				_handlerLooper = null;
			} catch(Exception e) {}
		}
	}
	
	private static final boolean trace = false;
	public final int REQ_RSYNC = 1;
	
	private RSyncRealtimeControlAgent _realtimeCtlAgent;
	
	protected final String TAG = getClass().getSimpleName();
	protected final String _rsyncURL;
	private static final String RSYNC_SUPPORT_URI = "/v21/support.json.jsp";
	
	protected final String _hostAddr;
	private Context _ctx;
	
	/**
	 * Builds the agent, and with it its background thread, right away; _rsyncURL is fixed here
	 * from hostAddr.
	 */
	public RsyncServantV2(Class interfaceClass, Context ctx, String hostAddr) {
		this._ctx = ctx;
		
		_realtimeCtlAgent = new RSyncRealtimeControlAgent(interfaceClass, ctx);
		
		this._hostAddr = hostAddr;
		
		_rsyncURL = "https://" + hostAddr + RSYNC_SUPPORT_URI;
	}
	
	/**
	 * Errors from the agent are ignored; the servant has no agent afterwards, so later requests to
	 * it throw.
	 */
	public void destroy() {
		try {
			_realtimeCtlAgent.destroy();
		} catch(Exception e) {
			
		} finally {
			_realtimeCtlAgent = null;
		}
	}
	
	public void print(Writer writer, String s) throws IOException {
        writer.write(s);
        writer.flush();
    }
	
	public void println(Writer writer, String s) throws IOException {
        writer.write(s);
        writer.write("\r\n");
        writer.flush();
    }
	
	/**
	 * A code of 0 gives "+:0 ok\r\n"; a code of 102 gives "-:102 bad param\r\n".
	 */
	public void printResponse(Writer writer, int rescode, String msg) throws IOException {
		if(rescode == 0)
			writer.write("+:0 ");
		else
			writer.write(String.format("-:%d ", rescode));
		
		writer.write(msg);
		writer.write("\r\n");
		
		writer.flush();
	}
	
	/**
	 * Wraps the result in a JN1.1 "rsync_resp" request, with the original request id sent as
	 * "rescmd". It throws IOException when the server's reply has no rescode or a non-zero one, or
	 * when the invoke fails. A JSONException while building the request is ignored.
	 */
	public void sendRsyncResponse(String usersession, String reqid, int rescode, JSONObject params) throws IOException {
		JSONObject request = new JSONObject();
		
		try {
			JSONObject paramsTree = new JSONObject();
			
			request.put("ver", "JN1.1")
				.put("reqid", "rsync_resp")
				.put("params", 
					paramsTree.put("usersession", usersession)
						.put("rescmd", reqid)
						.put("rescode", rescode)
						.put("params", params));
			
			JSONObject obj = GenieMethodInvokeHelper.invokeJSONMethod(_rsyncURL, request);
			
			if(!obj.has("rescode")) {
				throw new IOException("no response code from server");
			}
			
			// Since the "rescode" key was checked just above, the -1 default is only used when its
			// value is not a number.
			int rspcode = obj.optInt("rescode", -1);
			
			if(rspcode != 0) {
				throw new IOException(String.format("server err:%d (%s)", obj.optInt("rescode"), obj.optString("resdesc")));
			}
		} catch (JSONException e) {
		} catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
			// The error code is printed in hexadecimal before being turned into an IOException
			// with the error message.
			System.out.println(String.format("invoke error:errcode:%x errmsg:%s", e.getErrCode(), e.getMessage()));
			e.printStackTrace();			
			throw new IOException(e.getErrMsg());
		}
	}
	
	/**
	 * Sends the acknowledgement first, so a failed acknowledgement throws before the session or
	 * upload starts. Unknown ids, and "httpget_nobody" without a url, are answered with rescode
	 * -1. IOExceptions are only printed.
	 */
	public void onRequestRsyncServ(String reqid, JSONObject params) {
		if(reqid == null)
			return;
		
		try {
			if(reqid.equals("rmcs")) {
				sendRsyncResponse(params.optString("usersession"), reqid, 0, null);
				
				// "host" carries the "host:port" string that the session task splits.
				String host = params.optString("host", null);
				
				_realtimeCtlAgent.startService(host, params.optString("usersession"), params.optString("vehicleid"));
			} else if(reqid.equals("upload_dump")) {
				sendRsyncResponse(params.optString("usersession"), reqid, 0, null);
				
				_realtimeCtlAgent.runOnceService("upload_dump", null, params.optString("usersession"), 
						params.optString("vehicleid"));
			} else if(reqid.equals("httpget_nobody") && params.has("url")) {
				String url = params.optString("url", null);
				StringBuilder sb = new StringBuilder();
				int retcode;
				try {
					retcode = sendHttpGet(url, sb);
				} catch(Exception e) {
					// Any failure, including a malformed url, is reported as status 500; only the
					// status code goes back, never the body.
					retcode = 500;
				} finally {
					sb.setLength(0);
				}
				
				JSONObject resultObj = new JSONObject();
				
				JSONHelper.silentPut(resultObj, "result", retcode);
				
				sendRsyncResponse(params.optString("usersession"), reqid, 0, resultObj);
			} else {
				sendRsyncResponse(params.optString("usersession"), reqid, -1, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the HTTP status code. The body is read only for 200, with each line trimmed and
	 * followed by CRLF, so "a \nb" becomes "a\r\nb\r\n". It sets http.keepAlive to false for the
	 * whole process and uses an 8-second connect timeout.
	 */
	public static int sendHttpGet(String url, StringBuilder outText) throws IOException {
		System.setProperty("http.keepAlive", "false");
		
		HttpURLConnection connection = null;
		try {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(8000); // 8s
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setAllowUserInteraction(true);
				connection.setRequestProperty("Cache-Control","no-cache");
				
				int httpcode = connection.getResponseCode();
				
				// On any other status, outText is left untouched and the code is returned as is.
				if(httpcode != HttpURLConnection.HTTP_OK)
					return httpcode;
				
				InputStream istream = connection.getInputStream();
				InputStreamReader isreader = new InputStreamReader(istream);
				
				BufferedReader breader = new BufferedReader(isreader);
				
				outText.setLength(0);
				
				try {
					for(;;) {
						String lines = breader.readLine();
						
						if(lines == null)
							break;
						
						outText.append(lines.trim() + "\r\n");
					}
				} finally {
					try { breader.close(); } catch(IOException ioe) {}
					try { isreader.close(); } catch(IOException ioe) {}
					try { istream.close(); } catch(IOException ioe) {}
				}
				
				return HttpURLConnection.HTTP_OK;
			} catch(java.net.MalformedURLException mue) {
				throw new IOException("malform: " + url);
			}
		} finally {
			// If the connection was never opened, the null dereference here is caught and ignored.
			try {
				connection.disconnect();
			} catch (Exception e) {}
		}
	}
}
