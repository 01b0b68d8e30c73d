/*
 * Builds its view in code: one padded TextView showing the app name, followed by the version name
 * when the package lookup finds one.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;

/**
 * Shows the app's name and version.
 */
public class SettingsActivity extends Activity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getString(R.string.app_name);
        // A failed lookup or a null version name leaves the bare app name, so the screen always
        // shows some text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null) {
                text += " " + version;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(TAG, "onCreate: no package info: " + e);
        }
        TextView textView = new TextView(this);
        // Converts 16 dp to pixels; at density 2.0, for example, the padding is 32 px on each
        // side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        setContentView(textView);
    }
}
