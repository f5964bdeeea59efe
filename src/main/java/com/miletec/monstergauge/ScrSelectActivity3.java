/*
 * Shows a single-choice list screen. onCreate reads the "viewctl" JSON extra to get the layout id,
 * title and description, and adds a placeholder header row. onResume then fills the list from a
 * locally stored JSON object, using the array named by the "selected_unitlist" extra. A tap
 * records the row's string and index and redraws the check marks through vconverter; half a second
 * later it returns them, with the list name, as an OK result. A missing extra, an unparsable
 * config or a missing list ends in a dialog that closes the screen.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.monstergauge.ui.FreeJSonArrayFormListAdapter;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSelectActivity3 extends Activity
{
	
	private ScrSelectActivity3 _this = this;
	private String TAG = getClass().getSimpleName();
	private Handler _ownerHandler = new Handler();
	private View _listHeaderView;
	private String _selectedName;
	String _sourceString;
	boolean _sourceLocal;
	String _usersessionID;
	/**
	 * Names the array inside the stored unit-list object that supplies the rows; it is also sent
	 * back with the result. It is not checked here; procLoadItemsFromLocal rejects it when the
	 * stored object holds no array under this key.
	 */
	String _selected_unitlist = null;
	private ListView _contentsListView;
	private ArrayList<FreeJSonArrayFormListAdapter.Item> _contentsList;
	/**
	 * Index of the tapped row within _contentsList; stays -1 until a tap.
	 */
	private int _selectedCode=-1;
	FreeJSonArrayFormListAdapter _contentsAdapterList;
	PropSet _methodParamProps;
	JSONObject _jobj_unitlist=null;
	//comm thread
	private Handler _commHandler;
	private Looper _commHandlerLooper;
	/**
	 * Set on the first resume that loads items, so later resumes do not add the rows again.
	 */
	boolean _firstLoaded=false;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Applied after super so the fade replaces the default closing animation.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		{//make comm thread
			// Background-priority daemon thread; its looper is kept so onDestroy can quit it.
			HandlerThread t = new HandlerThread("comm",Process.THREAD_PRIORITY_BACKGROUND); 
			t.setDaemon(true);
			t.start();

			_commHandlerLooper = t.getLooper();
			_commHandler = new Handler(_commHandlerLooper);
		}

		_contentsList=new ArrayList<FreeJSonArrayFormListAdapter.Item>();

		// Returning here leaves no content view and _contentsListView null, which is what makes
		// onResume skip loading.
		Bundle extra = getIntent().getExtras();
		if(extra==null){
			showInsufficientParamDialog();
			return;
		}
		_selected_unitlist=extra.getString("selected_unitlist");
		
		String viewinfo=extra.getString("viewctl");
		if(viewinfo==null){
			showInsufficientParamDialog();
			return;
		}
		JSONObject viewctl_cfg=null;
		// A parse failure leaves viewctl_cfg null, which the id check below turns into the dialog.
		try {
			viewctl_cfg = new JSONObject(viewinfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// "viewid" is the layout resource to inflate. Zero means the key is absent, or viewctl is
		// not JSON, so the screen cannot be built.
		int id = viewctl_cfg == null ? 0 : viewctl_cfg.optInt("viewid",0);

		if(id==0){
			showInsufficientParamDialog();
			return;
		}
		setContentView(id);
		View rootView=findViewById(android.R.id.content);
		// Keeps the text after the last dot; with getSimpleName this is the whole class name.
		String tokens[]= TAG.split("\\.");
		MonsterGaugeAppSupporter.attachDbgNameTag(this,rootView,tokens[tokens.length-1]);

		//////////////////
		//init view
		{
			String str;

			// A missing key shows the placeholder text instead of failing.
			str = viewctl_cfg.optString("title","(no title)");
			if(str!=null)
				((TextView)findViewById(R.id.titleTextView)).setText(str);

			str = viewctl_cfg.optString("desc","(no desc)");
			if(str!=null)
				((TextView)findViewById(R.id.description)).setText(str);

			View v = findViewById(R.id.cancel);
			if(v!=null){
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
						overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					}
				});
			}
		}

		//setup list
		{
			// The adapter is bound to _contentsList, which stays empty until
			// procLoadItemsFromLocal runs on the first resume.
			_contentsAdapterList = new FreeJSonArrayFormListAdapter(this,R.layout.panel_customview_container,R.id.panel_customview,_contentsList);
			ListView lv=findViewById(R.id.listview);
			
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// While this header is attached, ListView positions are shifted by one and taps are
			// ignored. Removing it after loading lets a click position index _contentsList
			// directly.
			_listHeaderView=vi.inflate(R.layout.panel_selectbox_header,null);
			lv.addHeaderView(_listHeaderView);
			
			lv.setAdapter(_contentsAdapterList);
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lv.setVerticalScrollBarEnabled(false);
			
			_contentsListView=lv;
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long rowId)
				{
					// A header still present means the items are not loaded, and position 0 would
					// be the header, not the first item.
					if(_contentsListView.getHeaderViewsCount()>0)return;
					FreeJSonArrayFormListAdapter.Item item=_contentsList.get(position);
					_selectedName=item.getProp();
					// The row index is the returned code; for example, tapping the third entry
					// returns 2.
					_selectedCode=position;
					// Redraws the rows so vconverter moves the check icon to the entry equal to
					// _selectedName.
					_contentsAdapterList.notifyDataSetChanged();

					// The 500 ms delay leaves the check mark visible before the result is set and
					// the screen closes.
					_ownerHandler.postDelayed(new Runnable(){
							@Override
							public void run()
							{
								Intent intent = new Intent();
								intent.putExtra("selectedCode",_selectedCode);
								intent.putExtra("selectedName",(String)_selectedName);
								intent.putExtra("selected_unitlist",(String)_selected_unitlist);
								setResult(RESULT_OK,intent);
								finish();
								overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
							}
						},500);
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Items load only on the first resume. Later resumes would otherwise append the same
		// entries again.
		// A screen whose setup stopped at a missing parameter loads nothing.
		if(_firstLoaded == false && _contentsListView != null){
			_firstLoaded = true;
			procLoadItemsFromLocal();
		}
	}

	@Override
	public void onDestroy(){
		try{
			// The looper always exists here, because the thread is started before any extra is
			// read in onCreate; exceptions are ignored.
			_commHandlerLooper.quit();
		}catch(Exception e){}
		_commHandlerLooper = null;
		_commHandler = null;
		super.onDestroy();
	}
	
	/**
	 * Draws one row: hides the value view, tints the icon grey and shows the string as the name.
	 * The check icon is visible only when the string equals _selectedName, so at most the tapped
	 * entry's text is marked.
	 */
	private FreeJSonArrayFormListAdapter.ValueConverter vconverter = new FreeJSonArrayFormListAdapter.ValueConverter(){
		@Override
		public void convert(View parent,View itemView, String str, int row){
			TextView textname=itemView.findViewById(R.id.textview_name);
			View textvalue=itemView.findViewById(R.id.textview_value);
			textvalue.setVisibility(View.GONE);
			ImageView icon = itemView.findViewById(R.id.status_icon);
			icon.setColorFilter(0xFFaaaaaa);

			if(str!=null)
				textname.setText(str);
			else
				textname.setVisibility(View.GONE);
			if(icon!=null){
				icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_wb_vcheck));
				
				if(str.equals(_selectedName))
					icon.setVisibility(View.VISIBLE);
				else
					icon.setVisibility(View.INVISIBLE);
			}
		}
	};
	

	public void showInsufficientParamDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.title_notice))
			.setMessage(getString(R.string.scrselect_dlgdesc_not_enough_value_for_activity))
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					finish();
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			})
			.show();
	}


	/**
	 * Loads the "intakeunitlist" property and builds one row per entry of the array named by
	 * _selected_unitlist. Any exception while parsing leaves _jobj_unitlist null and leads to the
	 * dialog below.
	 */
	public void procLoadItemsFromLocal(){

		{
			String cfgobj=AppUtils.loadLocalProperty(getApplicationContext(),"intakeunitlist",null);
            try {
                _jobj_unitlist=new JSONObject(cfgobj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		// A missing or bad stored list, or no list under _selected_unitlist, gets the
		// insufficient-parameter dialog.
		if(_jobj_unitlist==null || _jobj_unitlist.optJSONArray(_selected_unitlist)==null){
			showInsufficientParamDialog();
			return;
		}
		
		{
			_contentsListView.removeHeaderView(_listHeaderView); //items become clickable once the header is gone
		}

		int size = _jobj_unitlist.optJSONArray(_selected_unitlist).length();
		for(int i=0; i<size; i++){

			// Picks the panel shape by position. A lone item uses the single panel; otherwise the
			// first uses top, the last uses bottom and the rest use middle. Three entries give
			// top, middle, bottom.
			int type = size==1?R.layout.panel_selectbox_single:i==0?R.layout.panel_selectbox_top:i==size-1?R.layout.panel_selectbox_bottom:R.layout.panel_selectbox_middle;
			// Each row holds the array's i-th entry as a string. That string is what vconverter
			// displays and what a tap returns as selectedName.
			FreeJSonArrayFormListAdapter.Item newli=new FreeJSonArrayFormListAdapter.Item(
				type,"aa",
				_jobj_unitlist.optJSONArray(_selected_unitlist).optString(i,null),
				vconverter
			);
			_contentsList.add(newli);
		}
	}
	
}
