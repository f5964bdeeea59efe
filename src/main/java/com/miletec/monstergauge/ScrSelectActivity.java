/*
 * Shows a list of records chosen by the caller's "viewctl" property string and returns the record
 * the user taps. onCreate reads the control properties and decides between a local source
 * (brace-delimited records in the "src" extra) and a remote one (a list method called through
 * CZWebMethodLib). It then sets up the ListView, its header and an adapter over _contentsList. The
 * first onResume starts exactly one load. Taps are ignored until the loader has removed the
 * header. After that, a tap returns the record's id, name and full property string with RESULT_OK
 * and finishes.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.cruzplus.utils.PropSet;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.AppHelper;

import java.util.ArrayList;

public class ScrSelectActivity extends Activity {
	/**
	 * Kept so anonymous runnables and listeners can pass this activity as a Context or dialog
	 * owner.
	 */
	private ScrSelectActivity _this = this;
	private String TAG=getClass().getSimpleName();
	private View _listHeaderView;
	private Animation _headerAnime;
	private PropSet _viewCtlProps,_methodParamProps;
	private ListView _contentsListView;
	private ArrayList<FreeFormListAdapter.Item> _contentsList;
	private FreeFormListAdapter _contentsAdapterList;
	private String _sourceString,_fieldName,_fieldValue,_fieldID,_selectedID,_webInvokeMethodID,_webInvokeURL,_usersessionID;
	/**
	 * Read from the "selected_idx" extra and put back unchanged into the result Intent.
	 */
	private int _selected_idx = -1;
	/**
	 * Index into _contentsList of the tapped row, read by the result runnable.
	 */
	private int _selectedIndex=0;
	boolean _firstLoaded=false;
	private boolean _sourceLocal;
	/**
	 * Binds one record to its row view. The _fieldName and _fieldValue properties fill the two
	 * text views, and a view whose property is absent is hidden with GONE. The check icon uses
	 * INVISIBLE, so it keeps its space, and it shows only when the record's _fieldID equals
	 * _selectedID.
	 */
	private FreeFormListAdapter.ValueConverter vconverter = new FreeFormListAdapter.ValueConverter() {
		@Override
		public void convert(View view, PropSet record, int recordIdx) {
			TextView txname = view.findViewById(R.id.textview_name);		
			TextView txvalue = view.findViewById(R.id.textview_value);		
			ImageView statusIcon = view.findViewById(R.id.status_icon);
			statusIcon.setColorFilter(0xFFAAAAAA);
			String value1 = record.getProperty(_fieldName);
			if (value1!=null)
				txname.setText(value1);
			else
				txname.setVisibility(View.GONE);
			String value2 = record.getProperty(_fieldValue);
			if (value2!=null)
				txvalue.setText(value2);
			else
				txvalue.setVisibility(View.GONE);
			if (statusIcon!=null) {
				statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_wb_vcheck));
				// A record with no id becomes "" here, and any record is unchecked while
				// _selectedID is null, because equals(null) is false.
				String itemid = record.getProperty(_fieldID,"");
				if (itemid.equals(_selectedID))
					statusIcon.setVisibility(View.VISIBLE);
				else
					statusIcon.setVisibility(View.INVISIBLE);
			}
		}
	};
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _viewCtlProps = new PropSet(); 
        _contentsList = new ArrayList<FreeFormListAdapter.Item>();
        Bundle bundle = getIntent().getExtras();
        // Each failed check shows the notice dialog and returns before the list is set up, so
        // _contentsListView stays null and onResume loads nothing.
        if (bundle == null) { showInsufficientParamDialog();return; }
        _selected_idx = bundle.getInt("selected_idx");
        String viewctl = bundle.getString("viewctl");
        if (viewctl == null) { showInsufficientParamDialog();return; }
        _viewCtlProps.loadPropSet(viewctl);
        // Layout resource to inflate for the whole screen; 0 means the key is missing.
        int ctlviewid = _viewCtlProps.getIntProperty("viewid", 0);
        if (ctlviewid == 0) { showInsufficientParamDialog();return; }
        setContentView(ctlviewid);
        
        String title = _viewCtlProps.getProperty("title","(no title)");
        if(title!=null) {
        	TextView titleView = findViewById(R.id.titleTextView);
        	if (titleView!=null) titleView.setText(title);
        }
        String desc = _viewCtlProps.getProperty("desc","(no desc)");
        if(desc!=null) ((TextView)findViewById(R.id.description)).setText(desc);
        _fieldName = _viewCtlProps.getProperty("field_name","name");
        _fieldValue = _viewCtlProps.getProperty("field_value","value");
        _fieldID = _viewCtlProps.getProperty("field_id","id");
        _selectedID = _viewCtlProps.getProperty("selectedID",null);
        _webInvokeMethodID = _viewCtlProps.getProperty("methodID",null);
        _webInvokeURL = _viewCtlProps.getProperty("url",null);
        _usersessionID =  _viewCtlProps.getProperty("usersession");
        String methodparam = bundle.getString("methodParam");
        if (methodparam != null ) {
        	_methodParamProps = new PropSet();
        	_methodParamProps.loadPropSet(methodparam);
        }
        else {
        	_methodParamProps = null;
        }
        // Any sourcetype other than "local" is treated as remote and then requires methodID.
        String source_type = _viewCtlProps.getProperty("sourcetype","remote");
        if (source_type.equals("local")) {
	        _sourceString = bundle.getString("src");
	        if (_sourceString==null) { showInsufficientParamDialog();return; }
	        _sourceLocal = true;
        }
        else {
        	if (_webInvokeMethodID==null) { showInsufficientParamDialog();return; }
        	_sourceLocal = false;
        }
        View tv = findViewById(R.id.cancel);
        if (tv!=null) {
        	tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
        }
        // Both loaders fill _contentsList, and this adapter reads it directly.
        _contentsAdapterList = new FreeFormListAdapter(this, R.layout.panel_customview_container, R.id.panel_customview,_contentsList);
        _contentsListView = findViewById(R.id.listview); 
        LayoutInflater  inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listHeaderView = inflater.inflate(R.layout.panel_selectbox_header, null);
        // The header is added before setAdapter, the order older ListView versions require for
        // headers.
        _contentsListView.addHeaderView(_listHeaderView);
        _contentsListView.setAdapter(_contentsAdapterList);
        _contentsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        _contentsListView.setVerticalScrollBarEnabled(false);
		_contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view, int position, long idx) {
				 // While the header is in the list, taps do nothing. Once it is removed, position
				 // maps straight onto an index of _contentsList.
				 if (_contentsListView.getHeaderViewsCount()>0) return;
				 _selectedID = _contentsList.get(position).getPropSet().getProperty(_fieldID);
				 _selectedIndex = position;
				 _contentsAdapterList.notifyDataSetChanged();
				 // This listener already runs on the UI thread, so the runnable executes at once.
				 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent ir = new Intent();
						ir.putExtra("selectedID", _selectedID);
						ir.putExtra("selectedName", _contentsList.get(_selectedIndex).getPropSet().getProperty(_fieldName));
						ir.putExtra("selectedPropStr", _contentsList.get(_selectedIndex).getPropSet().toString());
						ir.putExtra("selected_idx", _selected_idx);
						// The result carries selectedID, selectedName, the record's full property
						// string and the caller's selected_idx, and the screen closes with a fade.
						setResult(RESULT_OK,ir);
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
			 }
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Items load only on the first resume, so coming back to this screen does not append them
		// a second time.
		// A screen whose setup stopped at a missing parameter loads nothing.
		if (_firstLoaded==false && _contentsListView != null) {
			_firstLoaded=true;
			if (_sourceLocal==false)
				procLoadItemsFromWeb();
			else
				procLoadItemsFromLocal();
		}
	}

	public void showInsufficientParamDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.title_notice)).setMessage(getString(R.string.scrselect_dlgdesc_not_enough_value_for_activity))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) { finish();overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
        }).show();
	}
	public void procLoadItemsFromWeb()  {
		 // Runs the network call off the UI thread, and posts every view change back with
		 // runOnUiThread.
		 AsyncTask.execute(new Runnable() {
			public void run() {
				try { Thread.sleep(500); } catch (Exception e) {}
				final ArrayList<PropSet> results = new ArrayList<PropSet>();
				final ArrayList<FreeFormListAdapter.Item> rows = new ArrayList<FreeFormListAdapter.Item>();
				int tryCount = 0;
				/// invoke method
				long objtime = System.currentTimeMillis();
				// At most two attempts. Success breaks out, and a failure on the second attempt
				// shows the failure dialog, whose button finishes the screen.
				for (tryCount=0;tryCount<2;tryCount++) {
					try {
						CZWebMethodLib.invokeListMethod(_webInvokeURL, _webInvokeMethodID, _usersessionID, _methodParamProps, null, results);
						break;
					} catch (CZWebMethod.InvokeFailException e) {
						if (tryCount == 1) {
							AppHelper.showSafeAlertDialog(_this,getString(R.string.title_fail), getString(R.string.scrselect_dlgdesc_data_roading_failed), new Runnable() {
								@Override
								public void run() { finish();overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
							});
							return;
						}
					}
				}
				// Picks a row layout by position. One result uses the single layout; three results
				// give top, middle, bottom.
				for (int xx=0;xx<results.size();xx++) {
					int resid  = results.size()==1?R.layout.panel_selectbox_single:xx==0?R.layout.panel_selectbox_top:xx==results.size()-1?R.layout.panel_selectbox_bottom:R.layout.panel_selectbox_middle;
					// These rows reach the adapter, on the UI thread, only when the header
					// slide-out animation ends.
					rows.add(new FreeFormListAdapter.Item(resid, "aa", results.get(xx), vconverter));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Slides the whole list up by the header's height over 300 ms. The header
						// is removed only when the slide ends.
						Animation anim = new TranslateAnimation(0, 0, 0, _listHeaderView.getHeight()*-1);
						_headerAnime = anim;
						anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							// The two posted runnables run in order: the header is removed and the
							// animation cancelled, then the rows are appended and the adapter
							// refreshed.
							public void onAnimationEnd(Animation animation) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_contentsListView.removeHeaderView(_listHeaderView);
										_headerAnime.cancel();
									}
								});
								runOnUiThread(new Runnable() {
									@Override
									public void run() { _contentsList.addAll(rows); _contentsAdapterList.notifyDataSetChanged();}
								});
							}
						});
						anim.setFillAfter(true);
						anim.setInterpolator(AnimationUtils.loadInterpolator(_this, android.R.anim.accelerate_interpolator));
						anim.setDuration(300);
						_contentsListView.startAnimation(anim);
					}
				});
				// Pads the load, counted from after the initial delay, to at least one second. If
				// the call and posting took 300 ms, the thread sleeps another 700 ms before
				// invalidating.
				if (System.currentTimeMillis()-objtime < 1000){
					try { Thread.sleep(1000-(System.currentTimeMillis()-objtime)); } catch (Exception e) {}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_contentsListView.invalidate();
					}
				});
			}
		});
	}
	public void procLoadItemsFromLocal()  {
		String source = _sourceString;
		// The local source has no slide-out, so the header goes at once and taps are accepted
		// right away.
		_contentsListView.removeHeaderView(_listHeaderView);
		ArrayList<PropSet> results = new ArrayList<PropSet>();
		int headpos = 0;
		// Each record runs from a '{' to the next '}'. For "{a=1}{b=2}", two records are parsed
		// and text outside braces is skipped. A '{' with no later '}' aborts with the wrong-data
		// dialog and adds no rows.
		for (;;) {
			int headpos1 = source.indexOf('{', headpos);
			if (headpos1==-1) break;
			int endpos = source.indexOf('}', headpos1);
			if (endpos ==-1) {
				AppHelper.showSafeAlertDialog(_this,getString(R.string.title_fail), getString(R.string.scrselect_dlgdesc_wrong_data_set), new Runnable() {
					@Override
					public void run() { finish();overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
				});
				return;
			}
			PropSet props = new PropSet();
			// The text passed on keeps the opening brace but stops before the closing one, so
			// "{a=1}" yields "{a=1".
			String itemDesc = source.substring(headpos1, endpos).trim();
			props.loadPropSet(itemDesc);
			results.add(props);
			// The search resumes just past the closing brace.
			endpos++;
			headpos = endpos;
		}
		// Same position-based layout choice as the remote loader.
		for (int xx=0;xx<results.size();xx++) {
			int resid  = results.size()==1?R.layout.panel_selectbox_single:xx==0?R.layout.panel_selectbox_top:xx==results.size()-1?R.layout.panel_selectbox_bottom:R.layout.panel_selectbox_middle;
			_contentsList.add(new FreeFormListAdapter.Item(resid, "aa", results.get(xx), vconverter));
		}
	}
}
