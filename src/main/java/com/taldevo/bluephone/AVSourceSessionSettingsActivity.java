/*
 * Lets the user switch the running beaming session between the two generic TCP video pipeline
 * types named by AVConfiguration. onCreate finds BeamingService through MainService's local binder
 * and closes at once when there is no service or no app connection. It then labels the two radio
 * buttons with the type strings and checks the legacy button only when the session's current type
 * equals the legacy string. Each new choice is written straight back to the service.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taldevo.asus.sync.R;
import com.taldevo.swig.avstack.AVConfiguration;

/**
 * Chooses the video pipeline of the running beaming session: generic TCP (radio_tcp) or the
 * legacy pipeline (radio_udp). Opened from the notification when the AV session is controlled.
 */
public class AVSourceSessionSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.LocalBinder binder = MainService.getLocalBinder();
        final BeamingService beamingService = binder != null ? binder.getBeamingService() : null;
        if (beamingService == null || !binder.isAppConnected()) {
            finish();
            return;
        }
        setContentView(R.layout.avsource_session_settings);
        final String tcp = AVConfiguration.getVIDEO_PIPELINE_TYPE_GENERIC_TCP();
        final String legacy = AVConfiguration.getVIDEO_PIPELINE_TYPE_GENERIC_TCP_LEGACY();
        RadioButton tcpButton = findViewById(R.id.radio_tcp);
        RadioButton legacyButton = findViewById(R.id.radio_udp);
        tcpButton.setText(tcp);
        legacyButton.setText(legacy);
        (legacy.equals(beamingService.getVideoPipelineType()) ? legacyButton : tcpButton).setChecked(true);
        ((RadioGroup) findViewById(R.id.radio_group)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The legacy type goes with the radio_udp button, so checking it selects
                        // legacy and any other id selects TCP.
                        beamingService.setVideoPipelineType(checkedId == R.id.radio_udp ? legacy : tcp);
                    }
                });
    }
}
