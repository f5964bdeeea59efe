/*
 * Lets the user pick one unit each for intake, pressure ("ps"), fuel efficiency and fuel cost, and
 * stores the four choices as one JSON string under the local property "unitcfg". onCreate builds
 * the fixed list of allowed units, then loads the stored config or builds a default from it, and
 * shows each value in its own panel. Tapping a panel opens ScrSelectActivity3 for a result.
 * onActivityResult hands that result to onRequestChangingField, which updates the panel and the
 * matching _selected_ field. Confirm saves the config only after all four fields were picked in
 * this visit, then finishes every activity and restarts at ScrStartupActivity.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigChangeUnitActivity extends MonsterGaugeCommonActivity {
	private final static boolean	_trace = false;	

	/**
	 * One request code serves all four panels, so onActivityResult tells the panels apart by the
	 * echoed "selected_unitlist" extra, not by this code.
	 */
	private int REQUEST_CODE_SELECTLIST = 1;

	/*
	 * 단위 선택창의 UX를 위한 정의.
	 */
	public final int COLOR_SELECT = 0xFFFFFF00;
	/**
	 * COLOR_SELECT colours values shown from the loaded config at startup; COLOR_SELECTED greys a
	 * value the user has picked in this visit.
	 */
	public final int COLOR_SELECTED = 0xFFAAAAAA;		
	
	/**
     * UI core class 개별 입력 컨트롤
     */	
	TextView _intakeTextview;
	TextView _psTextView;
	TextView _fueleffiTextView;
	TextView _fuelcostTextview;	
	
    /**
     * 검정된 데이터 저장 Set 
     */	
	String _selected_unitintake;
	/**
	 * These stay null until onRequestChangingField sets them, even when a saved config exists, so
	 * confirm refuses to save until each of the four was picked again.
	 */
	String _selected_unitps; 
	String _selected_unitfueleffi;
	String _selected_unitfuelcost;	
	
	Button btn =  null;
	
	/**
	 * _unitcfg is the JSON string of the four chosen units, and _unitlist is the JSON of allowed
	 * units per list. _junitcfg is the parsed _unitcfg and is read only in onCreate to fill the
	 * panels.
	 */
	String _unitcfg = null;	
	String _unitlist = null;
	JSONObject _junitcfg = null;
	
	/**
	 * 특정 패널 밑의 텍스트뷰에 문자열을 표시한다.
	 */
	private void updateViewText(int panelId, int viewId, String displayText)
	{
		// A missing panel or child gives null, and a child that is not a TextView is ignored, so
		// the label is just not set.
		View p = findViewByID(panelId, viewId);
		if (p != null) {
			if (p instanceof TextView)
			{
				TextView tv = (TextView) p;
				tv.setText(displayText);
			}
		}
	}    
	
	/**
     * 특정 패널 밑의 뷰를 아이디로 검색하여 반환한다 .
     */
	private View findViewByID(int panelId, int viewId)
	{		
		// Every panel holds children with the same ids (textview_name, textview_value), so the
		// lookup is scoped to the panel; an activity-wide search could return another panel's
		// view.
		View	panel = findViewById(panelId);
		if (panel == null) return null;
		return panel.findViewById(viewId);
	}		
	
	/**
	 * 선택한 값을 해당 뷰에 적용
	 */
	public void setVehiclePropValue(int panelId, String valueString, int valueColor){
        // Unlike updateViewText, there is no null or type check here, so the panel must contain a
        // TextView with id textview_value.
        TextView tvValue = (TextView) findViewByID(panelId, R.id.textview_value);
        tvValue.setTextColor(valueColor);
        tvValue.setText(valueString);		
	}
			
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    	
        
        /**
         * 기존에 설정된값을 반영하여 change unit config 화면 변경
         */
        _unitlist = getDefaultUnitList();
		// getDefaultUnitList must run first, because the default built here parses _unitlist. The
		// default is built, and saved, only when no unit config is stored.
		_unitcfg = AppUtils.loadLocalProperty(getApplicationContext(), "unitcfg", null);
		if (_unitcfg == null) _unitcfg = getDefaultUnit();
		try {
			_junitcfg = new JSONObject(_unitcfg);
		} catch (JSONException e) {
			e.printStackTrace();
		}        
	
		setContentView(R.layout.screen_config_changeunit);
		// The tag is TAG after its last dot, e.g. "a.b.Foo" gives "Foo"; with no dot, lastIndexOf
		// gives -1, so the whole TAG is used.
		MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
        
		updateViewText(R.id.panel_selectbox_intake, R.id.textview_name, getString(R.string.scrconfig_changeunit_intake));
		updateViewText(R.id.panel_selectbox_ps, R.id.textview_name, getString(R.string.scrconfig_changeunit_ps));
		updateViewText(R.id.panel_selectbox_fueleffi, R.id.textview_name, getString(R.string.scrconfig_changeunit_fueleffi));
		updateViewText(R.id.panel_selectbox_fuelcost, R.id.textview_name, getString(R.string.scrconfig_changeunit_fuelcost));
		
	
        // optString falls back to the "please select" text when a key is absent from the stored
        // config.
        setVehiclePropValue(R.id.panel_selectbox_intake, _junitcfg.optString("unitintake", getString(R.string.plz_select)),  COLOR_SELECT);
        setVehiclePropValue(R.id.panel_selectbox_ps, _junitcfg.optString("unitps", getString(R.string.plz_select)),  COLOR_SELECT);
        setVehiclePropValue(R.id.panel_selectbox_fueleffi, _junitcfg.optString("unitfueleffi", getString(R.string.plz_select)),  COLOR_SELECT);
        setVehiclePropValue(R.id.panel_selectbox_fuelcost, _junitcfg.optString("unitfuelcost", getString(R.string.plz_select)),  COLOR_SELECT);
        
        
        btn = findViewById(R.id.btn_next);
        btn.setText(R.string.confirm);
        
        // Each panel sends the same selection layout with its own title and description in
        // "viewctl", and the list name in "selected_unitlist", which onActivityResult expects back
        // in the result data.
        findViewById(R.id.panel_selectbox_intake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(getApplicationContext(), ScrSelectActivity3.class);
        		
        		try {
					JSONObject json = new JSONObject();
					json.put("viewid", R.layout.screen_selection).put("title", getString(R.string.scrconfig_changeunit_intake_title)).put("desc", getString(R.string.scrconfig_changeunit_intake_desc));
	        		i.putExtra("viewctl", json.toString());       
	        		i.putExtra("selected_unitlist", "intakelist");  
	        		
	    			
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		// The four panel handlers differ only in title, description and list name:
        		// intakelist, pslist, fueleffilist, fuelcostlist.
        		startActivityForResult(i, REQUEST_CODE_SELECTLIST);
            }
        });	        
        
        findViewById(R.id.panel_selectbox_ps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(getApplicationContext(), ScrSelectActivity3.class);
			try {
				JSONObject json = new JSONObject();
				json.put("viewid", R.layout.screen_selection).put("title", getString(R.string.scrconfig_changeunit_ps_title)).put("desc", getString(R.string.scrconfig_changeunit_ps_desc));
        		i.putExtra("viewctl", json.toString());    
        		i.putExtra("selected_unitlist", "pslist");   
        		
    			
			} catch (JSONException e) {
				e.printStackTrace();
			}


        		startActivityForResult(i, REQUEST_CODE_SELECTLIST);
            }
        });	
        
        
        findViewById(R.id.panel_selectbox_fueleffi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(getApplicationContext(), ScrSelectActivity3.class); 
        		
			try {
				JSONObject json = new JSONObject();
				json.put("viewid", R.layout.screen_selection).put("title", getString(R.string.scrconfig_changeunit_fueleffi_title)).put("desc", getString(R.string.scrconfig_changeunit_fueleffi_desc));
        		i.putExtra("viewctl", json.toString());            
        		i.putExtra("selected_unitlist", "fueleffilist");        	
			} catch (JSONException e) {
				e.printStackTrace();
			}

        		startActivityForResult(i, REQUEST_CODE_SELECTLIST);
            }
        });	     
        
        findViewById(R.id.panel_selectbox_fuelcost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(getApplicationContext(), ScrSelectActivity3.class);
			try {
				JSONObject json = new JSONObject();
				json.put("viewid", R.layout.screen_selection).put("title", getString(R.string.scrconfig_changeunit_fuelcost_title)).put("desc", getString(R.string.scrconfig_changeunit_fuelcost_desc));
	    		i.putExtra("viewctl", json.toString());               		
	    		i.putExtra("selected_unitlist", "fuelcostlist");         
	    		
	    		
				} catch (JSONException e) {
					e.printStackTrace();
				}

        		startActivityForResult(i, REQUEST_CODE_SELECTLIST);

            }
        });	
        
        // SelectList씬에서 선택 config Data 저장. 
        
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try{
        			// Fields are checked in the order ps, intake, fuel efficiency, fuel cost, all
        			// with the same notice. Returning keeps this screen open, so the user can
        			// finish choosing.
        			if (_selected_unitps == null)
        			{
        				AppUtils.showDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg3_dlgdesc_infonotenough));
                		return;  // 주의.. 함수명 때문에 Finish() 오인금지. 
        			}   
        			
        			if (_selected_unitintake == null)
        			{
        				AppUtils.showDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg3_dlgdesc_infonotenough));
                		return;  // 주의.. 함수명 때문에 Finish() 오인금지. 
        			}       
        			          			
        			if (_selected_unitfueleffi == null)
        			{
        				AppUtils.showDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg3_dlgdesc_infonotenough));
                		return;  // 주의.. 함수명 때문에 Finish() 오인금지. 
        			}   
        			if (_selected_unitfuelcost == null)
        			{
        				AppUtils.showDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg3_dlgdesc_infonotenough));
                		return;  // 주의.. 함수명 때문에 Finish() 오인금지. 
        			}   
        			

        			// The keys match the ones onCreate reads with optString, so the next visit
        			// shows these values.
        			JSONObject json = new JSONObject();

            		json.put("unitintake", _selected_unitintake)
        			.put("unitps", _selected_unitps)            					
        			.put("unitfueleffi", _selected_unitfueleffi)
        			.put("unitfuelcost", _selected_unitfuelcost);
            			
        			_unitcfg = json.toString();        			
            		
            		AppUtils.saveLocalProperty(getApplicationContext(), "unitcfg", _unitcfg);
            		
        			Log.d("LOGPLEASE", "_unitcfg save: " + _unitcfg);
            	    	
        			    	// The config is already saved when this runs. The posted task clears
        			    	// the app's activities through finishAllActivity and starts
        			    	// ScrStartupActivity, and this screen is finished last.
        			    	_ownerHandler.post(new Runnable() {
        						@Override
        						public void run() {
        			        		try {	             

        			        		
        	        		            MonsterGaugeApplication app = (MonsterGaugeApplication) getApplication();
        	        		            app.finishAllActivity();		

        			        			Intent intent = new Intent(getApplicationContext(), ScrStartupActivity.class);
        		            			startActivity(intent);
        		            			finish(); // 소속 스크린 해제 작업은 제 일 마지막에. 
        			        		}catch (Exception e) {	
                                        e.printStackTrace();		        		            	
        			        		}	   
        						}
        			    	});	
            	}  catch (Throwable t){
        			t.printStackTrace();
        			AppUtils.showDialog(_this, getString(R.string.title_notice), getString(R.string.scrreg3_dlgdesc_restart));              			
            	}     
            }
        });
    }
    
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 int selectedCode;
		 String selectedName;
			
		 super.onActivityResult(requestCode, resultCode, data);
		 // Results for other request codes are left to the superclass alone.
		 if(requestCode == REQUEST_CODE_SELECTLIST)
		 {
			  if(resultCode == RESULT_OK)
			  {
	               // A result without "selectedCode" gives -1, which onRequestChangingField treats
	               // as no choice.
	               selectedCode = data.getIntExtra("selectedCode" , -1);
	               selectedName = data.getStringExtra("selectedName");
	    	       String selected_unitlist = data.getStringExtra("selected_unitlist");			
	               onRequestChangingField(selected_unitlist,selectedCode,selectedName);
	          } else {
	        	 //예외처리 구간. 
	    		AppUtils.showDialog(_this,getString(R.string.title_error), getString(R.string.scrreg3_dlgdesc_cantreaddata));  
	          }
		 }
			
	 }		
		
	/**
	 * 각 필드는 이 함수없이 변경될 수 없습니다. 
	 */
	public void onRequestChangingField(String list, int selectedCode, String selectedName)
	{
		
		// -1 returns without touching the panel or the stored selection.
		if (selectedCode == -1) return;
		
		// The list name picks the panel and field. For example, "pslist" with name "kpa" shows
		// "kpa" in grey in the ps panel and sets _selected_unitps to "kpa". An unknown name only
		// shows an error.
		if(list.equals("intakelist")){
			TextView v = (TextView) findViewByID(R.id.panel_selectbox_intake,R.id.textview_value);
			v.setText(selectedName);
			v.setTextColor(COLOR_SELECTED);
			_selected_unitintake = selectedName;
			
		} else if(list.equals("pslist")){
			TextView v = (TextView) findViewByID(R.id.panel_selectbox_ps,R.id.textview_value);
			v.setText(selectedName);
			v.setTextColor(COLOR_SELECTED);
			
			_selected_unitps = selectedName;
		}else if(list.equals("fueleffilist")){
			TextView v = (TextView) findViewByID(R.id.panel_selectbox_fueleffi,R.id.textview_value);
			v.setText(selectedName);
			v.setTextColor(COLOR_SELECTED);

			_selected_unitfueleffi = selectedName;
			
		}else if(list.equals("fuelcostlist")){
			TextView v = (TextView) findViewByID(R.id.panel_selectbox_fuelcost,R.id.textview_value);
			v.setText(selectedName);
			v.setTextColor(COLOR_SELECTED);
			
			_selected_unitfuelcost = selectedName;
		
		}else{
			AppUtils.showDialog(_this,getString(R.string.title_error), getString(R.string.scrreg3_dlgdesc_cantreaddata));  
		}
	}

	  
	   public String getDefaultUnit() {
	        // Default JSONObject  생성.
	       try {
	    	   // Each default is the first entry of its list, which currently gives boost_bar,
	    	   // psi, km/l and won. As a side effect, the default is saved under "unitcfg" before
	    	   // it is returned. On a JSON error it shows a dialog and returns null.
	    	   JSONObject ljunitlist = new JSONObject(_unitlist);
	           JSONObject json = new JSONObject();
	           json.put("unitintake",ljunitlist.optJSONArray("intakelist").optString(0))
	               .put("unitps",ljunitlist.optJSONArray("pslist").optString(0))
	               .put("unitfueleffi",ljunitlist.optJSONArray("fueleffilist").optString(0))
	               .put("unitfuelcost",ljunitlist.optJSONArray("fuelcostlist").optString(0));
	           String unitcfg = json.toString();
	    
	           AppUtils.saveLocalProperty(getApplicationContext(), "unitcfg", unitcfg);
	           return unitcfg;
	
	       } catch (JSONException e) {   	
	           e.printStackTrace();
	           AppUtils.showDialog(_this,getString(R.string.title_error), getString(R.string.scrreg3_dlgdesc_cantreaddata)); 
	    	   return null;
	       }            
	    
	     	    	  
	   }   
	   
	   public String getDefaultUnitList() {
	        // Default JSONObject  생성.
	       try {
	           // The lists are fixed in code and rebuilt, then saved, on every onCreate, so any
	           // stored "intakeunitlist" is overwritten each time.
	           JSONObject json = new JSONObject();
	       // The order inside each list matters, because getDefaultUnit takes index 0 of each. The
	       // whole list is also saved under intakeunitlist, where the unit picker reads it.
	       json.put("intakelist" , new JSONArray()
	    		.put("boost_bar")
	    		.put("boost_kpa")
	    		.put("map_kpa"))
	    		.put("pslist" , new JSONArray()
	    		.put("psi")
	    		.put("kpa"))
	    		.put("fueleffilist" , new JSONArray()
	    		.put("km/l")
	    		.put("mi/g"))
	    		.put("fuelcostlist" , new JSONArray()
	    		.put("won")
	    		.put("dollar"));
	       	           
	           
	         String unitlist = json.toString();
	           
	           AppUtils.saveLocalProperty(getApplicationContext(), "intakeunitlist", unitlist);
	           
	           return unitlist;
	
	       } catch (JSONException e) {
	   	
	           e.printStackTrace();
	           AppUtils.showDialog(_this,getString(R.string.title_error), getString(R.string.scrreg3_dlgdesc_cantreaddata)); 
	    	   return null;
	       }            
	    
	     	    	  
	   }  	    
	   
	  @Override
		public void onCZMsgDeviceUnlinked() {
			// When the device link drops, an offline notice is shown, and its only button finishes
			// just this screen.
			new AlertDialog.Builder(_this)
			// 통신이 끊어졌습니다.
			.setTitle(getString(R.string.scrreg3_dlgdesc_errdesc_offline))
			.setPositiveButton(getString(R.string.prev), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int idx) {
					finish();
				}
			}).show(); // end new AlertDialog.Builder(_this)
		}		  
	   
	}
