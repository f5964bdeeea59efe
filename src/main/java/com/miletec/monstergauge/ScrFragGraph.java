/*
 * Shows two switchable engine gauges: a realtime graph with four user-chosen value slots, and a
 * dyno graph with rpm, torque and power readouts. Incoming JSON reaches onUpdateData through
 * onReqSetupFragmentWithData or onReqUpdateData; it stores the latest values, then posts graph
 * invalidation and updateView to the handler. Plot samples go separately through addTimelineData
 * and addDynoData into adapters created in onCreate, so they outlive any one view. The four slot
 * ids are kept as versioned JSON under the "graphcfg" local property. Graph mode and plotted
 * samples are saved in the instance state, and a long press swaps the two graphs with scale
 * animations.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses _ownerHandler and getArgumentString, both inherited from ServCommonFragment.
 */
public class ScrFragGraph extends ServCommonFragment {

	/**
	 * Version written into "graphcfg"; a stored config with any other "ver" (a missing one reads
	 * as 0) is replaced by the four default ids.
	 */
	private static final int AVAILABLE_GRAPHCFG_VERSION = 101;
	/**
	 * The two values of _graph_mode, which is saved under "graph_mode" and flipped by the
	 * long-press handler.
	 */
	private static final int MODE_REALTIME = 0;
	private static final int MODE_DYNO = 1;
	private int _graph_mode;
	private TextView _textview_hp;
	private TextView _textview_torque;
	private TextView _textview_rpm;
	private TextView _textview_max_hp;
	private TextView _textview_max_torque;
	
	/**
	 * Ids of the four slots in order t1, t2, b1, b2; onSelectItem overwrites them, and
	 * getSelectedKeyName reads them.
	 */
	private String[] _keyArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_graph_mode = (savedInstanceState != null)? savedInstanceState.getInt("graph_mode", MODE_REALTIME) : MODE_REALTIME;
		
		_realtimeGraph_data = new ArrayList<RealtimeGraph.DValue>();
		_dynoGraph_data = new ArrayList<DynoGraph.DynoValue>();
		
		// getParcelableArrayList gives null when the key is absent, so the next line falls back to
		// an empty list; adapters and onSaveInstanceState then never see a null list.
		_realtimeGraph_data = (savedInstanceState != null)? savedInstanceState.getParcelableArrayList("realtimegraph_data") : new ArrayList<RealtimeGraph.DValue>();
		_realtimeGraph_data = (_realtimeGraph_data != null)? _realtimeGraph_data : new ArrayList<RealtimeGraph.DValue>();
		_dynoGraph_data = (savedInstanceState != null)? savedInstanceState.getParcelableArrayList("dynograph_data") : new ArrayList<DynoGraph.DynoValue>();
		_dynoGraph_data = (_dynoGraph_data != null)? _dynoGraph_data : new ArrayList<DynoGraph.DynoValue>();
		
		// The adapters are built here, not in onCreateView, so samples added while no view exists
		// are kept; both take 150 as their second argument.
		_rtgph_data_adapter = new RealtimeGraph.RealtimeGraphDataAdapter(_realtimeGraph_data, 150);
		_dynogph_data_adapter = new DynoGraph.DataAdapter(_dynoGraph_data, 150);
		
