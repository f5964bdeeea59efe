/*
 * Lets the user choose which of six dashboard pages are shown, and stores the choice as JSON under
 * the local property "uicfgmsg". The JSON holds "version" and a "scrpages" array of {id, visible}
 * in a fixed order: driving, engine, graph, battery, tpms, ranking. _pageState keeps CHECKED or
 * UNCHECKED per page and drives both the display (updateFrame) and the saved JSON (getUiMsg). On
 * create, setStateData loads the stored config, or an all-visible default, and applies it; frame
 * taps toggle pages two to six. OK saves the state and restarts the app from ScrStartupActivity.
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
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigEditActivity extends MonsterGaugeCommonActivity implements View.OnClickListener {

    Activity _this = this;

    ImageView _img_sample1, _img_sample2, _img_sample3, _img_sample4, _img_sample5, _img_sample6;
    FrameLayout _frame_sample1, _frame_sample2, _frame_sample3, _frame_sample4, _frame_sample5, _frame_sample6;
    CheckBox _chbox_sample1, _chbox_sample2, _chbox_sample3, _chbox_sample4, _chbox_sample5, _chbox_sample6;
    //Button
    Button _btn_ok;


    /**
     * These indexes are used for _pageState and as positions in the "scrpages" array, so their
     * order must match the order getUiMsg writes.
     */
    private static final int PAGEIDX_DRIVING = 0;
    private static final int PAGEIDX_ENGINE = 1;
    private static final int PAGEIDX_GRAPH = 2;
    private static final int PAGEIDX_BATTERY = 3;
    private static final int PAGEIDX_TPMS = 4;
    private static final int PAGEIDX_RANKING = 5;

    /**
     * These are the int values stored as "visible" in the JSON and compared by setStateData.
     */
    private static final int CHECKED = 1;
    private static final int UNCHECKED = 0;

    private static final boolean trace = false;

    /**
     * One slot per page, indexed by the PAGEIDX constants.
     */
    private int [] _pageState = new int[6];

    JSONObject _uiCfgObj = null;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_config_edit);
        MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));


        _img_sample1 = findViewById(R.id.img_sample1);
        _img_sample2 = findViewById(R.id.img_sample2);
        _img_sample3 = findViewById(R.id.img_sample3);
        _img_sample4 = findViewById(R.id.img_sample4);
        _img_sample5 = findViewById(R.id.img_sample5);
        _img_sample6 = findViewById(R.id.img_sample6);

        _frame_sample1 = findViewById(R.id.frame_sample1);
        _frame_sample2 = findViewById(R.id.frame_sample2);
        _frame_sample3 = findViewById(R.id.frame_sample3);
        _frame_sample4 = findViewById(R.id.frame_sample4);
        _frame_sample5 = findViewById(R.id.frame_sample5);
        _frame_sample6 = findViewById(R.id.frame_sample6);

        _chbox_sample1 = findViewById(R.id.checkBox1);
        _chbox_sample2 = findViewById(R.id.checkBox2);
        _chbox_sample3 = findViewById(R.id.checkBox3);
        _chbox_sample4 = findViewById(R.id.checkBox4);
        _chbox_sample5 = findViewById(R.id.checkBox5);
        _chbox_sample6 = findViewById(R.id.checkBox6);

        _btn_ok = findViewById(R.id.btn_next);

        _btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getUiMsg(false) writes the current _pageState as is. If it throws, nothing
                    // is saved, but the restart below is still posted.
                    AppUtils.saveLocalProperty(getApplicationContext(), "uicfgmsg", getUiMsg(false));
                }catch(JSONException e){
                    e.printStackTrace();
                }

					// The posted task clears the app's activities, starts ScrStartupActivity with
					// a fade, and finishes this screen.
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {

		        		try {	             

		        		
	        		            MonsterGaugeApplication ma2 = (MonsterGaugeApplication) getApplication();
	        		            ma2.finishAllActivity();		

		        			Intent intent = new Intent(getApplicationContext(), ScrStartupActivity.class);
	            			startActivity(intent);
	            			finish();
	        		            			

	            			
	            			           
	            			            
	            			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	
		        		}catch (Exception e) {	
                            e.printStackTrace();
		        			
		        		}	
						    }
					});	        		            	
       
            }
        });

        setStateData();
    }

    public void setStateData(){

        try {
            // The default argument getUiMsg(true) runs before the load, even when a config is
            // stored, and it sets every _pageState slot to CHECKED. The loop then overwrites only
            // the slots present in the loaded array; for example, a stored array with four entries
            // leaves pages five and six CHECKED.
            _uiCfgObj = new JSONObject(AppUtils.loadLocalProperty(getApplicationContext(), "uicfgmsg", getUiMsg(true)));
        }catch(JSONException e){
            e.printStackTrace();

        }

        // Entries are applied by array position, not by their "id", so entry i sets page i.
        for(int i = 0 ; i < _uiCfgObj.optJSONArray("scrpages").length() ; i++ ){
            //각단위별 세팅
            updateFrame(i, _uiCfgObj.optJSONArray("scrpages").optJSONObject(i).optInt("visible")==CHECKED);
        }
    }

    /**
     * Sets the sample image, the checkbox and _pageState together, so all three stay in step.
     * Positions outside 0–5 match no case and change nothing.
     */
    public void updateFrame(int position, boolean isChecked){
        switch(position){
            case PAGEIDX_DRIVING:{ // PAGE0
                if(isChecked){
                    _img_sample1.setImageResource(R.drawable.sample1);
                    _chbox_sample1.setChecked(true);
                    _pageState[PAGEIDX_DRIVING] = CHECKED;
                }else{
                    _img_sample1.setImageResource(R.drawable.sample1_unchecked);
                    _chbox_sample1.setChecked(false);
                    _pageState[PAGEIDX_DRIVING] = UNCHECKED;
                }
            }break;
            case PAGEIDX_ENGINE:{ // PAGE1
                if(isChecked){
                    _img_sample2.setImageResource(R.drawable.sample2);
                    _chbox_sample2.setChecked(true);
                    _pageState[PAGEIDX_ENGINE] = CHECKED;
                }else{
                    _img_sample2.setImageResource(R.drawable.sample2_unchecked);
                    _chbox_sample2.setChecked(false);
                    _pageState[PAGEIDX_ENGINE] = UNCHECKED;

                }
            }break;
            case PAGEIDX_GRAPH:{ // PAGE2
                if(isChecked){
                    _img_sample3.setImageResource(R.drawable.sample3);
                    _chbox_sample3.setChecked(true);
                    _pageState[PAGEIDX_GRAPH] = CHECKED;
                }else{
                    _img_sample3.setImageResource(R.drawable.sample3_unchecked);
                    _chbox_sample3.setChecked(false);
                    _pageState[PAGEIDX_GRAPH] = UNCHECKED;
                }
            }break;
            case PAGEIDX_BATTERY:{ // PAGE3
                if(isChecked){
                    _img_sample4.setImageResource(R.drawable.sample4);
                    _chbox_sample4.setChecked(true);
                    _pageState[PAGEIDX_BATTERY] = CHECKED;
                }else{
                    _img_sample4.setImageResource(R.drawable.sample4_unchecked);
                    _chbox_sample4.setChecked(false);
                    _pageState[PAGEIDX_BATTERY] = UNCHECKED;
                }
            }break;
            case PAGEIDX_TPMS:{ // PAGE4
                if(isChecked){
                    _img_sample5.setImageResource(R.drawable.sample5);
                    _chbox_sample5.setChecked(true);
                    _pageState[PAGEIDX_TPMS] = CHECKED;
                }else{
                    _img_sample5.setImageResource(R.drawable.sample5_unchecked);
                    _chbox_sample5.setChecked(false);
                    _pageState[PAGEIDX_TPMS] = UNCHECKED;
                }
            }break;
            case PAGEIDX_RANKING:{ // PAGE5
                if(isChecked){
                    _img_sample6.setImageResource(R.drawable.sample6);
                    _chbox_sample6.setChecked(true);
                    _pageState[PAGEIDX_RANKING] = CHECKED;
                }else{
                    _img_sample6.setImageResource(R.drawable.sample6_unchecked);
                    _chbox_sample6.setChecked(false);
                    _pageState[PAGEIDX_RANKING] = UNCHECKED;
                }
            }break;
        }
    }


    /**
     * Tapping frame one only shows a toast, so the driving page cannot be turned off here. Any
     * other frame flips its page: a CHECKED engine page becomes UNCHECKED with the unchecked
     * sample image.
     */
    @Override
    public void onClick(View view) {
        //Page 1번은 고정
        boolean tempChecked = true;
        switch(view.getId()){
            case R.id.frame_sample1:{
                Toast.makeText(this,"해당 페이지는 고정 페이지입니다.",Toast.LENGTH_LONG).show();
            }break;
            case R.id.frame_sample2:{//2번
                tempChecked = (_pageState[PAGEIDX_ENGINE] == CHECKED ? false : true);
                updateFrame(PAGEIDX_ENGINE,tempChecked);
            }break;
            case R.id.frame_sample3:{//3번
                tempChecked = (_pageState[PAGEIDX_GRAPH] == CHECKED ? false : true);
                updateFrame(PAGEIDX_GRAPH, tempChecked);
            }break;
            case R.id.frame_sample4:{//4번
                tempChecked = (_pageState[PAGEIDX_BATTERY] == CHECKED ? false : true);
                updateFrame(PAGEIDX_BATTERY, tempChecked);
            }break;
            case R.id.frame_sample5:{//5번
                tempChecked = (_pageState[PAGEIDX_TPMS] == CHECKED ? false : true);
                updateFrame(PAGEIDX_TPMS, tempChecked);
            }break;
            case R.id.frame_sample6:{//6번
                tempChecked = (_pageState[PAGEIDX_RANKING] == CHECKED ? false : true);
                updateFrame(PAGEIDX_RANKING, tempChecked);
            }break;
        }
    }


    /**
     * With isInit true, every page is first marked CHECKED, which gives the all-visible default.
     * With false, the current _pageState is serialized, e.g. visible 1,0,1,1,1,1 when only the
     * engine page is off.
     */
    public String getUiMsg(boolean isInit) throws JSONException {


        //처음은 전부 체크상태
        if(isInit){
            for(int i = 0 ; i < _pageState.length ; i++ ){
                //패이지 ID와 체크박스 상태 세팅하고 들어가자.
                _pageState[i] = CHECKED;
            }
        }

        JSONObject json = new JSONObject();
        // setStateData does not read "version"; only "scrpages" is used when loading.
        json.put("version", 101);
        json.put("scrpages", new JSONArray()
                                    .put(new JSONObject().put("id", "driving").put("visible",_pageState[PAGEIDX_DRIVING]))
                                    .put(new JSONObject().put("id", "engine").put("visible",_pageState[PAGEIDX_ENGINE]))
                                    .put(new JSONObject().put("id", "graph").put("visible",_pageState[PAGEIDX_GRAPH]))
                                    .put(new JSONObject().put("id", "battery").put("visible",_pageState[PAGEIDX_BATTERY]))
                                    .put(new JSONObject().put("id", "tpms").put("visible",_pageState[PAGEIDX_TPMS]))
                                    .put(new JSONObject().put("id", "ranking").put("visible",_pageState[PAGEIDX_RANKING]))
        );

        String uicfg = json.toString();
        return uicfg;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
