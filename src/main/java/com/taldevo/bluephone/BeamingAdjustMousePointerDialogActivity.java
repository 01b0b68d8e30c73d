package com.taldevo.bluephone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.PermissionUtils;

/** Asks the user to set the pointer speed back to its default (0), as beaming needs. */
public class BeamingAdjustMousePointerDialogActivity extends ActivityLauncher {
    private static final String TAG = BeamingAdjustMousePointerDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 24);
        text.setText(R.string.beaming_needs_mouse_pointer_speed);
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.openInputSettings(BeamingAdjustMousePointerDialogActivity.this, TAG);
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
