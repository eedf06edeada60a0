/*
 * Static helpers that hide or show the soft keyboard for an EditText through the activity's
 * InputMethodManager. Each action has an overload without a ResultReceiver, which passes null, and
 * a null receiver selects the two-argument system call. When the manager reports that it is not
 * active, both helpers do nothing.
 */
package com.linecorp.bravo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class IMEStatusChangeHelper {
    public static void hideIME(final Activity owner, final EditText editText) {
        hideIME(owner, editText, null);
    }

    public static void hideIME(final Activity owner, final EditText editText, final ResultReceiver resultReceiver) {
        InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (resultReceiver == null) {
                // Hiding works through the field's window token, which is null until the view is
                // attached to a window.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0, resultReceiver);
            }
        }
    }

    public static void showIME(final Activity owner, final EditText editText) {
        showIME(owner, editText, null);
    }

    public static void showIME(final Activity owner, final EditText editText, final ResultReceiver resultReceiver) {
        InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (resultReceiver == null) {
                // Flag 0 asks for an explicit show rather than SHOW_IMPLICIT.
                imm.showSoftInput(editText, 0);
            }
            else {
                imm.showSoftInput(editText, 0, resultReceiver);
            }
        }
    }
}
