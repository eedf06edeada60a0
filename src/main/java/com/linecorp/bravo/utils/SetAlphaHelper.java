/*
 * Sets a view's alpha, from 0 transparent to 1 opaque.
 */
package com.linecorp.bravo.utils;

import android.view.View;

public class SetAlphaHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
