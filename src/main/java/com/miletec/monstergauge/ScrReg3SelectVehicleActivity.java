/*
 * Walks the user through picking a vehicle in five dependent steps (manufacturer, model,
 * manufacture year, class, fuel), then registers that combination with a server. Each panel tap
 * opens ScrSelectActivity with a list URL, a selected_idx and the codes already chosen, and
 * onActivityResult uses selected_idx to pick one onRequestChanging* method. Those methods store
 * the chosen code and reset every later step, so the five _selectedID_* fields always form a
 * consistent prefix of the chain. The next button runs _task_go_regdistance on a pool thread. That
 * task posts the five codes, receives a vpcode and opens the distance screen with it.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import org.json.JSONObject;

public class ScrReg3SelectVehicleActivity extends MonsterGaugeCommonActivity {

	/**
	 * List endpoints, passed to the selection screen as its "url" property; each later list is
	 * filtered by the codes chosen in earlier steps, which go in methodParam.
	 */
	private static final String URL_QUERY_MFCODELIST = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/code/vehicle_mf.jsp";
	private static final String URL_QUERY_MDCODELIST = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/code/vehicle_model.jsp";
	private static final String URL_QUERY_MFYEARLIST = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/code/vehicle_mfyear.jsp";
	private static final String URL_QUERY_CLASSLIST = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/code/vehicle_class2.jsp";
	private static final String URL_QUERY_FUELLIST = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/code/vehicle_fuel.jsp";
	/**
	 * Endpoint that _run posts the five chosen codes to; its reply must carry a "vpcode" field.
	 */
	public static final String URL_QUERY_MGMTVEHICLE = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/mgrvehicle.json.jsp";
	/**
	 * All five panels share this one request code; onActivityResult tells them apart by the
	 * selected_idx extra instead.
	 */
	private int REQUEST_CODE_SELECTLIST = 1;

	TextView _mfNameTextview;
	TextView _modelTextView;
	TextView _mfYearTextView;
	TextView _classView;
	TextView _fuelTypeTextview;

	/**
	 * Set in onResumeWithCZServiceInterface; the click handlers call getDeviceName again on every
	 * tap instead of reading this field.
	 */
	String _devName;

	/**
	 * Quietly does nothing when the panel or the child is missing, or when the child is not a
	 * TextView.
	 */
	private void updateViewText(int panelID, int keyTextViewID, String keytext) {
		View keyTextView = this.findViewByID(panelID, keyTextViewID);
		if (keyTextView != null && keyTextView instanceof TextView) {
			TextView keyView = (TextView) keyTextView;
			keyView.setText(keytext);
		}
	}

	/**
	 * Every panel reuses the same child IDs (textview_name, textview_value), so the child is
	 * looked up inside the given panel rather than across the whole layout; returns null if the
	 * panel is absent.
	 */
	private View findViewByID(int panelID, int keyTextViewID) {
		View panelView = findViewById(panelID);
		if (panelView == null)
			return null;
		return panelView.findViewById(keyTextViewID);
	}

	/**
	 * With a temporary connection the name comes from the station property "sta.devcode", falling
	 * back to "CZ3000" when it is null. Otherwise it is read from the vehicle profile's "dname"
	 * and returned as is, with no fallback. A RemoteException also yields "CZ3000".
	 */
	public String getDeviceName(ICruzplusService svc) {
		try {
			String devName = "CZ3000";
			if (svc.getStaIntProperty("sta.temp_connect") == 1) {
				devName = svc.getStaStringProperty("sta.devcode");
				if (devName == null)
					devName = "CZ3000";
			} else {
				devName = svc.getVehicleProperty("vprofile", "dname");
			}
			return devName;
		} catch (RemoteException e) {
			return "CZ3000";
		}
	}

	/**
	 * Opaque ARGB colours: COLOR_SELECT marks a panel still showing the "please select" prompt,
	 * and COLOR_SELECTED marks a panel holding a chosen value.
	 */
	public final int COLOR_SELECT = 0xffffff00;
	public final int COLOR_SELECTED = 0xffaaaaaa;

	/**
	 * Writes into the panel's textview_value child, then casts the result straight to TextView
	 * with no null check.
	 */
	public void setVehiclePropValue(int panelID, String val, int color) {
		TextView tv = (TextView) findViewByID(panelID, R.id.textview_value);
		tv.setTextColor(color);
		tv.setText(val);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The same fade pair is applied after every screen change in this class, so back
		// navigation looks the same as forward navigation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Labels every panel and resets its value to the prompt before wiring the click handlers, so a
	 * fresh screen starts with no selections.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_reg3selectvehicle);
		// Uses the text after the last '.' of TAG as the debug name; if there is no dot,
		// lastIndexOf gives -1 and the whole tag is used.
		MonsterGaugeAppSupporter.attachDbgNameTag(this, this.findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

		updateViewText(R.id.panel_selectbox_manufacturer, R.id.textview_name, getString(R.string.scrreg3_vehicle_manufacture));
		updateViewText(R.id.panel_selectbox_model, R.id.textview_name, getString(R.string.scrreg3_vehicle_model));
		updateViewText(R.id.panel_selectbox_mfyear, R.id.textview_name, getString(R.string.scrreg3_vehicle_mfyear));
		updateViewText(R.id.panel_selectbox_class, R.id.textview_name, getString(R.string.scrreg3_vehicle_class));
		updateViewText(R.id.panel_selectbox_fuel, R.id.textview_name, getString(R.string.scrreg3_vehicle_fuel));

		setVehiclePropValue(R.id.panel_selectbox_manufacturer, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_model, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_mfyear, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_class, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_fuel, getString(R.string.plz_select), COLOR_SELECT);

		findViewById(R.id.panel_selectbox_manufacturer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = URL_QUERY_MFCODELIST;
				String devName = getDeviceName(_iService);

				Intent intent = new Intent(getApplicationContext(), ScrSelectActivity.class);
				intent.putExtra("viewctl",
						new PropSet().append("viewid", R.layout.screen_selection)
								.append("title", getString(R.string.scrreg3_vehicle_manufacture_select))
								.append("url", url).append("methodID", "mflist")
								.append("field_name", "name_kr").append("field_id", "code")
								.append("selectedID", _selectedID_mfcode)
								.append("desc", getString(R.string.scrreg3_vehicle_manufacture_desc)).toString());
				// selected_idx 0 is read back in onActivityResult to route the result to
				// onRequestChangingManufactureField.
				intent.putExtra("selected_idx", 0);
				// The manufacturer list is filtered only by device name; each later step adds one
				// more previously chosen code.
				intent.putExtra("methodParam", new PropSet().append("dname", devName).toString());

				startActivityForResult(intent, REQUEST_CODE_SELECTLIST);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

		});

		// The model list is keyed by the chosen manufacturer code. Nothing here stops a tap before
		// a manufacturer is picked, in which case _selectedID_mfcode is still null.
		findViewById(R.id.panel_selectbox_model).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = URL_QUERY_MDCODELIST;

				Intent requestSelectListIntent = new Intent(getApplicationContext(), ScrSelectActivity.class);
				requestSelectListIntent.putExtra("viewctl",
						new PropSet().append("viewid", R.layout.screen_selection)
								.append("title", getString(R.string.scrreg3_vehicle_model_select))
								.append("methodID", "mdlist").append("url", url)
								.append("field_name", "name_kr").append("field_id", "code")
								.append("selectedID", _selectedID_mdcode)
								.append("desc", getString(R.string.scrreg3_vehicle_model_desc)).toString());
				requestSelectListIntent.putExtra("methodParam",
						new PropSet().append("mfcode", _selectedID_mfcode).append("dname", getDeviceName(_iService)).toString());

				// Index 1 routes the result to onRequestChangingModelField.
				requestSelectListIntent.putExtra("selected_idx", 1);
				startActivityForResult(requestSelectListIntent, REQUEST_CODE_SELECTLIST);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

		});
		findViewById(R.id.panel_selectbox_mfyear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = URL_QUERY_MFYEARLIST;
				Intent requestSelectListIntent = new Intent(getApplicationContext(), ScrSelectActivity.class);
				requestSelectListIntent.putExtra("viewctl",
						new PropSet().append("viewid", R.layout.screen_selection)
								.append("title", getString(R.string.scrreg3_vehicle_mfyear_select))
								.append("url", url).append("methodID", "mfyearlist")
								.append("field_name", "name_kr").append("field_id", "code")
								.append("selectedID", _selectedID_mfyearcode)
								.append("desc", getString(R.string.scrreg3_vehicle_mfyear_desc)).toString());
				// The year list depends on both manufacturer and model.
				requestSelectListIntent.putExtra("methodParam",
						new PropSet().append("mfcode", _selectedID_mfcode).append("mdcode", _selectedID_mdcode)
								.append("dname", getDeviceName(_iService)).toString());
				// Index 2; onActivityResult shows the "year" property from selectedPropStr for
				// this step rather than selectedName.
				requestSelectListIntent.putExtra("selected_idx", 2);
				startActivityForResult(requestSelectListIntent, REQUEST_CODE_SELECTLIST);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.panel_selectbox_class).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = URL_QUERY_CLASSLIST;
				Intent requestSelectListIntent = new Intent(getApplicationContext(), ScrSelectActivity.class);
				requestSelectListIntent.putExtra("viewctl",
						new PropSet().append("viewid", R.layout.screen_selection)
								.append("title", getString(R.string.scrreg3_vehicle_class_select))
								.append("methodID", "classlist").append("url", url)
								.append("field_name", "name").append("field_id", "code")
								.append("selectedID", _selectedID_clcode)
								.append("desc", getString(R.string.scrreg3_vehicle_class_desc)).toString());
				// Class filtering adds the chosen year code to the manufacturer and model codes.
				requestSelectListIntent.putExtra("methodParam",
						new PropSet().append("mfcode", _selectedID_mfcode).append("mdcode", _selectedID_mdcode)
								.append("mfyearcode", _selectedID_mfyearcode).append("dname", getDeviceName(_iService)).toString());

				// Index 3; the displayed text comes from the "class" property in selectedPropStr.
				requestSelectListIntent.putExtra("selected_idx", 3);
				startActivityForResult(requestSelectListIntent, REQUEST_CODE_SELECTLIST);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.panel_selectbox_fuel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = URL_QUERY_FUELLIST;
				Intent requestSelectListIntent = new Intent(getApplicationContext(), ScrSelectActivity.class);
				requestSelectListIntent.putExtra("viewctl",
						new PropSet().append("viewid", R.layout.screen_selection)
								.append("title", getString(R.string.scrreg3_vehicle_fuel_select))
								.append("methodID", "fuellist").append("field_name", "name_kr")
								.append("url", url).append("field_id", "code")
								.append("selectedID", _selectedID_fuelcode)
								.append("desc", getString(R.string.scrreg3_vehicle_fuel_desc)).toString());
				// Fuel filtering uses all four earlier codes, the longest methodParam of the
				// chain.
				requestSelectListIntent.putExtra("methodParam",
						new PropSet().append("mfcode", _selectedID_mfcode).append("mdcode", _selectedID_mdcode)
								.append("mfyearcode", _selectedID_mfyearcode).append("clcode", _selectedID_clcode)
								.append("dname", getDeviceName(_iService)).toString());

				// Index 4 routes the result to onRequestChangingFuelField.
				requestSelectListIntent.putExtra("selected_idx", 4);
				startActivityForResult(requestSelectListIntent, REQUEST_CODE_SELECTLIST);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Run off the main thread because _run makes a blocking web call; the same
				// Runnable instance receives every tap, so its _is_running flag is shared between
				// taps.
				AsyncTask.THREAD_POOL_EXECUTOR.execute(_task_go_regdistance);
			}
		});
	}

	/**
	 * Current code for each step, or null while unchosen; the onRequestChanging* methods reset
	 * every later field whenever an earlier one changes.
	 */
	String _selectedID_mfcode = null;
	String _selectedID_mdcode = null;
	String _selectedID_clcode = null;
	String _selectedID_mfyearcode = null;
	String _selectedID_fuelcode = null;

	@Override
	public void onResumeWithCZServiceInterface() {
		super.onResumeWithCZServiceInterface();

		// Passes this activity's class name to the service start as "sender".
		Bundle extra = new Bundle();
		extra.putString("sender", _this.getClass().getName());
		MonsterGaugeAppSupporter.startService(this, extra);

		try {
			// When no vehicle is connected, an alert is shown whose action closes the screen, and
			// the method returns before _devName is set.
			if (!_iService.vehicleConnected()) {
				AppHelper.showSafeAlertDialog(_this, "연결해 주세요", "커넥티드 장치와 연결이 끊어져 있거나 차량 시동이 걸려 있지 않습니다. 시동을 켜주시고 커넥티드 장치를 다시 차량에 연결하여 주세요",
						new Runnable() {
							@Override
							public void run() {
								finish();
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						});
				return;
			}

			_devName = getDeviceName(_iService);

		} catch (RemoteException e) {
			// If the service cannot be reached, the screen closes at once.
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SELECTLIST) {
			// Cancelled or failed selections leave all state untouched.
			if (resultCode == RESULT_OK) {
				String selectedID = data.getStringExtra("selectedID");
				String name = data.getStringExtra("selectedName");
				PropSet ps = new PropSet();
				ps.loadPropSet(data.getStringExtra("selectedPropStr"));
				// The extra defaults to -1 when absent, which falls to the default branch and
				// shows the cannot-read-data error.
				int select_idx = data.getIntExtra("selected_idx", -1);
				switch (select_idx) {
				case 0:
					onRequestChangingManufactureField(selectedID, name);
					break;
				case 1:
					onRequestChangingModelField(selectedID, name);
					break;
				// Example: a result with selected_idx 2 and a selectedPropStr whose "year" is 2019
				// puts 2019 in the year panel and stores selectedID as _selectedID_mfyearcode.
				case 2: {
					String year = ps.getProperty("year");
					onRequestChangingManufactureYearField(selectedID, year);
				}
					break;
				case 3: {
					String clzName = ps.getProperty("class");
					onRequestChangingClass(selectedID, clzName);
				}
					break;
				case 4:
					onRequestChangingFuelField(selectedID, name);
					break;
				default:
					AppHelper.showSafeAlertDialog(_this, getString(R.string.title_error), getString(R.string.scrreg3_dlgdesc_cantreaddata),
							null);
				}
			}
		}
	}

	/**
	 * A null selectedID leaves everything unchanged. Otherwise the manufacturer is stored and all
	 * four later steps go back to the prompt, because their lists were filtered by the old
	 * manufacturer.
	 */
	public void onRequestChangingManufactureField(String selectedID, String name) {
		if (selectedID == null)
			return;

		TextView tv = (TextView) findViewByID(R.id.panel_selectbox_manufacturer, R.id.textview_value);
		tv.setText(name);
		tv.setTextColor(COLOR_SELECTED);
		_selectedID_mfcode = selectedID;

		_selectedID_mdcode = null;
		_selectedID_clcode = null;
		_selectedID_mfyearcode = null;
		_selectedID_fuelcode = null;
		setVehiclePropValue(R.id.panel_selectbox_model, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_mfyear, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_class, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_fuel, getString(R.string.plz_select), COLOR_SELECT);

	}

	/**
	 * Same pattern one step later: clears year, class and fuel but keeps the manufacturer.
	 */
	public void onRequestChangingModelField(String selectedID, String name) {
		if (selectedID == null)
			return;

		TextView tv = (TextView) findViewByID(R.id.panel_selectbox_model, R.id.textview_value);
		tv.setText(name);
		tv.setTextColor(COLOR_SELECTED);
		_selectedID_mdcode = selectedID;

		_selectedID_clcode = null;
		_selectedID_mfyearcode = null;
		_selectedID_fuelcode = null;
		setVehiclePropValue(R.id.panel_selectbox_mfyear, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_class, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_fuel, getString(R.string.plz_select), COLOR_SELECT);
	}

	/**
	 * Stores the year code and shows the year text passed in from the "year" property. Clears
	 * class and fuel only.
	 */
	public void onRequestChangingManufactureYearField(String selectedID, String year) {
		if (selectedID == null)
			return;

		_selectedID_mfyearcode = selectedID;
		TextView tv = (TextView) findViewByID(R.id.panel_selectbox_mfyear, R.id.textview_value);
		tv.setText(year);
		tv.setTextColor(COLOR_SELECTED);

		_selectedID_clcode = null;
		_selectedID_fuelcode = null;
		setVehiclePropValue(R.id.panel_selectbox_class, getString(R.string.plz_select), COLOR_SELECT);
		setVehiclePropValue(R.id.panel_selectbox_fuel, getString(R.string.plz_select), COLOR_SELECT);
	}

	/**
	 * Fuel is the last step, so choosing it clears nothing.
	 */
	public void onRequestChangingFuelField(String selectedID, String name) {
		if (selectedID == null)
			return;
		_selectedID_fuelcode = selectedID;

		TextView tv = (TextView) findViewByID(R.id.panel_selectbox_fuel, R.id.textview_value);
		tv.setText(name);
		tv.setTextColor(COLOR_SELECTED);

	}

	/**
	 * Clears only fuel, the one step after class.
	 */
	public void onRequestChangingClass(String selectedID, String clzName) {
		if (selectedID == null)
			return;
		_selectedID_clcode = selectedID;
		TextView tv = (TextView) findViewByID(R.id.panel_selectbox_class, R.id.textview_value);
		tv.setText(clzName);
		tv.setTextColor(COLOR_SELECTED);
		_selectedID_fuelcode = null;
		setVehiclePropValue(R.id.panel_selectbox_fuel, getString(R.string.plz_select), COLOR_SELECT);

	}

	private Runnable _task_go_regdistance = new Runnable() {

		// Guarded in run so that only one submission is in flight at a time.
		boolean _is_running = false;

		@Override
		public void run() {
			// A tap that arrives while a submission is still in progress is dropped; taps run on the
			// pool, so they can overlap. The finally clears the flag even when _run throws, so a
			// failure does not block later taps.
			synchronized (this) {
				if (_is_running)
					return;
				_is_running = true;
			}
			try {
				_run();
			} finally {
				_is_running = false;
			}
		}

		public void _run() {
			// All five codes are required. Because each change clears its later steps, a missing
			// code usually means the user stopped partway or changed an earlier choice.
			if (_selectedID_mfcode == null || _selectedID_mdcode == null || _selectedID_clcode == null || _selectedID_fuelcode == null
					|| _selectedID_mfyearcode == null) {
				AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice),
						getString(R.string.scrreg3_dlgdesc_infonotenough));
				return;
			}

			try {
				JSONObject obj = new JSONObject();
				// The server receives the year under the key "mfyear" and the class under
				// "classcode", unlike the names used in methodParam.
				obj.put("mfcode", _selectedID_mfcode).put("mdcode", _selectedID_mdcode).put("mfyear", _selectedID_mfyearcode)
						.put("classcode", _selectedID_clcode).put("fuelcode", _selectedID_fuelcode);

				JSONObject result = CZWebMethodLib.invokeJSONMethod(URL_QUERY_MGMTVEHICLE, "vpcode", obj);
				// A reply without a "vpcode" field gives null here, which is treated as a
				// server-side failure the user can retry.
				String uvpcode = result.optString("vpcode", null);

				if (uvpcode == null) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice),
							getString(R.string.scrreg4_dlgdesc_serverfail_and_retry), null);
					return;
				}

				// go to the distance input screen with the received vpcode
				Intent intent = new Intent(getApplicationContext(), ScrReg4DistanceAndCompleteActivity.class);
				intent.putExtra("vpcode", uvpcode);

				// Example: model panel text "Sonata" and year panel text "2019" produce the
				// vehiclename "Sonata 2019" for the next screen.
				TextView tv = (TextView) ScrReg3SelectVehicleActivity.this.findViewByID(R.id.panel_selectbox_model, R.id.textview_value);
				TextView tv2 = (TextView) ScrReg3SelectVehicleActivity.this.findViewByID(R.id.panel_selectbox_mfyear, R.id.textview_value);
				intent.putExtra("vehiclename", tv.getText() + " " + tv2.getText());
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} catch (Throwable e) {
				// Any throwable, whether from building the JSON, the request or the UI reads, ends
				// in the communication-failure notice instead of escaping the pool thread.
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this, getString(R.string.title_notice),
						getString(R.string.scrreg4_dlgdesc_commfail_and_retry), null);
			}

		}
	};

	/**
	 * On device unlink, the dialog's only button closes this screen. It is built directly with
	 * AlertDialog.Builder rather than AppHelper.
	 */
	@Override
	public void onCZMsgDeviceUnlinked() {
		new AlertDialog.Builder(_this).setTitle(getString(R.string.scrreg3_dlgdesc_errdesc_offline))
				.setPositiveButton(getString(R.string.prev), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}).show();
	}

}
