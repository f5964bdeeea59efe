/*
 * Welcome screen with two actions: browsing without an account, and starting registration, which
 * first requires a data network. A second registration button is wired only when the layout
 * contains it. The activity registers itself with the application in onCreate and unregisters in
 * onDestroy.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrWelcomeActivity extends Activity {
    /**
     * Lets the anonymous listeners reach the activity, since "this" inside them is the listener.
     */
    private Activity _this = this;
    private String TAG = this.getClass().getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_welcome);

        View container = findViewById(android.R.id.content);
        // getSimpleName contains no dot, so lastIndexOf returns -1 and the substring is the whole
        // simple name.
        MonsterGaugeAppSupporter.attachDbgNameTag(this, container, TAG.substring(TAG.lastIndexOf('.') + 1));

        ((MonsterGaugeApplication) getApplication()).registerActivity(this);

        LinearLayout layerLookaround = findViewById(R.id.layer_lookaround);
        LinearLayout layerStart = findViewById(R.id.layer_start);
        layerLookaround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScrBrowseAroundActivity.class);
                startActivity(intent);
            }
        });
        layerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, the dialog cannot be cancelled and confirming finishes this
                // activity. The return keeps the registration screen from opening.
                ConnectivityManager mConnectivityManager = (ConnectivityManager) _this.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isNetworkConnected = AppUtils.isDataNetworkAvaible(mConnectivityManager);
                if (!isNetworkConnected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                    builder.setTitle(R.string.title_notice)
                            .setCancelable(false)
                            .setMessage(R.string.scrmain_need_to_network)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), ScrReg1Activity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Bound only when this view exists in the inflated layout. It opens ScrReg1CCActivity and
        // skips the network check.
        LinearLayout layerStart2 = findViewById(R.id.layer_start2);
        if (layerStart2 != null) {
            layerStart2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ScrReg1CCActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade on exit that is used when opening screens.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        // Unregister failures are ignored so that super.onDestroy still runs.
        try {
            ((MonsterGaugeApplication) getApplication()).unregisterActivity(this);
        } catch (Throwable ignored) {
        }

        super.onDestroy();
    }
}
