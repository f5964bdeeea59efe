/*
 * Selection screen configured by a JSON "viewctl" extra, whose items come from the locally stored
 * "unitlist" JSON array rather than the intent. onCreate starts a background HandlerThread and
 * validates viewctl and its viewid. It then sets the layout and texts and prepares the ListView
 * with a header. The first onResume takes the inner array at selected_idx, copies its elements as
 * strings into list and wraps them in an ArrayAdapter. onDestroy stops the thread's looper.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrSelectActivity2 extends Activity {
	private Looper _commHandlerLooper;
	private Handler _commHandler;
	private ScrSelectActivity2 _this = this;
	private String TAG=getClass().getSimpleName();
	private View _listHeaderView;
	private Animation _headerAnim;
	private ListView _contentsListView;
	private ArrayList<String> _contentsList2;
	ListAdapter _contentsAdapterList2; 
	JSONArray _junitlist; 
	private String _fieldName,_fieldValue,_fieldID,_selectedID,_webInvokeMethodID;
	String _sourceString;
	private Handler _ownerHandler = new Handler();
	int _selected_idx = -1;
	private int _selectedIndex=0;
	boolean _firstLoaded=false,_sourceLocal;
	String _usersessionID;
	ArrayList<String> list;
	ArrayAdapter<String> adapter;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Background-priority daemon thread. getLooper waits until the started thread has its
		// looper, which then backs _commHandler.
		HandlerThread thread = new HandlerThread("comm",Process.THREAD_PRIORITY_BACKGROUND );
		thread.setDaemon(true);
		thread.start();
		_commHandlerLooper = thread.getLooper();
		_commHandler = new Handler(_commHandlerLooper);
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) { showInsufficientParamDialog();return; }
		_selected_idx = bundle.getInt("selected_idx");
		String viewctl = bundle.getString("viewctl");
		JSONObject viewctljson = null;
		if (viewctl == null) {
			showInsufficientParamDialog();
			return;
		} try {
			viewctljson = new JSONObject(viewctl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A viewctl that is not valid JSON leaves viewctljson null and ends setup with the notice
		// dialog.
		if (viewctljson == null) { showInsufficientParamDialog();return; }
		int ctlviewid = viewctljson.optInt("viewid", 0);
		if (ctlviewid == 0) { showInsufficientParamDialog();return; }
		setContentView(ctlviewid);
		// getSimpleName has no dots, so lastIndexOf gives -1 and substring(0) passes the whole
		// class name.
		MonsterGaugeAppSupporter.attachDbgNameTag(this,findViewById(android.R.id.content),TAG.substring(TAG.lastIndexOf('.')+1));
		String title = viewctljson.optString("title","(no title)");
		if(title!=null) ((TextView)findViewById(R.id.titleTextView)).setText(title);
		String desc = viewctljson.optString("desc","(no desc)");
		if(desc!=null) ((TextView)findViewById(R.id.description)).setText(desc);
		_fieldName = viewctljson.optString("field_name","name");
		_fieldValue = viewctljson.optString("field_value","value");
		_fieldID = viewctljson.optString("field_id","id");
		// With a null fallback, optString returns null when the key is missing.
		_selectedID = viewctljson.optString("selectedID",null);
		_webInvokeMethodID = viewctljson.optString("methodID",null);
		View tv = findViewById(R.id.cancel);
		if (tv!=null) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing without setResult hands the caller RESULT_CANCELED.
					finish();
				}
			});
		}
		ListView listview = findViewById(R.id.listview); 
		LayoutInflater  inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listHeaderView = inflater.inflate(R.layout.panel_selectbox_header, null);
		listview.addHeaderView(_listHeaderView);
		listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listview.setVerticalScrollBarEnabled(false);
		listview.setAdapter(adapter);
		_contentsListView = listview;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only on the first resume, so returning to the screen does not rebuild the list.
		// A screen whose setup stopped at a missing parameter loads nothing.
		if (_firstLoaded==false && _contentsListView != null) {
			_firstLoaded=true;
			procLoadItemsFromLocal();
		}
	}
	
	@Override
	public void onDestroy() {
		// Quitting the looper ends the HandlerThread. Both references are then dropped.
		try { _commHandlerLooper.quit(); } catch (Exception e) {}
		_commHandlerLooper = null;
		_commHandler = null;
		super.onDestroy();
	}
	
	public void showInsufficientParamDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.title_notice)).setMessage(getString(R.string.scrselect_dlgdesc_not_enough_value_for_activity))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { finish(); }
        }).show();
	}
	
	public void procLoadItemsFromLocal()  {
		try {
			// A missing or bad list, or no list at _selected_idx, gets the insufficient-parameter
			// dialog.
			_junitlist=new JSONArray(AppUtils.loadLocalProperty(getApplicationContext(),"unitlist",null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With unitlist [["a","b"],["c"]] and selected_idx 1, the inner array ["c"] passes this
		// check; an index with no array does not.
		if (_junitlist == null || _junitlist.optJSONArray(_selected_idx) == null) { showInsufficientParamDialog();return; }
		int headpos;
		_contentsListView.removeHeaderView(_listHeaderView);
		list = new ArrayList<String>();
		// Despite its name, headpos holds the element count of the selected inner array.
		headpos = _junitlist.optJSONArray(_selected_idx).length();
		for(int i=0;i<headpos;i++){
			// optString turns each element into text, so non-string entries become strings too.
			list.add(_junitlist.optJSONArray(_selected_idx).optString(i));
		}
		// Every entry uses the middle-row layout, with no top or bottom variants.
		adapter = new ArrayAdapter<String>(this,R.layout.panel_selectbox_middle,list);
	}
}
