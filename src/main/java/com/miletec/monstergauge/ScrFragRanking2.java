/*
 * Shows the user's driving figures and ranking for the current week (distance, fuel, efficiency,
 * rank, average and top efficiency) together with a picture of the vehicle model. Session and
 * vehicle values come from saved state in onCreate, or from the hosting ScrMainActivity on the
 * first onPageReady. Network and download work runs on a background HandlerThread created in
 * onCreate. Results are posted back through _ownerHandler, where the views are touched. Loads are
 * queued on page ready and on each later page selection, cancelled when the page goes out, and the
 * thread is stopped in onDestroy.
 */
package com.miletec.monstergauge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.utils.HttpUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragRanking2 extends ServCommonFragment {

	protected static String TAG = "ScrFragRanking2";

	private static final boolean _trace = false;

	private static final String QUERY_RANKING_URL = "https://" + MonsterGaugeApplication.VMS_SERVER + "/vms/api/g/myrankingdata";
	private SimpleDateFormat _dateFormat3 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written by onSaveInstanceState under "savedata"; a non-null
		// _vmsusersessionID then makes onPageReady skip copying them from the activity.
		if (savedInstanceState != null) {
			Bundle savedArgs = savedInstanceState.getBundle("savedata");
			_username = savedArgs.getString("username");
			_vehicleID = savedArgs.getString("vehicleID");
			_vmsusersessionID = savedArgs.getString("usersessionID");
			_vehiclename = savedArgs.getString("vehiclename");
			_vpcode = savedArgs.getString("vpcode");
		}

		_dateFormat3 = new SimpleDateFormat(getString(R.string.date_format_year_month_day_with_dots));

		// Both runnables are posted to the Handler built on this thread's looper; daemon so it
		// cannot keep the process alive, and its looper is quit in onDestroy.
		HandlerThread ht = new HandlerThread("support_handle msg (explorer)", Process.THREAD_PRIORITY_BACKGROUND);
		ht.setDaemon(true);
		ht.start();

		_supportHandlerLooper = ht.getLooper();
		_supportHandler = new Handler(_supportHandlerLooper);
	}

	View _topView;
	TextView textview_rank;
	TextView textview_vehiclename;
	TextView textview_username;
	TextView textview_term_dist;
	TextView textview_term_fco;
	TextView textview_term_fueleffi;
	TextView textview_avrfueleffi;
	TextView textview_topfueleffi;
	Date _startDate, _endDate;

	/** 자동차 모델 이미지 */
	ImageView _modelImageView;
	/** 자동차 모델 비트맵 */
	Bitmap _vehicleModelBitmap;
	String _modelImageFileName;

	ImageView _toggleImageView;
	TextView _termTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragscr_ranking2, container, false);
		_topView = v;
		textview_term_dist = _topView.findViewById(R.id.textview_thisweek_dist);
		textview_term_fco = _topView.findViewById(R.id.textview_thisweek_fco);
		textview_rank = _topView.findViewById(R.id.textview_rank);
		textview_term_fueleffi = _topView.findViewById(R.id.textview_thisweek_fueleffi);
		textview_avrfueleffi = _topView.findViewById(R.id.textview_avrfueleffi);
		textview_topfueleffi = _topView.findViewById(R.id.textview_topfueleffi);
		textview_vehiclename = _topView.findViewById(R.id.textview_vehiclename);
		textview_username = _topView.findViewById(R.id.textview_username);
		_modelImageView = _topView.findViewById(R.id.textview_carimg);
		_toggleImageView = _topView.findViewById(R.id.imageview_toggle_switch);
		_termTextView = _topView.findViewById(R.id.textview_thisweek_basis);
		// The toggle only flashes to its right image, then after 500 ms returns to the left image
		// and shows a toast; it changes no data.
		_topView.findViewById(R.id.layout_toggle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_toggleImageView.setImageResource(R.drawable.toggle_right);
				_ownerHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The user may have left the page within the 500 ms.
						if (!isAdded()) return;
						_toggleImageView.setImageResource(R.drawable.toggle_left);

						Toast.makeText(getActivity(), getString(R.string.scrranking_toast_groupisreadying), Toast.LENGTH_SHORT)
								.show();

					}
				}, 500);
			}
		});

		// Must run before the label below, since _startDate and _endDate are null until set; the
		// label is later replaced by the server memo in updateView.
		calculateDate();

		_termTextView.setText("(" + _dateFormat3.format(_startDate) + " ~ " + _dateFormat3.format(_endDate) + " " + getString(R.string.basis) + ")");

		// On first creation _vehicleID is still null, so the image is loaded from onPageReady
		// instead; after a restore it is already known here.
		if (_vehicleID != null) {
			procLoadVehicleImage();
		}

		return v;
	}

	/**
	 * Sets a Monday-to-Sunday week containing today, keeping the current time of day. Sunday steps
	 * back a day first, because in a locale whose week starts on Sunday, setting MONDAY would jump
	 * to the following Monday; e.g. Sunday day 14 becomes Saturday 13, then Monday 8, so the range
	 * is 8 to 14.
	 */
	private void calculateDate() {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		int day_of_week = calendar.get(java.util.Calendar.DAY_OF_WEEK);
		if (day_of_week == java.util.Calendar.SUNDAY) {
			calendar.add(java.util.Calendar.DAY_OF_MONTH, (-1));
		}

		calendar.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
		_startDate = calendar.getTime();
		calendar.add(java.util.Calendar.DAY_OF_MONTH, 6);
		_endDate = calendar.getTime();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Reads a file from app-private storage. FileNotFoundException is rethrown so the caller can
	 * tell a missing file from other errors, and the stream is closed in every case with close
	 * errors ignored.
	 */
	public Bitmap imageLoadFromFile(String imgfilename) throws FileNotFoundException {
		InputStream fis = null;
		try {
			fis = this.getActivity().getApplicationContext().openFileInput(imgfilename);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);

			return bitmap;
		} catch (FileNotFoundException e) {
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Image file name is _vpcode up to its second underscore, lowercased, plus ".jpg": "AB_12_X"
	 * gives p1=2, p2=5, "ab_12.jpg". With fewer than two underscores p2 is -1, substring throws,
	 * and no image is loaded.
	 */
	public void procLoadVehicleImage() {

		String modelid = null;
		if (_vpcode != null) {
			try {
				int p1 = _vpcode.indexOf('_');
				// model id ends before the second underscore
				int p2 = _vpcode.indexOf('_', p1 + 1);
				modelid = _vpcode.substring(0, p2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (modelid != null) {
			_modelImageFileName = modelid.toLowerCase() + ".jpg";
		} else {
			_modelImageFileName = null;
		}

		if (_modelImageFileName != null) {
			try {
				// Recycles the previous bitmap before replacing it so its pixel memory is
				// released.
				if (_vehicleModelBitmap != null) {
					_vehicleModelBitmap.recycle();
					_vehicleModelBitmap = null;
				}

				_vehicleModelBitmap = imageLoadFromFile(_modelImageFileName);
				_modelImageView.setImageBitmap(_vehicleModelBitmap);
			} catch (Exception e) {
				// A missing file is the expected case and is not logged; any failure queues the
				// download task.
				if (!(e instanceof FileNotFoundException))
					e.printStackTrace();

				// fail to load, try download with support_handler
				_supportHandler.post(_task_load_carimg);
			}
		}
	}

	@Override
	public void onPageReady() {
		super.onPageReady();

		// One-time setup; later selections reload through onPageSelected instead.
		if (_first) {
			ScrMainActivity scrMain = (ScrMainActivity) getActivity();

			if (_vmsusersessionID == null) {
				_vmsusersessionID = scrMain._vmsusersessionID;
				_vehicleID = scrMain._vehicleID;

				_username = scrMain._userName;
				_vehiclename = scrMain._vehicleNameWithFueltype;
				_vpcode = getArgumentString("vpcode", null);
				// The placeholder name "@monstergauge", or no name, is shown as the localized app
				// name.
				if (_username == null || _username.equals("@monstergauge")) {
					_username = getActivity().getString(R.string.monstergauge);
				}
			}

			procLoadVehicleImage();

			_supportHandler.post(_task_load_data);

			_first = false;
		}
	}

	boolean _first = true;

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// The first selection is followed by onPageReady, which takes the session first and loads.
		if (!_first) {
			_supportHandler.post(_task_load_data);
		}
	}

	@Override
	public void onPageOut() {
		super.onPageOut();

		// Removes only queued runs; a task already running finishes and still posts its result.
		_supportHandler.removeCallbacks(_task_load_data);
		_supportHandler.removeCallbacks(_task_load_carimg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			_supportHandlerLooper.quit();
		} catch (Exception e) {
		}
		_supportHandlerLooper = null;
		if (_vehicleModelBitmap != null) {
			_vehicleModelBitmap.recycle();
			_vehicleModelBitmap = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Set between onResume and onPause; posted results call updateView only while it is true, so a
	 * result arriving while paused is dropped until the next load.
	 */
	boolean _onStateResume = false;

	@Override
	public void onResume() {
		super.onResume();
		_onStateResume = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle savedArgs = new Bundle();
		savedArgs.putString("usersessionID", _vmsusersessionID);
		savedArgs.putString("vehicleID", _vehicleID);
		savedArgs.putString("username", _username);
		savedArgs.putString("vehiclename", _vehiclename);
		savedArgs.putString("vpcode", _vpcode);

		outState.putBundle("savedata", savedArgs);
	}

	@Override
	public void onPause() {
		super.onPause();
		_onStateResume = false;
	}

	String _vmsusersessionID = null;
	String _vehicleID = null;
	String _username = null;
	String _vehiclename = null;
	String _vpcode = null;
	/**
	 * Last fetched values, written on the background thread and read by updateView; -1 marks a
	 * value the server did not send.
	 */
	private double _vdata_top_fueleffi;
	private double _vdata_avr_fueleffi;
	private int _vdata_myranking;
	private String _vdata_memo;

	private double _vdata_term_dist;

	private double _vdata_term_fco;

	private double _vdata_term_fueleffi;

	private Handler _supportHandler;
	private Looper _supportHandlerLooper;

	/**
	 * Downloads the model image into a file of the same name, then rereads it on _ownerHandler;
	 * any failure shows the empty_car drawable. A null file name puts "empty" in the URL.
	 */
	private Runnable _task_load_carimg = new Runnable() {

		@Override
		public void run() {
			try {
				String carImgUrl = String.format("https://" + MonsterGaugeApplication.QUERYHOST + "/v1/img/cars/%s",
						(_modelImageFileName != null) ? _modelImageFileName.toLowerCase() : "empty");

				AppUtils.simpleFileDownloadFromWeb(getActivity().getApplicationContext(), carImgUrl, _modelImageFileName,
						false);
				// display later..
				_ownerHandler.post(new Runnable() {

					@Override
					public void run() {

						if (_vehicleModelBitmap != null) {
							_vehicleModelBitmap.recycle();
							_vehicleModelBitmap = null;
						}
						try {
							_vehicleModelBitmap = imageLoadFromFile(_modelImageFileName);
							_modelImageView.setImageBitmap(_vehicleModelBitmap);
						} catch (Exception e) {
							// not to display
							_modelImageView.setImageResource(R.drawable.empty_car);
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				// not to display
				_ownerHandler.post(new Runnable() {

					@Override
					public void run() {

						_modelImageView.setImageResource(R.drawable.empty_car);
					}
				});
			} finally {
				// Drops duplicate posts queued while this run was downloading.
				_supportHandler.removeCallbacks(_task_load_carimg);
			}
		}
	};

	/**
	 * Fetches the ranking and fills the _vdata fields. A missing "mine" or "ranking" object leaves
	 * earlier values in place, and a null result still posts updateView with the old values.
	 */
	private Runnable _task_load_data = new Runnable() {

		@Override
		public void run() {
			try {
				JSONObject result = null;
				result = query_mydrive_ranking(_vmsusersessionID, _vehicleID);
				if (result != null) {

					if (result.has("mine")) {
						JSONObject mine = result.getJSONObject("mine");

						_vdata_term_fueleffi = mine.optDouble("fueleffi", -1.);
						_vdata_term_fco = mine.optDouble("fco", -1.);
						_vdata_term_dist = mine.optDouble("dist", -1.);
					}
					if (result.has("ranking")) {
						JSONObject ranking = result.getJSONObject("ranking");

						_vdata_top_fueleffi = ranking.optDouble("top_fueleffi", -1.);
						_vdata_avr_fueleffi = ranking.optDouble("avr_fueleffi", -1.);
						_vdata_myranking = ranking.optInt("myranking", -1);
						// optString yields an empty string when "memo" is absent.
						_vdata_memo = ranking.optString("memo");
					}
				}

				_ownerHandler.post(new Runnable() {

					@Override
					public void run() {
						if (_onStateResume)
							updateView();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Drops a second load queued while this one ran, e.g. by onPageReady and
				// onPageSelected together.
				_supportHandler.removeCallbacks(_task_load_data);
			}
		}
	};

	/**
	 * Negative values and efficiencies above 30 show a placeholder. Fuel is divided by
	 * 1,000,000,000 (2,500,000,000 shows "2.5"). Distance is divided by 1000 (123456 shows
	 * "123.5"), and a distance above 10,000,000 shows a placeholder. The rank is followed by a
	 * no-break space.
	 */
	private void updateView() {
		textview_vehiclename.setText(_vehiclename != null ? _vehiclename : getActivity().getString(R.string.noname_vehicle));
		textview_username.setText(_username);
		textview_rank.setText(_vdata_myranking < 0 ? getString(R.string.nval000) : String.format("%d\u00a0", _vdata_myranking));
		textview_term_fueleffi.setText((_vdata_term_fueleffi < 0. || _vdata_term_fueleffi > 30.) ? getString(R.string.nval00_0) : String
				.format("%.1f", _vdata_term_fueleffi));
		textview_term_fco.setText((_vdata_term_fco < 0.) ? getString(R.string.nval00_0) : String.format("%.1f",
				_vdata_term_fco / (1000 * 1000 * 1000)));
		textview_term_dist.setText((_vdata_term_dist < 0. || _vdata_term_dist > 10000000.) ? getString(R.string.nval00_0) : String
				.format("%.1f", (_vdata_term_dist /1000.)));
		textview_avrfueleffi.setText((_vdata_avr_fueleffi < 0. || _vdata_avr_fueleffi > 30.) ? getString(R.string.nval000) : String
				.format("%.1f", _vdata_avr_fueleffi));

		textview_topfueleffi.setText((_vdata_top_fueleffi < 0. || _vdata_top_fueleffi > 30.) ? getString(R.string.nval000) : String
				.format("%.1f", _vdata_top_fueleffi));

		// The server memo replaces the week range label, leaving it empty when the memo is
		// missing.
		_termTextView.setText(_vdata_memo == null ? "" : _vdata_memo);
	}

	/**
	 * Sends the session and vehicle id as a JSON GET request, with the vehicle id also sent as
	 * "mdcode". A missing rescode reads as 0 and counts as success. The method returns null when
	 * the code is non-zero, when "data" is absent, or on any exception.
	 */
	private static JSONObject query_mydrive_ranking(String vmsusersessionID, String vehicleId) {
		JSONObject jresult = new JSONObject();
		JSONObject jdata = null;
		try {
			jresult.put("usersession", vmsusersessionID).put("vehicleid", vehicleId).put("mdcode", vehicleId);

			String strResult = HttpUtil.sendHttpGetRequest(QUERY_RANKING_URL, jresult);
			JSONObject jres = new JSONObject(strResult);
			if (jres.optInt("rescode") == 0) {
				jdata = jres.optJSONObject("data");
			} else {
				Log.e(TAG, "fail to query ranking :" + jres.optInt("rescode") + "/" + jres.optString("resdesc"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jdata;
	}
}
