/*
 * Blocking HTTP helpers built on HttpURLConnection: requestSimpleHttpPost sends a body and returns
 * a 200 reply as text, and simpleFileDownloadFromWeb copies a URL's content into a file. The POST
 * takes its connect timeout from the socket.timeout property, defaulting to CONNECTION_TIMEOUT.
 * Streams and the connection are closed in finally blocks whether the call returns or throws.
 */
package com.miletec.monstergauge.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

@Deprecated
public class HttpLib {

	@Deprecated
	public static String requestSimpleHttpPost(String url, String requestBody,Properties clientprops, String crReqHdr)
			throws IOException {

		// A missing or unparsable socket.timeout falls back to 8000 ms, while "5000" gives a
		// 5-second connect timeout.
		final int ctimeout;
		if (clientprops != null) {
			int v;
			try {
				v = Integer
						.parseInt(clientprops.getProperty("socket.timeout",
								Integer.toString(CONNECTION_TIMEOUT)));
			} catch (Exception e) {
				v = CONNECTION_TIMEOUT;
			}
			ctimeout = v;
		} else {
			ctimeout = CONNECTION_TIMEOUT;
		}

		HttpURLConnection c = null;
		OutputStream w = null;
		try {
			// Sets the JVM-wide property that turns off connection reuse, so it affects every
			// later HttpURLConnection in the process.
			System.setProperty("http.keepAlive", "false");
			try {
				c = (HttpURLConnection) (new URL(url)).openConnection();
			} catch (MalformedURLException mue) {
				c = null;
				throw new IOException("malform: " + url);
			}

			c.setRequestMethod("POST");
			c.setInstanceFollowRedirects(true);
			c.setConnectTimeout(ctimeout);
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setAllowUserInteraction(true);

			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");

			c.setRequestProperty("Accept-Encoding", ""); // not support zip

			// each line of crReqHdr is a "name:value" request header
			if (crReqHdr != null) {
				StringReader sr = new StringReader(crReqHdr);
				BufferedReader sr2 = new BufferedReader(sr);
				try {
					String l;
					while ((l = sr2.readLine()) != null) {
						// A line lacking ":" throws here; the catch ends header processing, and
						// the request is still sent with the headers added so far.
						int idx = l.indexOf(":");
						c.addRequestProperty(l.substring(0, idx),
								l.substring(idx + 1));
					}
				} catch (Exception e) {
				} finally {
					try {
						sr2.close();
					} catch (Exception e) {
					}
					try {
						sr.close();
					} catch (Exception e) {
					}
				}
			}

			w = c.getOutputStream();
			// The no-argument getBytes encodes with the platform default charset.
			w.write(requestBody.getBytes());
			w.flush();
			// Closing and nulling w here keeps the outer finally from closing it again.
			w.close();
			w = null;

			int res = c.getResponseCode();
			// Only status 200 yields a body; any other code becomes an IOException naming it, such
			// as "bad res: 404".
			if (res == 200) {
				String sz;
				StringBuilder sb = null;
				InputStream is = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				try {
					is = c.getInputStream();
					isr = new InputStreamReader(is);
					br = new BufferedReader(isr);
					sb = new StringBuilder();
					while ((sz = br.readLine()) != null) {
						// Each line is trimmed and ended with CRLF, so a body "a\n b" becomes
						// "a\r\nb\r\n".
						sb.append(sz.trim() + "\r\n");
					}

					return sb.toString();

				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
						}
					}
					if (sb != null) {
						sb.setLength(0);
					}
					if (isr != null) {
						try {
							isr.close();
						} catch (IOException e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				throw new IOException("bad res: " + res);
			}

		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
				}
			}
			try {
				if (c != null)
					c.disconnect();
			} catch (Exception e) {
			}
		}
	}

	private static final int CONNECTION_TIMEOUT = 8000;

	@Deprecated
	public static int simpleFileDownloadFromWeb(Context androidContext, String url, String saveFilePath, boolean absolutePathMode, boolean isPrivate) {
		int i = -1;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL u = new URL(url);
			byte[] bs = new byte[1024];
			int bsc;
			is = u.openStream();

			if(absolutePathMode){
				fos = new FileOutputStream(saveFilePath);
			}else{
				if(isPrivate){
					fos = androidContext.openFileOutput(saveFilePath,Context.MODE_PRIVATE);
				}else{
					fos = androidContext.openFileOutput(saveFilePath,Context.MODE_PRIVATE); 
				}
			}
			while ((bsc = is.read(bs)) != -1) {
				fos.write(bs, 0, bsc);
			}
			i = 0;

		} catch (Throwable _thr) {
			// drop the partially written file
			if(fos!=null){
				try{
					fos.close();
					// Nulling fos keeps the finally block from closing it a second time.
					fos=null;
				}catch(Exception ix){}
				try{
					new File(saveFilePath).delete();
				}catch(Exception ix){}
			}
			_thr.printStackTrace();
			i = -1;

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception _exc) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception _exc) {
				}
			}
		}
		return i;
	}

}
