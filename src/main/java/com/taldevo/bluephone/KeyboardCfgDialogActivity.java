package com.taldevo.bluephone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.PermissionUtils;

/** Asks the user to configure the PC's keyboard as an external keyboard. */
public class KeyboardCfgDialogActivity extends ActivityLauncher {
    private static final String TAG = KeyboardCfgDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.configure_external_keyboard_title);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 24);
        text.setText(R.string.configure_external_keyboard_text);
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 24) {
                    startActivity(new Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS));
                } else {
                    PermissionUtils.openInputSettings(KeyboardCfgDialogActivity.this, TAG);
                }
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
