/*
 * Shows the serial of the linked device and lets the user start registering a different one. The
 * serial is read from the service once, on the first onResumeWithCZServiceInterface, and that
 * method also calls requestService(1) whenever "comm.state" is 0. Pressing next shows a notice
 * dialog when czAppInstalled() holds; otherwise it calls requestService(2), waits one second and
 * opens ScrReg2BrowsingActivity.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrConfigModifyDeviceActivity extends MonsterGaugeCommonActivity
{
    /**
     * Set after the serial is shown, so later resumes skip the service read.
     */
    private boolean loaded = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_config_modifydevice);
        
        MonsterGaugeAppSupporter.attachDbgNameTag(
                this, 
                findViewById(android.R.id.content), 
                TAG.substring(TAG.lastIndexOf('.') + 1));
        
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if(czAppInstalled()) {
                	AlertDialog dlg = new AlertDialog.Builder(ScrConfigModifyDeviceActivity.this)
            		.setTitle(getString(R.string.title_notice))
            		.setMessage(getString(R.string.scrconfig_reconfig_dlgdesc_interlock_need_to_reconfig))
            		.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener(){
						// Does nothing; the button only closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}	
            		})
            		.show();
                		
            	}
            	else {
            		try {
	            		_iService.requestService(2, null);
						// The one-second pause runs on the click handler's thread before the next
						// screen opens. If the request throws, the exception is printed and the
						// screen still opens.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
	                 
	            	Intent intent = new Intent(getApplicationContext() , ScrReg2BrowsingActivity.class);
	                startActivity(intent);
	                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            	}
            }
        });
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
    
    @Override
    public void onResumeWithCZServiceInterface()
    {
        try
        {
            if(loaded == false) {
               
                String devserial = _iService.getSyncedServerStringProperty("vehicle" , "devserial");
                ((TextView)findViewById(R.id.textview_serial)).setText(devserial);
                loaded = true;
            }
            
            // Checked on every resume, not only the first, so the request is repeated each time
            // the state reads 0.
            if(_iService.getStaIntProperty("comm.state") == 0) {
                
                _iService.requestService(1, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
}
