/*
 * Lets the user choose which of seven gauge pages are shown, and stores that choice as a JSON
 * string under the local property "uicfgmsg". onCreate binds the views and calls setStateData,
 * which loads the stored JSON, or an all-visible default built by getUiMsg(true), and passes each
 * entry's visible flag to updateFrame. updateFrame keeps the image, the check box and _pageState
 * in step, and onClick flips one page through it while the driving page stays fixed. The OK button
 * serialises _pageState with getUiMsg(false), saves it, and restarts the app at the startup
 * screen.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigEditActivity2 extends MonsterGaugeCommonActivity implements View.OnClickListener
{
	private static final boolean trace = false;
	
	/*
	 * 항목 선택여부 숫자화 (true/false -> 0/1)
	 */
	private static final int CHECKED = 1;
	private static final int UNCHECKED = 0;
	
	Activity _this 			= this;
	/**
	 * Sample set n belongs to page index n-1 in updateFrame; for example PAGEIDX_GRAPH (2) drives
	 * _img_sample3 and _chbox_sample3.
	 */
	ImageView 	_img_sample1,	_img_sample3,
				_img_sample2,	_img_sample4,
				_img_sample5,	_img_sample7,
				_img_sample6,	_img_sample8;
	FrameLayout _frame_sample1, _frame_sample2,
				_frame_sample3, _frame_sample4,
				_frame_sample5, _frame_sample6,
				_frame_sample7, _frame_sample8;
	CheckBox    _chbox_sample1,	_chbox_sample3,
				_chbox_sample2,	_chbox_sample4,
				_chbox_sample5,	_chbox_sample7,
				_chbox_sample6,	_chbox_sample8;
	Button		_btn_ok;
	
	/**
	 * These indexes are also positions in the "scrpage" array and in _pageState, so their order
	 * must match the entry order that getUiMsg writes.
	 */
	private static final int PAGEIDX_DRIVING	= 0;
	private static final int PAGEIDX_ENGINE	= 1;
	private static final int PAGEIDX_GRAPH		= 2;
	private static final int PAGEIDX_BATTERY	= 3;
	private static final int PAGEIDX_TPMS		= 4;
	private static final int PAGEIDX_RANKING	= 5;
	private static final int PAGEIDX_NAVIGATION	= 6;
	/**
	 * One flag per page index, 1 for visible and 0 for hidden. getUiMsg reads only this array, so
	 * a check box counts only through updateFrame writing here.
	 */
	private   int[] _pageState = new int[7];
	
	/**
	 * Holds the configuration parsed in setStateData.
	 */
	JSONObject _uiCfgObj 		= 	null;
	
	
	@Override
    public void onBackPressed()
    {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_config_edit2);
		
		_img_sample1 = findViewById(R.id.img_sample1);
		_img_sample2 = findViewById(R.id.img_sample2);
		_img_sample3 = findViewById(R.id.img_sample3);
		_img_sample4 = findViewById(R.id.img_sample4);
		_img_sample5 = findViewById(R.id.img_sample5);
		_img_sample6 = findViewById(R.id.img_sample6);
		_img_sample7 = findViewById(R.id.img_sample7);
		_img_sample8 = findViewById(R.id.img_sample8);
		
		_frame_sample1 = findViewById(R.id.frame_sample1);
		_frame_sample2 = findViewById(R.id.frame_sample2);
		_frame_sample3 = findViewById(R.id.frame_sample3);
		_frame_sample4 = findViewById(R.id.frame_sample4);
		_frame_sample5 = findViewById(R.id.frame_sample5);
		_frame_sample6 = findViewById(R.id.frame_sample6);
		_frame_sample7 = findViewById(R.id.frame_sample7);
		_frame_sample8 = findViewById(R.id.frame_sample8);
		
		_chbox_sample1 = findViewById(R.id.checkBox1);
		_chbox_sample2 = findViewById(R.id.checkBox2);
		_chbox_sample3 = findViewById(R.id.checkBox3);
		_chbox_sample4 = findViewById(R.id.checkBox4);
		_chbox_sample5 = findViewById(R.id.checkBox5);
		_chbox_sample6 = findViewById(R.id.checkBox6);
		_chbox_sample7 = findViewById(R.id.checkBox7);
		_chbox_sample8 = findViewById(R.id.checkBox8);
		
		_btn_ok = findViewById(R.id.btn_next);
				
		_btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Saves the current choices; getUiMsg(false) leaves _pageState as the user set
					// it. A JSON failure is only printed, and the restart below still runs.
					AppUtils.saveLocalProperty(getApplicationContext() , "uicfgmsg",  getUiMsg(false) );
				
				} catch (JSONException e)
				{
					
					e.printStackTrace();
				}
				
				// Posted rather than run inline, so the restart happens after this click handler
				// returns. The posted code closes every activity through the application, starts
				// ScrStartupActivity and finishes this one.
				_ownerHandler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						try
						{
							
							MonsterGaugeApplication mApp = ((MonsterGaugeApplication) getApplication()); // Global Application Context
							mApp.finishAllActivity();
							
							Intent intent = new Intent(getApplicationContext(), ScrStartupActivity.class);
							startActivity(intent);
							finish();
							
						} catch ( Exception e)
						{

							e.printStackTrace();	
						}
						
						
					}
				});
				
				return;
			}
		});
		setStateData();
	}
	
	public void setStateData()
	{
		try {
			// The default argument is built before loading, and getUiMsg(true) sets every
			// _pageState entry to 1 as a side effect; the loop below then overwrites each entry
			// from the stored JSON. With nothing stored, all seven pages come up checked.
			_uiCfgObj = new JSONObject(AppUtils.loadLocalProperty(getApplicationContext(), "uicfgmsg",  getUiMsg(true)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Array positions are matched to page indexes by order, not by the "id" field. optInt
		// returns 0 when "visible" is absent, so that page shows as unchecked, and positions past
		// 6 match no case in updateFrame.
		for (int i = 0; i < _uiCfgObj.optJSONArray("scrpage").length(); i++ ) {
			if (i == 0) updateFrame(i, _uiCfgObj.optJSONArray("scrpage").optJSONObject(i).optInt("visible") == CHECKED);
			else updateFrame(i, _uiCfgObj.optJSONArray("scrpage").optJSONObject(i).optInt("visible") == CHECKED);
		}
	}
	
	/**
	 * Sets a page's image to its normal or _unchecked drawable, sets its check box and sets its
	 * _pageState slot, all together. Example: updateFrame(4, false) shows sample5_unchecked,
	 * clears _chbox_sample5 and stores 0 in _pageState[4].
	 */
	public void updateFrame(int idx, boolean visibleState) {
		switch (idx) {
		case PAGEIDX_DRIVING:
			if(visibleState) {
				_img_sample1.setImageResource(R.drawable.sample1);
				_chbox_sample1.setChecked(true);
				_pageState[0] = 1;
				
			} else {
				_img_sample1.setImageResource(R.drawable.sample1_unchecked);
				_chbox_sample1.setChecked(false);
				_pageState[0] = 0;
			}
			break;
		case PAGEIDX_ENGINE:
			if(visibleState) {
				_img_sample2.setImageResource(R.drawable.sample2);
				_chbox_sample2.setChecked(true);
				_pageState[1] = 1;
			} else {
				_img_sample2.setImageResource(R.drawable.sample2_unchecked);
				_chbox_sample2.setChecked(false);
				_pageState[1] = 0;
			}
			break;
		case PAGEIDX_GRAPH:
			if(visibleState) {
				_img_sample3.setImageResource(R.drawable.sample3);
				_chbox_sample3.setChecked(true);
				_pageState[2] = 1;
			} else {
				_img_sample3.setImageResource(R.drawable.sample3_unchecked);
				_chbox_sample3.setChecked(false);
				_pageState[2] = 0;
			}
			break;
		case PAGEIDX_BATTERY:
			if(visibleState) {
				_img_sample4.setImageResource(R.drawable.sample4);
				_chbox_sample4.setChecked(true);
				_pageState[3] = 1;
			} else 
			{
				_img_sample4.setImageResource(R.drawable.sample4_unchecked);
				_chbox_sample4.setChecked(false);
				_pageState[3] = 0;
			}
			break;
		case PAGEIDX_TPMS:
			if(visibleState) {
				_img_sample5.setImageResource(R.drawable.sample5);
				_chbox_sample5.setChecked(true);
				_pageState[4] = 1;
			} else {
				_img_sample5.setImageResource(R.drawable.sample5_unchecked);
				_chbox_sample5.setChecked(false);
				_pageState[4] = 0;
			}
			break;
		case PAGEIDX_RANKING:
			if(visibleState) {
				_img_sample6.setImageResource(R.drawable.sample6);
				_chbox_sample6.setChecked(true);
				_pageState[5] = 1;
			} else {
				_img_sample6.setImageResource(R.drawable.sample6_unchecked);
				_chbox_sample6.setChecked(false);
				_pageState[5] = 0;
			}
			break;
		case PAGEIDX_NAVIGATION:
			if(visibleState) {
				_img_sample7.setImageResource(R.drawable.sample7);
				_chbox_sample7.setChecked(true);
				_pageState[6] = 1;
			} else {
				_img_sample7.setImageResource(R.drawable.sample7_unchecked);
				_chbox_sample7.setChecked(false);
				_pageState[6] = 0;
			}
			break;
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		
		switch(v.getId())
		{
			case R.id.frame_sample1:

				// 주행기록 페이지의 경우 고정페이지임을 안내함.
				Toast.makeText(this, "해당 페이지는 고정 페이지입니다.", Toast.LENGTH_LONG).show();
				break;
			
			case R.id.frame_sample2:
				// Each toggle inverts the stored flag: if _pageState[1] is 1 the engine page
				// becomes hidden, otherwise it becomes visible.
				updateFrame(PAGEIDX_ENGINE, _pageState[1] == 1 ? false : true);
				break;
			
			case R.id.frame_sample3:
				updateFrame(PAGEIDX_GRAPH, _pageState[2] == 1 ? false : true);
				break;
				
			case R.id.frame_sample4:
				updateFrame(PAGEIDX_BATTERY, _pageState[3] == 1 ? false : true);
				break;
				
			case R.id.frame_sample5:
				updateFrame(PAGEIDX_TPMS, _pageState[4] == 1 ? false : true);
				break;
				
			case R.id.frame_sample6:
				updateFrame(PAGEIDX_RANKING, _pageState[5] == 1 ? false : true);
				break;
				
			case R.id.frame_sample7:
				updateFrame(PAGEIDX_NAVIGATION, _pageState[6] == 1 ? false : true);
				break;
		}
	}
	
	
	/**
	 * Builds {"version":101,"scrpage":[...]} with seven entries in page index order, each of the
	 * form {"id":name,"visible":0 or 1}. When needUiState is true, every flag is first forced to
	 * 1, which changes _pageState itself. Example: flags {1,0,1,1,1,1,1} give an engine entry with
	 * visible 0 and all other entries with visible 1.
	 */
	public String getUiMsg(boolean needUiState) throws JSONException
	{
		if (needUiState == true) {
			for (int i = 0 ; i< _pageState.length; i++) _pageState[i] = 1;
		}
		
		JSONObject returnObj = new JSONObject();

		returnObj.put("version" , 101);

        JSONArray array  = new JSONArray();
        
        array.put( new JSONObject()
        		.put("id", "driving")
        		.put("visible", _pageState[0]));
        
        array.put( new JSONObject()
        		.put("id", "engine")
        		.put("visible", _pageState[1]));
        
        array.put( new JSONObject()
        		.put("id", "graph")
        		.put("visible", _pageState[2]));
           
        array.put( new JSONObject()
        		.put("id", "battery")
        		.put("visible", _pageState[3]));
        
        array.put( new JSONObject()
        		.put("id", "tpms")
        		.put("visible", _pageState[4]));
        
        array.put( new JSONObject()
        		.put("id", "ranking")
        		.put("visible", _pageState[5]));
        
        array.put(new JSONObject()
        		.put("id", "navigation")
        		.put("visible", _pageState[6]));

        returnObj.put("scrpage", array);

        return returnObj.toString();
	}
	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();
	}
}
