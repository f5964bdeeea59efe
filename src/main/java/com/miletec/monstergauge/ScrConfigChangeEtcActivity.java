/*
 * Edits two local settings, the intake unit and the floating widget, each stored as a JSON string
 * under its own property name. onCreate loads both, shows them in selection panels and wires each
 * panel to open ScrSelectActivity3 or ScrSelectActivity4. onActivityResult writes the choice to
 * its panel and to local storage, then sets _cfg_modified. The confirm button only finishes when
 * nothing changed; after a change it closes all activities and starts ScrStartupActivity. A
 * device-unlinked message shows a dialog whose button finishes this screen.
 */
package com.miletec.monstergauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigChangeEtcActivity extends MonsterGaugeCommonActivity {
    /**
     * These request codes tell the two selection screens' results apart in onActivityResult.
     */
    private int REQUEST_CODE_INTAKE = 1;
	private int REQUEST_CODE_FLOATINGWIDGET = 2;
	private static final String CFG_NAME_INTAKEUNIT = "intakeunitcfg";
	private static final String CFG_NAME_FLOATINGWIDGET = "floatingcfg";
    /**
     * Yellow marks a panel that is still waiting for a choice, and grey marks a panel that shows a
     * stored value.
     */
    public final int COLOR_SELECT = Color.YELLOW;
	public final int COLOR_SELECTED = 0xffaaaaaa;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

    /**
     * Text is set only when the panel exists, its child exists and that child is a TextView. In
     * any other case the method does nothing.
     */
    private void updateViewText(int viewid, int textviewid, String text) {
        View view = findViewByID(viewid, textviewid);
        if (view == null) {
            return;
        }
        if (!(view instanceof TextView)) {
            return;
        }
        TextView tv = (TextView)view;
        tv.setText(text);
    }

    /**
     * Searching inside the given panel lets every panel reuse the same child ids, such as
     * R.id.textview_value. Returns null if either lookup fails.
     */
    private View findViewByID(int viewid, int textviewid) {
        View panel = findViewById(viewid);
        if (panel == null) {
            return null;
        }

        View view = panel.findViewById(textviewid);
        if (view == null) {
            return null;
        }

        return view;
    }

    /**
     * Unlike updateViewText, this casts without any checks. The panel must therefore contain a
     * TextView with the id textview_value.
     */
    public void setVehiclePropValue(int panelboxviewid, String value, int color) {
        TextView tv = (TextView)findViewByID(panelboxviewid, R.id.textview_value);
        tv.setTextColor(color);
        tv.setText(value);
    }

	/**
	 * _cfg_modified becomes true after either setting is saved successfully. It decides whether
	 * confirm goes through ScrStartupActivity or simply finishes.
	 */
	boolean _cfg_modified = false;
	Button btn = null;
    String _unitlist = null;
	/**
	 * _jintakeunitcfg starts as an empty object, so a stored value that fails to parse leaves it
	 * empty and the panel shows no unit. _jfloatingcfg starts null and is assigned in onCreate.
	 */
	JSONObject _jintakeunitcfg = new JSONObject();
	JSONObject _jfloatingcfg = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the unit list on every creation and also saves it under "intakeunitlist".
        // getDefaultUnit parses this field.
        _unitlist = getDefaultUnitList();

        String cfg_unit = AppUtils.loadLocalProperty(getApplicationContext(), CFG_NAME_INTAKEUNIT, null);
		String cfg_floating = AppUtils.loadLocalProperty(getApplicationContext() , CFG_NAME_FLOATINGWIDGET, null );

        setContentView(R.layout.screen_config_change_boostunit);
		// The tag shown is the text after the last dot in TAG, so "a.b.Foo" gives "Foo". With no
		// dot, lastIndexOf returns -1 and the whole tag is kept.
		MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

		updateViewText(R.id.panel_selectbox_intake, R.id.textview_name, getString(R.string.scrconfig_changeunit_intake));
        // A missing intake setting shows the select prompt in yellow. Nothing is saved here,
        // unlike the floating widget setting below.
        if (cfg_unit == null) {
            setVehiclePropValue(R.id.panel_selectbox_intake, getString(R.string.plz_select), COLOR_SELECT);
        } else {
            try {
                _jintakeunitcfg = new JSONObject(cfg_unit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setVehiclePropValue(R.id.panel_selectbox_intake, _jintakeunitcfg.optString("intakeunit"), COLOR_SELECTED);
        }

		btn = findViewById(R.id.btn_next);
		btn.setText(R.string.confirm);

        findViewById(R.id.panel_selectbox_intake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ScrSelectActivity3.class);
				try {
					// viewctl passes the selection screen's layout, title and description as JSON.
					// The unit list itself is named only by its key, intakelist.
					JSONObject json = new JSONObject()
							.put("viewid" , R.layout.screen_selection)
							.put("title" , getString( R.string.scrconfig_changeunit_intake_title))
							.put("desc" , getString( R.string.scrconfig_changeunit_intake_desc));
					intent.putExtra( "viewctl" , json.toString() );

					intent.putExtra("selected_unitlist",  "intakelist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivityForResult(intent, REQUEST_CODE_INTAKE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		updateViewText(R.id.panel_selectbox_floating, R.id.textview_name, getString(R.string.scrconfig_change_floating));

		// 설정이 없으면 위젯없음("none")을 기본값으로 저장
		if (cfg_floating == null) {
			try {
				_jfloatingcfg = new JSONObject().put("floatingwidget", "none");
				AppUtils.saveLocalProperty(getApplicationContext(), CFG_NAME_FLOATINGWIDGET, _jfloatingcfg.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				_jfloatingcfg= new JSONObject(cfg_floating);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The panel shows the raw code, such as "none", not the display name.
		setVehiclePropValue(R.id.panel_selectbox_floating, _jfloatingcfg.optString("floatingwidget"), COLOR_SELECTED);

		findViewById(R.id.panel_selectbox_floating).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ScrSelectActivity4.class);
				try {
					JSONObject json = new JSONObject()
							.put("viewid" , R.layout.screen_selection)
							.put("title" , getString( R.string.scrconfig_changeunit_widget_title))
							.put("desc" , getString( R.string.scrconfig_changeunit_widget_desc))
							.put("selected_code", _jfloatingcfg.optString("floatingwidget"))
							.put("itemlist", new JSONArray()
									.put(new JSONObject().put("code", "none").put("name", "위젯없음"))
									.put(new JSONObject().put("code", "dpf_widget").put("name", "DPF위젯"))
									.put(new JSONObject().put("code", "fuel_widget").put("name", "연비위젯")));
					intent.putExtra( "cfg" , json.toString() );

					intent.putExtra("selected_unitlist",  "intakelist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivityForResult(intent, REQUEST_CODE_FLOATINGWIDGET);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With no change, confirm only closes this screen. After a change, it posts a
					// task to _ownerHandler that closes every activity through finishAllActivity,
					// opens ScrStartupActivity and then finishes.
					if (_cfg_modified == false) {
						finish();
					} else {
						_ownerHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									MonsterGaugeApplication app = ((MonsterGaugeApplication)getApplication());
									app.finishAllActivity();

									Intent startintent = new Intent(getApplicationContext(), ScrStartupActivity.class);
									startActivity(startintent);

									finish();
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Throwable e) {
					e.printStackTrace();
					AppUtils.showDialog(
						_this,
						getString(R.string.title_notice),
						getString(R.string.scrreg3_dlgdesc_restart)
					);
				}
			}
		});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_INTAKE) {
            if (resultCode == RESULT_OK) {
                // Only selectedName is used, and it is stored as intakeunit, so the saved value is
                // the display name rather than a code.
                Integer selectedcode = data.getIntExtra("selectedCode", -1);
                String selectedName = data.getStringExtra("selectedName");
                String selected_unitlist = data.getStringExtra("selected_unitlist");

                try {
                    TextView tv = (TextView)findViewByID(R.id.panel_selectbox_intake, R.id.textview_value);
                    // The panel is updated before the save. If the save throws, the panel shows
                    // the new value but _cfg_modified stays false.
                    tv.setText(selectedName);
                    tv.setTextColor(COLOR_SELECTED);

                    _jintakeunitcfg.put("intakeunit", selectedName);
					AppUtils.saveLocalProperty(getApplicationContext(), CFG_NAME_INTAKEUNIT, _jintakeunitcfg.toString());

                    _cfg_modified = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == REQUEST_CODE_FLOATINGWIDGET){
			if (resultCode == RESULT_OK) {
				String selectedCode = data.getStringExtra("selectedCode");
				String selectedName = data.getStringExtra("selectedName");

				TextView tv = (TextView)findViewByID(R.id.panel_selectbox_floating, R.id.textview_value);
				// The widget panel shows the code, the same way onCreate displays it.
				tv.setText(selectedCode);
				tv.setTextColor(COLOR_SELECTED);

				try {
					_jfloatingcfg.put("floatingwidget", selectedCode);
					AppUtils.saveLocalProperty(getApplicationContext(), CFG_NAME_FLOATINGWIDGET, _jfloatingcfg.toString());

					_cfg_modified = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// selectedCode must be non-null here. "none" clears the overlay button flag and
				// any other code sets it, even when the save above failed.
				if(selectedCode.equals("none")){
					MonsterGaugeApplication.use_overlay_btn = false;
				}else{
					MonsterGaugeApplication.use_overlay_btn = true;
				}
			}
		}
	}

    /**
     * Takes the first entry of intakelist, for example boost_bar from getDefaultUnitList, and
     * saves it as the intake setting. It returns the saved JSON, such as
     * {"intakeunit":"boost_bar"}. On a JSON error it shows an error dialog and returns null.
     */
    public String getDefaultUnit() {
        try {
            JSONObject json = new JSONObject(_unitlist);

            JSONArray intaketmp = json.optJSONArray("intakelist");
            String intakeunit = intaketmp.optString(0);
            String jstr = new JSONObject().put("intakeunit", intakeunit).toString();
            AppUtils.saveLocalProperty(getApplicationContext(), CFG_NAME_INTAKEUNIT, jstr);

            return jstr;
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showDialog(_this , getString(R.string.title_error) ,getString(R.string.scrreg3_dlgdesc_cantreaddata));
        }

        return null;
    }

    /**
     * Builds the fixed list boost_bar, map_kpa, saves it under "intakeunitlist" and returns it. It
     * returns null only if building the JSON fails.
     */
    public String getDefaultUnitList() {
        try {
            String jstr = new JSONObject()
				.put("intakelist", new JSONArray()
						.put("boost_bar")
						.put("map_kpa"))
				.toString();
            AppUtils.saveLocalProperty(getApplicationContext(), "intakeunitlist", jstr);

            return jstr;
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showDialog(_this , getString(R.string.title_error) ,getString(R.string.scrreg3_dlgdesc_cantreaddata));
        }

        return null;
    }

	@Override
	public void onCZMsgDeviceUnlinked() {
		// When the device goes offline, a dialog titled with the offline message appears, and its
		// "prev" button finishes this screen.
		new AlertDialog.Builder(_this)
			.setTitle(getString(R.string.scrreg3_dlgdesc_errdesc_offline))
			.setPositiveButton(getString(R.string.prev), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
	}
}
