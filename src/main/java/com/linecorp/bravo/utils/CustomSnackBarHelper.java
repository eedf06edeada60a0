/*
 * Adds a message bar at the bottom of the activity's content view, in the default or the error
 * colour. After two seconds a task posted on the bar removes it. Each call adds its own bar, so
 * calls made close together stack their bars.
 */
package com.linecorp.bravo.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;

/**
 * A short message bar (layout sb__template) at the bottom of an activity's content. It goes away
 * by itself after a few seconds.
 */
public class CustomSnackBarHelper {

    private static final int DURATION_MS = 2000;

    public static void show(Activity activity, int messageResId) {
        show(activity, messageResId, R.color.sb__background);
    }

    public static void showError(Activity activity, int messageResId) {
        show(activity, messageResId, R.color.red_ff3e34);
    }

    private static void show(Activity activity, int messageResId, int colorResId) {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Passing content as the parent with attach false lets the layout resolve; addView below
        // attaches the bar with its own parameters.
        final View bar = LayoutInflater.from(activity).inflate(R.layout.sb__template, content, false);
        bar.setBackgroundColor(activity.getResources().getColor(colorResId));
        ((TextView) bar.findViewById(R.id.sb__text)).setText(messageResId);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The removal is posted on the bar, so it runs on the UI thread once the delay has passed.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, DURATION_MS);
    }
}
