/*
 * Sends a user-entered id, together with the phone's number, to a support web method named "vmap".
 * The complete button checks the text field, stores its text in _uid, and posts
 * _task_dnMappingData to a background HandlerThread, so the network call runs off the UI thread.
 * The task reads the phone number from the service into _pid and then calls download. onDestroy
 * quits that thread's looper.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ScrConfigVMappingActivity extends MonsterGaugeCommonActivity
{
    public static final String SUPPORT_URL = "https://" + MonsterGaugeApplication.QUERYHOST + "/v1/support.json.jsp";
    
    private String _pid, _uid;
    private Handler   	_supportHandler;
    private Looper     	_supportHandlerLooper;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_config_vmapping);
        
        MonsterGaugeAppSupporter.attachDbgNameTag(
                this, 
                findViewById(android.R.id.content), 
                TAG.substring(TAG.lastIndexOf('.') + 1));
        
        // Daemon background thread that owns _supportHandler; one is created per activity and
        // stopped in onDestroy.
        HandlerThread handlerThread = new HandlerThread("support", Process.THREAD_PRIORITY_BACKGROUND); 
        handlerThread.setDaemon(true); 
        handlerThread.start();
        
        _supportHandlerLooper = handlerThread.getLooper();
        _supportHandler = new Handler(_supportHandlerLooper);
        
        findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = findViewById(R.id.edittext);
                
                try
                {
                    String id = et.getText().toString();
                    
                    // Blank or whitespace-only input shows a notice and posts nothing. Otherwise
                    // the text is kept as typed, without trimming.
                    if(id.trim().length() == 0) {
                        
                        AppUtils.showDialog(_this , getString(R.string.title_notice), getString(R.string.scrconfig_vmap_dlgdesc_no_input) );
                        return;
                    }
                    _uid = id;
                } catch (Exception error) {
                    
                    AppUtils.showDialog(_this , getString(R.string.title_error), error.toString());
                    return;
                }
                
                _supportHandler.post(_task_dnMappingData);
            }
        });
    }
    
    private Runnable _task_dnMappingData = new Runnable()
    {
        @Override
        public void run()
        {   
            // Drops any copies of this task still queued, so quick taps collapse into one
            // download. For example, three taps queued before the first run give one request.
            _supportHandler.removeCallbacks(_task_dnMappingData);
            
            try
            {
                _pid = _iService.getStaStringProperty("sys.phonenumber");
                download( _iService, _pid, _uid );
            
            } catch (Exception error) {
                
                error.printStackTrace();
            }
        }
    };
    
    @Override
    public void onDestroy()
    {
        try{_supportHandlerLooper.quit();} catch (Exception ignore) {}
        
        _supportHandler = null;
        _supportHandlerLooper = null;
        
        super.onDestroy();
    }
    
    /**
     * Posts {"id":pid,"uid":uid} to SUPPORT_URL as method "vmap" and returns the "vmap" object of
     * the reply. getJSONObject throws JSONException when the reply has no such object.
     */
    public JSONObject download(
            ICruzplusService service, 
            String pid, 
            String uid
            ) throws JSONException, CZWebMethodLib.RedirectException, RemoteException, CZWebMethod.InvokeFailException
    {   
        JSONObject reqobj;
        JSONObject rtnobj;
        
        reqobj = new JSONObject(); 
        reqobj
        .put("id" 	, pid)
        .put("uid"	, uid)
        ;
        
        
        rtnobj = CZWebMethodLib.invokeJSONMethod(SUPPORT_URL, "vmap", reqobj);
        return  rtnobj.getJSONObject("vmap");
    }
}