		_keyArray = loadItemDescListFromConfig(getActivity());
		// List order matters: index 0 (speed_km) is the fallback for unknown ids, and the
		// selection dialog's "which" indexes this list. Arguments are the id (also the key read
		// from update JSON), unit, English name, displayed Korean label, axis maximum, valueType
		// (0 integer, 1 one decimal) and five axis labels.
		_availableItems = new ArrayList<ScrFragGraph.ItemDesc>();
		_availableItems.add(new ItemDesc("speed_km", "km/h", "speed", "속도", 230, 0, 
				new String[] {"40", "80", "120", "160", "200" }	));
		_availableItems.add(new ItemDesc("rpm", "rpm", "rpm", "rpm", 5000, 0,
				new String[]{"1k", "2k", "3k", "4k", "5k" } ));
		_availableItems.add(new ItemDesc("gear_pos", "", "gear pos", "기어단수", 10, 0 ,
				new String[]{"2", "4", "6", "8", "10" } ));
		_availableItems.add(new ItemDesc("tps", "%", "throttle pos", "쓰로틀", 100, 1,
				new String[]{"20", "40", "60", "80", "100" } ));
		_availableItems.add(new ItemDesc("etq_res_kgm", "kg.m", "res torq", "발생토크", 50, 1,
				new String[]{"10", "20", "30", "40", "50" } ));
		_availableItems.add(new ItemDesc("hp", "hp", "HP", "마력", 200, 1,
				new String[]{"40", "80", "120", "160", "200" } ));
		_availableItems.add(new ItemDesc("engload", "%", "engine load", "엔진부하", 100, 0,
				new String[]{"20", "40", "60", "80", "100" } ));
		_availableItems.add(new ItemDesc("fco100ms", "L/h", "fco", "유류소모량", 50, 1,
				new String[]{"10", "20", "30", "40", "50" } ));
		_availableItems.add(new ItemDesc("intake_airtemp", "℃", "intake air temperature", "흡기온도", 80, 1,
				new String[]{"15", "30", "45", "60", "75" } ));
		_availableItems.add(new ItemDesc("boost", "bar", "boost", "부스트", 5, 1,
				new String[]{"1", "2", "3", "4", "5" } ));
		_availableItems.add(new ItemDesc("temp_at", "℃", "mission tmp", "미션오일", 125, 1,
				new String[]{"25", "50", "75", "100", "125" } ));
		
	}

	@Override
	public void onDestroy() {
		if(_availableItems != null) _availableItems.clear();
		_availableItems = null;
		
		// Both adapters are created together in onCreate, so the null check on one covers the
		// other.
		if(_rtgph_data_adapter != null) {
			_rtgph_data_adapter.close();
			_dynogph_data_adapter.close();
			
			_realtimeGraph_data.clear();
			_dynoGraph_data.clear();
		}
		_realtimeGraph_data = null;
		_dynoGraph_data = null;
		_rtgph_data_adapter = null;
		_dynogph_data_adapter = null;
		_keyArray = null;
		
		super.onDestroy();
	}

	/**
	 * Returns four slot ids. With nothing stored, "{}" parses with ver 0, so defaults are written
	 * and rpm, speed_km, etq_res_kgm, hp come back. Text that fails to parse goes to the catch,
	 * which writes defaults while jreturn still holds them. A stored array shorter than four
	 * yields "" for the missing entries, which later fall back to speed.
	 */
	public static String[] loadItemDescListFromConfig(Context cxt) {
		String item_list = AppUtils.loadLocalProperty(cxt, "graphcfg", "{}");
		JSONArray jreturn = new JSONArray().put("rpm").put("speed_km").put("etq_res_kgm").put("hp");
		JSONObject item = null;
		try {
			item = new JSONObject(item_list);
			// 버전확인을 하고 다르면 기본항목을 로드한다.
			int ver = item.optInt("ver", 0);
			if(AVAILABLE_GRAPHCFG_VERSION != ver) {
				item.put("ver", AVAILABLE_GRAPHCFG_VERSION);
				item.put("items", jreturn);
				AppUtils.saveLocalProperty(cxt, "graphcfg", item.toString());
			}
			// Throws if "items" is absent or not an array; the catch then rewrites the defaults.
			jreturn = item.getJSONArray("items");
		} catch (Exception e) {
			try {
				JSONObject graphCfg = new JSONObject();
				graphCfg.put("ver", AVAILABLE_GRAPHCFG_VERSION);
				graphCfg.put("items", jreturn);
				AppUtils.saveLocalProperty(cxt, "graphcfg", graphCfg.toString());
			}catch(Exception be) {
				be.printStackTrace();
			}
		}
		
		return new String[] {jreturn.optString(0), jreturn.optString(1), jreturn.optString(2), jreturn.optString(3)};
	}
	
	/**
	 * Needs at least four ids. It writes a fresh object carrying the current version, so the next
	 * load accepts it unchanged.
	 */
	public void saveItemDescListToConfig(String[] itemIds) {
		JSONObject item = new JSONObject();
		try {
			item.put("ver", AVAILABLE_GRAPHCFG_VERSION);
			item.put("items", new JSONArray().put(itemIds[0]).put(itemIds[1]).put(itemIds[2]).put(itemIds[3]));
			AppUtils.saveLocalProperty(getActivity(), "graphcfg", item.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private DynoGraph _dGraph;
	private LinearLayout _layout_dynogph, _layout_rtgph;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Handler and view references are rebuilt on every inflation, because onDestroyView nulls
		// them.
		View v = inflater.inflate(R.layout.fragscr_graph, container, false);
		// onDestroyView clears the handler; a new view gets a new one.
		if (_ownerHandler == null) _ownerHandler = new Handler();

		
		_layout_dynogph = v.findViewById(R.id.layout_dynogph);
		_layout_rtgph = v.findViewById(R.id.layout_rtgph);
		// Shows whichever graph _graph_mode selects, which may have been restored in onCreate.
		if(_graph_mode == MODE_DYNO) {
			_layout_rtgph.setVisibility(View.GONE);
			_layout_dynogph.setVisibility(View.VISIBLE);
		} else {
			_layout_dynogph.setVisibility(View.GONE);
			_layout_rtgph.setVisibility(View.VISIBLE);
		}
		
    	_textview_hp = v.findViewById(R.id.textview_hp);
    	_textview_torque = v.findViewById(R.id.textview_torque);
    	_textview_rpm = v.findViewById(R.id.textview_rpm);
    	_textview_max_hp = v.findViewById(R.id.textview_max_hp);
    	_textview_max_torque = v.findViewById(R.id.textview_max_torque);

    	_enlarge_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_enlarge);
    	_minimize_anime = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_minimize);
    	
    	// 그래프 항목 박스들을 초기화 한다.
        _rtItemContainer = new ItemContainer[4];
        View nodeview = null;
        View maxminview = null;
        
        // Each case picks the slot view and its max/average panel, and gives the slot's color box
        // a fixed color.
        for(int i=0;i<_rtItemContainer.length;i++){
        	switch(i) {
        	case 0:
        		{
        			nodeview = v.findViewById(R.id.bitem0);
        			maxminview = v.findViewById(R.id.maxmin_item0);
        			nodeview.findViewById(R.id.colorbox).setBackgroundColor(0xFFFFCC33);
        			break;
        		}
        	case 1:
        		{
        			nodeview = v.findViewById(R.id.bitem1);
        			maxminview = v.findViewById(R.id.maxmin_item1);
        			nodeview.findViewById(R.id.colorbox).setBackgroundColor(0xFFFFFFFF);
        			break;
        		}
        	case 2:
        		{
        			nodeview = v.findViewById(R.id.bitem2);
        			maxminview = v.findViewById(R.id.maxmin_item2);
        			nodeview.findViewById(R.id.colorbox).setBackgroundColor(0xFF006699);
        			break;
        		}
        	case 3:
        		{
        			nodeview = v.findViewById(R.id.bitem3);
        			maxminview = v.findViewById(R.id.maxmin_item3);
        			nodeview.findViewById(R.id.colorbox).setBackgroundColor(0xFF33FFCC);
        			break;
        		}
        	}
        	
        	_rtItemContainer[i] = new ItemContainer();
        	_rtItemContainer[i].itemView = nodeview;
        	_rtItemContainer[i].textView_name = nodeview.findViewById(R.id.name);
        	_rtItemContainer[i].textView_value = nodeview.findViewById(R.id.value);
        	_rtItemContainer[i].textView_unit = nodeview.findViewById(R.id.unit);
        	// All four slots share one listener, which finds the tapped slot by comparing view
        	// identity.
        	_rtItemContainer[i].itemView.setOnClickListener(_leftItemClickListener);
        	_rtItemContainer[i].maxminView = maxminview;
        }
    
        // A long press shrinks the visible graph; when that animation ends, the listener swaps
        // visibility, enlarges the other graph and flips the mode.
        v.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				// The listener is set again on each press, replacing the previous one on the
				// shared animation.
				_minimize_anime.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
					}					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The mode flips only at animation end, so a press during the animation
						// still shrinks the graph that is currently showing.
						if(_graph_mode == MODE_DYNO){
							_layout_dynogph.setVisibility(View.GONE);
							_layout_rtgph.setVisibility(View.VISIBLE);
							_layout_rtgph.startAnimation(_enlarge_anim);
							_graph_mode = MODE_REALTIME;
						} else {
							_layout_rtgph.setVisibility(View.GONE);
							_layout_dynogph.setVisibility(View.VISIBLE);
							_layout_dynogph.startAnimation(_enlarge_anim);
							_graph_mode = MODE_DYNO;
						}
					}
				});
				if(_graph_mode == MODE_DYNO) { //꺼져야 하는 다이나모그래프
					_layout_dynogph.startAnimation(_minimize_anime);
				} else {
					_layout_rtgph.startAnimation(_minimize_anime);
				}
				
				return true;
			}
		});
        
        String[] itemids = loadItemDescListFromConfig(getActivity());
        for(int i=0;i<_rtItemContainer.length;i++){
        	ItemDesc item = this.findAvailableItemDescByID(itemids[i]);
        	// An empty or unknown id falls back to index 0, the speed item.
        	if(item == null) {
        		item = _availableItems.get(0);//speed
        	}
        	
        	_rtItemContainer[i].textView_name.setText(item.nameKr);
        	_rtItemContainer[i].textView_unit.setText(item.itemUnit);
        	_rtItemContainer[i].item_descriptor = item;
        	((TextView)_rtItemContainer[i].maxminView.findViewById(R.id.max_value_unit)).setText(item.itemUnit);
        	((TextView)_rtItemContainer[i].maxminView.findViewById(R.id.avr_value_unit)).setText(item.itemUnit);
        	
        }
        
        //실시간 그래프 요소 셋업
        _rGraph = v.findViewById(R.id.gph);
        _rGraph.setDataAdapter(_rtgph_data_adapter);
        // Axis maxima come from the slot descriptors; for example, the defaults give 5000, 230,
        // 50, 200.
        _rGraph.setMaxValues(_rtItemContainer[0].item_descriptor.maxValue, 
        		_rtItemContainer[1].item_descriptor.maxValue,
        		_rtItemContainer[2].item_descriptor.maxValue,
        		_rtItemContainer[3].item_descriptor.maxValue);
        _rGraph.setT1ValueDesc(_rtItemContainer[0].item_descriptor.valueDesc);
        _rGraph.setT2ValueDesc(_rtItemContainer[1].item_descriptor.valueDesc);
        _rGraph.setB1ValueDesc(_rtItemContainer[2].item_descriptor.valueDesc);
        _rGraph.setB2ValueDesc(_rtItemContainer[3].item_descriptor.valueDesc);
        
        //다이나모 그래프 요소 셋업
        _dGraph = v.findViewById(R.id.dgph);
        _dGraph.setDataAdapter(_dynogph_data_adapter);
        // Models whose vpcode starts with "HDCV" (also the default) get larger second and third
        // maxima (350 and 110) than other models (300 and 60).
        String vpcode = this.getArgumentString("vpcode", "HDCV");
        if(vpcode != null && vpcode.startsWith("HDCV")) {

            _dGraph.setMaxValues(6000, 350f, 110f);
        } else {	
        	//일반모델
            _dGraph.setMaxValues(6000, 300f, 60f);
        }
        
    	// Fills the text views right away with the last values onUpdateData stored.
    	this.updateView(v);
    	
		return v;
	}
	
	/**
	 * Latest values from onUpdateData, shown by updateView.
	 */
	double _vdata_etq_res;
	double _vdata_hp;
	double _vdata_engload;
	int _vdata_rpm;
	private RealtimeGraph _rGraph;
	
	/**
	 * Peak torque and power with their rpm, displayed in the "max torque"/"max power" lines.
	 */
	double vdata_mxtq_val;
	int vdata_mxtq_rpm;
	double vdata_mxhp_val;
	int vdata_mxhp_rpm;
	
	private Animation _enlarge_anim;
	private Animation _minimize_anime;
	
	/**
	 * Drops view references. Nulling _ownerHandler makes onUpdateData's guarded updateView post
	 * skip, while the stored values stay for the next view.
	 */
	@Override
	public void onDestroyView() {
		if(_rtItemContainer != null) {
			for(int i=0;i<_rtItemContainer.length;i++) {
				_rtItemContainer[i].textView_name = null;
				_rtItemContainer[i].textView_unit = null;
				_rtItemContainer[i].textView_value = null;
				_rtItemContainer[i] = null;
			}
		}
		_rtItemContainer = null;
		_rGraph = null;
		
		this._ownerHandler = null;
		_lastJobjData = null;
		_textview_hp = null;
    	_textview_torque = null;
		
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("graph_mode", _graph_mode);
		
		// Elements are cloned into new lists. If cloning throws, whatever was copied before the
		// failure is still saved.
		ArrayList<DynoGraph.DynoValue> dynodata = new ArrayList<DynoGraph.DynoValue>();
		ArrayList<RealtimeGraph.DValue> realtimedata = new ArrayList<RealtimeGraph.DValue>();
		try {
			for(RealtimeGraph.DValue item : _realtimeGraph_data) {
				realtimedata.add((RealtimeGraph.DValue)item.clone());
			}
			for(DynoGraph.DynoValue item : _dynoGraph_data) {
				dynodata.add((DynoGraph.DynoValue)item.clone());
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		outState.putParcelableArrayList("dynograph_data", dynodata);
		outState.putParcelableArrayList("realtimegraph_data", realtimedata);
		
	}
	
	/**
	 * Describes one selectable item: its JSON key, labels, axis maximum, display precision and
	 * axis labels.
	 */
	public static class ItemDesc {
		String id, itemUnit, nameEng, nameKr;
		float maxValue;
		int valueType;
		String[] valueDesc;
		
		/**
		 * This constructor leaves valueDesc null.
		 */
		public ItemDesc(String id, String itemUnit, String nameEng, String nameKr, float maxValue, int valueType) {
			this.id = id; this.itemUnit = itemUnit; this.nameEng = nameEng; this.nameKr = nameKr; this.maxValue = maxValue; this.valueType = valueType;
		}
		
		public ItemDesc(String id, String itemUnit, String nameEng, String nameKr, float maxValue, int valueType, String[] valDesc) {
			this.id = id; this.itemUnit = itemUnit; this.nameEng = nameEng; this.nameKr = nameKr; this.maxValue = maxValue; this.valueType = valueType;
			this.valueDesc = valDesc;
		}
	}
	
	private ArrayList<ItemDesc> _availableItems = null;
	
	/**
	 * One slot's views, its chosen descriptor, and its latest value, read from update JSON by the
	 * descriptor's id.
	 */
	class ItemContainer {
		View itemView;
		TextView textView_name;
		TextView textView_value;
		TextView textView_unit;
		ItemDesc item_descriptor;
		View maxminView;
		double resValue;
	}
	
	private ItemContainer[] _rtItemContainer = null;
	
	private ArrayList<RealtimeGraph.DValue> _realtimeGraph_data = null;
	private ArrayList<DynoGraph.DynoValue> _dynoGraph_data = null;
	
	private RealtimeGraph.RealtimeGraphDataAdapter _rtgph_data_adapter = null;
	private DynoGraph.DataAdapter _dynogph_data_adapter = null;
	
	//valueType 0: 정수 표시, 1: 소수점 한자리 표시
	
	int _tmp_selectedContainerIdx;
	/**
	 * Builds a dialog from the Korean labels of _availableItems in list order.
	 */
	View.OnClickListener _leftItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 그래프 아이템 선택 다이얼로그를 띄운다.
			CharSequence[] items = new CharSequence[_availableItems.size()];
			for(int i=0;i<_availableItems.size();i++) {
				items[i] = _availableItems.get(i).nameKr;
			}
			
			// Stores the tapped slot's index for the dialog callback; with no match, the previous
			// index remains.
			for(int i=0;i<_rtItemContainer.length;i++){
				if(v == _rtItemContainer[i].itemView) {
					_tmp_selectedContainerIdx = i; break;					
				}
			}
			
			new AlertDialog.Builder(getActivity()).setTitle("선택하세요")
			.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSelectItem(_tmp_selectedContainerIdx, which);
					// 선택한 항목의 아이디를 설정항목에 저장한다.
					dialog.dismiss();
				}
			}).show();
			
		}
	};
	
	/**
	 * Example: choosing index 3 (tps) for slot 1 sets the T2 maximum to 100, clears only the t2
	 * series and sets its labels. The slot shows 0 until the next update, and then all four ids
	 * are persisted.
	 */
	void onSelectItem(int containerIdx, int selected_item_idx) {
		ItemDesc item = _availableItems.get(selected_item_idx);
		_rtItemContainer[containerIdx].textView_name.setText(item.nameKr);
		_rtItemContainer[containerIdx].textView_unit.setText(item.itemUnit);
		_rtItemContainer[containerIdx].item_descriptor = item;
		_rtItemContainer[containerIdx].resValue = 0;
		TextView tv = ((TextView)_rtItemContainer[containerIdx].maxminView.findViewById(R.id.max_value_unit));
		TextView avrUnitView = _rtItemContainer[containerIdx].maxminView.findViewById(R.id.avr_value_unit);
    	tv.setText(item.itemUnit);
    	avrUnitView.setText(item.itemUnit);
		
		//플롯의 정보 갱신
		switch(containerIdx) {
		case 0: //t1
			{
				_rGraph.setT1MaxValues(_rtItemContainer[containerIdx].item_descriptor.maxValue);
				// The four flags select which series is cleared, matching the slot being changed.
				_rGraph.clearValues(true, false, false, false);
				_rGraph.setT1ValueDesc(_rtItemContainer[containerIdx].item_descriptor.valueDesc);
				break;
			}
		case 1: //t2
			{
				_rGraph.setT2MaxValues(_rtItemContainer[containerIdx].item_descriptor.maxValue);
				_rGraph.clearValues(false, true, false, false);
				_rGraph.setT2ValueDesc(_rtItemContainer[containerIdx].item_descriptor.valueDesc);
				break;
			}
		case 2: //b1
			{
				_rGraph.setB1MaxValues(_rtItemContainer[containerIdx].item_descriptor.maxValue);
				_rGraph.clearValues(false, false, true, false);
				_rGraph.setB1ValueDesc(_rtItemContainer[containerIdx].item_descriptor.valueDesc);
				break;
			}
		case 3: //b2
			{
				_rGraph.setB2MaxValues(_rtItemContainer[containerIdx].item_descriptor.maxValue);
				_rGraph.clearValues(false, false, false, true);
				_rGraph.setB2ValueDesc(_rtItemContainer[containerIdx].item_descriptor.valueDesc);
				break;
			}

		}
		_rGraph.invalidate();

		// Keeps _keyArray in step with the slots, so getSelectedKeyName reports the new choice
		// immediately.
		_keyArray[0] = _rtItemContainer[0].item_descriptor.id;
		_keyArray[1] = _rtItemContainer[1].item_descriptor.id;
		_keyArray[2] = _rtItemContainer[2].item_descriptor.id;
		_keyArray[3] = _rtItemContainer[3].item_descriptor.id;
		
		saveItemDescListToConfig(new String[]{_rtItemContainer[0].item_descriptor.id,_rtItemContainer[1].item_descriptor.id,
				_rtItemContainer[2].item_descriptor.id,_rtItemContainer[3].item_descriptor.id});
		
		updateView(getView());
	}
	
	/**
	 * Linear search by id; returns null when nothing matches, including a null id.
	 */
	public ItemDesc findAvailableItemDescByID(String id){
		for(int i=0;i<_availableItems.size();i++){
			ItemDesc item = _availableItems.get(i);
			if(item.id.equals(id)) return item;
		}
		return null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	JSONObject _lastJobjData = null;
	@Override
	public void onReqSetupFragmentWithData(JSONObject jobj) {
		onUpdateData(jobj, true);
	}
	
	@Override
	public void onReqUpdateData(JSONObject jobj) {
		onUpdateData(jobj, false);
	}
	
	/**
	 * Stores every value first, then posts the redraw and text refresh to the handler, so views
	 * are only touched from the handler's thread.
	 */
	public void onUpdateData(JSONObject jobj, boolean isReload) {
    	_lastJobjData = jobj;
    	
    	// Divided by 9.8; for example, an etq_res of 196 shows as 20.0.
    	_vdata_etq_res = jobj.optDouble("etq_res", 0)/9.8;
    	_vdata_hp = jobj.optDouble("hp", 0);
    	_vdata_engload = jobj.optDouble("engload", 0);
    	_vdata_rpm = jobj.optInt("rpm", 0);
    	vdata_mxtq_val = jobj.optDouble("mxtq_val", 0);
    	vdata_mxtq_rpm = jobj.optInt("mxtq_rpm", 0);
    	vdata_mxhp_val = jobj.optDouble("mxhp_val", 0);
    	vdata_mxhp_rpm = jobj.optInt("mxhp_rpm", 0);
    	
    	if(_rtItemContainer != null) {
    		for(int i=0;i<_rtItemContainer.length;i++) {
    			if(_rtItemContainer[i].item_descriptor != null) {
    				try {
	    				// A missing key gives 0, so the slot shows zero until that key arrives.
	    				_rtItemContainer[i].resValue = jobj.optDouble(_rtItemContainer[i].item_descriptor.id, 0);
    				} catch (Exception e) {
    					_rtItemContainer[i].resValue = 0;
    				}
    			}
    		}
    	}
    	
    	jobj.optInt("drvstart", 0);

    	// Redraw happens only while both graph views exist, that is, between onCreateView and
    	// onDestroyView.
    	if(_rGraph != null && _dGraph != null) {
        	_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						_rGraph.invalidate();
						_dGraph.invalidate();
					} catch (Exception e) {}
				}
			});
    	}
    	
    	// No handler once the view is gone: the values wait for the next view.
    	if (_ownerHandler != null) _ownerHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					updateView(ScrFragGraph.this.getView());
				} catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Needs the text views and _rGraph from onCreateView. A valueType of 0 truncates (57.9 shows
	 * "57"), 1 shows one decimal ("57.9"), and any other value leaves that slot's texts unchanged.
	 */
	public void updateView(View view) {
    	_textview_rpm.setText(String.format("%d", _vdata_rpm));
		_textview_torque.setText(String.format("%.1f", _vdata_etq_res)); //vdata_mxtq_val가 가능한가?
		_textview_hp.setText(String.format("%.1f", _vdata_hp)); //vdata_mxhp_val가 가능한가?
		_textview_max_torque.setText(String.format("max torque: %.1f kg.m @%d rpm  ", vdata_mxtq_val, vdata_mxtq_rpm));
		// Peak power is cast to int, so 152.8 hp shows as 152.
		_textview_max_hp.setText(String.format("max power: %d hp @%d rpm  ", (int)vdata_mxhp_val, vdata_mxhp_rpm));
		
		// getMaxAvr fills the reused _maxV/_avrV buffers; slot i reads t1, t2, b1, b2 in that
		// order.
		_rGraph.getMaxAvr(_maxV, _avrV);
		for(int i=0;i<_rtItemContainer.length;i++) {
			TextView max = (TextView)_rtItemContainer[i].maxminView.findViewById(R.id.max_value);
			TextView avr = (TextView)_rtItemContainer[i].maxminView.findViewById(R.id.avr_value);
			if(_rtItemContainer[i].item_descriptor.valueType == 0){ //for integer
				_rtItemContainer[i].textView_value.setText(String.format("%d", (int)this._rtItemContainer[i].resValue));
				max.setText(String.format("%d", (int)((i==0)? _maxV.t1 : (i==1)? _maxV.t2 : (i==2)? _maxV.b1 : _maxV.b2 )));
				avr.setText(String.format("%d", (int)((i==0)? _avrV.t1 : (i==1)? _avrV.t2 : (i==2)? _avrV.b1 : _avrV.b2 )));
			} else if(_rtItemContainer[i].item_descriptor.valueType == 1){ //for 1 decimal place
				_rtItemContainer[i].textView_value.setText(String.format("%.1f", this._rtItemContainer[i].resValue));
				max.setText(String.format("%.1f", ((i==0)? _maxV.t1 : (i==1)? _maxV.t2 : (i==2)? _maxV.b1 : _maxV.b2 )));
				avr.setText(String.format("%.1f", ((i==0)? _avrV.t1 : (i==1)? _avrV.t2 : (i==2)? _avrV.b1 : _avrV.b2 )));
			}
		}
	}

	/**
	 * Reused on every updateView call, so no new objects are made per refresh.
	 */
	RealtimeGraph.DValue _maxV = new RealtimeGraph.DValue(0, 0, 0, 0);
	RealtimeGraph.DValue _avrV = new RealtimeGraph.DValue(0, 0, 0, 0);
	
	/**
	 * Does nothing after onDestroy nulls the adapter.
	 */
	public void addTimelineData(RealtimeGraph.DValue v) {
		if(_rtgph_data_adapter != null) _rtgph_data_adapter.addTimelineData(v);
    }
	
	/**
	 * Does nothing after onDestroy nulls the adapter.
	 */
	public void addDynoData(DynoGraph.DynoValue d) {
		if(_dynogph_data_adapter != null) _dynogph_data_adapter.addData(d);
	}
	
	/**
	 * Clears the dyno samples through the adapter; does nothing after onDestroy.
	 */
	public void reset_dyno_graph() {
		if(_dynogph_data_adapter != null) _dynogph_data_adapter.reset();
	}

	/**
	 * Index 0..3 follows the slot order; returns null after onDestroy.
	 */
	public String getSelectedKeyName(int i) {
		return (_keyArray != null)? _keyArray[i] : null;
	}
	
}
