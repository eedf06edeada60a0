/*
 * Shows a fixed licence layout whose title-bar back button only finishes the activity. Other
 * screens open it through the static startActivity helper.
 */
package com.linecorp.bravo.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.lineselfie.android.R;

/**
 * Shows the licences of the open source libraries the app ships.
 */
public class SettingsOpenSourceLicenseActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        // An explicit intent with no extras: the screen needs nothing from its caller.
        activity.startActivity(new Intent(activity, SettingsOpenSourceLicenseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_settings_open_source_license_layout);

        findViewById(R.id.main_settings_title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
    }
}
