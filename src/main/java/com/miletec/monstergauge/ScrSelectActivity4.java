/*
 * Shows a single-choice list built entirely from one "cfg" JSON extra. The extra supplies the
 * layout id, title, description, a preselected "selected_code" and an "itemlist" array of objects
 * with code, name and desc. onResume fills the list once from that array. A tap stores the row's
 * name and code, moves the check mark to the row with that code, and after 500 ms returns both
 * strings as an OK result. A missing extra, an unparsable cfg or a zero viewid shows a dialog that
 * closes the screen.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.cruzplus.utils.PropSet;
import com.miletec.monstergauge.ui.FreeJSonFormListAdapter;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrSelectActivity4 extends Activity
{

	private ScrSelectActivity4 _this = this;
	private String TAG = getClass().getSimpleName();
	private Handler _ownerHandler = new Handler();
	private View _listHeaderView;
	private String _selectedName;
	/**
	 * Holds a code string, not an index. It starts as the config's "selected_code", so that row is
	 * checked on first draw, and a tap replaces it.
	 */
	private String _selectedCode;
	String _sourceString;
	boolean _sourceLocal;
	String _usersessionID;
	private ListView _contentsListView;
	private ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
	FreeJSonFormListAdapter _contentsAdapterList;
	PropSet _methodParamProps;
	JSONObject _jobj_unitlist=null;
	JSONObject _cfgObj;

	boolean _firstLoaded=false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_contentsList=new ArrayList<FreeJSonFormListAdapter.Item>();

		Bundle extra = getIntent().getExtras();
		if(extra==null){
			showInsufficientParamDialog();
			return;
		}
		{
			// A missing "cfg" string, or one that is not a JSON object, throws in the parse below
			// and ends in the dialog.
			String sconf=extra.getString("cfg");
			try {
				_cfgObj = new JSONObject(sconf);
			} catch (Exception e){
				e.printStackTrace();
				showInsufficientParamDialog();
				return;
			}
		}
		int id = _cfgObj.optInt("viewid",0);

		if(id==0){
			showInsufficientParamDialog();
			return;
		}
		setContentView(id);
		View rootView=findViewById(android.R.id.content);
		String tokens[]= TAG.split("\\.");
		MonsterGaugeAppSupporter.attachDbgNameTag(this,rootView,tokens[tokens.length-1]);

		//////////////////
		//init view
		{
			String str;

			str = _cfgObj.optString("title","(no title)");
			if(str!=null)
				((TextView)findViewById(R.id.titleTextView)).setText(str);

			str = _cfgObj.optString("desc","(no desc)");
			if(str!=null)
				((TextView)findViewById(R.id.description)).setText(str);

			// If the key is absent this is null, and no row shows a check until a tap.
			_selectedCode=_cfgObj.optString("selected_code",null);
			
			View v = findViewById(R.id.cancel);
			if(v!=null){
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
					}
				});
			}
		}

		//setup list
		{
			_contentsAdapterList = new FreeJSonFormListAdapter(this,R.layout.panel_customview_container,R.id.panel_customview,_contentsList);
			ListView lv=findViewById(R.id.listview);
			
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
					// Taps are ignored until procLoadItems removes the header; only after that do
					// positions match _contentsList.
					if(_contentsListView.getHeaderViewsCount()>0)return;
					FreeJSonFormListAdapter.Item item=_contentsList.get(position);
					JSONObject pobj=item.getPropObj();
					// Missing keys come back as empty strings, so the result extras are never null
					// after a tap.
					_selectedName=pobj.optString("name");
					_selectedCode=pobj.optString("code");
					_contentsAdapterList.notifyDataSetChanged();

					// The delay lets the moved check mark show before the result is returned and
					// the screen closes.
					_ownerHandler.postDelayed(new Runnable(){
							@Override
							public void run()
							{
								Intent intent = new Intent();
								intent.putExtra("selectedCode",_selectedCode);
								intent.putExtra("selectedName",_selectedName);
								setResult(RESULT_OK,intent);
								finish();
							}
						},500);
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Fills the list once, on the first resume, so the items are never duplicated.
		// A screen whose setup stopped at a missing parameter loads nothing.
		if(_firstLoaded == false && _contentsListView != null){
			_firstLoaded = true;
			procLoadItems();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	private FreeJSonFormListAdapter.ValueConverter vconverter = new FreeJSonFormListAdapter.ValueConverter(){
		@Override
		public void convert(View parent,View itemView, JSONObject obj, int row){
			TextView textname=itemView.findViewById(R.id.textview_name);
			TextView textvalue=itemView.findViewById(R.id.textview_value);
			ImageView icon = itemView.findViewById(R.id.status_icon);
			icon.setColorFilter(0xFFaaaaaa);

			String n=obj.optString("name","(name)");
			String v=obj.optString("code","(code)");
			
			if(textname!=null)textname.setText(n);
			if(textvalue!=null){
				textvalue.setText(v);
				if(obj.optBoolean("hide_value"))textvalue.setVisibility(View.GONE);
			}
			if(icon!=null){
				icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_wb_vcheck));
				
				// The check follows the code, not the name. With _selectedCode "B", only the row
				// whose code is "B" is marked.
				if(v.equals(_selectedCode))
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
				}
			})
			.show();
	}


	/**
	 * Copies each "itemlist" object's code, name and desc into a fresh object, and removes the
	 * header first so taps start working.
	 */
	public void procLoadItems(){
		//fill _contentsList

		JSONArray arr = _cfgObj.optJSONArray("itemlist");
		_contentsListView.removeHeaderView(_listHeaderView); //items become clickable once the header is gone

		int size = arr.length();
		for(int i=0; i<size; i++){
			JSONObject obj=arr.optJSONObject(i);

			String code=obj.optString("code");
			String name=obj.optString("name");
			String desc=obj.optString("desc");

			try{
				int type = size==1?R.layout.panel_selectbox_single:i==0?R.layout.panel_selectbox_top:i==size-1?R.layout.panel_selectbox_bottom:R.layout.panel_selectbox_middle;
				FreeJSonFormListAdapter.Item newli=new FreeJSonFormListAdapter.Item(
					type,"aa",
					new JSONObject().put("code",code)
						.put("name",name)
						.put("desc",desc)
					,
					vconverter
				);
				_contentsList.add(newli);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
