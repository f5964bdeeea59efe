/*
 * Dialogs, package lookups and downloads are handed to AppHelper and HttpLib, while network and
 * Bluetooth checks and the per-key property files are handled here with platform APIs.
 */
package com.miletec.cruzplus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.HttpLib;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * App-wide helpers. Local properties are kept one private file per key, so the background
 * service reads what the screens saved.
 */
public class AppUtils {

	public static AlertDialog showDialog(Activity activity, String title, String message) {
		return AppHelper.showSafeAlertDialog(activity, title, message);
	}

	public static AlertDialog showDialog(Activity activity, String title, String message, Runnable onConfirm) {
		return AppHelper.showSafeAlertDialog(activity, title, message, onConfirm);
	}

	/**
	 * Returns def when the key was never saved; def itself is not stored.
	 */
	public static String loadLocalProperty(Context context, String key, String def) {
		// An unsaved key makes openFileInput throw FileNotFoundException, an IOException, so the
		// catch returns def; a failure partway through reading also returns def.
		try (FileInputStream in = context.openFileInput(key)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reads in 1024-byte chunks until read returns -1, so values of any length load; for
			// example, a 2500-byte value takes reads of 1024, 1024 and 452.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Decodes as UTF-8 to match the encoding saveLocalProperty writes.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return def;
		}
	}

	public static void saveLocalProperty(Context context, String key, String value) {
		// MODE_PRIVATE truncates any earlier file for the key, so a save replaces the old value
		// instead of appending to it.
		try (FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE)) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failed write is only logged, so the caller is not told.
			e.printStackTrace();
		}
	}

	public static boolean isDataNetworkAvaible(ConnectivityManager cm) {
		// getActiveNetworkInfo returns null when no network is active, and isConnected excludes a
		// network that is still connecting.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isTurnedOnBluetooth() {
		// getDefaultAdapter returns null on a device without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return AppHelper.isPackageInstalled(context, packageName);
	}

	/**
	 * -1 when the package is not installed.
	 */
	public static int getPackageVersionCode(Context context, String packageName) {
		PackageInfo info = AppHelper.getPackageInfo(context, packageName);
		return info == null ? -1 : info.versionCode;
	}

	/**
	 * Saves the file privately; returns 0 on success and -1 on failure.
	 */
	public static int simpleFileDownloadFromWeb(Context context, String url, String fileName, boolean absolutePathMode) {
		return HttpLib.simpleFileDownloadFromWeb(context, url, fileName, absolutePathMode, true);
	}
}
