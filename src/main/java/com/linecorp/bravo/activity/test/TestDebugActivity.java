/*
 * Binds three check boxes to DebugModePreference flags. Each box starts at the stored value and
 * writes its new value back as soon as it is toggled. One shared listener tells the boxes apart by
 * view id.
 */
package com.linecorp.bravo.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.lineselfie.android.R;

/**
 * Debug builds only: switches of DebugModePreference, read by the camera screen and NStatHelper.
 */
public class TestDebugActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, TestDebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_debug_mode_layout);

        // Kept final so the anonymous listener below can read it.
        final DebugModePreference preference = DebugModePreference.instance();
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An id not listed here is ignored, so a new box needs both a case here and a bind
                // call below.
                switch (buttonView.getId()) {
                    case R.id.debug_silent_mode_checkbox:
                        preference.setSilentMode(isChecked);
                        break;
                    case R.id.debug_camera_default_face_skin_rect:
                        preference.setShowFaceSkinRect(isChecked);
                        break;
                    case R.id.debug_show_nclick:
                        preference.setShowNclickStatus(isChecked);
                        break;
                }
            }
        };
        bind(R.id.debug_silent_mode_checkbox, preference.isSilentMode(), listener);
        bind(R.id.debug_camera_default_face_skin_rect, preference.isShowFaceSkinRect(), listener);
        bind(R.id.debug_show_nclick, preference.isShowNclickStatus(), listener);
    }

    private void bind(int checkBoxId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        // The stored value is applied before the listener is attached. In the other order,
        // setChecked would fire the listener and write the same value back to the preference.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
    }
}
