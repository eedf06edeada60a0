/*
 * Builds a MainController for a context and fills in its owner from that context when it is an
 * Activity.
 */
package com.linecorp.bravo.activity.main;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class MainController_ extends MainController {

    private Context context_;

    private MainController_(Context context) {
        // The context must be stored before init_ reads it.
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static MainController_ getInstance_(Context context) {
        return new MainController_(context);
    }

    /**
     * owner is set only for an Activity context; otherwise a warning is logged.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            owner = (Activity) context_;
        } else {
            Log.w("MainController_", "Due to Context class " + context_.getClass().getSimpleName()
                    + ", the @RootContext Activity won't be populated");
        }
    }
}
