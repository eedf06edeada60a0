package com.linecorp.bravo.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row that never takes the pressed state, so pressing the row does not press all of its
 * children; each child shows its own pressed state.
 */
public class UnpressableLinearLayout extends LinearLayout {

    public UnpressableLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void setPressed(boolean pressed) {
    }
}
