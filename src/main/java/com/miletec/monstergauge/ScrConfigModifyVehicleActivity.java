/*
 * Shows the registered vehicle name and lets the user pick another vehicle. The name is read from
 * the service once, on the first onResumeWithCZServiceInterface. Pressing next shows a notice
 * dialog when czAppInstalled() holds; otherwise it opens ScrReg3SelectVehicleActivity with a fade.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrConfigModifyVehicleActivity extends MonsterGaugeCommonActivity
{
    /**
     * Set once the name is shown, so later resumes skip the service read. A failed read leaves it
     * false, and the read is tried again on the next resume.
     */
    private boolean loaded = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_config_modifyvehicle);
        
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
            		AlertDialog dlg = new AlertDialog.Builder(ScrConfigModifyVehicleActivity.this)
            		.setTitle(R.string.dlg_title_notice)
            		.setMessage(getString(R.string.scrconfig_changevehciel_dlgdesc_from_linkedapp))
            		.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
						
						// Empty handler; the button only closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
            		
            	}
            	else {
	                Intent intent = new Intent(getApplicationContext() , ScrReg3SelectVehicleActivity.class);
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
                
                // Reads "vehiclename" from the "vehicle" group of synced server properties.
                String vnamestr = _iService.getSyncedServerStringProperty("vehicle" , "vehiclename");
                ((TextView)findViewById(R.id.textview_car)).setText(vnamestr);
                loaded = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(); 
        }
    }
}
