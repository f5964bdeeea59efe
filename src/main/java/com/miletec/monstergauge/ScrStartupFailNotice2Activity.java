/*
 * Shows a startup-failure notice whose head title and description come from the "title" and
 * "description" extras; its one button closes the screen.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrStartupFailNotice2Activity extends Activity {
	
	private String TAG = getClass().getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_startup_fail2);
		
		View rootView=findViewById(android.R.id.content);
		String tokens[]= TAG.split("\\.");
		MonsterGaugeAppSupporter.attachDbgNameTag(this,rootView,tokens[tokens.length-1]);
		
		TextView desc = findViewById(R.id.description);
		TextView htitle = findViewById(R.id.headtitle);
		
		Bundle extra = getIntent().getExtras();
		
		// The texts are replaced only when extras exist and the layout has a description view;
		// otherwise the layout's own texts stay.
		if(extra != null && desc!=null){
			String description = extra.getString("description");
			String title = extra.getString("title");
			desc.setText(description);
			htitle.setText(title);
		}
		
		Button btn=findViewById(R.id.btn);
		btn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
	}
}
